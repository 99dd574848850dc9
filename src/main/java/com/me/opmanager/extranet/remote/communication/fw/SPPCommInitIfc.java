package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

/**
 * Opens the probe's link to the central server for one protocol (the InitImpl of SPPCommParser).
 */
public interface SPPCommInitIfc
{
	/**
	 * SPPRegionalHandler calls this before open, with the same Properties object.
	 */
	public void init(Properties args) throws CommunicationException;

	public SPPRegionalCommIfc open(Properties args) throws CommunicationException;
}
