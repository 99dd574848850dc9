/* Stand-in for the hosting server's alarm cache, over the fault manager's alarms (AlertAPI): an alarm's id is the id of
   the event that last set it; its probe is the probe ID of its source's managed object (-1 when there is none). */
package com.me.opmanager.server.cache;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

public class AlarmCacheHandler
{
	private static final AlarmCacheHandler INSTANCE = new AlarmCacheHandler();

	public static AlarmCacheHandler getInstance()
	{
		return INSTANCE;
	}

	public String getEntityById(String alarmId)
	{
		for (Alert alert : EventMgr.getFaultMgr().getAlerts())
		{
			if (alarmId.equals(alert.getProperties().getProperty("id")))
			{
				return alert.getEntity();
			}
		}
		return null;
	}

	public AlarmCache getAlarmCache(String entity) throws Exception
	{
		Alert alert = EventMgr.getFaultMgr().getAlert(entity);
		if (alert == null)
		{
			return null;
		}
		ManagedObject source = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(alert.getProperties().getProperty("source"));
		return new AlarmCache(alert.getProperties().getProperty("EVENTTYPE"), source == null ? -1 : source.getProbeID());
	}
}
