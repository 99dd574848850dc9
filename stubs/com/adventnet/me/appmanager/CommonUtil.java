/* Plain stand-in for the host's APM plug-in API: only lets the project's code run. */
package com.adventnet.me.appmanager;

import com.adventnet.me.appmanager.install.APMPluginConstants;

public class CommonUtil
{
	public static int actual_plugin_build_no = 0;

	public static boolean isAppManagerInstalled()
	{
		return false;
	}

	public static APMPluginConstants.EDITIONS getAPMPluginEdition()
	{
		return null;
	}

	public static int getAPMSSLPort()
	{
		return 0;
	}
}
