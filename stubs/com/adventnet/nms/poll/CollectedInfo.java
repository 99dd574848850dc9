/* Stand-in for the hosting server's collected poll value: one value of one instance of a polled data. */
package com.adventnet.nms.poll;

public class CollectedInfo
{
	String agent;
	long time;
	PolledData pd;
	double value;
	String instance;

	public void setAgent(String agent)
	{
		this.agent = agent;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public void setValue(PolledData pd, double value, String instance)
	{
		this.pd = pd;
		this.value = value;
		this.instance = instance;
	}
}
