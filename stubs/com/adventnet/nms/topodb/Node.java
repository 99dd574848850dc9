/* Stand-in for the hosting server's node (device) object (table Node). */
package com.adventnet.nms.topodb;

import java.util.Vector;

public class Node extends TopoObject
{
	private static final long serialVersionUID = 1L;

	/* The network named by property parentNet, if any. */
	public Vector getParentNets()
	{
		Vector<String> nets = new Vector<>();
		if (get("parentNet") != null)
		{
			nets.add(get("parentNet"));
		}
		return nets;
	}
}
