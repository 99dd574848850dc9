/* Plain stand-in for the host's user ID lookup: the stand-in host has no account store, so no user is found. */
package com.adventnet.me.opmanager.server.util;

public class MickeyLiteUtil
{
	/* -1: unknown user. */
	public static long getUserId(String loginName)
	{
		return -1L;
	}

	/* null: no such user in the domain (the SSO login is then refused). */
	public static Long getUserId(String loginName, String domainName)
	{
		return null;
	}
}
