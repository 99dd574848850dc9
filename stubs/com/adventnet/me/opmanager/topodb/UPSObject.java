/* Stand-in for the hosting server's UPS device object. */
package com.adventnet.me.opmanager.topodb;

public class UPSObject extends OpManagerObject
{
	private static final long serialVersionUID = 1L;
}
