/*
 * Exports the rows of an archived table that fall inside a given time window into a text data file
 * named "lookupTable,startTime,endTime", one tab-separated line per row. At class load a static
 * block picks an MSSQL or PostgreSQL handler and, for PostgreSQL, decides whether the database
 * host is remote. Calls go from notifyArchiveEventWithLock or notifyArchiveEvent to the chosen
 * handler. The handler builds a select, using a time-zone-shifting column list when needed, and
 * writes the file. On the local PostgreSQL path it then copies the file through
 * CopyToRemoteServer. The shared archiveVec holds the names of files being written at that moment.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.OpmeeDistributionHandler;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Vector;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Only the one instance created at class load is used; getInstance returns it, and its handler
 * field is set once by the static block.
 */
public class NotifyMonitorEvents {

	/**
	 * Set in the static block to an inner-class handler; every notification is delegated to it.
	 */
	private NotificationHandler handler = null;
	private static NotifyMonitorEvents nme = new NotifyMonitorEvents();
	/**
	 * Names of data files being written right now: each handler adds the name before querying and
	 * removes it in its finally block, on success or failure. Vector's methods are synchronized,
	 * so concurrent handlers can add and remove safely.
	 */
	public static Vector archiveVec = new Vector<>();
	/**
	 * True only when the PostgreSQL host resolves to an address that is neither wildcard nor
	 * loopback; it stays false for MSSQL and when resolution fails.
	 */
	public static boolean isRemoteDB = false;

	static {
		// The handler is chosen once per class load, so a later change of database name is not
		// seen.
		if (PureServerUtils.getDatabaseName().equals("MSSQL")) {
			nme.handler = nme.new MSSQLHandler();
		} else {
			nme.handler = nme.new PgSQLHandler();
			String url = PureServerUtils.url;
			int startpos = url.indexOf("://");
			int endpos = url.lastIndexOf(":");
			String dbHost = url.substring(startpos + 3, endpos);
			try {
				InetAddress dbhostIP = InetAddress.getByName(dbHost);
				if (!dbhostIP.isAnyLocalAddress() && !dbhostIP.isLoopbackAddress()) {
					isRemoteDB = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static NotifyMonitorEvents getInstance() {
		return nme;
	}

	/**
	 * Runs the notification while the back-end connection is locked to this thread; if the lock is
	 * not obtained, no export happens.
	 */
	public void notifyArchiveEventWithLock(String archivedTable, String timeWindow, String lookupTableName,
			String startTime, String endTime) {
		if (NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()) {
			this.notifyArchiveEvent(archivedTable, timeWindow, lookupTableName, startTime, endTime);
		}
		NmsUtil.relapi.getConnectionPool().returnBEConnection();
	}

	public void notifyArchiveEvent(String archivedTable, String timeWindow, String lookupTableName, String startTime,
			String endTime) {
		// Exports run only when the server role is 2 and this is not a lite-mode probe; otherwise
		// the call does nothing.
		if ((NmsUtil.getServerRole() == 2) && (!EEFrameworkUtil.isLiteModeProbe())) {
			nme.handler.notifyArchiveEvent(archivedTable, timeWindow, lookupTableName, startTime, endTime);
		}
	}

	class MSSQLHandler implements NotificationHandler {
		@Override
		public void notifyArchiveEvent(String archivedTable, String timeWindow, String lookupTableName,
				String startTime, String endTime) {
			String dataDir = FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator
					+ "data");

			// E.g. lookup "T", start "1", end "2" give the file name "T,1,2", which is also the
			// key kept in archiveVec.
			String dataFileName = lookupTableName + "," + startTime + "," + endTime;
			String srcFile = dataDir + File.separator + dataFileName;
			// Backslashes become forward slashes, so the path uses one separator style on every
			// platform.
			srcFile = srcFile.replace('\\', '/');
			StringBuilder query = new StringBuilder("select ");
			// The explicit, time-shifted column list is used only when time-zone handling is on
			// and the lookup name does not start with "STATS" in any case; otherwise every column
			// is selected with "*".
			if ((NOCServerCommAPI.getInstance().getHandleTimeZone())
					&& !(lookupTableName.toUpperCase().startsWith("STATS"))) {
				NotifyMonitorEvents.this.constructQueryForMSSQL(query, archivedTable);
			} else {
				query = query.append("* ");
			}
			query = query.append("from ").append(archivedTable).append(" where ").append(timeWindow);
			ResultSet rs = null;
			OutputStream fos = null;
			PrintWriter pw = null;
			try {
				// Registered before the query runs, so the name is listed during the whole export.
				archiveVec.add(dataFileName);
				OpManagerLogger.EE_ARCHIVELOG.log(
						"ARCHIVE NOTIFICATION : Archive notification for table : " + archivedTable
								+ ". About to execute query : " + query, 2);
				rs = NmsUtil.relapi.getConnectionPool().executeQueryUsingBECon(query.toString());
				ResultSetMetaData rsmd = rs.getMetaData();
				int count = rsmd.getColumnCount();
				FileHandler dataFileHandle = new FileHandler(srcFile);
				// The share is checked after the query has run; when it is disconnected no file is
				// written and an ARCHIVE_FAILURE entry carrying all five arguments is recorded
				// instead.
				if (SharedFolderConnectionChecker.isNetworkShareDisconnected()) {
					OpManagerLogger.EE_ARCHIVELOG.fail("Shared Folder disconnected", null);
					String msg = "Archive Failure:archivedTable=" + archivedTable + ":timeWindow=" + timeWindow
							+ ":lookupTableName=" + lookupTableName + ":startTime=" + startTime + ":endTime=" + endTime;
					OpmeeDistributionHandler.getInstance().addErrorEntry("ARCHIVE_FAILURE", msg,
							System.currentTimeMillis());

				} else {
					fos = dataFileHandle.getOutputStream();
					pw = new PrintWriter(fos);
					// Each row becomes tab-joined column text ending in CRLF, with nulls written
					// as empty strings; e.g. (5, null, "x") becomes "5\t\tx\r\n".
					while (rs.next()) {

						StringBuilder row = new StringBuilder();
						String d1 = rs.getString(1);
						d1 = (d1 == null) ? "" : d1;
						row.append(d1);
						for (int i = 2; i <= count; i++) {
							String r = rs.getString(i);
							r = (r == null) ? "" : r;
							row.append("\t").append(r);
						}
						row.append("\r\n");

						pw.write(row.toString());
					}

					pw.flush();
					fos.flush();
					rs.close();
					OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE NOTIFICATION : Data loaded from MSSQL table : "
							+ archivedTable + " to file  : " + srcFile + " : really ? " + new File(srcFile).exists(), 2);
				}
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail(NmsUtil
						.GetString("Problem occured while loading data file from table  : " + archivedTable
								+ " with query " + query),
						e);
			} finally {
				try {
					// Cleanup runs on every outcome; one failing close skips the closes after it,
					// because all three share a single try.
					archiveVec.remove(dataFileName);
					if (rs != null) {
						rs.close();
					}
					if (pw != null) {
						pw.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	class PgSQLHandler implements NotificationHandler {
		@Override
		public void notifyArchiveEvent(String archivedTable, String timeWindow, String lookupTableName,
				String startTime, String endTime) {
			// Defaults to the local state directory under the product root; it is replaced below
			// only for the remote or central-MSSQL case.
			String dataDir = PureUtils.rootDir + "state" + File.separator + "communication" + File.separator
					+ "archivedata" + File.separator + "data";
			// Off Windows, each existing directory on the path to the data directory is made
			// writable by its owner, so the data file can be created there.
			int osCheck = System.getProperty("os.name").toLowerCase().indexOf("windows");
			if (osCheck == -1) {
				File f = new File(PureUtils.rootDir + File.separator + "state");
				if (f.exists()) {
					f.setWritable(true, true);
				}
				File f1 = new File(PureUtils.rootDir + File.separator + "state" + File.separator + "communication");
				if (f1.exists()) {
					f1.setWritable(true, true);
				}
				File f2 = new File(PureUtils.rootDir + File.separator + "state" + File.separator + "communication"
						+ File.separator + "archivedata");
				if (f2.exists()) {
					f2.setWritable(true, true);
				}
				File f3 = new File(dataDir);
				if (f3.exists()) {
					f3.setWritable(true, true);
				}
			}
			// The FileHandler data path replaces the local path only when the storage type is 2
			// and either the database is remote or the central database is MSSQL.
			boolean centralDbFlag = isCentralMssql();
			if (FileHandler.getFileStorageType() == 2) {
				if (!(isRemoteDB | centralDbFlag)) {
				} else {
					if (FileHandler.getFileStorageType() == 2) {
						dataDir = FileHandler.getFilePath("communication" + File.separator + "archivedata"
								+ File.separator + "data");
					}
				}

			}
			String dataFileName = lookupTableName + "," + startTime + "," + endTime;
			String srcFile = dataDir + File.separator + dataFileName;
			srcFile = srcFile.replace('\\', '/');
			// Conversion of datetime
			StringBuilder executeQuery = new StringBuilder("select ");
			ResultSet rs = null;
			OutputStream fos = null;
			PrintWriter pw = null;
			if ((NOCServerCommAPI.getInstance().getHandleTimeZone())
					&& !(lookupTableName.toUpperCase().startsWith("STATS"))) {
				NotifyMonitorEvents.this.constructQueryForPgSQL(executeQuery, archivedTable);
			} else {
				executeQuery = executeQuery.append("* ");
			}
			executeQuery = executeQuery.append("from ").append(archivedTable).append(" where ").append(timeWindow);

			try {
				archiveVec.add(dataFileName);
				String query = executeQuery.toString();
				// For a remote database or a central MSSQL database, rows are read over JDBC and
				// written straight to the FileHandler file; CopyToRemoteServer is not called on
				// this path.
				if (isRemoteDB | centralDbFlag) {
					OpManagerLogger.EE_ARCHIVELOG.log(
							"ARCHIVE NOTIFICATION : Archive notification for table : " + archivedTable
									+ ". About to execute query [REMOTE DB]: " + query,
							2);
					rs = NmsUtil.relapi.getConnectionPool().executeQueryUsingBECon(query);
					ResultSetMetaData rsmd = rs.getMetaData();
					int count = rsmd.getColumnCount();
					FileHandler dataFileHandle = new FileHandler(srcFile);
					if (FileHandler.isNetworkShareDisconnected()) {
						OpManagerLogger.EE_ARCHIVELOG.fail("Shared Folder disconnected", null);

						String msg = "Archive Failure:archivedTable=" + archivedTable + ":timeWindow=" + timeWindow
								+ ":lookupTableName=" + lookupTableName + ":startTime=" + startTime + ":endTime="
								+ endTime;
						OpmeeDistributionHandler.getInstance().addErrorEntry("ARCHIVE_FAILURE", msg,
								System.currentTimeMillis());

					} else {
						fos = dataFileHandle.getOutputStream();
						pw = new PrintWriter(fos);
						while (rs.next()) {

							StringBuilder row = new StringBuilder();
							String d1 = rs.getString(1);
							// A null column becomes "" only when the central database is MSSQL;
							// otherwise the null String is appended and appears as the text
							// "null".
							d1 = (d1 == null) ? (centralDbFlag == true) ? "" : d1 : d1;
							row.append(d1);
							for (int i = 2; i <= count; i++) {
								String r = rs.getString(i);
								r = (r == null) ? (centralDbFlag == true) ? "" : r : r;
								row.append("\t").append(r);
							}
							row.append("\r\n");

							pw.write(row.toString());
						}

						pw.flush();
						fos.flush();
						rs.close();
						OpManagerLogger.EE_ARCHIVELOG.log(
								"ARCHIVE NOTIFICATION : Data loaded from PGSQL table [REMOTE DB]: " + archivedTable
										+ " to file  : " + srcFile + " : really ? " + new File(srcFile).exists(),
								2);
					}
				} else {
					// On Windows, or when USE_PG_COPY_QUERY is set, export through the COPY command
					if ((osCheck != -1)
							|| ((NmsUtil.getParameter("USE_PG_COPY_QUERY") != null)
									&& (NmsUtil.getParameter("USE_PG_COPY_QUERY").equalsIgnoreCase("true")))) {
						// The COPY path streams query output straight into a local file at
						// srcFile; any failure is rethrown to the outer catch once the stream is
						// closed.
						FileOutputStream fileOut = null;
						try {
							fileOut = new FileOutputStream(srcFile);

							CopyManager cm = new CopyManager(
									(BaseConnection) NmsUtil.relapi.getConnectionPool().getConnection());
							// PostgreSQL's default COPY text format separates columns with tabs,
							// writes nulls as \N and ends lines with a newline, unlike the CRLF
							// rows of the JDBC path.
							cm.copyOut("COPY (" + query + ") TO STDOUT", fileOut);
						} catch (Exception e) {
							throw e;
						} finally {
							if (fileOut != null) {
								try {
									fileOut.close();
								} catch (Exception e) {
								}
							}
						}
					} else {
						// On this JDBC path nulls are written as the text "null", and each line
						// ends in CRLF.
						rs = NmsUtil.relapi.getConnectionPool().executeQueryUsingBECon(query);
						ResultSetMetaData rsmd = rs.getMetaData();
						int count = rsmd.getColumnCount();
						FileHandler dataFileHandle = new FileHandler(srcFile);
						if (FileHandler.isNetworkShareDisconnected()) {
							OpManagerLogger.EE_ARCHIVELOG.fail("Shared Folder disconnected", null);

							String msg = "Archive Failure:archivedTable=" + archivedTable + ":timeWindow=" + timeWindow
									+ ":lookupTableName=" + lookupTableName + ":startTime=" + startTime + ":endTime="
									+ endTime;
							OpmeeDistributionHandler.getInstance().addErrorEntry("ARCHIVE_FAILURE", msg,
									System.currentTimeMillis());

							// Returning here still runs the finally block, which removes the name
							// from archiveVec and closes the result set; CopyToRemoteServer is
							// skipped.
							return;
						}
						fos = dataFileHandle.getOutputStream();
						pw = new PrintWriter(fos);
						while (rs.next()) {

							StringBuilder row = new StringBuilder();
							String d1 = rs.getString(1);
							row.append(d1);
							for (int i = 2; i <= count; i++) {
								String r = rs.getString(i);
								row.append("\t").append(r);
							}
							row.append("\r\n");

							pw.write(row.toString());
						}

						pw.flush();
						fos.flush();
						rs.close();
					}
					OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE NOTIFICATION : Archive notification for table : "
							+ archivedTable + ". About to execute query : " + query, 2);
					NmsUtil.relapi.getConnectionPool().executeUsingBECon(query);
					OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE NOTIFICATION : Data loaded from PgSQL table : "
							+ archivedTable + " to file  : " + srcFile + " : really ? " + new File(srcFile).exists(), 2);
					// Its boolean result is ignored; a copy failure is only printed inside that
					// method.
					NotifyMonitorEvents.this.CopyToRemoteServer(srcFile, dataFileName);
				}
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail(NmsUtil
						.GetString("Problem occured while loading data file from table  : " + archivedTable
								+ " with following query " + executeQuery),
						e);
			} finally {
				try {
					archiveVec.remove(dataFileName);
					if (rs != null) {
						rs.close();
					}
					if (pw != null) {
						pw.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	interface NotificationHandler {
		void notifyArchiveEvent(String archivedTable, String timeWindow, String lookupTableName, String startTime,
				String endTime);
	}

	/**
	 * Appends one select item per column of the archived table's metadata, in column order. A
	 * DATETIME column is wrapped as ((col AT TIME ZONE central) AT TIME ZONE probe); other columns
	 * are copied as they are. The final comma is removed, so columns A (DATETIME) and B give "((A
	 * AT TIME ZONE 'c') AT TIME ZONE 'p') ,B ". The reassignments of sb return the same builder,
	 * so the caller's builder receives all appends. On an exception the partial list is left in
	 * place and only logged.
	 */
	private void constructQueryForPgSQL(StringBuilder sb, String archiveTable) {

		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(archiveTable);
			List columns = td.getColumnList();
			for (int i = 0; i < columns.size(); i++) {
				ColumnDefinition cd = (ColumnDefinition) columns.get(i);
				String columnName = cd.getColumnName();
				if (cd.getDataType().equals("DATETIME")) {
					sb = sb.append("((").append(columnName).append(" AT TIME ZONE '")
							.append(NOCServerCommAPI.getInstance().getCentralTimeZone()).append("') AT TIME ZONE '")
							.append(NOCServerCommAPI.getInstance().getProbeTimeZone()).append("') ,");

				} else {
					sb = sb.append(columnName).append(" ,");
				}
			}
			sb = sb.deleteCharAt(sb.length() - 1);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Exception while getting table information for : "
					+ archiveTable), e);
		}
	}

	/**
	 * Like constructQueryForPgSQL, but a DATETIME column is shifted by the NOC time difference in
	 * milliseconds with DATEADD; e.g. a diff of 3600000 moves each value one hour later. The
	 * difference is read once, before the column loop.
	 */
	private void constructQueryForMSSQL(StringBuilder sb, String archiveTable) {
		int diff = NOCServerCommAPI.getInstance().getTimeDiff();
		TableDefinition td = null;
		try {
			td = MetaDataUtil.getTableDefinitionByName(archiveTable);
			List columns = td.getColumnList();
			for (int i = 0; i < columns.size(); i++) {
				ColumnDefinition cd = (ColumnDefinition) columns.get(i);
				String columnName = cd.getColumnName();
				if (cd.getDataType().equals("DATETIME")) {
					sb = sb.append("DATEADD(ms," + diff + "," + columnName + ") ,");

				} else {
					sb = sb.append(columnName).append(" ,");
				}
			}
			sb = sb.deleteCharAt(sb.length() - 1);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Exception while getting table information for "
					+ archiveTable), e);
		}

	}

	private String getFormatedTZ(int offSet) {

		String tz = null;
		if (offSet > 0) {
			tz = "+";
		}
		int totalminutes = offSet / (60 * 1000);
		int hours = totalminutes / 60;
		int minutes = totalminutes % 60;
		tz = tz + hours + ":" + minutes;
		return tz;
	}

	/**
	 * Compares the configured central database name with "mssql", ignoring case.
	 */
	private boolean isCentralMssql() {
		return EEPropsHandler.getProperty(EEPropsHandler.CENTRAL, EEPropsHandler.CENTRAL_DB_NAME).equalsIgnoreCase("mssql");
	}

	/**
	 * Copies the locally written data file to the same relative path through FileHandler, but only
	 * when the storage type is 2; otherwise it does nothing and returns true. The target directory
	 * is created when it is missing. Returns false only when an exception is thrown, after
	 * printing it.
	 */
	private boolean CopyToRemoteServer(String srcFile, String dataFileName) {
		OutputStream ops = null;
		FileInputStream fis = null;
		FileHandler fHandle;
		try {
			fHandle = new FileHandler(FileHandler.getFilePath("communication" + File.separator + "archivedata"
					+ File.separator + "data"));
			if (FileHandler.getFileStorageType() == 2) {

				fis = new FileInputStream(srcFile);
				if (!fHandle.exists()) {
					fHandle.mkdirs();
				}
				fHandle = new FileHandler(FileHandler.getFilePath("communication" + File.separator + "archivedata"
						+ File.separator + "data" + File.separator + dataFileName));
				ops = fHandle.getOutputStream();
				// Data is copied in chunks of 100 bytes, writing only the count that each read
				// returns.
				int BUFFER = 100;
				byte data[] = new byte[BUFFER];
				int count = 0;
				while ((count = fis.read(data, 0, BUFFER)) != -1) {
					ops.write(data, 0, count);
				}
				ops.flush();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// Each stream is closed in its own try, so a failing close of one still lets the other
			// close.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (ops != null) {
					ops.close();
				}
			} catch (Exception ex) {
			}
		}
		return true;
	}
}
