/* Stand-in for the hosting server's licence utility: answers as an unlicensed copy (no add-on, no limit, not an evaluation or subscription). */
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class LicenseUtil
{
	private static final LicenseUtil INSTANCE = new LicenseUtil();

	public static LicenseUtil getInstance()
	{
		return INSTANCE;
	}

	public static boolean isEvaluationUserNew()
	{
		return false;
	}

	public static boolean isSubscriptionUser()
	{
		return false;
	}

	public static boolean isNetworkEdition()
	{
		return false;
	}

	// The type central and probe compare at registration; a fixed value, it grants nothing.
	public String getLicenseTypeString()
	{
		return "Free";
	}

	public boolean isAddonEnabled(String addon)
	{
		return false;
	}

	public String getMaxInterfacesCountAllowed()
	{
		return "0";
	}

	public String getMaxAllowedURLCount()
	{
		return "0";
	}

	public Properties getModuleProperties(String module)
	{
		return null;
	}
}
