/* Plain stand-in for the hosting server's update manager: answers as a server with no patch installed. */
package com.adventnet.tools.sum.common.api;

import java.util.Properties;

public class UpdateManagerAPIImpl
{
	private String message = "";

	public void init(Properties props)
	{
	}

	public String getProductName()
	{
		return null;
	}

	public String getCurrentPatchVersion()
	{
		return "";
	}

	public String getCurrentPatchDisplayVersion()
	{
		return "";
	}

	// 0 = compatible (neither side patched), 3 = unknown (the peer has a patch this server lacks).
	public int isCompatible(String productName, String productVersion, String patchVersion, String patchDisplayVersion, String[] productContexts, String[] fpVersions, String[] indFpVersions)
	{
		if (patchVersion == null || patchVersion.trim().isEmpty())
		{
			message = "No patch is installed";
			return 0;
		}
		message = patchVersion + " is installed in the peer and no patch is installed here";
		return 3;
	}

	public String getMessage()
	{
		return message;
	}
}
