/*
 * Registers the audit table with the dynamic table handler on first use of the singleton. It then
 * reports which table currently takes audit rows and which archived audit tables cover a time
 * range.
 */
package com.me.opmanager.itomee.fw.ack;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.server.report.ReportUtil;

import java.util.ArrayList;
import java.util.List;

public class EEAckDynamicTableHandler {

	private static EEAckDynamicTableHandler handler = null;
	private TableParams tp = null;
	public static String lookUpTableName = "EEDTAudit";

	private EEAckDynamicTableHandler() {
		initialize();
	}

	public static EEAckDynamicTableHandler getInstance() {
		if (handler == null) {
			handler = new EEAckDynamicTableHandler();
		}
		return handler;
	}

	/**
	 * The registered TableParams object is kept in tp, and getCurrentrequestAuditTable reads
	 * currentTable from that same object.
	 */
	private void initialize() {
		DynamicTableHandler dynaHandle = DynamicTableHandler.getInstance();
		tp = new TableParams(lookUpTableName);
		tp.tableType = 2;
		// 60 days in milliseconds
		tp.period = 5184000000L;
		dynaHandle.register(tp);

	}

	public String getCurrentrequestAuditTable() {
		return tp.currentTable;
	}

	/**
	 * Wraps the lookup name in a one-element list and returns ReportUtil's archive tables for that
	 * name between the two times.
	 */
	public List<String> getArchiveTables(final long startTime, final long endTime) {
		List lookupTableList = new ArrayList() {
			{
				this.add(lookUpTableName);
			}
		};
		return ReportUtil.getInstance().getArchiveTableList(lookupTableList, startTime, endTime);
	}

}
