/* Stand-in for the hosting server's per-customer licence allocation: answers as an unlicensed copy (no allocation, nothing counted or sent). */
package com.adventnet.me.itom.framework.msp;

import java.util.HashMap;
import java.util.Map;

public class MSPAllocatedLicenseQueryUtil
{
	private static final MSPAllocatedLicenseQueryUtil INSTANCE = new MSPAllocatedLicenseQueryUtil();

	public static MSPAllocatedLicenseQueryUtil getInstance()
	{
		return INSTANCE;
	}

	public void initializeCustomerLicenseCache()
	{
	}

	public void setDeviceAllocationCount(long customerId, Map allocation)
	{
	}

	public void removeDeviceAllocationCount(long customerId)
	{
	}

	public void removeDeviceUsageCount(long customerId)
	{
	}

	public void sendDetailsToProbes(long customerId)
	{
	}

	public boolean isAllocationEnabledForCustomer(long customerId)
	{
		return false;
	}

	public boolean isNotificationEnabledForCustomer(long customerId)
	{
		return false;
	}

	public Map getElementCountForCustomer(long customerId, String element)
	{
		return new HashMap();
	}

	public Map getAllElementCountForCustomer(long customerId)
	{
		return new HashMap();
	}

	public Map getNotificationDetailsForCustomer(long customerId)
	{
		return new HashMap();
	}

	public void handleBulkDelete(String requestId, String[] devices)
	{
	}

	public void checkAndUpdateElementCount(String requestId, long siteId, String type, String category, int delta)
	{
	}
}
