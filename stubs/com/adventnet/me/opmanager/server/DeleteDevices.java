/* Stand-in for the host's device delete: removes each named device and its sub-elements through the TopoAPI. */
package com.adventnet.me.opmanager.server;

import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteDevices
{
	private static final Logger LOGGER = Logger.getLogger(DeleteDevices.class.getName());

	public void delete(String[] devices)
	{
		TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		for (String name : devices)
		{
			try
			{
				api.deleteObjectAndSubElements(name);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Device not deleted: " + name, e);
			}
		}
	}
}
