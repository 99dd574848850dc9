/* Stand-in for the firewall module's licence manager: answers as an unlicensed copy (module absent, no device counted). */
package com.adventnet.fa.server;

public class FirewallLicenseManager
{
	private static final FirewallLicenseManager INSTANCE = new FirewallLicenseManager();

	public static FirewallLicenseManager getInstance()
	{
		return INSTANCE;
	}

	public int getManagedDeviceCount()
	{
		return 0;
	}

	public void resetDeviceLicense()
	{
	}
}
