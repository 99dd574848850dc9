/* Plain stand-in for the host's sign-in framework domain store: no domains are configured. */
package com.manageengine.ads.fw.domain;

import org.json.JSONObject;

public class ADSDomainHandler
{
	public static JSONObject getDomainDetails(String domainName)
	{
		return new JSONObject();
	}
}
