/* Stand-in for the hosting server's interface object (table SnmpInterface); its type is "Interface". */
package com.adventnet.nms.topodb;

import java.rmi.RemoteException;

public class SnmpInterface extends IpAddress
{
	private static final long serialVersionUID = 1L;

	public SnmpInterface()
	{
		setType("Interface");
	}

	/* The device named by property parentNode, read from the topology store. */
	public ManagedObject getParentNode() throws RemoteException
	{
		return get("parentNode") == null || DBServer.topodb == null ? null : DBServer.topodb.getByName(get("parentNode"));
	}
}
