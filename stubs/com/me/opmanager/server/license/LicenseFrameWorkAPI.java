/* Stand-in for the hosting server's licence framework API: answers as an unlicensed copy (no module licensed, no count available). */
package com.me.opmanager.server.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseFrameWorkAPI
{
	private static final LicenseFrameWorkAPI INSTANCE = new LicenseFrameWorkAPI();

	public static LicenseFrameWorkAPI getInstance()
	{
		return INSTANCE;
	}

	public void loadAvailableCountCache()
	{
	}

	public void loadLicenseObj()
	{
	}

	public int getAvailableModuleCount(int module)
	{
		return 0;
	}

	public int getAllowedModuleCount(int module)
	{
		return 0;
	}

	public String getAllowedModuleCountAsString(int module)
	{
		return "0";
	}

	public int getAvailableElementsCount()
	{
		return 0;
	}

	public int getServerBundleCountFromAPM()
	{
		return 0;
	}

	public Map getAllModulesAllowedCountFromNOC()
	{
		return new HashMap();
	}
}
