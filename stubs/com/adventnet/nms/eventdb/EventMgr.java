/* Stand-in for the hosting server's event manager: its fault manager is the registered AlertAPI. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;

public class EventMgr
{
	public static AlertAPI getFaultMgr()
	{
		return (AlertAPI) NmsUtil.getAPI("AlertAPI");
	}
}
