/* Stand-in for the hosting server's event: a bag of string properties; user properties share the bag. */
package com.adventnet.nms.eventdb;

import java.io.Serializable;
import java.util.Properties;

public class Event implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Properties props = new Properties();

	public Properties getProperties()
	{
		return (Properties) props.clone();
	}

	/* Merges the string properties into this event. */
	public void setProperties(Properties p)
	{
		for (String k : p.stringPropertyNames())
		{
			props.setProperty(k, p.getProperty(k));
		}
	}

	public String getUserProperty(String key)
	{
		return props.getProperty(key);
	}

	public void setUserProperty(String key, String value)
	{
		props.setProperty(key, value);
	}

	public void removeUserProperty(String key)
	{
		props.remove(key);
	}

	public String getEntity()
	{
		return props.getProperty("entity");
	}

	/* SeverityInfo scale (1 critical ... 5 clear); 0 when absent. */
	public int getSeverity()
	{
		try
		{
			return Integer.parseInt(props.getProperty("severity").trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	/* Milliseconds; 0 when absent. */
	public long getTime()
	{
		try
		{
			return Long.parseLong(props.getProperty("time").trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	public void setTime(long time)
	{
		props.setProperty("time", String.valueOf(time));
	}

	@Override
	public String toString()
	{
		return "Event" + props;
	}
}
