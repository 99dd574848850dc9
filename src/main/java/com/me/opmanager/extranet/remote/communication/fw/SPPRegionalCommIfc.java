package com.me.opmanager.extranet.remote.communication.fw;

import java.io.File;
import java.util.Properties;

/**
 * The probe's client side of the link: posts data and archives to the central server and reads what
 * the central server has queued for the probe.
 */
public interface SPPRegionalCommIfc
{
	public boolean initialize(Properties params) throws CommunicationException;

	/**
	 * Returns the central's reply. sendDataToPeer publishes a non-null reply unless it refuses the
	 * probe.
	 */
	public DataObject write(DataObject dataObject) throws CommunicationException;

	/**
	 * RegionalReadThread treats a null result as nothing to publish.
	 */
	public DataObject read() throws CommunicationException;

	public boolean postArchives(File archiveFile) throws CommunicationException;

	public Properties checkWebServerConnection(DataObject dObj, String serverType);
}
