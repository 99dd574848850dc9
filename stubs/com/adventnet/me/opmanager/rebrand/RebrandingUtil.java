/* Plain stand-in for the host's rebranding settings: no rebranding properties are set. */
package com.adventnet.me.opmanager.rebrand;

import java.util.Properties;

public class RebrandingUtil
{
	private static final RebrandingUtil INSTANCE = new RebrandingUtil();

	public static RebrandingUtil getInstance()
	{
		return INSTANCE;
	}

	public Properties getRebrandProps()
	{
		return new Properties();
	}
}
