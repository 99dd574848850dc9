/* Plain stand-in for the hosting server's polling policy object (the stand-in poll store keeps no policies). */
package com.adventnet.nms.poll;

import java.util.Properties;

public class PollingObject
{
	private String name;
	private final Properties props = new Properties();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Properties getProperties()
	{
		return props;
	}
}
