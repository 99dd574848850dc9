/* Plain stand-in for the host's probe-to-central resync of devices, interfaces and polled data: only lets the project's code run. */
package com.manageengine.opmanager.server.util;

import com.adventnet.nms.poll.PolledData;

import java.util.List;

public class DataSyncHandler
{
	private static final DataSyncHandler INSTANCE = new DataSyncHandler();

	public static DataSyncHandler getInstance()
	{
		return INSTANCE;
	}

	public boolean syncDevicesFromProbetoCentral(String deviceName)
	{
		return false;
	}

	public void syncInterface(List interfaces)
	{
	}

	public void syncPolledDatas(PolledData pd)
	{
	}

	public void syncPolledDatas(PolledData pd, boolean mismatched, boolean immediate)
	{
	}
}
