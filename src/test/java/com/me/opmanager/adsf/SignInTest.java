package com.me.opmanager.adsf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.ads.fw.api.RestAPIAuthorization;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import java.lang.reflect.Proxy;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The sign-in framework's hooks, loaded by class name and called in the framework's order. The
 * stand-in host keeps no accounts, so an SSO login is refused at the account check.
 */
class SignInTest
{
	private static Ticket ticket(boolean valid)
	{
		Ticket ticket = new Ticket();
		ticket.loginName = "alice";
		ticket.serviceName = "OpManager";
		ticket.domainName = "lab";
		ticket.isDomainAuthentication = true;
		ticket.isValidTicket = valid;
		return ticket;
	}

	@Test
	void ssoLoginIsDecidedAndApiCallAuthorized() throws Exception
	{
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
		com.manageengine.ads.fw.sso.CustomSSOAuthenticator sso = (com.manageengine.ads.fw.sso.CustomSSOAuthenticator) Class.forName("com.me.opmanager.adsf.CustomSSOAuthenticator").getDeclaredConstructor().newInstance();
		sso.init(ticket(true));
		assertEquals("account Data is null in this object [alice]", assertThrows(LoginException.class, sso::isValidAccount).getMessage());
		assertTrue(sso.authenticate());
		assertEquals("Auto Login not enabled for this domain in RMM", assertThrows(LoginException.class, () -> sso.setSessionAttributes(request)).getMessage());
		sso.init(ticket(false));
		assertEquals("ads.login.authentication_error_invalid_ticket", assertThrows(LoginException.class, sso::authenticate).getMessage());

		RestAPIAuthorization api = (RestAPIAuthorization) Class.forName("com.me.opmanager.adsf.APIAuthorization").getDeclaredConstructor().newInstance();
		assertTrue(api.isAuthorized(request));
		api.cleanupTask(request, null);
	}
}
