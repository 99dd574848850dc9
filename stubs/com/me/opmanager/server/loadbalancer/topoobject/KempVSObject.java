/* Stand-in for the hosting server's load balancer topology object. */
package com.me.opmanager.server.loadbalancer.topoobject;

import com.adventnet.nms.topodb.ManagedObject;

public class KempVSObject extends ManagedObject
{
	private static final long serialVersionUID = 1L;
}
