/* Stand-in for the hosting server's topology notification: the update type ("Added", "Deleted", "Property Update",
   "Status Update", "Manage Update"), the new and old object and the changed property names. */
package com.adventnet.nms.topodb;

import java.util.Vector;

public class TopoNotificationEvent
{
	private final String updateType;
	private final ManagedObject newObject;
	private final ManagedObject oldObject;
	private final Vector modifiedKeys;

	public TopoNotificationEvent(String updateType, ManagedObject newObject, ManagedObject oldObject, Vector modifiedKeys)
	{
		this.updateType = updateType;
		this.newObject = newObject;
		this.oldObject = oldObject;
		this.modifiedKeys = modifiedKeys;
	}

	public String getUpdateType()
	{
		return updateType;
	}

	public ManagedObject getNewManagedObject()
	{
		return newObject;
	}

	public ManagedObject getOldManagedObject()
	{
		return oldObject;
	}

	public Vector getModifiedPropertyKeys()
	{
		return modifiedKeys;
	}
}
