/* Stand-in for the host's sign-in framework: the SSO login hook it drives (init, isValidAccount, authenticate, setSessionAttributes). */
package com.manageengine.ads.fw.sso;

import com.manageengine.ads.fw.sso.cookie.Ticket;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface CustomSSOAuthenticator
{
	void init(Ticket ticket);

	void init(Properties properties);

	boolean isValidAccount() throws LoginException;

	boolean authenticate() throws LoginException;

	boolean ntlmAuthenticate() throws LoginException;

	void setSessionAttributes(HttpServletRequest request) throws LoginException;
}
