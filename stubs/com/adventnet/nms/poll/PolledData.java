/* Stand-in for the hosting server's polled data: a bag of string properties with the typed accessors the project uses.
   Its key is name, agent and OID joined by tabs. PollMgr stores it in table PolledData. */
package com.adventnet.nms.poll;

import java.io.Serializable;
import java.util.Properties;

public class PolledData implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected Properties props = new Properties();

	public PolledData()
	{
		set("active", true);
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

	/* Merges the string properties into this polled data. */
	public void setProperties(Properties p)
	{
		for (String k : p.stringPropertyNames())
		{
			props.setProperty(k, p.getProperty(k));
		}
	}

	public String getKey()
	{
		return getName() + "\t" + getAgent() + "\t" + get("oid");
	}

	public long getId()
	{
		return getLong("id", 0);
	}

	public void setId(long id)
	{
		set("id", id);
	}

	public String getName()
	{
		return get("name");
	}

	public void setName(String name)
	{
		set("name", name);
	}

	public String getAgent()
	{
		return get("agent");
	}

	public void setAgent(String agent)
	{
		set("agent", agent);
	}

	public void setOid(String oid)
	{
		set("oid", oid);
	}

	public boolean getActive()
	{
		return Boolean.parseBoolean(get("active"));
	}

	public void setActive(boolean active)
	{
		set("active", active);
	}

	public String getGraphID()
	{
		return get("graphID");
	}

	public boolean getIsMultiplePolledData()
	{
		return Boolean.parseBoolean(get("isMultiplePolledData"));
	}

	/* "" when not set. */
	public String getOwnerName()
	{
		return get("ownerName") == null ? "" : get("ownerName");
	}

	public void setOwnerName(String ownerName)
	{
		set("ownerName", ownerName);
	}

	public String getPolicyName()
	{
		return get("policyName");
	}

	public void setPolicyName(String policyName)
	{
		set("policyName", policyName);
	}

	/* Time of the next poll, in milliseconds. */
	public long getTimeVal()
	{
		return getLong("timeVal", 0);
	}

	public void setTimeVal(long timeVal)
	{
		set("timeVal", timeVal);
	}

	public String getWebNMS()
	{
		return get("webNMS");
	}

	public void setDnsName(String dnsName)
	{
		set("dnsName", dnsName);
	}

	public void setParentObj(String parentObj)
	{
		set("parentObj", parentObj);
	}

	/* Seconds; 0 when not set. */
	public int getPeriod()
	{
		return (int) getLong("period", 0);
	}

	public void setPeriod(int seconds)
	{
		set("period", seconds);
	}

	public String getProtocol()
	{
		return get("protocol");
	}

	public void setProtocol(String protocol)
	{
		set("protocol", protocol);
	}

	/* Kept as a property; the stand-in store saves every polled data. */
	public void setSave(boolean save)
	{
		set("save", save);
	}
}
