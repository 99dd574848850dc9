/* Plain stand-in for the probe's upgrade manager: no service pack is on disk. */
package com.manageengine.itom.upgrade.standalone;

public class RegionalUpgradeManagerUtil
{
	private static final RegionalUpgradeManagerUtil INSTANCE = new RegionalUpgradeManagerUtil();

	public static RegionalUpgradeManagerUtil getInstance()
	{
		return INSTANCE;
	}

	public String getPPMName(String size)
	{
		return null;
	}
}
