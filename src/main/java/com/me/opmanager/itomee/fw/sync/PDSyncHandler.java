/*
 * Keeps polled data in step between a probe and central, matching rows by poll ID. getData reads
 * the name, agent, OID and ID of each polled data and builds a tab-joined key from the first
 * three. Central selects rows by an ID range derived from the argument; a probe selects rows
 * joined to a managed object. compareData splits the IDs into central-only, probe-only and
 * mismatched lists under integer keys. performAction resolves each ID through PollAPI. It resends
 * missing and mismatched entries from the probe and removes stale ones on central; the send of
 * missing entries runs later on its own thread. addDataInReport writes the lists to a spreadsheet.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.util.DataSyncHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PDSyncHandler implements SyncHandler {

    /**
     * Positions in each row list. PD_POLLID holds a Long, the others hold Strings, and PD_KEY is
     * built from the first three rather than read.
     */
    private static final int PD_NAME=0;
    private static final int PD_AGENT=1;
    private static final int PD_OID=2;
    private static final int PD_POLLID=3;
    private static final int PD_KEY=4;
    
    /**
     * Integer keys of the map that compareData returns and performAction consumes.
     */
    public static final int DELETE_PD_IN_CENTRAL=0;
    public static final int SEND_PD_TO_CENTRAL=1;
    public static final int MISMATCHED_PD=2;

    /**
     * Listed in the same order as the keys 0 to 2 above.
     */
    private static final String[] REPORT_HEADERS = new String[]{"PD missing in Probe","PD missing in Central","Mismatched PDs"};
    public final String module="Polled Data";

    @Override
    public String getModule() {
        return this.module;
    }
    
    @Override
    public Map getData(long probeID) {
        ResultSet rs=null;
        Map polleddataMap=new HashMap();
        String query = "";
        // Both queries exclude the same four protocols. Central filters by an ID range bound below
        // instead of by a probe column, while the probe query keeps only rows whose parent is a
        // ManagedObject.
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
            query = "Select Polleddata.Name,Polleddata.agent,Polleddata.oid,Polleddata.ID from Polleddata Where PROTOCOL Not In ('SM_POLL','EE_SM_POLL','PROBE_SPOLL','FOSSM_POLL') and id between ? and ?";
        } else {
            query = "Select Polleddata.Name,Polleddata.agent,Polleddata.oid,Polleddata.ID from Polleddata inner Join ManagedObject on Polleddata.ParentObj = ManagedObject.Name Where PROTOCOL Not In ('SM_POLL','EE_SM_POLL','PROBE_SPOLL','FOSSM_POLL')";
        }
        MonitoringLogger.printLog(1,"PDSyncHandler_getData :: Intiated for probeID ::"+probeID+", query::"+query);
        try {
            PreparedStatement ps= NmsUtil.relapi.getPreparedStatement(query);
            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
                // SQL BETWEEN is inclusive, so the range spans 10000000000 IDs from its start. For
                // example, probeID 20000000000 gives 20000000000 to 29999999999, and probeID 42
                // gives 1 to 10000000000.
                long batchIDStart = probeID, batchIDEnd = probeID;
                // IDs below the first batch boundary start the range at 1
                if(probeID < 10000000000l){
                    batchIDStart = 1;
                }
                batchIDEnd = batchIDStart + 9999999999l;
                ps.setLong(1, batchIDStart);
                ps.setLong(2, batchIDEnd);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            // Rows are keyed by the ID as a string, so compareData pairs the two sides by poll ID.
            // The same ID is also stored as a Long at PD_POLLID.
            String id = null,pdName = null,pdAgent = null,pdOID = null,pdKey = null;
            while (rs.next()) {
                List polleddataList=new ArrayList();
                id = rs.getString("ID");
                pdName = rs.getString("NAME");
                pdAgent = rs.getString("AGENT");
                pdOID = rs.getString("OID");
                polleddataList.add(PD_NAME,pdName);
                polleddataList.add(PD_AGENT,pdAgent);
                polleddataList.add(PD_OID,pdOID);
                polleddataList.add(PD_POLLID,rs.getLong("ID"));

                // String concatenation turns a null column into the text "null". The key is
                // therefore never null, and two rows that are null in the same column still
                // compare equal.
                pdKey = pdName+"\t"+pdAgent+"\t"+pdOID;
                polleddataList.add(PD_KEY,pdKey);
                polleddataMap.put(id, polleddataList);
            }
            MonitoringLogger.printLog(1,"PDSyncHandler_getData :: "+probeID+", polleddataMap :: "+polleddataMap.size());
        } catch (Exception e) {
            MonitoringLogger.printErr(1,"PDSyncHandler_getData :: Error occurred : ",e);
            // The failure is rethrown after logging, so callers never compare a partly read map.
            throw new IllegalStateException("PDSyncHandler_getData :: Polled data could not be read for probeID ::"+probeID, e);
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
        return polleddataMap;
    }

    @Override
    public Map compareData(Map<String,List> centralData, Map<String,List> probeData) {
        // Working copies of the key sets. IDs present on both sides are removed, so what is left
        // in centralPolleddata is central-only and what is left in probePolleddata is probe-only.
        List probePolleddata = new ArrayList(probeData.keySet());
        List centralPolleddata = new ArrayList(centralData.keySet());

        List misMatchedPDList = new ArrayList();

        Map<String,List> mismatchedPD = new LinkedHashMap<String,List>();

        // The full ID lists are logged at level 4, the counts at level 1.
        OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata list of Probe {0} ", probePolleddata),4);
        OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata list of Central {0} ",centralPolleddata),4);
        
        MonitoringLogger.printLog(1,"PDSyncHandler_compareData :: centralData :: "+centralData.size());
        MonitoringLogger.printLog(1,"PDSyncHandler_compareData :: probePolleddata :: "+probeData.size());
        
        for(Map.Entry<String,List> entry: probeData.entrySet()){
            String pollID = entry.getKey();
            // For an ID on both sides only the tab-joined key is compared. For example, ID "105"
            // with agent "a" on the probe and "b" on central is mismatched. The ID then leaves
            // both lists either way, so a mismatched ID is never also reported as missing.
            if(centralData.containsKey(pollID)){
                try {
                    if(!probeData.get(pollID).get(PD_KEY).equals(centralData.get(pollID).get(PD_KEY))) {
                        mismatchedPD.put(pollID,probeData.get(pollID));
                        misMatchedPDList.add(pollID);
                        MonitoringLogger.printLog(1,"PDSyncHandler_compareData :: MISMATCHED_PD :: "+pollID+" :: Probe :: "+probeData.get(pollID).get(PD_KEY)+" :: Central :: "+centralData.get(pollID).get(PD_KEY));
                    }
                }catch(Exception e){
                    // If the comparison throws, the ID is logged, kept out of the mismatch list
                    // and still removed below, so it counts as matched.
                    MonitoringLogger.printErr(1,"PDSyncHandler_compareData :: probePolleddata :: "+probeData.size(),e);
                }
                centralPolleddata.remove(pollID);
                probePolleddata.remove(pollID);
            }
          
        }
       
        Map syncData=new HashMap();
        MonitoringLogger.printLog(1,"PDSyncHandler_compareData :: DELETE_PD_IN_CENTRAL:: "+centralPolleddata.size()+"::"+centralPolleddata);
        MonitoringLogger.printLog(1,"PDSyncHandler_compareData :: SEND_PD_TO_CENTRAL :: "+probePolleddata.size()+"::"+probePolleddata);
        MonitoringLogger.printLog(1,"PDSyncHandler_compareData :: MISMATCHED_PD :: "+misMatchedPDList.size()+"::"+misMatchedPDList);
        // Boxed keys 0, 1 and 2 hold the delete, send and mismatch lists.
        syncData.put(DELETE_PD_IN_CENTRAL,centralPolleddata);
        syncData.put(SEND_PD_TO_CENTRAL,probePolleddata);
        syncData.put(MISMATCHED_PD,misMatchedPDList);
        
        
        return syncData;


    }

    @Override
    public boolean performAction(Map<Integer,List> dataMap) {
        // An empty or null map counts as success.
        if(dataMap==null ||dataMap.isEmpty()) {
            return true;
        }
        try {
            // One PollAPI handle serves every branch and is also captured by the sending thread.
            PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: dataMap :: "+dataMap.size());
            final List<String> sendToCentralList = new LinkedList<String>();
         for(Map.Entry<Integer,List> entry: dataMap.entrySet()) {
                int operation = entry.getKey();
                List<String> data = entry.getValue();
                MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: entry::"+entry+", operation::"+operation);
                // The probe sends missing entries on a new thread, so this method returns without
                // waiting. The thread waits two minutes, then looks up and sends each ID in list
                // order. An empty list starts no thread.
                if((operation ==SEND_PD_TO_CENTRAL) && NmsUtil.isProbe){
                    MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: SEND_PD_TO_CENTRAL ::"+data.size()+"::"+data);
                    if(data.size() > 0){
                        Thread pdSendingThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The name includes the start time, so each run gets a distinct
                                // thread name.
                                Thread.currentThread().setName("PDSYNC :: SEND_PD_TO_CENTRAL :: " + new Date());
                                try
                                {
                                    Thread.sleep(TimeUnit.MINUTES.toMillis(2));
                                }
                                catch (InterruptedException ie)
                                {
                                    // An interrupted wait is only logged, and sending goes ahead
                                    // immediately.
                                    MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: Thread sleep interrupted");
                                }
                                
                                try
                                {
                                    PolledData pd = null;
                                    
                                    Iterator itr = data.iterator();
                                    while(itr.hasNext()) {
                                    
                                    String pollID = (String) itr.next();
                                    // The lookup matches on the "id" property and uses the first
                                    // result. An ID with no match is skipped silently.
                                    Properties matchProp = new Properties();
                                    matchProp.setProperty("id",pollID);
                                    Vector<PolledData> pds = pollAPI.getObjects("PolledData", matchProp);
                                    pd = (pds != null && !pds.isEmpty()) ? (PolledData) pds.get(0) : null;
                                    if(pd != null){
                                        // An empty owner name is replaced by null before the
                                        // object is passed on. The delete and mismatch branches do
                                        // the same.
                                        if(pd.getOwnerName().isEmpty())
                                        {
                                            pd.setOwnerName(null);
                                        }
                                        MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: Sending Missing PD from Probe :: PD::"+pd.getId()+",::"+pd.getKey());
                                        DataSyncHandler.getInstance().syncPolledDatas(pd);
                                    }
                                 }
                                    MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: Sending Missing PD from Probe :: Finished");
                                }
                                catch(Exception ex)
                                {
                                    // An exception here ends the rest of this batch inside the
                                    // thread only. The outer catch never sees it, and the caller
                                    // has already received true.
                                    MonitoringLogger.printErr(1,"PDSyncHandler_performAction :: Exception while sending Missing PD from Probe",ex);
                                }
                            }
                        });
                        pdSendingThread.start();
                        MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: SEND_PD_TO_CENTRAL ::"+data.size()+"::Thread has been started");
                    }
                    // This is logged as soon as the thread starts, before any entry has actually
                    // been sent.
                    OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata {0} that are need to be send to Central",data),1);
                }else if((operation == DELETE_PD_IN_CENTRAL) && (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral)){
                    MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: DELETE_PD_IN_CENTRAL ::"+data.size()+"::"+data);
                    Iterator itr = data.iterator();
                    PolledData pd = null;
                    while(itr.hasNext()) {
                        
                        String pollID = (String) itr.next();
                        Properties matchProp = new Properties();
                        matchProp.setProperty("id",pollID);
                        Vector<PolledData> pds = pollAPI.getObjects("PolledData", matchProp);
                        pd = (pds != null && !pds.isEmpty()) ? (PolledData) pds.get(0) : null;
                        if(pd != null){
                            if(pd.getOwnerName().isEmpty())
                            {
                                pd.setOwnerName(null);
                            }
                            MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: Removing Stale PD in Central :: PD::"+pd.getId()+",::"+pd.getKey());
                            pollAPI.removePoll(pd, true);
                        }
                    }
                    OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata {0} that are need to be deleted in Central",data),1);
                }else if((operation == MISMATCHED_PD) && NmsUtil.isProbe){
                    MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: MISMATCHED_PD ::"+data.size()+"::"+data);
                    PolledData pd = null;
                    Iterator itr = data.iterator();
                    while(itr.hasNext()) {
                        String pollID = (String) itr.next();
                        Properties matchProp = new Properties();
                        matchProp.setProperty("id",pollID);
                        Vector<PolledData> pds = pollAPI.getObjects("PolledData", matchProp);
                        pd = (pds != null && !pds.isEmpty()) ? (PolledData) pds.get(0) : null;
                        if(pd != null){
                            if(pd.getOwnerName().isEmpty())
                            {
                                pd.setOwnerName(null);
                            }
                            MonitoringLogger.printLog(1,"PDSyncHandler_performAction :: Sending Missmatched PD's from Probe :: PD::"+pd.getId()+",::"+pd.getKey());
                            DataSyncHandler.getInstance().syncPolledDatas(pd, true, true);
                        }
                    }
                    OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata {0} that are need to be readded in Central",data),1);
                }
            }
            
        }catch(Exception e) {
             // A failure stops the remaining IDs and entries and is only logged. The method
             // returns true either way.
             OpManagerLogger.DISTERR.fail("Error occurred : ", e);
        }
        return true;
    }

    @Override
    public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception {
        // Only the largest list size is passed on, as maxRowsCount. For example, lists of 4, 12
        // and 0 give 12, and an empty map leaves -1.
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
