/* Stand-in for the host's sign-in framework: the SSO ticket (cookie) handed to a CustomSSOAuthenticator. */
package com.manageengine.ads.fw.sso.cookie;

public class Ticket
{
	public String loginName;
	public String serviceName;
	public String domainName;
	public boolean isDomainAuthentication;
	public boolean isValidTicket;
}
