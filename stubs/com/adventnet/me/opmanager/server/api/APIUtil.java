/* Stand-in for the host's API helper: JSON conversion, objects read through the TopoAPI; no logged-in API user. */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class APIUtil
{
	private static final APIUtil INSTANCE = new APIUtil();

	public static APIUtil getInstance()
	{
		return INSTANCE;
	}

	/* The stand-in host has no installed base build: 0. */
	public int getBaseBuildNo()
	{
		return 0;
	}

	/* The named device, or null when it is absent or not a device. */
	public OpManagerObject getMO(String name)
	{
		try
		{
			ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
			return mo instanceof OpManagerObject ? (OpManagerObject) mo : null;
		}
		catch (Exception e)
		{
			Logger.getLogger(APIUtil.class.getName()).log(Level.WARNING, "object not read: " + name, e);
			return null;
		}
	}

	/* -1: no API user on this thread. */
	public long getUserId()
	{
		return -1L;
	}

	public String getUserLocale()
	{
		return Locale.getDefault().toString();
	}

	public JSONObject mapToJSONObject(Map map)
	{
		return new JSONObject(map);
	}

	public JSONObject propertiesToJSONObject(Properties props)
	{
		return new JSONObject(props);
	}
}
