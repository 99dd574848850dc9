/* Stand-in for the hosting server's back-end API interface. */
package com.adventnet.nms.commonbe;

public interface GenericBEAPI
{
	boolean isReadyForConnection();
}
