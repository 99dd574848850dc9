/* Stand-in for the hosting server's network object. */
package com.adventnet.nms.topodb;

public class Network extends TopoObject
{
	private static final long serialVersionUID = 1L;

	public void setDiscover(boolean discover)
	{
		set("discover", discover);
	}
}
