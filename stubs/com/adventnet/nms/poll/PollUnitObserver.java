/* Stand-in for the hosting server's poll observer: told of polled data added (22), changed (21) and removed (26), and of
   polling policies changed (32). */
package com.adventnet.nms.poll;

import com.adventnet.nms.util.XMLNode;

import java.util.Vector;

public interface PollUnitObserver
{
	void update(int type, PolledData pd);

	void update(int type, PollingObject po);

	void update(Vector v);

	void update(XMLNode node);
}
