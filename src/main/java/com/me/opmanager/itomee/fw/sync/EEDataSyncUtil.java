/*
 * Keeps a probe and the central server in step for enterprise data sync, through one lazily
 * created shared instance. It checks the local communication or buffer directory for a file
 * backlog, and stores per-region diagnostics reports as Java-serialized maps in the
 * EEDiagnosticsReport table, reading them back on request. It also lists every regional probe with
 * its report status. On probe setups it re-sends topology objects, URL monitors, custom-field rows
 * and arbitrary table rows to central through RegionalTopoListener or ITOMEEDataTransfer. Callers
 * pick the resync action with the ADD_DATA_CENTRAL, UPDATE_DATA_CENTRAL and DELETE_IN_CENTRAL
 * codes.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.server.diagnostics.EEDataProcessingStatHandler;
import com.manageengine.opmanager.server.util.DataSyncHandler;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class EEDataSyncUtil {

    /**
     * Created on first use by getInstance and reused afterwards; it is the only state the instance
     * shares.
     */
    private static EEDataSyncUtil handler = null;
    /**
     * Used by addOrUpdateRow and getReportData; getProbeList names the same table literally in its
     * join.
     */
    private static final String TABLE_NAME = "EEDiagnosticsReport";
    /**
     * Operation codes read by reSyncTopoUserProps, reSyncCustomFields and reSyncTable; any other
     * value makes those methods send or change nothing.
     */
    public static final int ADD_DATA_CENTRAL = 1;
    public static final int UPDATE_DATA_CENTRAL = 2;
    public static final int DELETE_IN_CENTRAL = 3;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000; the long literal keeps the product in
     * long arithmetic.
     */
    private static final long MAX_ALLOWED_PROCESSING_SLOWNESS_TIME = (60 * 60 * 1000L);

    private EEDataSyncUtil() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized EEDataSyncUtil getInstance() {
        return handler = handler == null ? new EEDataSyncUtil() : handler;
    }

    // True when the probe's data has not been processed within the allowed slowness time
    public boolean hasPendingFiles(String probeName) {
        // Example: last processed at 10:00 and now 11:30 gives last < 10:30, so true; at 10:45 it
        // gives false. Any exception is logged and yields false.
        try {
            return (EEDataProcessingStatHandler.getInstance().getLastProcessedDataTime(probeName) < System.currentTimeMillis() - MAX_ALLOWED_PROCESSING_SLOWNESS_TIME);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error occurred : ",e);
        }
        return false;
    } 
    
    public boolean hasPendingFiles() {
        try {
            // Central setups check "buffer"; all others check "communication/highpriority",
            // because the concatenation binds only to the false branch.
            String dir = NmsUtil.isCentral ? "buffer" : "communication" + File.separator + "highpriority";
            String communicationDir = FileHandler.getFilePath(dir);
            FileHandler fileHandler = new FileHandler(communicationDir);
            String[] files = fileHandler.list();
            // Returns true only when more than 20 entries exist: 20 gives false, 21 gives true.
            // Any exception while listing is logged and gives false.
            return files.length > 20 ? true : false;
        } catch (Exception e) {
          OpManagerLogger.DISTERR.fail("Error occurred : ",e);
        }
        return false;
    }

    /**
     * Uses the same directory choice as hasPendingFiles(), but returns true when the directory
     * holds zero or one entry and false for two or more. Exceptions give false.
     */
    public boolean hasAnyFile(){
        try{
            String dir = NmsUtil.isCentral ? "buffer" : "communication" + File.separator + "highpriority";
            String communicationDir = FileHandler.getFilePath(dir);
            FileHandler fileHandler = new FileHandler(communicationDir);
            String[] fileList = fileHandler.list();
            return fileList.length <= 1 ? true : false;
        }catch(Exception ex){
            OpManagerLogger.DISTERR.fail("Error occurred : ",ex);
        }
        return false;
    }

    /**
     * Looks the object up by name and deletes it if present; a missing name does nothing. A
     * non-interface object under that name fails the SnmpInterface cast, and the exception is
     * logged.
     */
    public void deleteInterface(String interfaceName) {
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject interfaceToDelete = topoAPI.getByName(interfaceName);
            if (interfaceToDelete != null) {
                ManagedObject parentNode = ((SnmpInterface) interfaceToDelete).getParentNode();
                topoAPI.deleteObject(interfaceToDelete, false, false);
                OpManagerLogger.DISTOUT.log("Interface Deleted: Interface Name: " + interfaceToDelete.getName() + ", Display Name: " + interfaceToDelete.getDisplayName(), 1);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error occurred : ",e);
        }
    }

    /**
     * Names with no matching topology object are skipped without logging. The collected list,
     * possibly empty, is still passed to DataSyncHandler.syncInterface.
     */
    public void sendInterfaces(List<String> interfacesName) {
        try {
            List interfaceList = new ArrayList();
            for (String interfaceName : interfacesName) {
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                ManagedObject interfaceToBeSend = topoAPI.getByName(interfaceName);
                if (interfaceToBeSend != null) {
                    interfaceList.add(interfaceToBeSend);
                }
            }
            DataSyncHandler.getInstance().syncInterface(interfaceList);
        } catch (Exception e) {
          OpManagerLogger.DISTERR.fail("Error occurred : ",e);
        }
    }

    /**
     * Upsert keyed by RegionID. An existing row gets its status, the current time and the
     * re-serialized map replaced; otherwise a new row is inserted. The map and its contents must
     * be serializable for getStream to succeed. Returns false after logging any failure, true
     * otherwise.
     */
    public boolean addOrUpdateRow(String regionID, String status, Map data) {
        DataObject dObj;
        Row row;
        boolean result = true;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME));
            sq.addSelectColumn(new Column(TABLE_NAME, "*"));
            sq.setCriteria(new Criteria(new Column(TABLE_NAME, "RegionID"), regionID, QueryConstants.EQUAL));
            DataObject dataObj = DataAccess.get(sq);
            if (!dataObj.isEmpty()) {
                // Only the first matching row is updated if several share the RegionID.
                row = dataObj.getFirstRow(TABLE_NAME);
                row.set("Status", status);
                row.set("DataCollectedTime", new Timestamp(System.currentTimeMillis()));
                row.set("ReportData", getStream(data));
                dataObj.updateRow(row);
                DataAccess.update(dataObj);
            } else {
                dObj = DataAccess.constructDataObject();
                row = new Row(TABLE_NAME);
                row.set("RegionID", regionID);
                row.set("Status", status);
                row.set("DataCollectedTime", new Timestamp(System.currentTimeMillis()));
                row.set("ReportData", getStream(data));
                dObj.addRow(row);
                DataAccess.add(dObj);
            }
        } catch (Exception e) {
                 OpManagerLogger.DISTERR.fail("Enterprise Diagnostics Data :: Failed to insert a row in DB :: ",e);
            result = false;
        }
        return result;
    }

    /**
     * Serializes the object with standard Java serialization into memory and returns a stream over
     * the bytes, which becomes the ReportData column value.
     */
    private InputStream getStream(Object object) throws Exception {
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos);) {
            oos.writeObject(object);
            oos.flush();
            is = new ByteArrayInputStream(baos.toByteArray());
        }
        return is;
    }

    /**
     * Reverses addOrUpdateRow by deserializing the stored ReportData for the region. Never returns
     * null: a missing row, a read failure or null data all yield an empty map. A stored object
     * that is not a Map fails the cast, which leaves the initial empty map.
     */
    public Map getReportData(String probeName) {
        Map data = new HashMap();
        try {
            SelectQuery selectQ = new SelectQueryImpl(new Table(TABLE_NAME));
            selectQ.addSelectColumn(new Column(TABLE_NAME, "*"));
            Criteria criteria = new Criteria(new Column(TABLE_NAME, "RegionID"), probeName, QueryConstants.EQUAL);
            selectQ.setCriteria(criteria);
            DataObject dataObj = DataAccess.get(selectQ);
            if (!dataObj.isEmpty()) {
                InputStream dataStream = (InputStream) dataObj.getFirstValue(TABLE_NAME, "ReportData");
                data = (Map) getObjectData(dataStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (data == null) ? new HashMap() : data;
    }

    /**
     * Returns null when the stream is empty or unreadable, or when deserialization fails.
     * Otherwise returns whatever ITOMObjectInputStream reads.
     */
    public Object getObjectData(InputStream dataStream) {
        Object data = null;
        byte[] byteArray = readBytesFromStream(dataStream);
        if (byteArray != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                ITOMObjectInputStream ois = new ITOMObjectInputStream(bis);
                data = ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Reads one byte at a time into a list, then copies the bytes into an exact-size array; for
     * example, 3 bytes read give a list of size 3 and a 3-element array. Returns null, not an
     * empty array, for zero bytes or a read error, so getObjectData skips deserializing.
     */
    private byte[] readBytesFromStream(InputStream is) {
        byte[] bytes;
        int c;
        int i;
        ArrayList byteList = new ArrayList();
        try {
            while ((c = is.read()) != -1) {
                byteList.add(new Byte((byte) c));
            }
            if (byteList.isEmpty()) {
                return null;
            }
            bytes = new byte[i = byteList.size()];
            for (int k = 0; k < i; ++k) {
                bytes[k] = ((Byte) byteList.get(k)).byteValue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return bytes;
    }

    /**
     * The left join keeps every RegionalServerInfo row, even one with no report yet. For such rows
     * the report columns read as null and are shown as "-".
     */
    public List getProbeList() {
        List probeLIst = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("RegionalServerInfo"));
            selQ.addSelectColumn(new Column("RegionalServerInfo", "*"));
            selQ.addSelectColumn(new Column("EEDiagnosticsReport", "*"));
            selQ.addJoin(new Join("RegionalServerInfo", "EEDiagnosticsReport", new String[]{"NAME"}, new String[]{"RegionID"}, Join.LEFT_JOIN));
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery((Query) selQ, conn);
            while (ds.next()) {
                Map probeDetail = new HashMap();
                // The NAME value is read once here but fetched again for the up/down status below.
                String probeName = (String) ds.getValue("NAME");
                probeDetail.put("DisplayName", OpmeeHandler.getInstance().getProbeDisplayName(probeName));
                probeDetail.put("Name", probeName);
                probeDetail.put("ProbeID", OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
                probeDetail.put("Status", DistributedNocUtil.getInstance().isProbeUp((String) ds.getValue("NAME")));
                probeDetail.put("Time", (ds.getValue("DataCollectedTime") == null) ? "-" : ds.getValue("DataCollectedTime"));
                probeDetail.put("Description", (ds.getValue("Status") == null) ? "-" : ds.getValue("Status"));
                // Only a label is stored; the report bytes themselves are never loaded into the
                // list.
                probeDetail.put("Data", (ds.getValue("ReportData") == null) ? "-" : "Download Report");
                probeLIst.add(probeDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                ds.close();
            } catch (Exception exception) {
            }
            try {
                conn.close();
            } catch (Exception exception) {
            }
        }
        return probeLIst;
    }

    /**
     * Runs only on OPM, OPM Plus or MSP probe setups. It copies the object's properties into
     * Properties, wraps them in a "Topology" element tagged with requestID ReSyncMO, and sends the
     * result through RegionalTopoListener.
     */
    public void reSyncMO(String moName) {
        try {
            if (!NmsUtil.isOPMProbe_OR_OPMPlusProbe && !NmsUtil.isMSPProbe) {
                OpManagerLogger.DISTOUT.log("ReSync MO is skipped as the setup isn't an OPM Probe ::: " + moName, 1);
                return;
            }
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject moObj = topoAPI.getByName(moName);
            if (moObj == null) {
                OpManagerLogger.DISTOUT.log("Due to NULL MO, ReSync is skipped for ::: " + moName, 1);
                return;
            }
            // Only Node and IpAddress objects are re-sent; any other managed object type is logged
            // and skipped.
            if ((moObj instanceof Node) || (moObj instanceof IpAddress)) {
                Properties syncProps = new Properties();
                syncProps.putAll(moObj.getProperties());
                OpManagerLogger.DISTOUT.log("ReSync MO Props ::: " + NmsUtil.getLogMOProps(syncProps), 1);
                Element elt = XmlParseUtil.createNodeFromProperties(syncProps, "Topology");
                elt.setAttribute("requestID", "ReSyncMO");
                Element element = XmlParseUtil.createDocElement(elt);
                RegionalTopoListener.getInstance().sendData(element, null, moName, moObj.getType(), "ReSync");
                OpManagerLogger.DISTOUT.log("ReSync MO request sent to Central ::: " + moName, 1);
            } else {
                OpManagerLogger.DISTOUT.log("ReSync is skipped as MO is neither a Device nor an Interface ::: " + moName, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The method string becomes the element's requestID. Only "Deleted" lets a missing object
     * through, and then just its name is sent. A found object sends all its properties plus webNMS
     * set to this probe's region ID.
     */
    public void reSyncUrlObj(String moName , String method) {
        try {
            Properties syncProps = new Properties();
            if (moName == null || moName.isEmpty()) {
                OpManagerLogger.DISTOUT.log("ReSync UrlObject is skipped due to empty MO Name ::: " + moName, 1);
                return;
            }else if (!NmsUtil.isOPMProbe_OR_OPMPlusProbe && !NmsUtil.isMSPProbe) {
                OpManagerLogger.DISTOUT.log("ReSync UrlObject is skipped as the setup isn't an OPM Probe ::: " + moName, 1);
                return;
            } 
            
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            // An object of another type under this name fails the UrlObject cast, and the
            // exception is printed.
            UrlObject urlObj = (UrlObject) topoAPI.getByName(moName);
            if (urlObj == null) {
                if (!"Deleted".equals(method)) {
                    OpManagerLogger.DISTOUT.log("Due to NULL MO, ReSync is skipped for ::: " + moName, 1);
                    return;
                }
                OpManagerLogger.DISTOUT.log("Yes URLObject is null for delete case ::: " + moName, 1);
                syncProps.put("name", moName);
            }else{
                syncProps.putAll(urlObj.getProperties());
                String webnms = NOCServerCommAPI.getInstance().getRegionID();
                syncProps.put("webNMS", webnms);
            }
            OpManagerLogger.DISTOUT.log("EEDataSyncUtil :: reSyncUrlObj MO Props and method ::: " + NmsUtil.getLogMOProps(syncProps) + " :: "+method, 1);
            Element elt = XmlParseUtil.createNodeFromProperties(syncProps, "ManagedObject");
            // When the object is already gone, the UrlObject class name is sent so the element
            // still names an implementation class.
            elt.setAttribute("implClassName", urlObj != null ? urlObj.getClass().getName() : UrlObject.class.getName());
            elt.setAttribute("requestID", method);
            Element element = XmlParseUtil.createDocElement(elt);
            RegionalTopoListener.getInstance().sendData(element, null, moName, "URL", "reSyncUrlObj");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Changes only the local TOPOUSERPROPS table and has no probe-setup check. DELETE removes the
     * DeviceReachable row for the name. ADD inserts DeviceReachable = "no" with OWNERNAME as the
     * literal string "NULL". UPDATE changes nothing.
     */
    public void reSyncTopoUserProps(String moName, int operation) {
        try {
            String tableName = "TOPOUSERPROPS";
            if (operation == DELETE_IN_CENTRAL) {
                Criteria delCrit = new Criteria(new Column(tableName, "NAME"), moName, QueryConstants.EQUAL);
                delCrit = delCrit.and(new Criteria(new Column(tableName, "PROPNAME"), "DeviceReachable", QueryConstants.EQUAL));
                DataAccess.delete(delCrit);
                OpManagerLogger.DISTOUT.log(MessageFormat.format("ReSyncTopoUserProps ::: Device Reachable property for {0} is removed", moName), 1);
            }
            if (operation == ADD_DATA_CENTRAL) {
                DataObject dObject = DataAccess.constructDataObject();
                Row row = new Row(tableName);
                row.set("NAME", moName);
                row.set("OWNERNAME", "NULL");
                row.set("PROPNAME", "DeviceReachable");
                row.set("PROPVAL", "no");
                dObject.addRow(row);
                DataAccess.add(dObject);
                OpManagerLogger.DISTOUT.log(MessageFormat.format("ReSyncTopoUserProps ::: Device Reachable property for {0} is added", moName), 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects DEVICENAME plus one column per custom field alias associated with the object type: 1
     * for devices, 2 for interfaces. An empty alias list selects only DEVICENAME.
     */
    public void reSyncCustomFields(String moName, boolean isDevice, int operation) {
        try {
            if (!NmsUtil.isOPMProbe_OR_OPMPlusProbe && !NmsUtil.isMSPProbe) {
                OpManagerLogger.DISTOUT.log("ReSync CFs is skipped as the setup isn't an OPM Probe ::: " + moName, 1);
                return;
            }
            String tableName = isDevice ? "CustomFieldsForDevices" : "CustomFieldsForInterfaces";
            Integer objectType = isDevice ? 1 : 2;
            List<String> assignedCFs = CustomFieldsDBUtil.getInstance().getAssociatedCFAliases(objectType);
            OpManagerLogger.DISTOUT.log("ReSync CFs >>  Assigned Custom Fields ::: " + assignedCFs, 1);
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "DEVICENAME"));
            for (String aliasName : assignedCFs) {
                sq.addSelectColumn(new Column(tableName, aliasName));
            }
            sq.setCriteria(new Criteria(new Column(tableName, "DEVICENAME"), moName, QueryConstants.EQUAL));
            DataObject cfDO = DataAccess.get(sq);
            // A delete is sent to central only when the local row is already gone. With no local
            // row, ADD and UPDATE are skipped; with a row present, DELETE does nothing.
            if (cfDO == null || cfDO.isEmpty()) {
                if (operation == DELETE_IN_CENTRAL) {
                    Criteria delCrit = new Criteria(new Column(tableName, "DEVICENAME"), moName, QueryConstants.EQUAL);
                    ITOMEEDataTransfer.getInstance().sendDeleteCriteria(delCrit, DataTransferID.CUSTOMFIELDDATA);
                    OpManagerLogger.DISTOUT.log("ReSync CFs >> Delete criteria sent to Central ::: " + moName, 1);
                    return;
                }
                OpManagerLogger.DISTOUT.log("Due to NULL or EMPTY DO, ReSync CFs is skipped for ::: " + moName, 1);
                return;
            }
            Row row = cfDO.getFirstRow(tableName);
            // ADD sends the first row in a fresh WritableDataObject. UPDATE marks that row dirty,
            // registers it through updateRow and sends the whole fetched DataObject using the
            // overload with the extra argument 1.
            if (operation == ADD_DATA_CENTRAL) {
                DataObject cfAddDO = new WritableDataObject();
                cfAddDO.addRow(row);
                ITOMEEDataTransfer.getInstance().sendData(cfAddDO, DataTransferID.CUSTOMFIELDDATA);
                OpManagerLogger.DISTOUT.log("ReSync CFs >> Add DO Sent to Central ::: " + cfAddDO, 1);
            } else if (operation == UPDATE_DATA_CENTRAL) {
                row.markAsDirty(-99);
                cfDO.updateRow(row);
                ITOMEEDataTransfer.getInstance().sendData(cfDO, DataTransferID.CUSTOMFIELDDATA, 1);
                OpManagerLogger.DISTOUT.log("ReSync CFs >> Update DO Sent to Central ::: " + cfDO, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A generic form of reSyncCustomFields for any table and key column, sent under
     * DataTransferID.MICKEY_DATAOBJECT. The delete-only-when-absent rule and the first-row-only
     * rule apply here as well.
     */
    public void reSyncTable(String name, String columnName, String tableName, int operation) {
        try {
            if (!NmsUtil.isOPMProbe_OR_OPMPlusProbe && !NmsUtil.isMSPProbe) {
                OpManagerLogger.DISTOUT.log("ReSync Table is skipped as the setup isn't an OPM Probe ::: " + tableName, 1);
                return;
            }
            OpManagerLogger.DISTOUT.log("ReSync Table >>  Assigned  Table :: " + tableName + " ::: " + name, 1);
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "*"));
            sq.setCriteria(new Criteria(new Column(tableName, columnName), name, QueryConstants.EQUAL));
            DataObject tableDO = DataAccess.get(sq);
            if (tableDO == null || tableDO.isEmpty()) {
                if (operation == DELETE_IN_CENTRAL) {
                    Criteria delCrit = new Criteria(new Column(tableName, columnName), name, QueryConstants.EQUAL);
                    ITOMEEDataTransfer.getInstance().sendDeleteCriteria(delCrit, DataTransferID.MICKEY_DATAOBJECT);
                    OpManagerLogger.DISTOUT.log("ReSync table >> Delete criteria sent to Central " + tableName + " ::: " + name, 1);
                    return;
                }
                OpManagerLogger.DISTOUT.log("Due to NULL or EMPTY DO, ReSync table is skipped for ::: " + name, 1);
                return;
            }
            Row row = tableDO.getFirstRow(tableName);
            if (operation == ADD_DATA_CENTRAL) {
                DataObject tableAddDO = new WritableDataObject();
                tableAddDO.addRow(row);
                ITOMEEDataTransfer.getInstance().sendData(tableAddDO, DataTransferID.MICKEY_DATAOBJECT);
                OpManagerLogger.DISTOUT.log("ReSync Table >> Add DO Sent to Central ::: " + tableAddDO, 1);
            } else if (operation == UPDATE_DATA_CENTRAL) {
                row.markAsDirty(-99);
                tableDO.updateRow(row);
                ITOMEEDataTransfer.getInstance().sendData(tableDO, DataTransferID.MICKEY_DATAOBJECT, 1);
                OpManagerLogger.DISTOUT.log("ReSync Table >> Update DO Sent to Central ::: " + tableDO, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Both strings are parsed as long. A non-numeric value throws NumberFormatException, which is
     * printed, and the update is not executed.
     */
    public void updatePDPeriod(String pollID, String period) {
        String query = "update PolledData set Period =? Where ID = ?";
        // The statement is fetched from the relational API's prepared-statement store by its ID
        // rather than created on the connection.
        int periodStmtID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(periodStmtID);
        PreparedStatement updatePeriodStmt = ps.getPreparedStatement();
        ResultSet rs = null;
        try {
            updatePeriodStmt.setLong(1, Long.parseLong(period));
            updatePeriodStmt.setLong(2, Long.parseLong(pollID));

            // The bound statement is handed to APIDBUtil.getResultSet to run the update.
            APIDBUtil.getInstance().getResultSet(updatePeriodStmt);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            // Runs in finally, so the fetched statement is returned even when parsing or execution
            // fails.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }
}
