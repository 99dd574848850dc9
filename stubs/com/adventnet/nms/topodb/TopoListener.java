/* Stand-in for the hosting server's topology listener type; listeners that are TopoActionListeners get the TopoAPI's
   notifications. */
package com.adventnet.nms.topodb;

public interface TopoListener
{
}
