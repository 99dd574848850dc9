/* Stand-in for the hosting server's URL monitor object (table UrlObject); its type is "URL". */
package com.adventnet.me.opmanager.urlmonitor;

import com.adventnet.nms.topodb.ManagedObject;

public class UrlObject extends ManagedObject
{
	private static final long serialVersionUID = 1L;

	public UrlObject()
	{
		setType("URL");
	}
}
