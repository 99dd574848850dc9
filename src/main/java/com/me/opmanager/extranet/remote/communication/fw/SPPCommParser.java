package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Reads the communication settings file, conf/SPPCommunication.xml:
 * {@code <SPPCommunication><Main InitImpl=".." StandbyInitImpl=".."/><Communication MaxBufferSize=".."/></SPPCommunication>}.
 * InitImpl and StandbyInitImpl name the SPPCommInitIfc of the central server and of its standby.
 */
public class SPPCommParser
{
	private static SPPCommParser parser = null;
	private final File file = new File(FileConstants.CONF_DIR + "SPPCommunication.xml");

	private SPPCommParser()
	{
	}

	public static synchronized SPPCommParser getInstance()
	{
		if(parser == null)
		{
			parser = new SPPCommParser();
		}
		return parser;
	}

	public String getMainProperty(String name)
	{
		return getProperty("Main", name);
	}

	public String getCommunicationProperty(String name)
	{
		return getProperty("Communication", name);
	}

	/**
	 * Returns the attribute, or null when the section or the attribute is absent or empty.
	 */
	private synchronized String getProperty(String section, String name)
	{
		try
		{
			// The file is parsed again on every call, so edits to it show without a restart. Only
			// the first element of the section counts.
			Element elt = (Element) XmlParseUtil.getXmlDocument(file).getElementsByTagName(section).item(0);
			String value = elt == null ? "" : elt.getAttribute(name);
			// An empty attribute comes back as null, like a missing one. openLink relies on this
			// to fall back on InitImpl when StandbyInitImpl is blank.
			return value.isEmpty() ? null : value;
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to read " + file, e);
			return null;
		}
	}

	/**
	 * Makes the given class the central server's SPPCommInitIfc and saves the file.
	 */
	public synchronized boolean editInitImpl(String className)
	{
		try
		{
			// With no Main section the cast element is null, setAttribute throws, and the method
			// returns false before anything is saved.
			Element root = XmlParseUtil.getXmlDocument(file);
			((Element) root.getElementsByTagName("Main").item(0)).setAttribute("InitImpl", className);
			XmlParseUtil.saveDocument(root.getOwnerDocument(), file, "UTF-8", null);
			return true;
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to save " + file, e);
			return false;
		}
	}
}
