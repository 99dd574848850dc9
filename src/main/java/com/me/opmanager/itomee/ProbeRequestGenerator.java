/*
 * Creates a stored on-demand report request and sends its data out to probes. The constructor
 * splits the given probe names into reachable and down lists as they stand at that moment.
 * startRequestGeneration then writes, in one DataAccess.add, a request row, a request type row,
 * and for each reachable probe a detail row and a mapping row, and it records each probe's
 * generated request ID. sendObjectToProbes sends report data only to probes in the reachable list.
 * The ID getters read the map that startRequestGeneration fills, so they return nothing before it
 * runs.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.ProbeRequestConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProbeRequestGenerator {

    private long requestId;
    private List<String> probeNames;
    /**
     * This map is filled only by startRequestGeneration from the stored rows; it is empty before
     * that call and never holds down probes.
     */
    private Map<String,Long> probeNameVsProbeRequestId;
    private long requestType;
    private List<String> downProbes;



    public ProbeRequestGenerator(long requestType , List<String> probeNames)
    {
        this.requestType = requestType;

        this.probeNames = new ArrayList<>();
        downProbes = new ArrayList<>();
        probeNameVsProbeRequestId = new HashMap<>();
        // Reachability is sampled once here; a probe that goes up or down later stays in the list
        // chosen now.
        for(String probeName : probeNames)
        {
            if(DistributedNocUtil.getInstance().isProbeUp(probeName))
            {
                this.probeNames.add(probeName);
            }
            else
            {
                downProbes.add(probeName);
            }
        }
    }

    public List<String> getDownProbes() {
        return downProbes;
    }

    public void setDownProbes(List<String> downProbes) {
        this.downProbes = downProbes;
    }

    public long getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public List<String> getProbeNames() {
        return probeNames;
    }

    public void setProbeNames(List<String> probeNames) {
        this.probeNames = probeNames;
    }

    public Long startRequestGeneration()
    {
        try
        {
            // When every probe was down, the sentinel ALL_PROBES_DOWN is returned and nothing is
            // written. A null list passes this check, then fails while rows are built, and the
            // catch returns INTERNAL_ERROR.
            if(probeNames != null && probeNames.isEmpty())
            {
                return ProbeRequestConstants.ALL_PROBES_DOWN;
            }
            DataObject dataObject = new WritableDataObject();

            // The request ID read from the unsaved row links the type and mapping rows; the stored
            // IDs are read back from the object that DataAccess.add returns.
            Object requestIdInUVH = createRequestId(dataObject);
            mapRequestIdToRequestType(requestIdInUVH,dataObject);
            mapRequestToProbes(requestIdInUVH,dataObject);

            // All rows go in one add call, so the request, its type and its probe mappings are
            // written together.
            DataObject requestDetails = DataAccess.add(dataObject);
            Row requestIdRow = requestDetails.getFirstRow("REQUESTID");

            Iterator probeRequestDetailsIterator = requestDetails.getRows("PROBEREQUESTDETAILS");

            while (probeRequestDetailsIterator.hasNext()) {

                Row eachProbeRequestDetail = (Row)probeRequestDetailsIterator.next();

                // Each stored detail row's probe ID is turned back into a probe name to key the
                // map.
                Long probeRequestId = Long.parseLong(eachProbeRequestDetail.get("PROBEREQUESTID").toString());
                String probeId = eachProbeRequestDetail.get("PROBEID").toString();
                String probeName = OpmeeHandler.getInstance().getProbeName(probeId);

                probeNameVsProbeRequestId.put(probeName, probeRequestId);
            }

            // On success this returns the stored request ID; the two sentinel constants mark the
            // all-down and error outcomes.
            return Long.parseLong(requestIdRow.get("REQUESTID").toString());
        }
        catch (Exception e){
            // Any failure, whether in building or in storing rows, ends in INTERNAL_ERROR with the
            // stack trace printed.
            e.printStackTrace();
            return ProbeRequestConstants.INTERNAL_ERROR;
        }
    }

    private Object createRequestId(DataObject dataObject) throws Exception
    {
        Row row = new Row("REQUESTID");
        dataObject.addRow(row);
        return row.get("REQUESTID");
    }

    private void mapRequestIdToRequestType(Object requestIdInUVH, DataObject dataObject) throws Exception
    {
        Row requestTypeRow = new Row("REQUESTTYPEDETAILS");
        requestTypeRow.set("REQUESTID", requestIdInUVH);
        requestTypeRow.set("REQUESTTYPE",28);
        dataObject.addRow(requestTypeRow);
    }

    private void mapRequestToProbes(Object requestIdInUVH, DataObject dataObject) throws Exception
    {
        for(String probeName : probeNames)
        {
            Row probeRequestDetailsRow = new Row("PROBEREQUESTDETAILS");
            long probeIDForProbeName = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
            probeRequestDetailsRow.set("PROBEID", probeIDForProbeName);
            probeRequestDetailsRow.set("REQUESTTYPE", requestType);
            probeRequestDetailsRow.set("STARTTIME", System.currentTimeMillis());
            probeRequestDetailsRow.set("ENDTIME", -1);
            dataObject.addRow(probeRequestDetailsRow);
            // The probe request ID held by the unsaved detail row links it to its mapping row,
            // which gives two rows per reachable probe.
            Object probeRequestId = probeRequestDetailsRow.get("PROBEREQUESTID");

            Row requestToProbeMappingRow = new Row("REQUESTTOPROBEMAPPING");
            requestToProbeMappingRow.set("REQUESTID",requestIdInUVH);
            requestToProbeMappingRow.set("PROBEREQUESTID",probeRequestId);

            dataObject.addRow(requestToProbeMappingRow);
        }
    }

    public boolean sendObjectToProbes(String probeName , OnDemandReportBuilder probeRequestData) throws Exception
    {
        // Only probes judged reachable by the constructor receive data; for any other name nothing
        // is sent and false is returned.
        if(probeNames != null && probeNames.contains(probeName))
        {
            ITOMEEDataTransfer.getInstance().sendData("add" ,probeRequestData, DataTransferID.REPORTS, probeName, 1);
            return true;
        }
        else
        {
            OpManagerLogger.printLog(1,"This Probe Name doesn't exist in the existing probe names, Probe may be down at the moment");
            return false;
        }
    }

    public Map<String, Long> getAllProbeRequestIds()
    {
        // A copy is returned, so callers cannot change the generator's own map.
        Map<String,Long> idMap = new HashMap<>(probeNameVsProbeRequestId);
        return idMap;
    }

    public Long getProbeRequestId(String probeName)
    {
        // This returns null for a down probe, an unknown name, or any call made before
        // startRequestGeneration.
        return probeNameVsProbeRequestId.get(probeName);
    }
}
