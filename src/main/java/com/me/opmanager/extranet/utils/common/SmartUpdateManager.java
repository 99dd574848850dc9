package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings of the smart update client, which reads them from the server root's conf directory when
 * it updates the probe from the central server.
 */
public class SmartUpdateManager
{
	/**
	 * Records the protocol ("http" or "https") the smart update client uses to reach the central
	 * server.
	 */
	public static void UpdateProtocol(String protocol)
	{
		Properties sumProps = new Properties();
		sumProps.setProperty("protocol", protocol);
		// The stream replaces the whole file, so protocol is the only key it keeps afterwards.
		try (OutputStream out = new FileOutputStream(PureUtils.rootDir + "conf" + File.separator + "SmartUpdate.properties"))
		{
			sumProps.store(out, null);
		}
		catch (Exception e)
		{
			// A failure is only logged, so the caller cannot tell that the file was not written.
			OpManagerLogger.DISTERR.fail("Unable to update the smart update protocol", e);
		}
	}
}
