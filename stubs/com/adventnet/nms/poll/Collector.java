/* Stand-in for the hosting server's data collector: pollmgr is the PollAPI (set when it is created). */
package com.adventnet.nms.poll;

public class Collector
{
	public static volatile PollMgr pollmgr;
}
