/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.util;

import com.adventnet.persistence.Persistence;

public class NCMLookupUtil
{
	private static final NCMLookupUtil INSTANCE = new NCMLookupUtil();

	public static NCMLookupUtil getInstance()
	{
		return INSTANCE;
	}

	private final Persistence persistence = new Persistence();

	/* The server's own persistence: NCM tables live in the same database. */
	public Persistence getPersistence()
	{
		return persistence;
	}
}
