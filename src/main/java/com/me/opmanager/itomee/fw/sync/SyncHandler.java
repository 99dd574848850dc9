package com.me.opmanager.itomee.fw.sync;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * One kind of data kept consistent between central and a probe. EEDataSyncHandler reads it on both
 * sides, lets the probe compare the two, acts on the differences on each side and writes them to
 * the diagnostics report. Every value returned must be Serializable, as it crosses to the other
 * server and is stored in EEDiagnosticsReport.
 */
public interface SyncHandler
{
	/** Name of the report sheet. */
	String getModule();

	/** This server's data; central reads only the given probe's part. */
	Map getData(long probeID);

	/** Run on the probe: the differences, keyed by the action they need. */
	Map compareData(Map<String, List> centralData, Map<String, List> probeData);

	/** Acts on the differences this server is responsible for. */
	boolean performAction(Map<Integer, List> dataMap);

	/**
	 * Fills this handler's sheet of the diagnostics report from the integer-keyed lists. It may
	 * throw, so the caller decides whether one failing sheet stops the rest of the report.
	 */
	void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception;
}
