/* Stand-in for the hosting server's topology object: a managed object with an IP address (table TopoObject). */
package com.adventnet.nms.topodb;

public class TopoObject extends ManagedObject
{
	private static final long serialVersionUID = 1L;

	public String getIpAddress()
	{
		return get("ipAddress");
	}
}
