/* Plain stand-in for the host's OAuth provider cache: only lets the project's code run. */
package com.adventnet.me.itom.framework.oauth;

public class OAuthUtil
{
	public static void updateOAuthDetailsInProbe()
	{
	}

	public static void loadAllOAuthDetails()
	{
	}
}
