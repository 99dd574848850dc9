/* Stand-in for the hosting server's event/alert filter plug-in: the EventAPI passes every event and alert through the
   registered filters; a null result drops it. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;

public interface FilterClient
{
	void init();

	Event filter(Event event);

	Alert filter(Alert alert);
}
