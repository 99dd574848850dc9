/* Plain stand-in for the hosting server's smart-update settings: smart update is off. */
package com.adventnet.tools.sum.common.util;

public class SUMParser
{
	private static final SUMParser INSTANCE = new SUMParser();

	public static SUMParser getInstance()
	{
		return INSTANCE;
	}

	public boolean isSmartUpdateForClient()
	{
		return false;
	}
}
