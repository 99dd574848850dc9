/*
 * Compares one module's table data between a central server and a probe, and pushes the
 * differences back through resync calls. getData runs the module's SELECT, narrowed to one probe
 * on central setups, and keys each row by its NAME column. It also records the column names and
 * two trailing slot numbers in instance fields. compareData, performAction and addDataInReport all
 * read that state and the slot layout it defines, so getData must run on this instance before
 * them. performAction picks its resync steps by module name.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TableWiseSyncHandler implements SyncHandler {

    /**
     * Maps each column position (1-based, as JDBC numbers them) to its column name from the last
     * successful read. Entries are put by position on each read, not cleared, and compareData and
     * addDataInReport iterate its keys.
     */
    private Map<Integer, String> columnMap = new HashMap<>();
    /**
     * Selects the branch in performAction and is passed as the table name by the handleBasicSync
     * cases, so for those cases it must equal the database table name.
     */
    String module;
    /**
     * baseQuery runs on every setup. probeCriteria is appended after a space only on central
     * setups, and there it must supply the first ? parameter that getData binds to the probe ID.
     */
    String baseQuery, probeCriteria;
    /**
     * Map keys of the two trailing name lists, 2n and 2n+1 for n columns. Both stay 0 until
     * getData first reaches its end.
     */
    private int missedInProbeColumnIndex;
    private int missedInCentralColumnIndex;

    public TableWiseSyncHandler(String module, String baseQuery, String probeCriteria) {
        this.module = module;
        this.baseQuery = baseQuery;
        this.probeCriteria = probeCriteria;
    }

    @Override
    public String getModule() {
        return module;
    }

    /**
     * Returns a map from each NAME value to the list of that row's column values as strings, in
     * column order. A query that fails isQueryReadOnly yields an empty map and leaves columnMap
     * and the slot fields untouched. A failed read throws IllegalStateException naming the module.
     */
    @Override
    public Map getData(long probeID) {

        Map deviceMap = new HashMap();
        String query = baseQuery;
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
            query = query+" "+probeCriteria;
        }
        // The check covers the query after the criteria are appended, so the criteria text is
        // checked too. It must add no line break, since every line has to start with 'select '.
        if(!isQueryReadOnly(query)){
            return deviceMap;
        }
        ResultSet rs = null;
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            // Bound under the same condition that appended probeCriteria, so the base query on its
            // own must have no ? parameters.
            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
                ps.setLong(1, probeID);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            // Records the column names on every successful read, before any rows are processed.
            for (int index = 1; index <= columnCount; index++) {
                columnMap.put(index, meta.getColumnName(index));
            }
            while (rs.next()) {
                List deviceList = new ArrayList();
                for (int index = 1; index <= columnCount; index++) {
                    // String.valueOf turns SQL NULL into the text 'null'. compareData's equals
                    // therefore never sees a null, and a NULL on both sides counts as equal.
                    deviceList.add(index - 1, String.valueOf(rs.getObject(index)));
                }
                // The query must return a NAME column. Rows sharing a NAME overwrite one another,
                // so the last one read is kept.
                deviceMap.put(rs.getString("NAME"), deviceList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Sync data could not be read for module " + module, e);
        } finally {
            // Only the result set is closed here, and errors while closing it are ignored.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        // Set after every call that passes the query check and reads without error, so
        // the two trailing slots always follow the last known column count. Example: 3 columns
        // give 6 paired slots (0 to 5), "missed in probe" at 6 and "missed in central" at 7.
        missedInProbeColumnIndex = columnMap.size() * 2;
        missedInCentralColumnIndex = columnMap.size() * 2 + 1;
        return deviceMap;
    }

    /**
     * Returns a map from slot number to list. For each name found on both sides whose values
     * differ in any column, slot 2i gets the central value and slot 2i+1 the probe value of
     * zero-based column i. Example: with columns NAME, TYPE, central [r1, x] and probe [r1, y]
     * give slots 0=[r1], 1=[r1], 2=[x], 3=[y].
     */
    @Override
    public Map compareData(Map<String, List> centralData, Map<String, List> probeData) {
        // Copies of the key sets. Names present on both sides are removed below, so what remains
        // are names found on only one side.
        List centralDevices = new ArrayList(centralData.keySet());
        List probeDevices = new ArrayList(probeData.keySet());
        Map syncData = new HashMap();
        int maxColumnPosition = 0;
        for (Map.Entry<String, List> entry : probeData.entrySet()) {
            String deviceName = entry.getKey();
            if (centralData.containsKey(deviceName)) {

                centralDevices.remove(deviceName);
                probeDevices.remove(deviceName);

                List probeDeviceDetails = probeData.get(deviceName);
                List centralDeviceDetails = centralData.get(deviceName);

                boolean hasMisMatch = false;
                // Iterates columnMap positions, so both value lists must hold at least as many
                // entries as the last getData read had columns.
                for (int index : columnMap.keySet()) {
                    String probeDeviceData = (String) probeDeviceDetails.get(index - 1);
                    String centralDeviceData = (String) centralDeviceDetails.get(index - 1);

                    if (!probeDeviceData.equals(centralDeviceData)) {
                        hasMisMatch = true;
                        break;
                    }
                }
                // Once any column differs, every column is written, not just the differing ones.
                // This keeps all paired lists the same length, so entry k of every list belongs to
                // the same name.
                if (hasMisMatch) {
                    for (int index : columnMap.keySet()) {
                        index -= 1;
                        String probeDeviceData = (String) probeDeviceDetails.get(index);
                        String centralDeviceData = (String) centralDeviceDetails.get(index);
                        // With a zero-based index, (index + 1) * 2 - 2 equals 2 * index: column 0
                        // goes to slots 0 and 1, and column 2 to slots 4 and 5.
                        int columnStartPosition = (index + 1) * 2 - 2;
                        if (syncData.containsKey(columnStartPosition)) {
                            List data = (List) syncData.get(columnStartPosition);
                            data.add(data.size(), centralDeviceData);
                        } else {
                            List data = new ArrayList();
                            data.add(0, centralDeviceData);
                            syncData.put(columnStartPosition, data);
                        }
                        ++columnStartPosition;
                        if (syncData.containsKey(columnStartPosition)) {
                            List data = (List) syncData.get(columnStartPosition);
                            data.add(data.size(), probeDeviceData);
                        } else {
                            List data = new ArrayList();
                            data.add(0, probeDeviceData);
                            syncData.put(columnStartPosition, data);
                        }
                        if (maxColumnPosition < columnStartPosition) {
                            maxColumnPosition = columnStartPosition;
                        }
                    }
                }
            }
        }
        // Names only in central go under the 'missed in probe' slot and names only on the probe
        // under 'missed in central'. Both lists are put whether empty or not.
        syncData.put(missedInProbeColumnIndex, centralDevices);
        syncData.put(missedInCentralColumnIndex, probeDevices);
        OpManagerLogger.DISTERR.fail("Module :: " + module + " :: " + "Missing in Probe or Stale in Central :: " + centralDevices, null);
        OpManagerLogger.DISTERR.fail("Module :: " + module + " :: " + "Missing in Central  :: " + probeDevices, null);
        return syncData;
    }

    /**
     * Runs resync calls chosen by module name, reading slot lists from a compareData result. Slot
     * 0 holds the first column's central values for mismatched names. A module with no case does
     * nothing, and the result is always true.
     */
    @Override
    public boolean performAction(Map<Integer, List> dataMap) {

        switch (module) {
            case "InterfaceProps": {
                if (NmsUtil.isProbe) {
                    // Runs only on a probe, where each name in slot 0 is resent as a whole MO.
                    List<String> interfaceMismatchList = dataMap.get(0);
                    if (interfaceMismatchList == null) {
                        break;
                    } else {
                        for (String interfaceMOName : interfaceMismatchList) {
                            EEDataSyncUtil.getInstance().reSyncMO(interfaceMOName);
                            OpManagerLogger.DISTOUT.log(MessageFormat.format("Interface {0} MO Props are re send to Central ", interfaceMOName), 1);
                        }
                    }
                }
                break;
            }
            case "TopoUserProps": {
                if (NmsUtil.isCentral) {
                    // Slots 8 and 9 equal the 'missed in probe' and 'missed in central' slots only
                    // when the query returns four columns (4*2 = 8, 4*2+1 = 9). A null delete list
                    // breaks out of the case before the add list is read.
                    List<String> toDeleteMOName = dataMap.get(8);
                    if (toDeleteMOName == null) {
                        break;
                    } else {
                        for (String moName : toDeleteMOName) {
                            EEDataSyncUtil.getInstance().reSyncTopoUserProps(moName, EEDataSyncUtil.DELETE_IN_CENTRAL);
                        }
                    }
                    List<String> toAddMOName = dataMap.get(9);
                    if (toAddMOName == null) {
                        break;
                    } else {
                        for (String moName : toAddMOName) {
                            EEDataSyncUtil.getInstance().reSyncTopoUserProps(moName, EEDataSyncUtil.ADD_DATA_CENTRAL);
                        }
                    }
                }
                break;
            }
            case "DeviceProps": {
                if (NmsUtil.isProbe) {
                    List<String> deviceMismatchList = dataMap.get(0);
                    if (deviceMismatchList == null) {
                        break;
                    } else {
                        for (String deviceMOName : deviceMismatchList) {
                            EEDataSyncUtil.getInstance().reSyncMO(deviceMOName);
                            OpManagerLogger.DISTOUT.log(MessageFormat.format("Devices {0} MO Props are re send to Central ", deviceMOName), 1);
                        }
                    }
                }
                break;
            }
            case "CustomFieldsDevices": {
                List<String> deviceCUSMOList = dataMap.get(0);
                if (deviceCUSMOList != null) {
                    OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action will be done for   :: " + deviceCUSMOList, 1);
                    for (String deviceMOName : deviceCUSMOList) {
                        EEDataSyncUtil.getInstance().reSyncCustomFields(deviceMOName, true, EEDataSyncUtil.UPDATE_DATA_CENTRAL);
                    }
                }
                // These two slots are read without a null check, relying on compareData having put
                // both.
                List<String> missedCFDInProbe = dataMap.get(missedInProbeColumnIndex);
                for (String deviceMOName : missedCFDInProbe) {
                    EEDataSyncUtil.getInstance().reSyncCustomFields(deviceMOName, true, EEDataSyncUtil.DELETE_IN_CENTRAL);
                }
                List<String> missedCFDInCentral = dataMap.get(missedInCentralColumnIndex);
                for (String deviceMOName : missedCFDInCentral) {
                    EEDataSyncUtil.getInstance().reSyncCustomFields(deviceMOName, true, EEDataSyncUtil.ADD_DATA_CENTRAL);
                }
                OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central list ::" + missedCFDInCentral, null);
                OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe list ::" + missedCFDInProbe, null);
                break;
            }
            case "CustomFieldsInterfaces": {
                // Same steps as the device case, except that the second reSyncCustomFields
                // argument is false instead of true.
                List<String> interfaceCUSMOList = dataMap.get(0);
                if (interfaceCUSMOList != null) {
                    OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action will be done for   :: " + interfaceCUSMOList, 1);
                    for (String interfaceMOName : interfaceCUSMOList) {
                        EEDataSyncUtil.getInstance().reSyncCustomFields(interfaceMOName, false, EEDataSyncUtil.UPDATE_DATA_CENTRAL);
                    }
                }
                List<String> missedCFIInProbe = dataMap.get(missedInProbeColumnIndex);
                for (String interfaceMOName : missedCFIInProbe) {
                    EEDataSyncUtil.getInstance().reSyncCustomFields(interfaceMOName, false, EEDataSyncUtil.DELETE_IN_CENTRAL);
                }
                List<String> missedCFIInCentral = dataMap.get(missedInCentralColumnIndex);
                for (String interfaceMOName : missedCFIInCentral) {
                    EEDataSyncUtil.getInstance().reSyncCustomFields(interfaceMOName, false, EEDataSyncUtil.ADD_DATA_CENTRAL);
                }
                OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central list ::" + missedCFIInCentral, null);
                OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe list ::" + missedCFIInProbe, null);
                break;
            }
            case "PolledDataProps": {
                if (NmsUtil.isCentral) {
                    List<String> pollIDList = dataMap.get(0);
                    // Slot 7 is the probe value of zero-based column 3 (3*2+1). It pairs by
                    // position with slot 0 because compareData appends to every slot once per
                    // mismatched name.
                    List<String> probePeriodData = dataMap.get(7);
                    if (pollIDList != null && probePeriodData != null) {
                        for (int index = 0; index < pollIDList.size(); index++) {
                            EEDataSyncUtil.getInstance().updatePDPeriod(pollIDList.get(index), probePeriodData.get(index));
                        }
                    }
                }
                break;
            }
            case "HardWareDetails":
                List<String> hardwareMismatchMO = dataMap.get(0);
                if (hardwareMismatchMO != null) {
                    OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action will be done for   :: " + hardwareMismatchMO, 1);
                    for (String deviceMOName : hardwareMismatchMO) {
                        // Each mismatched MO name is resynced against the HardwareInformation
                        // table, keyed by MOID.
                        EEDataSyncUtil.getInstance().reSyncTable(deviceMOName, "MOID", "HardwareInformation", EEDataSyncUtil.UPDATE_DATA_CENTRAL);
                    }
                }
                List<String> missedHWInProbe = dataMap.get(missedInProbeColumnIndex);
                for (String deviceMOName : missedHWInProbe) {
                    EEDataSyncUtil.getInstance().reSyncTable(deviceMOName, "MOID", "HardwareInformation", EEDataSyncUtil.DELETE_IN_CENTRAL);
                }
                List<String> missedHWInCentral = dataMap.get(missedInCentralColumnIndex);
                for (String deviceMOName : missedHWInCentral) {
                    EEDataSyncUtil.getInstance().reSyncTable(deviceMOName, "MOID", "HardwareInformation", EEDataSyncUtil.ADD_DATA_CENTRAL);
                }
                OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central HW list ::" + missedHWInCentral, null);
                OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe HW list ::" + missedHWInProbe, null);
                break;
            case "UrlObject":
                OpManagerLogger.DISTOUT.log("UrlObject : entered the switch case : missedInCentralColumnIndex : " + dataMap.get(missedInCentralColumnIndex) + " : " + missedInCentralColumnIndex, 1);
                OpManagerLogger.DISTOUT.log("UrlObject : entered the switch case : missedInProbeColumnIndex : " + dataMap.get(missedInProbeColumnIndex) + " : " + missedInProbeColumnIndex, 1);
                OpManagerLogger.DISTOUT.log("UrlObject : entered the switch case : mismatch case : " + dataMap.get(0), 1);
                // Only probes act. Mismatched names are sent as 'ReSyncMO', names missing in
                // central as 'Added', and names only in central as 'Deleted'. Each list is skipped
                // when null or empty.
                if (NmsUtil.isProbe) {
                    List<String> urlMisMatchList = dataMap.get(0);
                    if (urlMisMatchList != null && !urlMisMatchList.isEmpty()) {
                        for (String urlObjName : urlMisMatchList) {
                            EEDataSyncUtil.getInstance().reSyncUrlObj(urlObjName, "ReSyncMO");
                            OpManagerLogger.DISTOUT.log(MessageFormat.format("UrlObject - {0} - Props are re send to Central for updation", urlObjName), 1);
                        }
                    }
                    List<String> urlObjMissedInCentralList = dataMap.get(missedInCentralColumnIndex);
                    if (urlObjMissedInCentralList != null && !urlObjMissedInCentralList.isEmpty()) {
                        for (String urlObjName : urlObjMissedInCentralList) {
                            EEDataSyncUtil.getInstance().reSyncUrlObj(urlObjName, "Added");
                            OpManagerLogger.DISTOUT.log(MessageFormat.format("UrlObject - {0} - Props are re send to Central for addition", urlObjName), 1);
                        }
                    }
                    List<String> urlObjStaleinCentralList = dataMap.get(missedInProbeColumnIndex);
                    if (urlObjStaleinCentralList != null && !urlObjStaleinCentralList.isEmpty()) {
                        for (String urlObjName : urlObjStaleinCentralList) {
                            EEDataSyncUtil.getInstance().reSyncUrlObj(urlObjName, "Deleted");
                            OpManagerLogger.DISTOUT.log(MessageFormat.format("UrlObject - {0} - Props are re send to Central for deletion", urlObjName), 1);
                        }
                    }
                }
                break;
            case "ACIObject":
                // These cases pass the module name as the table name, plus the key columns whose
                // values are packed into each list entry.
                handleBasicSync(dataMap, module, new String[]{"ACIID"});
                break;
            case "APICObject":
                handleBasicSync(dataMap, module, new String[]{"APICID"});
                break;
            case "ACIFabricObject":
                handleBasicSync(dataMap, module, new String[]{"ACIFABRICID"});
                break;
            case "MerakiControllerDetails":
                handleBasicSync(dataMap, module, new String[]{"MOID"});
                break;
            case "MerakiCtrlrNetworkDetails":
                handleBasicSync(dataMap, module, new String[]{"NETWORKMOID"});
                break;
            case "MerakiDeviceDetails":
                handleBasicSync(dataMap, module, new String[]{"DEVICEMONAME"});
                break;
            case "OPMDEVICEDETAILS":
                handleBasicSync(dataMap, module, new String[]{"MOID"});
                break;
            case "APDetails":
                handleBasicSync(dataMap, module, new String[]{"MOID"});
                break;
            case "SwitchStackDetails":
                // With two key columns, an entry's '#opm#'-separated parts match MOID and
                // SWITCHINSTANCE in that order.
                handleBasicSync(dataMap, module, new String[]{"MOID", "SWITCHINSTANCE"});
                break;
            case "WLCSSIDLastPolledData":
                handleBasicSync(dataMap, module, new String[]{"POLLID", "INSTANCE"});
                break;
            case "WLCAPSSIDDetails":
                handleBasicSync(dataMap, module, new String[]{"INSTANCE", "PARENTOBJ"});
                break;
            case "WLCRogueAPDetails":
                handleBasicSync(dataMap, module, new String[]{"INSTANCE", "PARENTKEY"});
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Resends mismatched entries as updates, entries only in central as deletes, and entries only
     * on the probe as adds. Each entry is split on '#opm#' and its parts are matched to columnName
     * by position, so 'a#opm#b' with {MOID, SWITCHINSTANCE} means MOID = a and SWITCHINSTANCE = b.
     */
    public void handleBasicSync(Map<Integer, List> dataMap, String module, String[] columnName) {
        List<String> misMatchObject = dataMap.get(0);
        if (misMatchObject != null) {
            OpManagerLogger.DISTOUT.log("Module :: " + module + " :: " + "Perform Action will be done for :: " + misMatchObject, 1);
            for (String eachMisMatch : misMatchObject) {
                reSyncTable(eachMisMatch.split("#opm#"), columnName, module, EEDataSyncUtil.UPDATE_DATA_CENTRAL);
            }
        }
        List<String> missedObjectInProbe = dataMap.get(missedInProbeColumnIndex);
        for (String eachMisMatchProbe : missedObjectInProbe) {
            reSyncTable(eachMisMatchProbe.split("#opm#"), columnName, module, EEDataSyncUtil.DELETE_IN_CENTRAL);
        }
        List<String> missedObjectInCentral = dataMap.get(missedInCentralColumnIndex);
        for (String eachMisMatchCentral : missedObjectInCentral) {
            reSyncTable(eachMisMatchCentral.split("#opm#"), columnName, module, EEDataSyncUtil.ADD_DATA_CENTRAL);
        }
        OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central list :: " + missedObjectInCentral, null);
        OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe list :: " + missedObjectInProbe, null);
    }

    /**
     * Looks up the probe's row by AND-ed equality on each key column and sends it to central
     * according to operation. On setups that are not probes it only logs. Any exception is caught
     * and printed, including one from name having fewer parts than columnName.
     */
    public void reSyncTable(String[] name, String[] columnName, String tableName, int operation) {

        try {

            if (NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe) {
                OpManagerLogger.DISTOUT.log("ReSync Table >>  Assigned  Table :: " + tableName + " ::: " + Arrays.toString(name), 1);
                SelectQuery sq = new SelectQueryImpl(new Table(tableName));
                sq.addSelectColumn(new Column(tableName, "*"));
                // name must have at least as many parts as columnName. Extra parts are ignored.
                Criteria criteria = new Criteria(new Column(tableName, columnName[0]), name[0], QueryConstants.EQUAL);
                for (int index = 1; index < columnName.length; index++) {
                    criteria = criteria.and(new Criteria(new Column(tableName, columnName[index]), name[index], QueryConstants.EQUAL));
                }
                sq.setCriteria(criteria);
                DataObject tableDO = DataAccess.get(sq);
                // When no row is found, only a delete is sent, using the same criteria, since
                // there is nothing to add or update.
                if (tableDO == null || tableDO.isEmpty()) {
                    if (operation == EEDataSyncUtil.DELETE_IN_CENTRAL) {
                        ITOMEEDataTransfer.getInstance().sendDeleteCriteria(criteria, DataTransferID.MICKEY_DATAOBJECT);
                        OpManagerLogger.DISTOUT.log("ReSync table >> Delete criteria sent to Central " + tableName + " ::: " + Arrays.toString(name), 1);
                    } else {
                        OpManagerLogger.DISTOUT.log("Due to NULL or EMPTY DO, ReSync table is skipped for ::: " + Arrays.toString(name), 1);
                    }
                    return;
                }
                // Only the first matching row is used, even if the keys match several rows.
                Row row = tableDO.getFirstRow(tableName);
                // A delete request for a row that still exists on the probe matches neither branch
                // and sends nothing.
                if (operation == EEDataSyncUtil.ADD_DATA_CENTRAL) {
                    // The add goes out in a new WritableDataObject holding only this row.
                    DataObject tableAddDO = new WritableDataObject();
                    tableAddDO.addRow(row);
                    ITOMEEDataTransfer.getInstance().sendData(tableAddDO, DataTransferID.MICKEY_DATAOBJECT);
                    OpManagerLogger.DISTOUT.log("ReSync Table >> Add DO Sent to Central ::: " + tableAddDO, 1);
                } else if (operation == EEDataSyncUtil.UPDATE_DATA_CENTRAL) {
                    // The update path marks the row dirty and updates it inside the fetched
                    // DataObject. It then sends the whole object, with an extra argument of 1 that
                    // the add path does not pass.
                    row.markAsDirty(-99);
                    tableDO.updateRow(row);
                    ITOMEEDataTransfer.getInstance().sendData(tableDO, DataTransferID.MICKEY_DATAOBJECT, 1);
                    OpManagerLogger.DISTOUT.log("ReSync Table >> Update DO Sent to Central ::: " + tableDO, 1);
                }
            } else {
                OpManagerLogger.DISTOUT.log("ReSync Table is skipped as the setup isn't an OPM Probe ::: " + tableName, 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds 2n + 2 headers that match the compareData slot layout. It passes them, the data and
     * the longest list length to XLUtil to fill the sheet.
     */
    @Override
    public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception {

        // If no columns are known yet, getData(-1) runs only to fill columnMap and the slot
        // fields, and its rows are discarded. On central setups -1 is bound as the probe ID.
        if (columnMap.isEmpty()) {
            getData(-1);
        }
        String[] REPORT_HEADERS = new String[columnMap.size() * 2 + 2];
        int columnStartPosition = 0;
        for (int index : columnMap.keySet()) {
            String column = columnMap.get(index);
            // index*2-2 puts 1-based column index in the same paired slots as compareData. For
            // columns NAME, IP the headers are Central_NAME, Probe_NAME, Central_IP, Probe_IP,
            // then the two missed labels.
            columnStartPosition = index * 2 - 2;
            REPORT_HEADERS[columnStartPosition++] = "Central_" + column;
            REPORT_HEADERS[columnStartPosition++] = "Probe_" + column;
        }
        REPORT_HEADERS[missedInProbeColumnIndex] = "Missed in Probe";
        REPORT_HEADERS[missedInCentralColumnIndex] = "Missed in Central";
        Map<String, Integer> countMap = new LinkedHashMap<>();
        // maxCount becomes the largest list size in data, or stays -1 when data is empty, and is
        // passed on as maxRowsCount.
        int maxCount = -1;
        for (Map.Entry<Integer, List> entry : data.entrySet()) {
            int key = entry.getKey();
            int size = entry.getValue().size();
            if (maxCount < size) {
                maxCount = size;
            }
        }
        countMap.put("maxRowsCount", maxCount);
        XLUtil xlUtil = new XLUtil();
        xlUtil.createSyncTroubleshootXLSFile(book, sheet, REPORT_HEADERS, data, countMap);

    }

    /**
     * Returns true only if every piece of the lower-cased query passes three checks after
     * trimming: it starts with 'select ', APIDBUtil.isValidQuery accepts it, and
     * FilterReadOnlyQueries.isReadOnly accepts it. The query is split on line breaks and, in a
     * separate pass, on semicolons. A SELECT spread over several lines fails, because a line such
     * as 'from t' does not start with 'select '. Any exception also gives false.
     */
    private boolean isQueryReadOnly(String query) {
        boolean readOnly = true;
        try {
            String[] tokens = {"\n", ";"};
            for (String token : tokens) {
                // split drops trailing empty strings, so a final newline or semicolon is accepted.
                // A blank line or ';;' in the middle gives an empty piece, which fails.
                String[] queryArr = query.toLowerCase().split(token);
                for (String q : queryArr) {
                    q = q.trim().toLowerCase();
                    // Stripping the trailing semicolon matters in the newline pass, where a line
                    // such as 'select 1;' keeps its semicolon.
                    if (!q.startsWith("select ") || !APIDBUtil.getInstance().isValidQuery(q) || !FilterReadOnlyQueries.isReadOnly(q.endsWith(";") ? q.substring(0, q.length()-1) : q)) {
                        readOnly = false;
                        // break leaves only the inner loop. The outer loop goes on, but readOnly
                        // stays false.
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            readOnly = false;
        }
        return readOnly;
    }
}
