/* Stand-in for the host's managed-object database helper: IDs and counts read from PostgreSQL. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.topodb.ManagedObject;
import java.util.ArrayList;
import java.util.List;

public class MODBUtil
{
	private static final MODBUtil INSTANCE = new MODBUtil();

	public static MODBUtil getInstance()
	{
		return INSTANCE;
	}

	/* Managed devices (OpManagerObject rows whose ManagedObject is managed). */
	public int getAvailableDeviceCount()
	{
		return (int) Math.max(0, OpManagerDBUtil.queryLong("SELECT COUNT(*) FROM OpManagerObject oo INNER JOIN ManagedObject mo ON oo.NAME = mo.NAME WHERE CAST(mo.MANAGED AS VARCHAR) = 'true'"));
	}

	public long getIdForMOName(String name)
	{
		return getMoID(name);
	}

	/* MOID of the named object, -1 when absent. */
	public long getMoID(String name)
	{
		return OpManagerDBUtil.queryLong("SELECT MOID FROM ManagedObject WHERE NAME = ?", name);
	}

	public int getRowsCount(String tableName)
	{
		if (tableName == null || !tableName.matches("\\w+"))
		{
			return 0;
		}
		return (int) Math.max(0, OpManagerDBUtil.queryLong("SELECT COUNT(*) FROM " + tableName));
	}

	/* No virtualization module is present, so none of the devices is virtual. */
	public List<String> getVirtualDeviceNames(List devices)
	{
		return new ArrayList<>();
	}

	/* No wireless controller module: the caller records the added time itself. */
	public boolean updateAddedTimeForWLC(ManagedObject obj, boolean isAdd)
	{
		return false;
	}
}
