/*
 * Applies IPAM sync notifications to the local SubNetwork and IPAMSummary tables. setRequest
 * unpacks a HashMap from each incoming DataObject and picks a branch by its OperationType code.
 * Depending on the branch, it persists a ready-made persistence DataObject, replaces a subnet that
 * has the same network address, or builds rows from an XML element whose attribute names are
 * lowercased column names. The XML branches convert each attribute string through updateDatatoDO
 * according to the column's declared type. One shared instance exists; its constructor subscribes
 * to the OPUTILS_IPAM_SYNC notification id and shutDown removes that subscription.
 */
package com.me.opmanager.itomee.oputils.probe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lazily created singleton; the sender receives an ACK Properties whose text carries a
 * 1502-prefixed message when a branch's catch fires.
 */
public class OpUtilsIPAMListener implements ModuleListener {

	/**
	 * Shared by every method here, including the migration path, under the logger name OpUtilsAPI.
	 */
	private static Logger logger = Logger.getLogger("OpUtilsAPI");

	/**
	 * Keys looked up in the HashMap carried by an incoming DataObject: OperationType selects the
	 * branch and DataObject holds the payload.
	 */
	public static final String OPERATION_TYPE_STRING = "OperationType";
	public static final String DATA_OBJECT_STRING = "DataObject";
	public static final String MAP_OBJECT_STRING = "MapObject";
	public static final String DATA_OBJECT_CRITERIA = "Criteria";
	/**
	 * Codes matched by setRequest's switch; a code with no case, such as 3 or 5, falls through to
	 * the plain acknowledgement without touching the database.
	 */
	public static final int OPERATION_ADD = 1;
	public static final int OPERATION_UPDATE = 2;
	public static final int OPERATION_DELETE = 3;
	public static final int OPERATION_ADD_UPDATE = 4;
	public static final int OPERATION_UPDATE_BY_UPDATEQUERY = 5;
	public static final int OPERATION_DATAMIGRATION = 6;
	public static final int OPERATION_ADD1 = 7;

	/**
	 * Creating the instance is what subscribes it, so getInstance is the only entry point that
	 * also starts notifications.
	 */
	private OpUtilsIPAMListener(){
		registerForResponse();
	}

	private static OpUtilsIPAMListener instance = null;
	/**
	 * Synchronized so two threads calling first at the same moment cannot each build, and each
	 * register, an instance.
	 */
	public static synchronized OpUtilsIPAMListener getInstance(){
		if(instance == null){
			instance = new OpUtilsIPAMListener();
		}
		return instance;
	}

	/**
	 * A failure here is only printed, so the instance is still created and handed out by
	 * getInstance.
	 */
	private void registerForResponse(){
		try {
			SPPNOCHandler.getInstance().registerForNotification(DataTransferID.OPUTILS_IPAM_SYNC, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Properties setRequest(DataObject dataObject) {
		logger.log(Level.WARNING, "OpUtilsIPAMListener.java  Oputils ipam setRequest dataObject " + dataObject);
		// The payload must be a HashMap and OperationType must hold an Integer, because both are
		// cast without checks.
		HashMap notifyMap = (HashMap) dataObject.getObjectData();
		int operationType = (Integer) notifyMap.get(OPERATION_TYPE_STRING);
		switch (operationType) {
		case OPERATION_ADD:
			try {
				logger.log(Level.WARNING, "OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD " + notifyMap.get(DATA_OBJECT_STRING));

				// The persistence DataObject arrives fully built, so it is inserted as-is with no
				// per-row conversion.
				DataAccess.add((com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING));

                // Reached only after a successful add; if the add throws, control jumps to the
                // catch and the cache reload is skipped.
                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();

			}
			catch (Exception exx) {
            	logger.log(Level.WARNING, "OpUtilsIPAMListener.java setRequest   Oputils ipam sException  " + exx);
            	return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam add sException : "+exx.getMessage());
			}
			break;
		case OPERATION_UPDATE:
			try {
				logger.log(Level.WARNING, "OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_UPDATE " + notifyMap.get(DATA_OBJECT_STRING));
				DataAccess.update((com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING));
				 LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}
			catch (Exception exx) {
            	logger.log(Level.WARNING, "OpUtilsIPAMListener.java setRequest Oputils ipam sException  " + exx);
            	return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam update sException : "+exx.getMessage());
			}
			break;
		case OPERATION_ADD_UPDATE:
			try {
				logger.log(Level.WARNING, "OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD_UPDATE " + notifyMap.get(DATA_OBJECT_STRING));
				com.adventnet.persistence.DataObject dataobj = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
				// A null payload or one with no SubNetwork rows writes nothing and still gets the
				// plain acknowledgement.
				if (dataobj != null && dataobj.size("SubNetwork") > 0) {
					Row subnetRow = dataobj.getFirstRow("SubNetwork");
					Long netid = (Long) subnetRow.get("NETID");
					// Only the first SubNetwork row decides which existing subnet is matched, by
					// its network address.
					Criteria ipamCriteria = new Criteria(new Column("SubNetwork", "NETWORKADDRESS"), subnetRow.get("NETWORKADDRESS"), QueryConstants.EQUAL);

					Row ipamRow = dataobj.getFirstRow("IPAMSummary");
					Criteria c = new Criteria(new Column("IPAMSummary", "NETID"), subnetRow.get("NETID"), QueryConstants.EQUAL);
					// getSubnetDO returns null when its query fails, which skips the delete and
					// goes straight to the add.
					com.adventnet.persistence.DataObject existingDataObj = getSubnetDO(ipamCriteria);

					// an existing subnet with the same network address is replaced
					if (existingDataObj != null && existingDataObj.size("SubNetwork") > 0) {
						// Runs before the add so the incoming rows do not sit beside older rows
						// for the same address.
						DataAccess.delete("SubNetwork", ipamCriteria);
					}
					DataAccess.add(dataobj);
				}
			}
			catch (Exception exx) {
            	logger.log(Level.WARNING, "OpUtilsIPAMListener.java setRequest   Oputils ipam sException  " + exx);
            	return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam add/update sException : "+exx.getMessage());
			}
			break;
		case OPERATION_DATAMIGRATION:
			try {
				logger.log(Level.WARNING, "OpUtilsIPAMListener.java setRequest  IPAM probe data migration ");
				logger.log(Level.WARNING, "OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD " + notifyMap.get(DATA_OBJECT_STRING));
				// The cast to Element can fail here and reach this catch; errors thrown inside
				// migrationIPAMData are logged there instead.
				migrationIPAMData((Element)notifyMap.get(DATA_OBJECT_STRING));
			}
			catch (Exception exx) {
				logger.log(Level.WARNING, "OpUtilsIPAMListener.java setRequest    IPAM probe data migrationm sException  " + exx);
				return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam datamigration sException : "+exx.getMessage());
			}
			break;
		case OPERATION_ADD1:
			try {
				logger.log(Level.WARNING, "OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD1 " + notifyMap.get(DATA_OBJECT_STRING));

				// Starts empty and collects one SubNetwork row per XML element before a single
				// insert.
				com.adventnet.persistence.DataObject dataObj = DataAccess.constructDataObject();
				Element subnetElement = ((Element) notifyMap.get(DATA_OBJECT_STRING));
				// getElementsByTagName matches descendants at any depth, not just direct children.
				NodeList allSubnetElements = subnetElement.getElementsByTagName("SubNetwork");
				for(int temp1 = 0; temp1 < allSubnetElements.getLength(); temp1++) {
					Node node1 = allSubnetElements.item(temp1);
					if(node1.getNodeType() == Node.ELEMENT_NODE) {
						Element subElement = (Element) node1;

						Row subNetRow = new Row("SubNetwork");
						List subnetColumns = subNetRow.getColumns();
						// Each table column is read from the attribute with its lowercased name;
						// for example, NETWORKADDRESS comes from networkaddress. Attributes that
						// fail isNotNull leave their column unset.
						for(int j=0;j<(subnetColumns.size());j++) {
							String columnName = subnetColumns.get(j).toString();
							if(IPAMAPIUtil.isNotNull(subElement.getAttribute(columnName.toLowerCase()))) {
								String columnType = subNetRow.getColumnType(columnName);
								String subnetColValue = subElement.getAttribute(columnName.toLowerCase());
								updateDatatoDO(subNetRow, columnName, columnType, subnetColValue);
							}
						}
						logger.log(Level.WARNING, "OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD1 new row" + subNetRow);
						dataObj.addRow(subNetRow);
					}
				}
				// The whole batch goes in one call, so a failure on any row sends the error
				// acknowledgement and skips the cache reload.
				DataAccess.add(dataObj);
				logger.log(Level.WARNING, "OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD1 final" + dataObj);
				LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}
			catch (Exception exx) {
				logger.log(Level.WARNING, "OpUtilsIPAMListener.java setRequest   Oputils ipam sException  " + exx);
				return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam add sException : "+exx.getMessage());
			}
			break;
		}
		return EEFrameworkUtil.sendACKResponse();
	}
	/**
	 * Parses text in the pattern yyyy-MM-dd HH:mm:ss.S and returns null when parsing fails, so a
	 * DATETIME column can receive null. A fresh formatter per call avoids sharing a
	 * SimpleDateFormat, which is not thread-safe, across threads.
	 */
	private Timestamp convertStringToTimestamp(String str_date) {
		try {
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			Date date = formatter.parse(str_date);
			return new Timestamp(date.getTime());
		} catch (ParseException e) {
			return null;
		}
	}
	/**
	 * Converts the attribute text by the column's type name. For example, BIGINT "42" becomes Long
	 * 42 and INTEGER "7" becomes Integer 7. Any unlisted type is stored as the raw string. Bad
	 * numeric text throws NumberFormatException to the caller's catch.
	 */
	private void updateDatatoDO(Row rowData,String columnName,String columnType, String colValue) {
		switch(columnType) {
		case "BIGINT":
			rowData.set(columnName, Long.valueOf(colValue));
			break;
		case "INTEGER":
			rowData.set(columnName, Integer.valueOf(colValue));
			break;
		case "DATETIME":
			rowData.set(columnName,convertStringToTimestamp(colValue));
			break;
		case "FLOAT":
			rowData.set(columnName,Float.valueOf(colValue));
			break;
		default:
			rowData.set(columnName, colValue);
		}
	}

	@Override
	public int getModuleID() {
		// Must match the id used in registerForResponse and shutDown so the handler routes this
		// module's messages here.
		return DataTransferID.OPUTILS_IPAM_SYNC;
	}

	@Override
	public void shutDown() {
		// The singleton field keeps its value, so getInstance after this returns the same object
		// without registering again.
		SPPNOCHandler.getInstance().deRegister(DataTransferID.OPUTILS_IPAM_SYNC);
	}


	/**
	 * Loads every existing subnet together with its summaries, adds only subnets whose netid is
	 * not already present, adds the IPAMSummary children nested in those subnets, and writes
	 * everything with one update. Errors are logged and swallowed, so the caller sees no failure.
	 */
	private void migrationIPAMData(Element probeData) {
		try {
			logger.log(Level.WARNING, "OpUtilsIPAMListener.java migrationIPAMData method called ");
			com.adventnet.persistence.DataObject dataObj = null;
			SelectQuery query = new SelectQueryImpl(new Table("SubNetwork"));
			try {
				// The join type here matches the one in getSubnetDO; both tables are selected
				// so that the single DataAccess.update at the end writes new subnet and summary
				// rows in one call.
				query.addJoin(new Join("SubNetwork", "IPAMSummary", new String[]{"NETID"}, new String[]{"NETID"}, Join.LEFT_JOIN));
				query.addSelectColumn(new Column("SubNetwork", "*"));
				query.addSelectColumn(new Column("IPAMSummary", "*"));
				dataObj = DataAccess.get(query);

				logger.log(Level.WARNING, "OpUtilsIPAMListener.java migrationIPAMData existing ipam dataobject  " + dataObj);

				NodeList allSubnetElements = probeData.getElementsByTagName("SubNetwork");
				for(int temp1 = 0; temp1 < allSubnetElements.getLength(); temp1++) {
					Node node1 = allSubnetElements.item(temp1);
					if(node1.getNodeType() == Node.ELEMENT_NODE) {
						Element subElement = (Element) node1;
						// A SubNetwork element without a netid attribute is skipped, along with
						// its summaries.
						if (IPAMAPIUtil.isNotNull(subElement.getAttribute("netid"))) {
							// The lookup runs against the rows already loaded into dataObj, not
							// the database, and it sees rows added earlier in this loop. A
							// duplicate netid later in the XML is therefore skipped.
							Row existRow = dataObj.getRow("SubNetwork",new Criteria(new Column("SubNetwork", "NETID"), new Long(subElement.getAttribute("netid")), QueryConstants.EQUAL));
							// When the netid already exists, neither the subnet nor its nested
							// summaries are changed.
							if (existRow == null ) {
	
								Row subNetRow = new Row("SubNetwork");
								List subnetColumns = subNetRow.getColumns();
								for(int j=0;j<(subnetColumns.size());j++) {
									String columnName = subnetColumns.get(j).toString();
									if(IPAMAPIUtil.isNotNull(subElement.getAttribute(columnName.toLowerCase()))) {
										String columnType = subNetRow.getColumnType(columnName);
										String subnetColValue = subElement.getAttribute(columnName.toLowerCase());
										updateDatatoDO(subNetRow, columnName, columnType, subnetColValue);
									}
								}
	
								dataObj.addRow(subNetRow);
								logger.log(Level.WARNING, "OpUtilsIPAMListener.java migrationIPAMData New subnet row added  " + subNetRow);
	
								// The search is limited to this subnet element, so each summary
								// row belongs to the subnet that encloses it.
								NodeList allIpamSummaryElem = subElement.getElementsByTagName("IPAMSummary");
								for(int temp = 0; temp < allIpamSummaryElem.getLength(); temp++) {
									Node summaryNode = allIpamSummaryElem.item(temp);
									if(summaryNode.getNodeType() == Node.ELEMENT_NODE) {
										Element ipamSummaryElem = (Element) summaryNode;
										Row ipamSummaryRow = new Row("IPAMSummary");
										List ipamSummaryColumns = ipamSummaryRow.getColumns();
										for(int j=0;j<(ipamSummaryColumns.size());j++) {
											String summaryColumnName = ipamSummaryColumns.get(j).toString();
											if(IPAMAPIUtil.isNotNull(ipamSummaryElem.getAttribute(summaryColumnName.toLowerCase()))) {
												String summaryColumnType = ipamSummaryRow.getColumnType(summaryColumnName);
												String ipamSummaryColValue = ipamSummaryElem.getAttribute(summaryColumnName.toLowerCase());
												updateDatatoDO(ipamSummaryRow, summaryColumnName, summaryColumnType, ipamSummaryColValue);
											}
										}
										// The parent subnet's netid overwrites any netid attribute
										// on the summary element, tying the summary row to the
										// subnet row added just above.
										if (IPAMAPIUtil.isNotNull(subElement.getAttribute("netid"))) {
											ipamSummaryRow.set("NETID", Long.valueOf(subElement.getAttribute("netid")));
										}
										dataObj.addRow(ipamSummaryRow);
										logger.log(Level.WARNING, "OpUtilsIPAMListener.java migrationIPAMData New summary row added  " + ipamSummaryRow);
									}
								}
							}
						}
					}
				}				
				// Writes the added subnet and summary rows together; a failure here lands in the
				// inner catch and nothing more is done.
				DataAccess.update(dataObj);
			}
			catch (Exception ex) {
				logger.log(Level.WARNING, "Exception due to migrationIPAMData Select Query{0}", ex);
			}
		}
		catch (Exception exx) {
			logger.log(Level.WARNING, "OpUtilsIPAMListener.java setRequest   migrationIPAMData  sException  " + exx);
		}
	}

	/**
	 * Returns subnets with their summaries that match cri, or all subnets when cri is null;
	 * returns null after logging if the query throws.
	 */
	private com.adventnet.persistence.DataObject getSubnetDO(Criteria cri) {

		try {
			SelectQuery query = new SelectQueryImpl(new Table("SubNetwork"));
			// A left join keeps subnets that have no IPAMSummary row, so the replace check in
			// setRequest still finds them.
			query.addJoin(new Join("SubNetwork", "IPAMSummary", new String[]{"NETID"}, new String[]{"NETID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column("SubNetwork", "*"));
			query.addSelectColumn(new Column("IPAMSummary", "*"));
			if (cri != null ) {
				query.setCriteria(cri);
			}
			return DataAccess.get(query);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.WARNING, "OpUtilsIPAMListener.java:: getSubnetDO ::  Exception  " + ex);
		}
		return null;
	}
}
