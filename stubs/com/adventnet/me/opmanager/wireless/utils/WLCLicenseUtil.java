/* Stand-in for the wireless module's licence utility: answers as an unlicensed copy (module absent, no access point counted). */
package com.adventnet.me.opmanager.wireless.utils;

public class WLCLicenseUtil
{
	private static final WLCLicenseUtil INSTANCE = new WLCLicenseUtil();

	public static WLCLicenseUtil getInstance()
	{
		return INSTANCE;
	}

	public int getAvailableAPsCount()
	{
		return 0;
	}
}
