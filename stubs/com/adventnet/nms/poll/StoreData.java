/* Stand-in for the hosting server's poll value store: hands the value to the poll store (Collector.pollmgr). */
package com.adventnet.nms.poll;

public class StoreData
{
	public StoreData(CollectedInfo info)
	{
		if (Collector.pollmgr != null)
		{
			Collector.pollmgr.store(info);
		}
	}
}
