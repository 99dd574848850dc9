/* Stand-in for the host's discovery helper: reverting an object's ID rows is done in PostgreSQL; audit is only logged. */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoveryUtil
{
	private static final DiscoveryUtil INSTANCE = new DiscoveryUtil();
	private static final Logger LOGGER = Logger.getLogger(DiscoveryUtil.class.getName());

	public static DiscoveryUtil getInstance()
	{
		return INSTANCE;
	}

	public void doAuditEntryForMultipleDevices(Properties auditProps, String devices, String messageKey)
	{
		LOGGER.info("audit " + messageKey + ": " + devices);
	}

	/* The stand-in host leaves no stray entries behind. */
	public boolean isDeviceStrayEntriesFound(String name, String ipAddress, String probeID)
	{
		return false;
	}

	/* Removes the ID rows written for an object whose add failed. */
	public void revertMOIDDetails(long moID)
	{
		String[] deletes = {"DELETE FROM MANAGEDOBJECTID WHERE MOID = ?", "DELETE FROM OPMDEVICEDETAILS WHERE MOID = ?", "DELETE FROM AvailabilityElementID WHERE ELEMENTID = ?"};
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			for (String sql : deletes)
			{
				try (PreparedStatement ps = con.prepareStatement(sql))
				{
					ps.setLong(1, moID);
					ps.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "MOID details not reverted for " + moID, e);
		}
	}
}
