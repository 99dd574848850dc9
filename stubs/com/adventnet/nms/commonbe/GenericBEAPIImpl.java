/* Stand-in for the hosting server's back-end API: the stand-in host's back end is up once this is asked. */
package com.adventnet.nms.commonbe;

public class GenericBEAPIImpl implements GenericBEAPI
{
	private static final GenericBEAPIImpl INSTANCE = new GenericBEAPIImpl();

	public static GenericBEAPI getInstance()
	{
		return INSTANCE;
	}

	public boolean isReadyForConnection()
	{
		return true;
	}
}
