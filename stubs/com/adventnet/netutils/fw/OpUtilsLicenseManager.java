/* Stand-in for the address/port module's licence manager: answers as an unlicensed copy (module absent, nothing counted). */
package com.adventnet.netutils.fw;

public class OpUtilsLicenseManager
{
	public static String getManagedIPsCount()
	{
		return "0";
	}

	public static String getManagedPortsCount()
	{
		return "0";
	}
}
