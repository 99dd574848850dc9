/* Stand-in for the hosting server's licence hook: answers as an unlicensed copy (no module present). */
package com.adventnet.tools.prevalent;

public class Wield
{
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance()
	{
		return INSTANCE;
	}

	public boolean isModulePresent(String module)
	{
		return false;
	}
}
