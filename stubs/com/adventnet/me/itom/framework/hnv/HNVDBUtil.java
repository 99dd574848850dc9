/* Stand-in for the host's host-name verification whitelist: keeps the entries in the HNVWLModules/HNVWLDetails tables through JDBC. */
package com.adventnet.me.itom.framework.hnv;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HNVDBUtil
{
	private static final Logger LOGGER = Logger.getLogger(HNVDBUtil.class.getName());
	private static final HNVDBUtil INSTANCE = new HNVDBUtil();
	private static final String MODULE_ID = "(SELECT MODULE_ID FROM HNVWLModules WHERE MODULE_NAME = ?)";
	private static final String WHERE = " WHERE MODULE_ID = " + MODULE_ID + " AND TARGET_IDENTIFIER = ?";

	public static HNVDBUtil getInstance()
	{
		return INSTANCE;
	}

	// Keys: hostAddress (String), isMismatch and approved (Boolean); null when the target is not listed
	public Properties getHNVDetails(String module, String target)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT d.HOST_ADDRESS, d.IS_MISMATCH, d.APPROVED FROM HNVWLDetails d JOIN HNVWLModules m ON m.MODULE_ID = d.MODULE_ID WHERE m.MODULE_NAME = ? AND d.TARGET_IDENTIFIER = ?"))
		{
			ps.setString(1, module);
			ps.setString(2, target);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					return null;
				}
				Properties props = new Properties();
				if (rs.getString(1) != null)
				{
					props.put("hostAddress", rs.getString(1));
				}
				props.put("isMismatch", rs.getBoolean(2));
				props.put("approved", rs.getBoolean(3));
				return props;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "HNV lookup failed for " + target, e);
			return null;
		}
	}

	public void add(String module, String target, String hostAddress, boolean approved)
	{
		update("INSERT INTO HNVWLModules (MODULE_NAME) VALUES (?) ON CONFLICT (MODULE_NAME) DO NOTHING", module);
		update("INSERT INTO HNVWLDetails (MODULE_ID, TARGET_IDENTIFIER, HOST_ADDRESS, IS_MISMATCH, APPROVED) VALUES (" + MODULE_ID + ", ?, ?, false, ?) "
			+ "ON CONFLICT (MODULE_ID, TARGET_IDENTIFIER) DO UPDATE SET HOST_ADDRESS = EXCLUDED.HOST_ADDRESS, APPROVED = EXCLUDED.APPROVED", module, target, hostAddress, approved);
	}

	public void updateHostAddress(String module, String target, String hostAddress)
	{
		update("UPDATE HNVWLDetails SET HOST_ADDRESS = ?" + WHERE, hostAddress, module, target);
	}

	public void updateHostAddressAndApproved(String module, String target, String hostAddress, boolean approved, String remarks)
	{
		update("UPDATE HNVWLDetails SET HOST_ADDRESS = ?, APPROVED = ?" + WHERE, hostAddress, approved, module, target);
	}

	public void updateIsMismatch(String module, String target, boolean isMismatch)
	{
		update("UPDATE HNVWLDetails SET IS_MISMATCH = ?" + WHERE, isMismatch, module, target);
	}

	public void delete(String module, String target)
	{
		update("DELETE FROM HNVWLDetails" + WHERE, module, target);
	}

	private void update(String sql, Object... values)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "HNV update failed: " + sql, e);
		}
	}
}
