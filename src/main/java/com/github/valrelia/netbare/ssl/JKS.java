package com.github.valrelia.netbare.ssl;

import android.content.Context;

import com.github.valrelia.netbare.NetBareLog;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's root certificate authority, kept in the cache directory: a key store holding the CA
 * key and certificate ({@code alias.bks}), and the certificate as PEM ({@code alias.pem}) and DER
 * ({@code alias.crt}). Made on first use, loaded after. It signs the certificates the capture
 * shows an app in place of a server's.
 */
public final class JKS {

	private static final String SIGNATURE_ALGORITHM = "SHA256WithRSAEncryption";
	private static final int KEY_SIZE = 2048;
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final long CA_VALIDITY = 3650 * DAY;
	private static final long HOST_VALIDITY = 365 * DAY;
	private static final Pattern IP_ADDRESS = Pattern.compile("^[0-9.]+$|^[0-9a-fA-F:]*:[0-9a-fA-F:.]*$");

	private final String alias;
	private final char[] password;
	private final String certOrganization;
	private final String certOrganizationalUnit;
	private final File keyStoreFile;
	private final File pemFile;
	private final File crtFile;

	private PrivateKey caKey;
	private X509Certificate caCertificate;
	private KeyPair hostKeyPair;
	private final Map<String, SSLContext> serverContexts = new HashMap<>();

	/**
	 * @param context the app, whose cache directory holds the files.
	 * @param alias the CA's entry in the key store and the files' base name.
	 * @param password the key store's and the key's password.
	 * @param commonName the CA's common name (CN).
	 * @param organization the CA's organization (O).
	 * @param organizationalUnit the CA's organizational unit (OU).
	 * @param certOrganization the organization (O) of the host certificates it signs.
	 * @param certOrganizationalUnit the organizational unit (OU) of the host certificates it signs.
	 */
	public JKS(Context context, String alias, char[] password, String commonName, String organization,
			String organizationalUnit, String certOrganization, String certOrganizationalUnit) {
		new KeyStoreFormat();
		this.alias = alias;
		this.password = password;
		this.certOrganization = certOrganization;
		this.certOrganizationalUnit = certOrganizationalUnit;
		File dir = context.getCacheDir();
		this.keyStoreFile = new File(dir, alias + ".bks");
		this.pemFile = new File(dir, alias + ".pem");
		this.crtFile = new File(dir, alias + ".crt");
		try {
			if (keyStoreFile.exists() && load()) {
				return;
			}
			create(commonName, organization, organizationalUnit);
		} catch (GeneralSecurityException | IOException | OperatorCreationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The base name of the CA's files. */
	public String getFileName() {
		return alias;
	}

	/**
	 * The CA's subject hash as eight hex digits (the first four bytes of the MD5 of the subject's
	 * DER encoding, little-endian), the name Android's system store files a certificate under.
	 */
	public String getHashName() {
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest(caCertificate.getSubjectX500Principal().getEncoded());
			long hash = (digest[0] & 0xFFL) | ((digest[1] & 0xFFL) << 8)
					| ((digest[2] & 0xFFL) << 16) | ((digest[3] & 0xFFL) << 24);
			return String.format(Locale.US, "%08x", hash);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The name the CA's certificate is installed under in a system store. */
	public String getCertName() {
		return getHashName();
	}

	public X509Certificate getCaCertificate() {
		return caCertificate;
	}

	/**
	 * A server-side context that shows {@code host} a certificate for it signed by the CA, with
	 * the CA in the chain. One per host, made on first use.
	 */
	public synchronized SSLContext createServerContext(String host) throws GeneralSecurityException,
			IOException, OperatorCreationException {
		SSLContext sslContext = serverContexts.get(host);
		if (sslContext != null) {
			return sslContext;
		}
		if (hostKeyPair == null) {
			hostKeyPair = generateKeyPair();
		}
		X509Certificate certificate = signHost(host, hostKeyPair);
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setKeyEntry(host, hostKeyPair.getPrivate(), password,
				new Certificate[]{certificate, caCertificate});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		serverContexts.put(host, sslContext);
		return sslContext;
	}

	/** A certificate for {@code host} (CN and subject alternative name) signed by the CA. */
	public X509Certificate signHost(String host, KeyPair keyPair) throws GeneralSecurityException,
			IOException, OperatorCreationException {
		X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE)
				.addRDN(BCStyle.O, certOrganization)
				.addRDN(BCStyle.OU, certOrganizationalUnit)
				.addRDN(BCStyle.CN, host);
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate,
				BigInteger.valueOf(now), new Date(now - DAY), new Date(now + HOST_VALIDITY),
				subject.build(), keyPair.getPublic());
		GeneralName name = IP_ADDRESS.matcher(host).matches()
				? new GeneralName(GeneralName.iPAddress, host)
				: new GeneralName(GeneralName.dNSName, host);
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(name));
		builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(caKey)));
	}

	private boolean load() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KeyStoreFormat.getType());
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password);
		} catch (IOException e) {
			// A damaged or foreign file is made anew.
			NetBareLog.error(e);
			return false;
		}
		caKey = (PrivateKey) keyStore.getKey(alias, password);
		caCertificate = (X509Certificate) keyStore.getCertificate(alias);
		return caKey != null && caCertificate != null;
	}

	private void create(String commonName, String organization, String organizationalUnit)
			throws GeneralSecurityException, IOException, OperatorCreationException {
		KeyPair keyPair = generateKeyPair();
		X500Name name = new X500NameBuilder(BCStyle.INSTANCE)
				.addRDN(BCStyle.O, organization)
				.addRDN(BCStyle.OU, organizationalUnit)
				.addRDN(BCStyle.CN, commonName)
				.build();
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
				new BigInteger(64, new SecureRandom()), new Date(now - DAY), new Date(now + CA_VALIDITY),
				name, keyPair.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		builder.addExtension(Extension.keyUsage, true,
				new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
		caKey = keyPair.getPrivate();
		caCertificate = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(caKey)));

		KeyStore keyStore = KeyStore.getInstance(KeyStoreFormat.getType());
		keyStore.load(null, null);
		keyStore.setKeyEntry(alias, caKey, password, new Certificate[]{caCertificate});
		try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
			keyStore.store(out, password);
		}
		try (JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(
				new FileOutputStream(pemFile), StandardCharsets.US_ASCII))) {
			writer.writeObject(caCertificate);
		}
		try (FileOutputStream out = new FileOutputStream(crtFile)) {
			out.write(caCertificate.getEncoded());
		}
	}

	private static KeyPair generateKeyPair() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(KEY_SIZE);
		return generator.generateKeyPair();
	}
}
