/* Plain stand-in for the hosting server's quick-patch upgrade handler: no such upgrade is known. */
package com.manageengine.itom.upgrade.handlers;

import java.util.Properties;

public class QPPMUpgradeUtil
{
	private static final QPPMUpgradeUtil INSTANCE = new QPPMUpgradeUtil();

	public static QPPMUpgradeUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isProbeQPPMUpgradeFailed(String regionId, String isPrimaryServer)
	{
		return false;
	}

	public boolean isQPPMUpgrade(Properties ppmProps)
	{
		return false;
	}
}
