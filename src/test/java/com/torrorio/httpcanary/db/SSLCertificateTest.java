package com.torrorio.httpcanary.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

public class SSLCertificateTest {

	@Test
	public void dnParseReadsSingleAndMultiValuedRdns() {
		SSLCertificate.DN dn = SSLCertificate.DN.parse(new X500Name("CN=host.test+O=Org,OU=Unit,OU=Second"));
		assertEquals("host.test", dn.commonName);
		assertEquals("Org", dn.organization);
		// The first RDN in name order wins.
		assertEquals("Unit", dn.organizationalUnitName);
		assertNull(dn.title);
	}
}
