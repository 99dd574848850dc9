/* Plain stand-in for the host's sign-in framework authenticator: only the name of the local (non-domain) login. */
package com.manageengine.ads.fw.authentication;

public class ADSAuthenticator
{
	public static final String ADS_AUTHENTICATION = "local";
}
