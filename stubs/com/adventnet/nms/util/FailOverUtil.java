/* Stand-in for the hosting server's failover utility: a single primary server with no failover partner; licence files never validate. */
package com.adventnet.nms.util;

import java.util.Properties;

public class FailOverUtil
{
	public static String getServerMode()
	{
		return "PRIMARY";
	}

	public static Properties getFailoverDetails()
	{
		return new Properties();
	}

	// Licence download and validation: an unlicensed copy gets no licence file and validates none.
	public static boolean downloadFile(String host, String port, String method, boolean isHttps, String file)
	{
		return false;
	}

	public static boolean doValidateLicense(String rootDir, String licenseFile)
	{
		return false;
	}
}
