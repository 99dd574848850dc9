/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.devicemgmt.polling;

import com.adventnet.persistence.DataObject;

public class DevicePollingUtils
{
	private static final DevicePollingUtils INSTANCE = new DevicePollingUtils();

	public static DevicePollingUtils getInstance()
	{
		return INSTANCE;
	}

	public DataObject getScheduleDetailsByScheduleId(long scheduleId)
	{
		return null;
	}
}
