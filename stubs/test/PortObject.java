/* Stand-in for the hosting server's port monitor object. */
package test;

import com.adventnet.nms.topodb.ManagedObject;

public class PortObject extends ManagedObject
{
	private static final long serialVersionUID = 1L;
}
