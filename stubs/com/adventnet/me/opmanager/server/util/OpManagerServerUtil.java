/* Stand-in for the host's server helper: hands generated events to the EventAPI and keeps system settings in PostgreSQL. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.util.NmsUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerServerUtil
{
	private static final Logger LOGGER = Logger.getLogger(OpManagerServerUtil.class.getName());

	/* Audit operation IDs by key; the stand-in host defines none. */
	public static Map auditOperations = new HashMap();

	public static Properties systemSettingsProps = new Properties();

	static
	{
		try
		{
			for (Map<String, Object> row : OpManagerDBUtil.query("SELECT PROPNAME, PROPVAL FROM SystemSettings"))
			{
				if (row.get("propname") != null && row.get("propval") != null)
				{
					systemSettingsProps.setProperty(row.get("propname").toString(), row.get("propval").toString());
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "SystemSettings not read", e);
		}
	}

	public static void generateEvent(String source, int severity, String entity, String category, String text, String alarmCode, String displayName, String eventType)
	{
		generateEvent(source, severity, entity, category, text, alarmCode, displayName, eventType, -1L);
	}

	/* time <= 0 means now. */
	public static void generateEvent(String source, int severity, String entity, String category, String text, String alarmCode, String displayName, String eventType, long time)
	{
		Properties p = new Properties();
		p.setProperty("source", source);
		p.setProperty("severity", String.valueOf(severity));
		p.setProperty("entity", entity);
		p.setProperty("category", category);
		p.setProperty("text", text == null ? "" : text);
		p.setProperty("ALARMCODE", alarmCode);
		p.setProperty("displayName", displayName);
		p.setProperty("EVENTTYPE", eventType);
		p.setProperty("time", String.valueOf(time > 0 ? time : System.currentTimeMillis()));
		EventAPI api = (EventAPI) NmsUtil.getAPI("EventAPI");
		if (api == null)
		{
			LOGGER.warning("No EventAPI; event kept in the log only: " + p);
			return;
		}
		try
		{
			InputEvent event = new InputEvent();
			event.setProperties(p);
			api.addEvent(event);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Event not added: " + p, e);
		}
	}

	public static void addToSystemSettings(String name, String value)
	{
		Properties p = new Properties();
		p.setProperty(name, value);
		new OpManagerServerUtil().updateSystemSettings(p);
	}

	/* Each property is updated in SystemSettings, or added when it has no row yet. */
	public void updateSystemSettings(Properties props)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement upd = con.prepareStatement("UPDATE SystemSettings SET PROPVAL = ? WHERE PROPNAME = ?");
			PreparedStatement ins = con.prepareStatement("INSERT INTO SystemSettings (PROPNAME, PROPVAL) VALUES (?, ?)"))
		{
			for (String name : props.stringPropertyNames())
			{
				String value = props.getProperty(name);
				upd.setString(1, value);
				upd.setString(2, name);
				if (upd.executeUpdate() == 0)
				{
					ins.setString(1, name);
					ins.setString(2, value);
					ins.executeUpdate();
				}
				systemSettingsProps.setProperty(name, value);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "SystemSettings not updated: " + props, e);
		}
	}
}
