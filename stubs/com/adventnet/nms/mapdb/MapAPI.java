/* Plain stand-in for the hosting server's map API (no maps here): nothing is stored, so no map exists. */
package com.adventnet.nms.mapdb;

import java.util.Properties;

public class MapAPI
{
	public boolean doesTheMapExist(String mapName)
	{
		return false;
	}

	public boolean addMap(String mapName, Properties props)
	{
		return false;
	}

	public void deleteMap(String mapName)
	{
	}

	public void addSymbol(String mapName, Properties props)
	{
	}

	public void deleteSymbol(String mapName, String symbolName)
	{
	}
}
