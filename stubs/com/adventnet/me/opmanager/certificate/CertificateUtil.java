/* Plain stand-in for the host's web-server certificate settings: no HTTP-to-HTTPS port redirection. */
package com.adventnet.me.opmanager.certificate;

public class CertificateUtil
{
	private static final CertificateUtil INSTANCE = new CertificateUtil();

	public static boolean isTomcatRedirectEnabled = false;

	public static CertificateUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean checkPortRedirectionAllowed()
	{
		return false;
	}
}
