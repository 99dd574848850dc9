/* Stand-in for the hosting server's device object (table OpManagerObject). */
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.SnmpNode;

public class OpManagerObject extends SnmpNode
{
	private static final long serialVersionUID = 1L;

	public String getCategory()
	{
		return get("category");
	}

	public int getDebounceCount()
	{
		return (int) getLong("debounceCount", 0);
	}

	public String getSysOID()
	{
		return get("sysOID");
	}

	public long getVendorID()
	{
		return getLong("vendorID", -1);
	}

	public boolean getIsSNMP()
	{
		return getBoolean("isSNMP", false);
	}
}
