package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The central server's side of the probe link, behind the RegionalListener servlet: data posted by a
 * probe goes in, and the data queued for a probe comes out.
 */
public interface SPPRegionalCommAPI extends Remote
{
	public DataObject transferDataToNOC(DataObject dataObject, String regionID) throws RemoteException;

	public DataObject transferDataToReg(String regionID) throws RemoteException;

	/**
	 * deleteBuffer and shutDown declare no RemoteException, unlike the two transfer methods.
	 */
	public void deleteBuffer(String regionID);

	public void shutDown();
}
