/* Stand-in for the hosting server's input event (an event as handed to the EventAPI). */
package com.adventnet.nms.eventdb;

public class InputEvent extends Event
{
	private static final long serialVersionUID = 1L;
}
