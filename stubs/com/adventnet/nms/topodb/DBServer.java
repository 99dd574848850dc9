/* Stand-in for the hosting server's topology database server: topodb is the TopoAPI (set when it is created);
   comapi's memory cache does not exist here. */
package com.adventnet.nms.topodb;

public class DBServer
{
	public static volatile TopoAPI topodb;

	public static final DBServer comapi = new DBServer();

	public void clearMemory()
	{
	}
}
