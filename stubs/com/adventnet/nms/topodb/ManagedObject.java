/* Stand-in for the hosting server's managed object: a bag of string properties with the typed accessors the project
   uses. TopoAPI stores it in table ManagedObject and the tables named after its classes. */
package com.adventnet.nms.topodb;

import java.io.Serializable;
import java.util.Properties;

public class ManagedObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected Properties props = new Properties();

	public ManagedObject()
	{
		set("classname", getClass().getSimpleName());
		set("managed", "true");
	}

	protected String get(String key)
	{
		return props.getProperty(key);
	}

	protected long getLong(String key, long def)
	{
		try
		{
			return Long.parseLong(get(key).trim());
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	protected boolean getBoolean(String key, boolean def)
	{
		return get(key) == null ? def : Boolean.parseBoolean(get(key).trim());
	}

	protected void set(String key, Object value)
	{
		if (value == null)
		{
			props.remove(key);
		}
		else
		{
			props.setProperty(key, String.valueOf(value));
		}
	}

	public Properties getProperties()
	{
		return (Properties) props.clone();
	}

	/* Merges the string properties into this object. */
	public void setProperties(Properties p)
	{
		for (String k : p.stringPropertyNames())
		{
			props.setProperty(k, p.getProperty(k));
		}
	}

	public String getUserProperty(String key)
	{
		return get(key);
	}

	public String getName()
	{
		return get("name");
	}

	public void setName(String name)
	{
		set("name", name);
	}

	public String getClassname()
	{
		return get("classname");
	}

	/* Defaults to the class name. */
	public String getType()
	{
		return get("type") == null ? getClassname() : get("type");
	}

	public void setType(String type)
	{
		set("type", type);
	}

	public String getDisplayName()
	{
		return get("displayName") == null ? getName() : get("displayName");
	}

	public void setDisplayName(String displayName)
	{
		set("displayName", displayName);
	}

	public long getMoID()
	{
		return getLong("moID", 0);
	}

	public void setMoID(long moID)
	{
		set("moID", moID);
	}

	public long getProbeID()
	{
		return getLong("probeID", 0);
	}

	public void setProbeID(long probeID)
	{
		set("probeID", probeID);
	}

	public long getSiteID()
	{
		return getLong("siteID", 0);
	}

	public void setSiteID(long siteID)
	{
		set("siteID", siteID);
	}

	/* Severity scale of SeverityInfo: 1 critical ... 5 clear. */
	public int getStatus()
	{
		return (int) getLong("status", 5);
	}

	public void setStatus(int status)
	{
		set("status", status);
	}

	public int getState()
	{
		return (int) getLong("state", 0);
	}

	public boolean getManaged()
	{
		return getBoolean("managed", true);
	}

	public void setManaged(boolean managed)
	{
		set("managed", managed);
	}

	public boolean getStatusPollEnabled()
	{
		return getBoolean("statusPollEnabled", true);
	}

	public void setStatusPollEnabled(boolean enabled)
	{
		set("statusPollEnabled", enabled);
	}

	public String getWebNMS()
	{
		return get("webNMS");
	}

	public void setWebNMS(String webNMS)
	{
		set("webNMS", webNMS);
	}

	public String getParentKey()
	{
		return get("parentKey");
	}

	public long getStatusChangeTime()
	{
		return getLong("statusChangeTime", 0);
	}

	public void setStatusChangeTime(long time)
	{
		set("statusChangeTime", time);
	}

	public long getStatusUpdateTime()
	{
		return getLong("statusUpdateTime", 0);
	}

	public void setStatusUpdateTime(long time)
	{
		set("statusUpdateTime", time);
	}

	public long getStateChangeTime()
	{
		return getLong("stateChangeTime", -1);
	}

	public void setStateChangeTime(long time)
	{
		set("stateChangeTime", time);
	}

	/* Status poll interval in seconds. */
	public int getPollInterval()
	{
		return (int) getLong("pollInterval", 0);
	}

	public void setPollInterval(int seconds)
	{
		set("pollInterval", seconds);
	}

	public void setTester(String tester)
	{
		set("tester", tester);
	}

	/* Class name of the ProtocolProvider that tests this object's status (see ProbeStatusPoller). */
	public String getUClass()
	{
		return get("uClass");
	}

	public void setUClass(String uClass)
	{
		set("uClass", uClass);
	}
}
