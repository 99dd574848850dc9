/*
 * Checks the sign-in hooks against one seeded account: the test empties the account, login and
 * service tables, inserts a single login with an account on the service the tickets name, then
 * loads the SSO authenticator and API authorization classes by name and drives them through init,
 * account check, authentication and session setup. Each request is a dynamic proxy, so no servlet
 * container is needed.
 */
package com.me.opmanager.adsf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.manageengine.ads.fw.api.RestAPIAuthorization;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import host.TestRoot;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.sql.Statement;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The sign-in framework's hooks, loaded by class name and called in the framework's order, with the
 * accounts of the role's database; an API call is authorized only for a known caller.
 */
class SignInTest
{
	/**
	 * Every ticket names the seeded service and domain, so only the login name and the valid flag
	 * vary between cases.
	 */
	private static Ticket ticket(String loginName, boolean valid)
	{
		Ticket ticket = new Ticket();
		ticket.loginName = loginName;
		ticket.serviceName = "Monitoring";
		ticket.domainName = "lab";
		ticket.isDomainAuthentication = true;
		ticket.isValidTicket = valid;
		return ticket;
	}

	@Test
	void ssoLoginIsDecidedAndApiCallAuthorized() throws Exception
	{
		TestRoot.prepare();
		try(Statement st = RelationalAPI.getInstance().getConnection().createStatement())
		{
			st.execute("delete from AaaAccount; delete from AaaLogin; delete from AaaService");
			// Login 3 gets an account on service 4, whose name and domain match the ticket, so
			// only that login name passes the account check.
			st.execute("insert into AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) values (3, 7, 'alice', 'lab'); insert into AaaService (SERVICE_ID, NAME) values (4, 'Monitoring'); insert into AaaAccount (LOGIN_ID, SERVICE_ID) values (3, 4)");
		}
		// Every method of this proxy returns null, so the request carries no signed-in user.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
		com.manageengine.ads.fw.sso.CustomSSOAuthenticator sso = (com.manageengine.ads.fw.sso.CustomSSOAuthenticator) Class.forName("com.me.opmanager.adsf.CustomSSOAuthenticator").getDeclaredConstructor().newInstance();
		sso.init(ticket("alice", true));
		assertTrue(sso.isValidAccount());
		assertTrue(sso.authenticate());
		sso.setSessionAttributes(request);
		// Re-initializing with a login that has no row makes the account check throw, and session
		// setup on the same authenticator then throws as well.
		sso.init(ticket("bob", true));
		assertEquals("No such account configured for the user [bob]", assertThrows(LoginException.class, sso::isValidAccount).getMessage());
		assertEquals("Auto Login not enabled for this domain in RMM", assertThrows(LoginException.class, () -> sso.setSessionAttributes(request)).getMessage());
		// A known login with an invalid ticket passes the account lookup but fails at
		// authenticate, so the two checks are tested apart.
		sso.init(ticket("alice", false));
		assertEquals("ads.login.authentication_error_invalid_ticket", assertThrows(LoginException.class, sso::authenticate).getMessage());

		RestAPIAuthorization api = (RestAPIAuthorization) Class.forName("com.me.opmanager.adsf.APIAuthorization").getDeclaredConstructor().newInstance();
		// Only getUserPrincipal answers, with a principal named after the seeded login; every
		// other method returns null.
		HttpServletRequest signedIn = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getUserPrincipal".equals(method.getName()) ? (Principal) () -> "alice" : null);
		assertTrue(api.isAuthorized(signedIn));
		// The request whose principal is null is refused.
		assertFalse(api.isAuthorized(request));
	}
}
