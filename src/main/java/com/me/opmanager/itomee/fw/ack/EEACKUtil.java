/*
 * Writes and removes acknowledgement status rows for data transfers, and reports which data IDs
 * are still pending and what became of them. Inserts and deletes are split into bounded batches. A
 * batch that fails with an unexpected error goes into a file-backed buffer as an operation entry,
 * and moveFailedDataToDataBase later replays those entries through the same insert and delete
 * methods. getPendingIDs reads the oldest pending rows from EEDTStatus, getStatusForDataIDs sorts
 * IDs by checking the archived audit tables and EEDTFailures, and loadRequestMap rebuilds status
 * caches from EEDTStatus. Callers share one buffer through the singleton.
 */
package com.me.opmanager.itomee.fw.ack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.itomee.OpmeeDistributionHandler;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.io.NotSerializableException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class EEACKUtil {

	private static EEACKUtil dbUtil = null;
	private BatchBuffer buffer = null;
	/**
	 * Largest number of IDs placed in one IN criteria when deleting, looking up statuses or
	 * loading request rows.
	 */
	private final int batchSize = 1500;

	private EEACKUtil() {
		// Each buffer entry is a list of operation, logical table name and keys, plus the value
		// map as a fourth element for "Add". moveFailedDataToDataBase relies on this layout.
		buffer = new BatchBuffer(FileHandler.getFilePath("bufferack"), 1);
	}

	/**
	 * Synchronized so that concurrent first calls still create one instance, and so one buffer.
	 */
	public synchronized static EEACKUtil getInstance() {
		if (dbUtil == null) {
			dbUtil = new EEACKUtil();
		}
		return dbUtil;
	}

	/**
	 * Replays buffered operations batch by batch. transferData reports how many batches are
	 * pending, and that count caps the loop, so a replay that fails and buffers its entry again
	 * cannot keep the loop running. deleteFirst runs only after every entry of a batch was
	 * handled. An exception escaping mid-batch ends the pass before deleteFirst, leaving that
	 * batch in the buffer.
	 */
	public void moveFailedDataToDataBase() {

		try {
			int noOFFiles = buffer.transferData();
			OpManagerLogger.DISTOUT.log("EEACK :: Pending files or Failed Files count :: " + noOFFiles, 4);
			while (!buffer.isEmpty() && noOFFiles != 0) {
				Vector queue = buffer.getNextBatch();
				while (queue != null && !queue.isEmpty())
				{
					List tempList = (List) queue.remove(0);
		
					// Any operation other than "Add" is treated as a delete.
					if ("Add".equals((String) tempList.get(0))) {
						addDataToTable((String) tempList.get(1), (List) tempList.get(2), (Map) tempList.get(3));
					} else {
						deleteDataFromTable((String) tempList.get(1), (List) tempList.get(2));
					}
				}
				buffer.deleteFirst();
				noOFFiles--;

			}
		} catch (Exception ex) {
			OpManagerLogger.EE_ERR_TRACKER.fail("EEACKFW :: Error occurred while updating the status from File System", ex);
		}
	}

	/**
	 * Inserts one row per key, taking the values from dataCache and removing each used entry, so
	 * the caller's map shrinks as rows are written. Keys without a cache entry are logged and
	 * skipped. tableName must be one of the four names getColumns knows; otherwise the column
	 * array is null and reading its length throws. Returns true whenever it returns, even when a
	 * batch was only buffered.
	 */
	public boolean addDataToTable(String tableName, List<String> keys, Map<String, EEDataRequestStatusCache> dataCache) {
		int noOfRows = keys.size();

		if (noOfRows == 0 || dataCache.size() == 0) {
			return true;
		}

		// Copied before entries are removed below, so a failed batch can still be buffered with
		// values for keys already taken out of dataCache.
		Map backUpMap = new ConcurrentHashMap(dataCache);
		String[] tableColumns = getColumns(tableName);
		String table = tableName;

		// Audit rows go to the current dynamic audit table. Values, columns and buffered entries
		// keep the logical name "EEDTAudit", so a replay looks up the current table again.
		if ("EEDTAudit".equals(tableName)) {
			table = EEAckDynamicTableHandler.getInstance().getCurrentrequestAuditTable();
		}

		// split the insert so that each query carries at most 2000 values
		int noOFBatchRequired = (noOfRows * tableColumns.length) / 2000;
		// Example with 10 columns and 450 keys: 4500 / 2000 gives 2, so the loop runs three passes
		// of at most 200 rows, covering keys 0-199, 200-399 and 400-449. When the product is under
		// 2000, the single pass keeps the full range 0 to keys.size().
		int batchStartIndex = 0, batchEndIndex = keys.size(), maxRowsPerBatch = (2000 / tableColumns.length);
		for (int i = 0; i <= noOFBatchRequired; i++) {
			if (noOFBatchRequired > 0) {
				batchStartIndex = (maxRowsPerBatch * i);
				batchEndIndex = batchStartIndex + maxRowsPerBatch;
				if (batchEndIndex > noOfRows) {
					batchEndIndex = noOfRows;
				}
			}
			List<String> tempKeys = new ArrayList(keys.subList(batchStartIndex, batchEndIndex));
			try {

				// Duplicate primary keys are ignored rather than failing the batch, so replaying a
				// buffered batch does no harm for rows that already arrived.
				InsertQueryImpl query = new InsertQueryImpl(table, noOfRows, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE, tableColumns);

				for (String key : tempKeys) {
					if (dataCache.get(key) != null) {
						query.addValues(dataCache.get(key).getValues(tableName));
						dataCache.remove(key);
						continue;
					}
					OpManagerLogger.EE_ERR_TRACKER.log("EEACKFW :: Data insert cache not found:: key :: " + key + " Table :: " + table, 1);
				}
				DataAccess.add(query);

			} catch (Exception e) {
				OpManagerLogger.EE_ERR_TRACKER.fail("EEACKFW :: Error occurred while inserting the Ack data in database... ", e);
				// Duplicate-key and no-values errors are dropped, because a retry would fail the
				// same way. Any other error buffers only this batch's keys, together with the
				// backup map, for a later replay.
				if (e.getMessage().contains(" Cannot insert duplicate key") || e.getMessage().contains("Values to be inserted are not given")) {

				} else {
					List bufferEntry = new ArrayList();
					bufferEntry.add("Add");
					bufferEntry.add(tableName);
					bufferEntry.add(tempKeys);
					bufferEntry.add(backUpMap);
					buffer.add(bufferEntry);
					OpmeeDistributionHandler.getInstance().addErrorEntry("EE Data Dump in DB ", "Table Insert :: " + tableName + " :: No of keys :: " + keys.size());
				}
			}
		}
		return true;
	}

	/**
	 * Deletes rows whose first column, as listed by getColumns, matches one of the keys, using IN
	 * criteria of at most 1500 keys each. For example, 3200 keys give the slices 0-1499, 1500-2999
	 * and 3000-3199. Returns true when done or when keys is empty, and false after a failure.
	 */
	public boolean deleteDataFromTable(String tableName, List<String> keys) {

		try {
			int noOfRows = keys.size();

			if (noOfRows == 0) {
				return true;
			}

			String[] tableColumns = getColumns(tableName);

			int totalIDs = keys.size();
			List batch;
			for (int startIndex = 0; startIndex < totalIDs; startIndex = Math.min(startIndex + batchSize, totalIDs)) {
				int endIndex = Math.min(startIndex + batchSize, totalIDs);
				batch = keys.subList(startIndex, endIndex);
				Criteria cr = new Criteria(new Column(tableName, tableColumns[0]), batch.toArray(), QueryConstants.IN);
				DataAccess.delete(cr);
			}
			return true;
		} catch (Exception e) {
			OpManagerLogger.EE_ERR_TRACKER.fail("EEACKFW :: Error occurred while deleting the Ack data in database... ", e);
			// On failure the whole key list is buffered, including slices already deleted;
			// deleting those again on replay matches no rows.
			List bufferEntry = new ArrayList();
			bufferEntry.add("Delete");
			bufferEntry.add(tableName);
			bufferEntry.add(keys);
			buffer.add(bufferEntry);
			OpmeeDistributionHandler.getInstance().addErrorEntry("EE Data Dump in DB ", "Table delete :: " + tableName + " :: No of keys :: " + keys.size());
		}
		return false;
	}

	/**
	 * Counts the DATAID values in EEDTStatus through a RelationalAPI connection, closing the data
	 * set and the connection in finally. Returns 0 when the query fails or yields no value.
	 */
	public int getPendingStatusCount() {
		int pendingCount = 0;
		Connection conn = null;
		DataSet ds = null;
		try {
			final RelationalAPI relAPI = RelationalAPI.getInstance();
			SelectQuery selectQuery = new SelectQueryImpl(new Table("EEDTStatus", "EEDTStatus"));
			Column col0 = Column.getColumn("EEDTStatus", "DATAID", "count").count();
			col0.setType(Types.INTEGER);
			col0.setColumnAlias("count");
			selectQuery.addSelectColumn(col0);
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery((Query) selectQuery, conn);
			while (ds.next()) {
				if (ds.getValue("count") != null) {
					pendingCount = (Integer) ds.getValue("count");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return pendingCount;
	}

	public Map getPendingIDs() {
		return getPendingIDs(false);
	}

	/**
	 * Returns a map in which "DATAID" holds up to 10000 pending IDs, oldest created first.
	 * "FILEID" holds the distinct file names of those rows, and "FILERFTID" holds derived file
	 * IDs, filled only on a probe. With sendDataToCentral set, the same IDs are also sent on as
	 * DATA_ACK data.
	 */
	public Map getPendingIDs(boolean sendDataToCentral) {
		List dataIDs = new ArrayList();
		List fileIDs = new ArrayList();
		List fileIDInRFTTable = new ArrayList();
		// Above 50000 pending status rows, all but the 10 most recently created are deleted before
		// reading. The subquery uses TOP on MSSQL and LIMIT elsewhere. Failures here are printed
		// and the read still goes ahead.
		if (getPendingStatusCount() > 50000) {
			try {
				String subQuery="";
				if(EEACKConstants.isMSSQL){
					subQuery = "Select Top 10 DataID from EEDTSTATUS ORDER BY DATACREATEDTIME DESC";
				}else{
					subQuery = "Select DataID from EEDTSTATUS ORDER BY DATACREATEDTIME DESC limit 10";
				}
				String query = "Delete from EEDTSTATUS where DATAID Not In ("+subQuery+")";
				Connection con = null;
				PreparedStatement stmt1 = null;
				ResultSet rs = null;
				try {
					con = RelationalAPI.getInstance().getConnection();
					stmt1 = con.prepareStatement(query);
					stmt1.executeUpdate();
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (stmt1 != null) {
							stmt1.close();
						}
						if (con != null) {
							con.close();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {}
		}
		int batch_size = 10000;
		int endIndex = batch_size;
		int startIndex = 0;

		List dataIDsTobeSendTOCentral = new ArrayList();
		try {
			// Ascending order by DATACREATEDTIME with offset 0 selects the oldest batch_size rows.
			String query = "Select * from EEDTStatus ORDER BY DATACREATEDTIME ";
			if(EEACKConstants.isMSSQL){
				query = query + "OFFSET "+startIndex+"  ROWS FETCH NEXT "+batch_size+" ROWS ONLY";
				}else{
					query = query + "LIMIT "+batch_size+" OFFSET "+startIndex;
					}
			try (Stream<Record> recordStream = Records.sql(query).stream()) {
				recordStream.forEach((Record record) -> {
					String key = (String) record.getObject("DATAID");
					dataIDs.add(key);
					dataIDsTobeSendTOCentral.add(key);
					// fileIDs is a list, so this contains check keeps each file name once, at a
					// cost that grows with the list for every row.
					if (!fileIDs.contains((String) record.getObject("FILENAME"))) {
						String fileName = (String) record.getObject("FILENAME");
						fileIDs.add(fileName);
						if (NmsUtil.isProbe) {
							// Removes "BUF" and ".dmp" and prefixes the region ID; for a file
							// named BUF42.dmp in region 7 this yields HP_7_42.
							String rftFileName = fileName.replace("BUF", "");
							rftFileName = rftFileName.replace(".dmp", "");
							fileIDInRFTTable.add("HP_" + NOCServerCommAPI.getInstance().getRegionID() + "_" + rftFileName);
						}

					}
				});
			}
		} catch (Exception e) {
			OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Exception occurred while getting data from Database :: ", e);
		}
		startIndex = startIndex + batch_size;
		if (sendDataToCentral) {
			try {
				OpManagerLogger.DISTOUT.log("Pending Data for which status needs to be updated " + dataIDsTobeSendTOCentral.size(), 1);
				DataObject dObj = DataObjectUtil.getDataObject(dataIDsTobeSendTOCentral);
				ITOMEEDataTransfer.getInstance().sendData(dObj, DataTransferID.DATA_ACK, 1, null, "Pending ACK Data", "Verification");
			} catch (NotSerializableException e) {
				OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Exception while sending the pending data IDs :: ", e);
			}
		}

		Map<String, List> toBeReturned = new HashMap<>();
		toBeReturned.put("DATAID", dataIDs);
		toBeReturned.put("FILEID", fileIDs);
		toBeReturned.put("FILERFTID", fileIDInRFTTable);
		return toBeReturned;
	}

	/**
	 * Sorts the given IDs by status and removes each sorted ID from the caller's dataIDs list. IDs
	 * found in an audit archive table for the range from ReportUtil's start time to now go under
	 * DATA_PROCESSED_IN_CENTRAL. Of the rest, those in EEDTFailures go under
	 * DATA_FAILED_IN_CENTRAL, and so do all IDs still unmatched. A status key is present only if
	 * it holds at least one ID. An exception stops the work and returns what was sorted so far.
	 */
	public Map getStatusForDataIDs(List<String> dataIDs) {
		Map<Integer, List> statusMap = new HashMap();
		try {

			int totalIDs = dataIDs.size();
			int startIndex = 0;
			Map dates = ReportUtil.getInstance().getDates("5");
			long stTime = Long.parseLong((String) dates.get("StartTime"));
			long edTime = System.currentTimeMillis();
			List<String> archiveList = EEAckDynamicTableHandler.getInstance().getArchiveTables(stTime, edTime);

			for (String table : archiveList) {
				// Recomputed for each table because earlier tables removed the IDs they matched.
				// Slicing a snapshot keeps the sublist bounds valid while dataIDs shrinks.
				totalIDs = dataIDs.size();
				startIndex = 0;
				List clonedDataIDs = new ArrayList(dataIDs);
				while (startIndex < totalIDs) {
					int endIndex = Math.min(startIndex + batchSize, totalIDs);
					List batch = clonedDataIDs.subList(startIndex, endIndex);

					Criteria dataIDCriteria1 = new Criteria(new Column(table, "DATAID"), batch.toArray(), QueryConstants.IN);
					SelectQuery dataIDselectQuery = new SelectQueryImpl(new Table(table));
					dataIDselectQuery.addSelectColumn(new Column(table, "DATAID"));
					dataIDselectQuery.addSelectColumn(new Column(table, "PROBENAME"));
					dataIDselectQuery.setCriteria(dataIDCriteria1);
					com.adventnet.persistence.DataObject dObj1 = DataAccess.get(dataIDselectQuery);
					Iterator itr1 = dObj1.getRows(table);
					while (itr1.hasNext()) {
						Row row = (Row) itr1.next();
						String dataID = (String) row.get("DATAID");
						if (!statusMap.containsKey(EEACKConstants.DATA_PROCESSED_IN_CENTRAL)) {
							statusMap.put(EEACKConstants.DATA_PROCESSED_IN_CENTRAL, new ArrayList());
						}
						statusMap.get(EEACKConstants.DATA_PROCESSED_IN_CENTRAL).add(dataID);
						dataIDs.remove(dataID);
					}
					startIndex = startIndex + batchSize;
				}
			}

			totalIDs = dataIDs.size();
			startIndex = 0;
			List clonedDataIDs = new ArrayList(dataIDs);
			while (startIndex < totalIDs) {
				int endIndex = Math.min(startIndex + batchSize, totalIDs);
				List batch = clonedDataIDs.subList(startIndex, endIndex);

				Criteria dataIDCriteria = new Criteria(new Column("EEDTFailures", "DATAID"), batch.toArray(), QueryConstants.IN);
				SelectQuery failureQuery = new SelectQueryImpl(new Table("EEDTFailures"));
				failureQuery.addSelectColumn(new Column("EEDTFailures", "DATAID"));
				failureQuery.addSelectColumn(new Column("EEDTFailures", "PROBENAME"));
				failureQuery.setCriteria(dataIDCriteria);
				com.adventnet.persistence.DataObject dObj = DataAccess.get(failureQuery);
				Iterator itr = dObj.getRows("EEDTFailures");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					String dataID = (String) row.get("DATAID");
					if (!statusMap.containsKey(EEACKConstants.DATA_FAILED_IN_CENTRAL)) {
						statusMap.put(EEACKConstants.DATA_FAILED_IN_CENTRAL, new ArrayList());
					}
					statusMap.get(EEACKConstants.DATA_FAILED_IN_CENTRAL).add(dataID);
					dataIDs.remove(dataID);
				}
				startIndex = startIndex + batchSize;
			}
			// Unmatched IDs are reported as comma-joined DATA_STATUS_UNKNOWN entries. A new entry
			// starts before an ID would push the text past 250 characters, and the last chunk is
			// sent even when it is empty.
			StringBuffer buff = new StringBuffer();
			for (String dataID : dataIDs) {
				if (buff.length() + dataID.length() + 1 > 250) {
					OpmeeDistributionHandler.getInstance().addErrorEntry("DATA_STATUS_UNKNOWN", buff.toString());
					buff = new StringBuffer();
				}
				buff.append(dataID).append(",");
				if (!statusMap.containsKey(EEACKConstants.DATA_FAILED_IN_CENTRAL)) {
					statusMap.put(EEACKConstants.DATA_FAILED_IN_CENTRAL, new ArrayList());
				}
				statusMap.get(EEACKConstants.DATA_FAILED_IN_CENTRAL).add(dataID);
			}
			OpmeeDistributionHandler.getInstance().addErrorEntry("DATA_STATUS_UNKNOWN", buff.toString());
		} catch (Exception e) {
			OpManagerLogger.EE_ERR_TRACKER.fail("Exception while getting Status of Pending data  ", e);
		}
		return statusMap;
	}

	/**
	 * Builds a status cache for each EEDTStatus row whose DATAID is in dataList, keyed by DATAID.
	 * Every cache gets the given status, since the row's own STATUS is not read, and no file name
	 * is set. IDs without a row are absent from the result. A failure stops loading and returns
	 * the entries read so far.
	 */
	public Map loadRequestMap(List<String> dataList, int status) {
		Map requestMap = new ConcurrentHashMap();

		try {

			int totalIDs = dataList.size();
			List batch;

			for (int startIndex = 0; startIndex < totalIDs; startIndex = Math.min(startIndex + batchSize, totalIDs)) {
				int endIndex = Math.min(startIndex + batchSize, totalIDs);
				batch = dataList.subList(startIndex, endIndex);

				Criteria dataIDCriteria = new Criteria(new Column("EEDTStatus", "DATAID"), batch.toArray(), QueryConstants.IN);
				SelectQuery failureQuery = new SelectQueryImpl(new Table("EEDTStatus"));
				failureQuery.addSelectColumn(new Column("EEDTStatus", "*"));
				failureQuery.setCriteria(dataIDCriteria);
				com.adventnet.persistence.DataObject dObj = DataAccess.get(failureQuery);
				Iterator itr = dObj.getRows("EEDTStatus");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					String dataID = (String) row.get("DATAID");
					EEDataRequestStatusCache cache = new EEDataRequestStatusCache(dataID, status, (String) row.get("ENTITYID"), (String) row.get("ENTITYTYPE"),
																				  (String) row.get("REQUESTTYPE"), (long) row.get("DATACREATEDTIME"), (int) row.get("NOTIFICATIONTYPE"));
					requestMap.put(dataID, cache);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Exception while loading the requestMap :: ", e);
		}
		return requestMap;
	}

	/**
	 * Maps a logical table name to its column array from EEACKConstants; any other name yields
	 * null.
	 */
	public String[] getColumns(String tableName) {
		switch (tableName) {
		case "EEDTAudit":
			return EEACKConstants.EEDT_AUDIT_COLUMNS;
		case "EEDTFailures":
			return EEACKConstants.EEDT_FAILURES_COLUMNS;
		case "EERFTStatus":
			return EEACKConstants.EERFT_STATUS_COLUMNS;
		case "EEDTStatus":
			return EEACKConstants.EEDT_STATUS_COLUMNS;

		}
		return null;
	}
}
