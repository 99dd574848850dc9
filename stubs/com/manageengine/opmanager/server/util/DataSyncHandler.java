/* Stand-in for the host's probe-to-central resync of devices, interfaces and polled data: hands the named objects to the
   probe's own senders, the topology listener (as added objects) and the poll observer (as added polled data), which send
   them on to the central. */
package com.manageengine.opmanager.server.util;

import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataSyncHandler
{
	private static final Logger LOGGER = Logger.getLogger(DataSyncHandler.class.getName());
	private static final DataSyncHandler INSTANCE = new DataSyncHandler();

	public static DataSyncHandler getInstance()
	{
		return INSTANCE;
	}

	/* The device, then its interfaces; false when the probe has no such device. */
	public boolean syncDevicesFromProbetoCentral(String deviceName)
	{
		try
		{
			TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			ManagedObject device = topo.getByName(deviceName);
			if (device == null)
			{
				return false;
			}
			Properties parent = new Properties();
			parent.setProperty("parentNode", deviceName);
			List<ManagedObject> objects = new ArrayList<>();
			objects.add(device);
			objects.addAll(topo.getObjects("IpAddress", parent));
			syncInterface(objects);
			return true;
		}
		catch (RemoteException e)
		{
			LOGGER.log(Level.WARNING, "device not read: " + deviceName, e);
			return false;
		}
	}

	public void syncInterface(List interfaces)
	{
		for (Object mo : interfaces)
		{
			Vector<String> keys = new Vector<>(((ManagedObject) mo).getProperties().stringPropertyNames());
			RegionalTopoListener.getInstance().update(new TopoNotificationEvent("Added", (ManagedObject) mo, null, keys));
		}
	}

	public void syncPolledDatas(PolledData pd)
	{
		RegionalPollUnitObserver.getInstance().update(22, pd);
	}

	/* A mismatched one goes as added too: the central replaces its polled data of the same ID. */
	public void syncPolledDatas(PolledData pd, boolean mismatched, boolean immediate)
	{
		syncPolledDatas(pd);
	}
}
