package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Rectifier run before the sync handlers read their data: a managed object whose MOID lies in the
 * probe's ID block (the 10000000000 IDs from the probe's start ID) but whose PROBEID names another
 * probe, or none, is missed by the per-probe queries. Each side finds such objects in its own
 * database and gives them the probe's ID back.
 */
public class WrongIDSyncHandler implements SyncHandler
{
	/**
	 * Central fills one key and the probe the other, so the probe's map with central's merged into
	 * it keeps both lists for the report.
	 */
	public static final int WRONG_ID_IN_CENTRAL = 0;
	public static final int WRONG_ID_IN_PROBE = 1;
	/**
	 * Listed in the order of the two keys above: index 0 heads central's list and index 1 heads
	 * the probe's.
	 */
	private static final String[] REPORT_HEADERS = new String[]
			{ "Wrong Probe ID in Central", "Wrong Probe ID in Probe" };

	public final String module = "Wrong IDs";

	// Start ID of the probe read by the last getData; performAction runs right after it
	private long probeStartID;

	@Override
	public String getModule()
	{
		return module;
	}

	@Override
	public Map getData(long probeID)
	{
		// A probe knows its own start ID; central is handed the probe's
		probeStartID = NmsUtil.isProbe ? NmsUtil.getBatch_StartID() : probeID;
		List<String> wrongIDs = new ArrayList<>();
		Map idMap = new HashMap();
		// Only this side's key is filled. When the two sides' maps are merged, neither list
		// overwrites the other.
		idMap.put(NmsUtil.isProbe ? WRONG_ID_IN_PROBE : WRONG_ID_IN_CENTRAL, wrongIDs);
		String query = "SELECT NAME FROM ManagedObject WHERE MOID BETWEEN ? AND ? AND (PROBEID IS NULL OR PROBEID <> ?)";
		ResultSet rs = null;
		try
		{
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setLong(1, probeStartID);
			// BETWEEN includes both ends, so this covers exactly 10000000000 IDs. For example,
			// start 20000000000 covers IDs up to 29999999999.
			ps.setLong(2, probeStartID + 9999999999L);
			// A NULL PROBEID never satisfies <>, so the IS NULL test is needed to catch objects
			// that have no probe at all.
			ps.setLong(3, probeStartID);
			rs = NmsUtil.relapi.executeQuery(ps);
			while (rs.next())
			{
				wrongIDs.add(rs.getString("NAME"));
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error occurred : ", e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception ex) {}
		}
		return idMap;
	}

	/** Never called: a rectifier is not compared. */
	@Override
	public Map compareData(Map<String, List> centralData, Map<String, List> probeData)
	{
		return new HashMap();
	}

	@Override
	public boolean performAction(Map<Integer, List> dataMap)
	{
		// Reads only this side's list. The other list belongs to the other server's database.
		List<String> wrongIDs = dataMap.get(NmsUtil.isProbe ? WRONG_ID_IN_PROBE : WRONG_ID_IN_CENTRAL);
		try
		{
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("UPDATE ManagedObject SET PROBEID = ? WHERE NAME = ?");
			// Each name is updated and logged on its own. An exception ends the loop, and the
			// names after it stay unchanged.
			for (String name : wrongIDs)
			{
				ps.setLong(1, probeStartID);
				ps.setString(2, name);
				NmsUtil.relapi.executeUpdate(ps);
				OpManagerLogger.DISTOUT.log("Probe ID of " + name + " is set to " + probeStartID, 1);
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error occurred while correcting the Probe IDs :: ", e);
		}
		// Returns true in every case; failures are only logged.
		return true;
	}

	@Override
	public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception
	{
		Map<String, Integer> countMap = new LinkedHashMap<>();
		// The longest list sets the row count. For example, 3 central names and 5 probe names give
		// 5 rows. The count stays -1 only when data has no lists.
		int maxCount = -1;
		for (List list : data.values())
		{
			if (maxCount < list.size())
			{
				maxCount = list.size();
			}
		}
		countMap.put("maxRowsCount", maxCount);
		XLUtil xlUtil = new XLUtil();
		xlUtil.createSyncTroubleshootXLSFile(book, sheet, REPORT_HEADERS, data, countMap);
	}
}
