/* Stand-in for the hosting server's alert (alarm) of one entity: a bag of string properties and its latest event. */
package com.adventnet.nms.alertdb;

import com.adventnet.nms.eventdb.Event;

import java.io.Serializable;
import java.util.Properties;

public class Alert implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Properties props = new Properties();
	private Event event;

	public Properties getProperties()
	{
		return (Properties) props.clone();
	}

	/* Merges the string properties into this alert. */
	public void setProperties(Properties p)
	{
		for (String k : p.stringPropertyNames())
		{
			props.setProperty(k, p.getProperty(k));
		}
	}

	public Event getEvent()
	{
		return event;
	}

	public void setEvent(Event event)
	{
		this.event = event;
	}

	public String getEntity()
	{
		return props.getProperty("entity");
	}

	public String getCategory()
	{
		return props.getProperty("category");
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

	public void setWho(String who)
	{
		props.setProperty("who", who);
	}
}
