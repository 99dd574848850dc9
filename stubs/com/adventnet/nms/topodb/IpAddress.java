/* Stand-in for the hosting server's IP address object (table IpAddress: parentNode, parentNet). */
package com.adventnet.nms.topodb;

public class IpAddress extends TopoObject
{
	private static final long serialVersionUID = 1L;

	public String getParentNet()
	{
		return get("parentNet");
	}
}
