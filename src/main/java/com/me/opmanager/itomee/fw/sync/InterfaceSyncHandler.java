/*
 * Compares SNMP interfaces between a probe and central and drives the resulting sync actions.
 * getData reads one row list per interface name, using fixed index positions, and central narrows
 * it to a single probe. compareData takes the two maps and splits the names into three lists: to
 * delete in central, to send to central, and mismatched. performAction receives that map and sends
 * on a probe or deletes on central. addDataInReport writes the same lists to a spreadsheet.
 * compareData filters against two static device lists shared by all instances, so those should be
 * set before a comparison.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class InterfaceSyncHandler implements SyncHandler {

    /**
     * Positions of each field in the row list built by getData. compareData reads PARENTNODE by
     * this index, so the order of the add calls in getData must match these values.
     */
    private static final int INTERFACE_STATUS = 0;
    private static final int PARENTNODE=1;
    private static final int IFINDEX=2;
    private static final int PHYSMEDIA=3;
    private static final int PHYSADDR=4;
    private static final int IFDESCR=5;
    private static final int IFNAME=6;
    private static final int IFALIAS= 7;
    private static final int IFADMINSTATUS=8;
    private static final int IFOPERSTATUS=9;
    private static final int STATE=10;
    /**
     * Integer keys of the map that compareData returns and performAction consumes.
     */
    public static final int DELETE_INTERFACE_IN_CENTRAL=0;
    public static final int SEND_INTERFACE_TO_CENTRAL=1;
    public static final int PERFORM_INTERFACE_STATUS_UPDATE=2;
    /**
     * Listed in the same order as the keys 0 to 2 above.
     */
    private static final String[] REPORT_HEADERS = new String[]{"Interfaces missing in Probe","Interfaces missing in Central","Interfaces mismatched"};
    /**
     * Shared by every instance and replaced, not copied, by the setters. compareData drops a
     * probe-only interface from the send list when its parent node is in probeDevices. While these
     * lists are empty, nothing is filtered.
     */
    private static List centralDevices = new ArrayList();
    private static List probeDevices = new ArrayList();
    public final String module="Interfaces";

    @Override
    public String getModule() {
        return this.module;
    }

    public static void setCentralDevices(List centralDeviceList){
        centralDevices = centralDeviceList;
    }
    public static void setProbeDevices(List probeDeviceList){
        probeDevices = probeDeviceList;
    }

    /**
     * Returns interface name to row list. Only central filters by probe ID; elsewhere the
     * parameter is ignored. A query failure is logged and thrown, so no partial map is compared.
     */
    public Map getData(long probeID) {
        Map interfaceMap=new HashMap();
        ResultSet rs=null;
        String query = "select distinct ManagedObject.NAME, ManagedObject.MOID, ManagedObject.DISPLAYNAME,  ManagedObject.STATUS, IpAddress.PARENTNODE , SnmpInterface.IFINDEX,SnmpInterface.PHYSMEDIA ,SnmpInterface.PHYSADDR ,SnmpInterface.IFDESCR ,SnmpInterface.IFNAME,SnmpInterface.IFALIAS,SnmpInterface.IFADMINSTATUS ,SnmpInterface.IFOPERSTATUS , ManagedObject.STATE from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME left join OpManagerObject oo on IpAddress.PARENTNODE=oo.NAME";
        // On central, rows from many probes share the tables, so the query is narrowed to one
        // probe. Elsewhere no WHERE clause is added, no parameter is bound, and every joined row
        // is read.
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
            query += " Where ManagedObject.PROBEID = ?";
        } 
        try {
            PreparedStatement ps= NmsUtil.relapi.getPreparedStatement(query);
            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
                ps.setLong(1, probeID);
            }
            rs=NmsUtil.relapi.executeQuery(ps);
            // Each row becomes an 11-element list ordered by the index constants. If NAME repeats
            // across joined rows, the later row overwrites the earlier one in the map.
            while(rs.next()){
                List interfaceList=new ArrayList();
                interfaceList.add(INTERFACE_STATUS,rs.getString("STATUS"));
                interfaceList.add(PARENTNODE,rs.getString("PARENTNODE"));
                interfaceList.add(IFINDEX ,rs.getString("IFINDEX"));
                interfaceList.add(PHYSMEDIA,rs.getString("PHYSMEDIA"));
                interfaceList.add(PHYSADDR ,rs.getString("PHYSADDR"));
                interfaceList.add(IFDESCR,rs.getString("IFDESCR"));
                interfaceList.add(IFNAME,rs.getString("IFNAME"));
                interfaceList.add(IFALIAS,rs.getString("IFALIAS"));
                interfaceList.add(IFADMINSTATUS,rs.getString("IFADMINSTATUS"));
                interfaceList.add(IFOPERSTATUS,rs.getString("IFOPERSTATUS"));
                interfaceList.add(STATE,rs.getString("STATE"));
                interfaceMap.put(rs.getString("NAME"), interfaceList);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error occurred : ", e);
            throw new IllegalStateException("Interface sync data could not be read for probeID ::"+probeID, e);
        }finally {
            // A failure while closing is swallowed, so it cannot replace the map being returned or
            // the exception already thrown.
            try{
                if(rs!=null){
                    rs.close();
                }
            }catch (Exception r){

            }
        }
        return interfaceMap;
    }

    @Override
    public Map compareData(Map<String,List> centralData,Map<String,List> probeData) {
        // Working copies of the key sets. Names are removed as they are resolved, so what is left
        // in centralInterfaces is central-only and what is left in probeInterfaces is probe-only.
        List probeInterfaces = new ArrayList(probeData.keySet());
        List centralInterfaces = new ArrayList(centralData.keySet());
        List mismatchInterfaces = new ArrayList();

        List probeInterfaceDetails=null,centralInterfaceDetails=null;
        String parentNode=null;

        for(Map.Entry<String,List> entry: probeData.entrySet()) {
            String interfaceName = entry.getKey();
          // A shared name leaves both lists whatever the outcome. It is added to the mismatch list
          // once, at its first differing field. For example, equal STATUS but IFOPERSTATUS "1"
          // against "2" adds it and stops.
          if(centralData.containsKey(interfaceName)){
              centralInterfaces.remove(interfaceName);
              probeInterfaces.remove(interfaceName);
              probeInterfaceDetails=probeData.get(interfaceName);
              centralInterfaceDetails=centralData.get(interfaceName);

              // Indexes follow the probe row; the central row must be at least as long. A null
              // field matches only a null field.
              for(int index = 0; index < probeInterfaceDetails.size(); index++){
                  String probeCurrData = (String)probeInterfaceDetails.get(index);
                  String centralCurrData = (String)centralInterfaceDetails.get(index);
                  if(!Objects.equals(probeCurrData, centralCurrData)){
                      mismatchInterfaces.add(interfaceName);
                      break;
                  }
              }
          }else if(probeData.containsKey(interfaceName) && !centralData.containsKey(interfaceName)){
              probeInterfaceDetails=probeData.get(interfaceName);
              parentNode=(String)probeInterfaceDetails.get(PARENTNODE);
              if(probeDevices.contains(parentNode)){
                  probeInterfaces.remove(interfaceName);
              }
          }else if(!probeData.containsKey(interfaceName) && centralData.containsKey(interfaceName)){
              centralInterfaceDetails=centralData.get(interfaceName);
              parentNode=(String)centralInterfaceDetails.get(PARENTNODE);
              if(centralDevices.contains(parentNode)){
                  centralInterfaces.remove(interfaceName);
              }
          }

        }
        // Boxed keys 0, 1 and 2 hold the delete, send and mismatch lists.
        Map syncData=new HashMap();
        syncData.put(DELETE_INTERFACE_IN_CENTRAL,centralInterfaces);
        syncData.put(SEND_INTERFACE_TO_CENTRAL,probeInterfaces);
        syncData.put(PERFORM_INTERFACE_STATUS_UPDATE,mismatchInterfaces);


        return syncData;


    }

    @Override
    public boolean performAction(Map<Integer,List> dataMap) {
        // An empty or null map counts as success.
        if(dataMap==null ||dataMap.isEmpty()) {
            return true;
        }
        try {
            // Sending runs only on a probe and deletion only on central, so the same map can be
            // passed on either side. Key 2 has no branch in this loop.
            for(Map.Entry<Integer,List> entry: dataMap.entrySet()) {
                int operation = entry.getKey();
                List<String> data = entry.getValue();
                if(operation ==SEND_INTERFACE_TO_CENTRAL && NmsUtil.isProbe) {
                    OpManagerLogger.DISTOUT.log(MessageFormat.format("Interfaces {0} that are pushed to Central",data),1);
                    EEDataSyncUtil.getInstance().sendInterfaces(data);
                }else if(operation == DELETE_INTERFACE_IN_CENTRAL && NmsUtil.isCentral){
                    for(String interfaceName : data){
                        EEDataSyncUtil.getInstance().deleteInterface(interfaceName);
                    }
                }
            }
        }catch(Exception e) {
             OpManagerLogger.DISTERR.fail("Error occurred while performing Sync :: ", e);
        }
        return true;
    }

    @Override
    public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer,List> data) throws Exception {
        // Only the largest list size is passed on, as maxRowsCount. For example, lists of 3, 0 and
        // 7 give 7, and an empty map leaves -1.
        Map<String,Integer> countMap = new LinkedHashMap<String,Integer>();
        int maxCount = -1;

        for(Map.Entry<Integer,List> entry: data.entrySet()) {
            int key = entry.getKey();
            List list = entry.getValue();
            int size = list.size();
            if(maxCount < size) {
                maxCount = size;
            }
        }
        countMap.put("maxRowsCount",maxCount);

        XLUtil xlUtil = new XLUtil();
        xlUtil.createSyncTroubleshootXLSFile(book,sheet,REPORT_HEADERS,data,countMap);
    }
}
