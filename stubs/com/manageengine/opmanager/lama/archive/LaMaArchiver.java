/* Plain stand-in for the host's long-term archive loader (no LaMa tables here): only lets the project's code run. */
package com.manageengine.opmanager.lama.archive;

import java.util.Properties;

public class LaMaArchiver
{
	private static final LaMaArchiver INSTANCE = new LaMaArchiver();

	public static LaMaArchiver getInstance()
	{
		return INSTANCE;
	}

	public boolean dumpDataInCentral(Properties fileProps, boolean dataPersisted)
	{
		return dataPersisted;
	}
}
