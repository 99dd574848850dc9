/* Plain stand-in for the host's domain discovery counts (nothing discovered): only lets the project's code run. */
package com.manageengine.opmanager.server.adauthentication;

public class WinDomainDiscoveryUtil
{
	private static final WinDomainDiscoveryUtil INSTANCE = new WinDomainDiscoveryUtil();

	public static WinDomainDiscoveryUtil getInstance()
	{
		return INSTANCE;
	}

	public int getNumberOfRacks()
	{
		return 0;
	}

	public int getAPMMonitorsCount()
	{
		return 0;
	}

	public int getNumberOfUsers()
	{
		return 0;
	}
}
