/* Stand-in for the host's device count helper: counts managed devices in PostgreSQL, storage devices left out. */
package com.adventnet.me.opmanager.server.util;

import com.me.opstor.utils.SANUtil;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

public class DeviceDetailsUtil
{
	public static int getManagedDeviceCountExcludingStorage()
	{
		int count = 0;
		try
		{
			for (Map<String, Object> row : OpManagerDBUtil.query("SELECT oo.CATEGORY FROM OpManagerObject oo INNER JOIN ManagedObject mo ON oo.NAME = mo.NAME WHERE CAST(mo.MANAGED AS VARCHAR) = 'true'"))
			{
				Object category = row.get("category");
				if (category == null || !SANUtil.storageTypes.contains(category.toString().toLowerCase(Locale.ROOT)))
				{
					count++;
				}
			}
		}
		catch (Exception e)
		{
			OpManagerDBUtil.LOGGER.log(Level.WARNING, "managed device count failed", e);
		}
		return count;
	}
}
