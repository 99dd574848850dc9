/* Stand-in for the hosting server's poller plug-in: collects data for the polled data (or object names) due. */
package com.adventnet.nms.poll;

import java.util.Vector;

public interface ProtocolProvider
{
	void collectData(Vector pdatas);
}
