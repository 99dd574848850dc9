/* Stand-in for the hosting server's licence checker: answers as an unlicensed copy; a licence update notice changes nothing. */
package com.adventnet.nms.util;

public class CheckLicense
{
	private static final CheckLicense INSTANCE = new CheckLicense();

	public static CheckLicense getInstance()
	{
		return INSTANCE;
	}

	public void setLicenseUpdate(boolean updated)
	{
	}
}
