/* Plain stand-in for the hosting server's user storage API (no user storage here): only lets the project's code run. */
package com.adventnet.nms.store;

public class UserStorageAPI
{
	public Object getObject(String key, String storeName)
	{
		return null;
	}

	public void deleteObject(Object object, String key)
	{
	}
}
