package com.github.valrelia.netbare.ssl;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JKSTest {

	private static JKS newJks() {
		Context context = RuntimeEnvironment.getApplication();
		return new JKS(context, "testca", "secret".toCharArray(), "Test CA", "Test Org", "Test Unit",
				"Host Org", "Host Unit");
	}

	@Test
	public void reloadedCaSignsHostCertificateThatVerifies() throws Exception {
		X509Certificate ca = newJks().getCaCertificate();
		// The second instance finds the key store in the cache directory and loads that CA.
		JKS reloaded = newJks();
		assertEquals(ca, reloaded.getCaCertificate());
		X509Certificate host = reloaded.signHost("example.test",
				KeyPairGenerator.getInstance("RSA").generateKeyPair());
		host.verify(ca.getPublicKey());
		assertEquals(ca.getSubjectX500Principal(), host.getIssuerX500Principal());
	}

	@Test
	public void loopbackHandshakeTrustsTheCa() throws Exception {
		JKS jks = newJks();
		SSLServerSocket server = (SSLServerSocket) jks.createServerContext("localhost")
				.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread serverThread = new Thread(() -> {
			try (SSLSocket accepted = (SSLSocket) server.accept()) {
				accepted.getOutputStream().write(accepted.getInputStream().read() + 1);
				accepted.getOutputStream().flush();
			} catch (Exception ignored) {
			}
		});
		serverThread.start();

		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		trust.setCertificateEntry("ca", jks.getCaCertificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(
				InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			socket.startHandshake();
			OutputStream out = socket.getOutputStream();
			out.write(41);
			out.flush();
			InputStream in = socket.getInputStream();
			assertEquals(42, in.read());
			X509Certificate peer = (X509Certificate) socket.getSession().getPeerCertificates()[0];
			assertEquals("CN=localhost,OU=Host Unit,O=Host Org",
					peer.getSubjectX500Principal().getName());
		} finally {
			serverThread.join(5000);
			server.close();
		}
	}
}
