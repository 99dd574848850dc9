/* Stand-in for the hosting server's service monitor object. */
package com.adventnet.nms.applnfw.discovery.server.model;

import com.adventnet.nms.topodb.ManagedObject;

public class InetService extends ManagedObject
{
	private static final long serialVersionUID = 1L;
}
