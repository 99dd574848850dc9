/*
 * getData builds, on whichever side runs it, a map from entity to a one-item list holding the
 * severity of each non-clear alert on the relevant managed objects. compareData splits the two
 * sides' keys into three lists, keyed by the operation codes. performAction acts only on the codes
 * that match the server's role: a probe resends its alerts through the regional alert filter, and
 * central injects clear events. addDataInReport lays the three lists out in a spreadsheet.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalAlertFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Compares the active alerts of the probe's managed objects between central and probe, keyed by
 * entity. The probe is the source: it sends again the alerts central lacks or holds with another
 * severity, and central clears the alerts the probe no longer has.
 */
public class AlertSyncHandler implements SyncHandler
{
	/**
	 * This is the index of the severity in each alert's list. Lists are compared whole, so any
	 * element added to them also counts toward a mismatch.
	 */
	private static final int SEVERITY = 0;

	/**
	 * These are the keys of the compareData result and of the performAction input. REPORT_HEADERS
	 * lists its headers in the same order as codes 0 to 2.
	 */
	public static final int CLEAR_ALERT_IN_CENTRAL = 0;
	public static final int SEND_ALERT_TO_CENTRAL = 1;
	public static final int ALERT_SEVERITY_MISMATCH = 2;
	private static final String[] REPORT_HEADERS = new String[]
			{ "Alerts missing in Probe", "Alerts missing in Central", "Alerts severity mismatched" };

	/**
	 * This is the module name that getModule reports.
	 */
	public final String module = "Alerts";

	// Sends a probe alert to central under the same rules as the probe's alert filter
	private static RegionalAlertFilter alertForwarder = null;

	@Override
	public String getModule()
	{
		return module;
	}

	@Override
	public Map getData(long probeID)
	{
		Map alertMap = new HashMap();
		// Without a central flag no filter is added, so the alerts of every managed object are
		// taken.
		String query = "SELECT NAME FROM ManagedObject";
		// The probe's own object also carries its PROBEID, but central raises the alerts about it
		if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral)
		{
			query += " WHERE PROBEID = ? AND TYPE <> 'Region'";
		}
		Set<String> sources = new HashSet<>();
		ResultSet rs = null;
		try
		{
			// Both checks test the same flags, so the probe ID is bound exactly when the
			// placeholder exists.
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral)
			{
				ps.setLong(1, probeID);
			}
			rs = NmsUtil.relapi.executeQuery(ps);
			while (rs.next())
			{
				sources.add(rs.getString("NAME"));
			}
			// An alert is kept when its source property names a selected object, and it is keyed
			// by entity. For example, a severity 1 alert on entity e gives e mapped to ["1"].
			for (Alert alert : EventMgr.getFaultMgr().getAlerts())
			{
				// A clear alert counts as no alert
				if (!SeverityInfo.getInstance().isClear(alert.getSeverity()) && sources.contains(alert.getProperties().getProperty("source")))
				{
					List alertList = new ArrayList();
					// The severity is stored as text, so the lists built on the two sides compare
					// equal with equals.
					alertList.add(SEVERITY, String.valueOf(alert.getSeverity()));
					alertMap.put(alert.getEntity(), alertList);
				}
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error occurred : ", e);
			// The error is logged and rethrown unchecked; the finally block still closes the
			// result set.
			throw new RuntimeException(e);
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
		return alertMap;
	}

	@Override
	public Map compareData(Map<String, List> centralData, Map<String, List> probeData)
	{
		// Copies are taken so that removing entities leaves the input maps untouched. For example,
		// central {a, b} and probe {b, c}, with b at different severities, give clear [a], send
		// [c] and mismatch [b].
		List<String> centralAlerts = new ArrayList<>(centralData.keySet());
		List<String> probeAlerts = new ArrayList<>(probeData.keySet());
		List<String> mismatchAlerts = new ArrayList<>();
		for (String entity : probeData.keySet())
		{
			if (centralData.containsKey(entity))
			{
				centralAlerts.remove(entity);
				probeAlerts.remove(entity);
				if (!probeData.get(entity).equals(centralData.get(entity)))
				{
					mismatchAlerts.add(entity);
				}
			}
		}
		Map syncData = new HashMap();
		syncData.put(CLEAR_ALERT_IN_CENTRAL, centralAlerts);
		syncData.put(SEND_ALERT_TO_CENTRAL, probeAlerts);
		syncData.put(ALERT_SEVERITY_MISMATCH, mismatchAlerts);
		return syncData;
	}

	@Override
	public boolean performAction(Map<Integer, List> dataMap)
	{
		try
		{
			for (Map.Entry<Integer, List> entry : dataMap.entrySet())
			{
				int operation = entry.getKey();
				List<String> entities = entry.getValue();
				// Every code other than clear resends from the probe, so missing and mismatched
				// alerts are handled alike.
				if (operation != CLEAR_ALERT_IN_CENTRAL && NmsUtil.isProbe)
				{
					OpManagerLogger.DISTOUT.log(MessageFormat.format("Alerts {0} are sent again to Central", entities), 1);
					for (String entity : entities)
					{
						sendAlert(entity);
					}
				}
				else if (operation == CLEAR_ALERT_IN_CENTRAL && NmsUtil.isCentral)
				{
					OpManagerLogger.DISTOUT.log(MessageFormat.format("Alerts {0} that are absent in Probe are cleared", entities), 1);
					for (String entity : entities)
					{
						clearAlert(entity);
					}
				}
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error occurred while performing Sync :: ", e);
		}
		// This returns true even when an exception stops the loop part way through; the failure is
		// only logged.
		return true;
	}

	private void sendAlert(String entity)
	{
		Alert alert = EventMgr.getFaultMgr().getAlert(entity);
		if (alert != null)
		{
			// The forwarder is created on the first resend and kept in a static field shared by
			// all handlers.
			if (alertForwarder == null)
			{
				alertForwarder = new RegionalAlertFilter();
			}
			alertForwarder.filter(alert);
		}
	}

	private void clearAlert(String entity)
	{
		Alert alert = EventMgr.getFaultMgr().getAlert(entity);
		if (alert != null)
		{
			// The alert's properties are reused with their id removed and with clear severity, a
			// fixed text and the current time, so the event keeps the same entity and source.
			Properties eventProps = alert.getProperties();
			eventProps.remove("id");
			eventProps.setProperty("severity", String.valueOf(SeverityInfo.getInstance().getClear()));
			eventProps.setProperty("text", NmsUtil.GetString("The alarm is cleared as the Probe no longer has it"));
			eventProps.setProperty("time", String.valueOf(System.currentTimeMillis()));
			InputEvent event = new InputEvent();
			event.setProperties(eventProps);
			((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);
		}
	}

	@Override
	public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception
	{
		Map<String, Integer> countMap = new LinkedHashMap<>();
		// maxCount is the longest list, passed as maxRowsCount. For example, lists of 3, 0 and 5
		// entities give 5. It stays at -1 when data is empty.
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
