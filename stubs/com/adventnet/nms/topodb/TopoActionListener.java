/* Stand-in for the hosting server's topology change listener. */
package com.adventnet.nms.topodb;

public interface TopoActionListener
{
	void update(TopoNotificationEvent evt);
}
