/*
 * Moves polled-data changes in both directions between this server's poll manager and remote NOC
 * probe regions. Inbound POLLED_DATA messages reach setRequest through SPPNOCHandler. They either
 * persist a whole DataObject, act on PollingObject policy rows with SQL, or add, modify, remove or
 * re-add a PolledData with the probe's timestamps shifted by the session's clock offset. Outbound,
 * update(int, PolledData) turns a local poll event into XML and sends it to the PD's region. The
 * class is a lazily built singleton: getInstance registers for probe notifications, while
 * registerWithPollAPI and registerWithTopoAPI are separate calls.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.NmsPollException;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollUnitObserver;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.util.NmsException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Serves as the probe-message listener, the poll-event observer and a topology listener for one
 * shared instance.
 */
public class NocPollUnitObserver implements ModuleListener, PollUnitObserver, TopoListener
{
    /**
     * Holds the singleton; shutDown sets it back to null, so a later getInstance builds and
     * registers a new instance.
     */
    public static NocPollUnitObserver pollUnitObserver = null;

    private NocPollUnitObserver()
    {

    }

    /**
     * Synchronized, so concurrent first calls create and initialize only one instance; initialize
     * runs once for each instance built here.
     */
    public static synchronized NocPollUnitObserver getInstance()
    {
        if (pollUnitObserver == null)
        {
            pollUnitObserver = new NocPollUnitObserver();
            pollUnitObserver.initialize();
        }

        return pollUnitObserver;
    }

    /**
     * Subscribes this instance to POLLED_DATA so probe messages on that channel arrive at
     * setRequest; a failure is only printed and the instance is still handed out.
     */
    public void initialize()
    {
        try
        {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.POLLED_DATA, this);
        } catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Adds this observer to the poll API looked up by name so local poll events are delivered to
     * the update methods; a lookup or register failure is only printed.
     */
    public void registerWithPollAPI()
    {
        try
        {
            PollAPI api = (PollAPI) NmsWrapperUtil.getAPI("PollAPI");
            api.register(this);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds this object as a listener on the topology API; like the poll registration, a failure is
     * printed and not rethrown.
     */
    public void registerWithTopoAPI()
    {
        try
        {
            TopoAPI tapi = (TopoAPI) NmsWrapperUtil.getAPI("TopoAPI");
            tapi.addTopoListener(this);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * 
     * @param dataObj DataObject containing parsed data from NOC remote probe.
     * @return Properties Sends response message to Noc probe.
     */
    @Override
    public Properties setRequest(DataObject dataObj)
    {
        // A binary object payload is a persistence DataObject added as a whole; a save failure is
        // acknowledged with a message starting "11 ::" instead of a plain ACK.
        if (dataObj.getDataType() == DataObject.OBJECT)
        {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) dataObj.getObjectData();

            try
            {
                DataAccess.add(dObj);
            } catch (DataAccessException e)
            {
                OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Unable to save InstanceData from probe : " + dataObj.getRegionID()), e);
                return EEFrameworkUtil.sendACKResponse("11 :: Unable to save InstanceData from probe : " + e);
            }
            return EEFrameworkUtil.sendACKResponse();
        }

        // Any other payload is an XML element whose tag picks the branch: PollingObject changes
        // policy rows, anything else is treated as a single PolledData.
        Element elt = dataObj.getElementData();
        String elementTagName = elt.getTagName().trim();

        if (elementTagName.equals("PollingObject"))
        {
            Properties props = XmlParseUtil.getProperties(elt);

            OpManagerLogger.DISTOUT.log("PollingObject update call received in Central :: " + props, 4);

            String policyName = props.getProperty("pollingObjectName");
            String webnms = props.getProperty("regionID");
            String type = props.getProperty("type");
            // updatePO sets PERIOD on every PolledData whose POLICYNAME matches the name with LIKE
            // and whose AGENT is a ManagedObject of the probe found from the region ID taken as a
            // probe name; success returns the ACK at once.
            if ("updatePO".equals(type)) {
            
                PreparedStatement updatePOPS = null;
                try {
                    String pollPeriod = props.getProperty("pollingPeriod");
                    long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(webnms);
                    ArrayList psStmtValues = new ArrayList();
                    ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
                    String poUpdQuery = "update PolledData set PERIOD = ? where POLICYNAME like ? and AGENT in (select NAME from ManagedObject where PROBEID = ?)";
                    psStmtValues.add(pollPeriod);
                    psStmtValTypes.add(TopoDBUtil.INT);
                    psStmtValues.add(policyName);
                    psStmtValTypes.add(TopoDBUtil.STRING);
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(TopoDBUtil.LONG);
                    TopoDBUtil.execute(updatePOPS, poUpdQuery, psStmtValues, psStmtValTypes);
                    return EEFrameworkUtil.sendACKResponse();
                } catch(Exception ex) {
                    ex.printStackTrace();
                } 
                finally {
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, updatePOPS);
                }
            }

            // Deletes the PolledData rows whose policy name matches with LIKE and whose webnms
            // equals the region ID; errors are printed and the usual ACK is still returned at the
            // end.
            PreparedStatement deletePDPS = null;
            try
            {
                ArrayList psStmtValues = new ArrayList();
                ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
                String query = "delete  from PolledData where policyname  like ? and webnms = ?";
                psStmtValues.add(policyName);
                psStmtValTypes.add(TopoDBUtil.STRING);
                psStmtValues.add(webnms);
                psStmtValTypes.add(TopoDBUtil.STRING);
                TopoDBUtil.execute(deletePDPS, query, psStmtValues, psStmtValTypes);
            } catch (Exception e)
            {
                System.err.println("Exception while deleting PolledDatas " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, deletePDPS);
            }
        } else
        {
            // The element's properties describe one PolledData, plus the control keys type, id,
            // GRAPHID and regionID.
            Properties pdProp = XmlParseUtil.getProperties(elt);
            String parentObj = pdProp.getProperty("parentObj");
            // When the parent managed object is already known as deleted, the change is not
            // applied and the reply carries a message saying so.
            if (parentObj != null) {
	            if (NocTopoListener.getInstance().isManagedObjectDeleted(parentObj)) {
	            	OpManagerLogger.DISTERR.fail("Parent Object : " + parentObj + " deleted. Hence PolledData updation not handled", null);
	            	return EEFrameworkUtil.sendACKResponse("Parent Object : " + parentObj + " deleted. Hence PolledData updation not handled");
	            }
            }
            // A copy without the community string is used only for logging; pdProp keeps it so the
            // PolledData still gets it.
            Properties debugProps = (Properties) pdProp.clone();
            debugProps.remove("community");
            MonitoringLogger.printLog(1, "NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type") + " | " + debugProps.get("id") + " | " + debugProps.get("GRAPHID") + " | " + debugProps.get("name") + "\t" + debugProps.get("agent") + "\t" + debugProps.get("oid") + " | Props | " + debugProps);
            // The control keys are taken out of pdProp so they are not set as PolledData
            // properties; a missing or non-numeric id throws NumberFormatException out of this
            // method.
            String type = (String) pdProp.remove("type");
            long id = Long.parseLong((String) pdProp.remove("id"));
            String graphId = (String) pdProp.remove("GRAPHID");
            PolledData pd = new PolledData();

            // regionID must be present, or toString throws a NullPointerException.
            String regionID = pdProp.remove("regionID").toString().trim();
            SPPNOCSession session = SPPNOCHandler.getInstance().getSession(regionID);
            // The session's time difference moves probe timestamps onto this server's clock, e.g.
            // lastTimeValue 1000 with a diff of 250 becomes 1250; with no session the diff stays
            // 0.
            long timeDiff = 0;

            if (session != null)
                timeDiff = session.getTimeDiff();
            String lastTimeValue = pdProp.getProperty("lastTimeValue");
            if (lastTimeValue != null)
            {
                lastTimeValue = (Long.parseLong(lastTimeValue) + timeDiff) + "";
                pdProp.setProperty("lastTimeValue", lastTimeValue);
            }
            pd.setProperties(pdProp);
            
            // The properties are first set on a plain PolledData only to read the multiple flag;
            // if it is set, the object is rebuilt as a MultiplePolledData from the same
            // properties.
            if ( pd.getIsMultiplePolledData() ) {
            	
            	pd = new MultiplePolledData();
            	pd.setProperties(pdProp);
            }
            pd.setId(id);

            // The PD is stored with save enabled, its time value shifted by the same offset, and
            // marked inactive.
            pd.setSave(true);
            pd.setTimeVal(pd.getTimeVal() + timeDiff);
            pd.setActive(false);
            
            try {
                // For ADDED, if GRAPHID was sent, a GRAPHTOPOLLMAP row links that graph to the
                // poll id; a failure to persist the link is logged and the PD stays added.
                if (type.equals("ADDED"))
                {
                    Collector.pollmgr.addPDBlindly(pd);

                    if (graphId != null)
                    {
                        Row row = new Row("GRAPHTOPOLLMAP");
                        row.set("GRAPHID", Long.parseLong(graphId));
                        row.set("POLLID", id);
                        com.adventnet.persistence.DataObject dO = new WritableDataObject();
                        try
                        {
                            dO.addRow(row);
                            DataAccess.add(dO);
                        } catch (DataAccessException e)
                        {
                            MonitoringLogger.printErr(1, "NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type") + " | " + debugProps.get("id") + " | " + debugProps.get("GRAPHID") + " | " + debugProps.get("name") + "\t" + debugProps.get("agent") + "\t" + debugProps.get("oid") + " | Exception while persisting GRAPHTOPOLLMAP", e);
                        }
                    }
                }
            } catch (Exception e) {
                MonitoringLogger.printErr(1, "NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type") + " | " + debugProps.get("id") + " | " + debugProps.get("GRAPHID") + " | " + debugProps.get("name") + "\t" + debugProps.get("agent") + "\t" + debugProps.get("oid") + " | Exception while adding", e);
                // On a duplicate key, the PD already held under the same id is looked up; only
                // when its key differs is the received PD written again after deleting the old one
                // by poll id. When the keys match, nothing more happens.
                if (e.getMessage() != null && e.getMessage().contains("duplicate key")) {
                    try {
                        Properties matchProp = new Properties();
                        matchProp.setProperty("id", String.valueOf(pd.getId()));
                        Vector<PolledData> pds = Collector.pollmgr.getObjects("PolledData", matchProp);
                        PolledData tempPD = pds != null && !pds.isEmpty() ? pds.get(0) : null;
                        if (tempPD != null && !pd.getKey().equals(tempPD.getKey())) {
                            MonitoringLogger.printLog(1, "NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type") + " | " + pd.getId() + " | " + debugProps.get("GRAPHID") + " | " + pd.getKey() + " | " + tempPD.getKey() + " | trying to re-add the PD");
                            removeAndAddPolleddata(type, pd, graphId, true); //true - remove the existing PD by its poll id
                        }
                    }
                    catch (Exception e1) {
                        MonitoringLogger.printErr(1, "NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type") + " | " + pd.getId() + " | " + debugProps.get("GRAPHID") + " | " + pd.getKey() + " | re-add PD failed.", e1);
                    }
                }
            }
            
            try {
                // MODIFIED is applied only when a PD with the same key already exists; otherwise
                // the change is dropped with no log.
                if (type.equals("MODIFIED")) {
                    PolledData tmpPD = Collector.pollmgr.getPolledData(pd.getKey());

                    if (tmpPD != null) {
                        Collector.pollmgr.modifyPDBlindly(pd);
                    }
                }
            } catch (Exception e) {
                MonitoringLogger.printErr(1, "NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type") + " | " + debugProps.get("id") + " | " + debugProps.get("GRAPHID") + " | " + debugProps.get("name") + "\t" + debugProps.get("agent") + "\t" + debugProps.get("oid") + " | Exception while modifying", e);
            }

            try
            {
                // For REMOVED, a multiple PD also has its InstanceData rows removed by poll id; a
                // failure there is logged like the removal itself.
                if (type.equals("REMOVED"))
                {
                    Collector.pollmgr.removePoll(pd, false);
                    if (pd.getIsMultiplePolledData())
                        deleteInstanceData(pd.getId());
                }
            } catch (Exception e)
            {
            	MonitoringLogger.printErr(1, "NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type") + " | " + debugProps.get("id") + " | " + debugProps.get("GRAPHID") + " | " + debugProps.get("name") + "\t" + debugProps.get("agent") + "\t" + debugProps.get("oid") + " | Exception while removing", e);
            }
            
            // The usePollID property, "false" by default, picks deletion by poll id over removal
            // by the PD itself.
            if ("REMOVEandADD".equals(type)) {
                // Remove the existing PolledData and add it again with the received properties
                removeAndAddPolleddata(type, pd, graphId, "true".equalsIgnoreCase(pdProp.getProperty("usePollID", "false")));
            }
        }

        return EEFrameworkUtil.sendACKResponse();
    }


    /**
     * Removal and re-add are separate try blocks, so a failed removal is logged and the add is
     * still attempted. usePollID deletes the row by numeric id with direct SQL; otherwise the poll
     * manager removes the PD itself. When graphId is given, the graph-to-poll link is written
     * again after the add.
     */
    private void removeAndAddPolleddata(String requestType, PolledData pd, String graphId, boolean usePollID) {
        try {
            if (usePollID) {
                Collector.pollmgr.execute("delete from PolledData where id=" + pd.getId());
            }
            else {
                Collector.pollmgr.removePoll(pd, false);
            }
            MonitoringLogger.printLog(1, "NOCPDObs :: removeAndAddPolleddata :: PD:" + pd.getId() + "-" + pd.getKey() + " has been removed. Request_type :" + requestType);
        } catch (Exception e) {
            MonitoringLogger.printErr(1, "NOCPDObs :: Exception while removing the PD:" + pd.getId() + "-" + pd.getKey(), e);
        }
        try {
            Collector.pollmgr.addPDBlindly(pd);

            if (graphId != null) {
                Row row = new Row("GRAPHTOPOLLMAP");
                row.set("GRAPHID", Long.parseLong(graphId));
                row.set("POLLID", pd.getId());
                com.adventnet.persistence.DataObject dO = new WritableDataObject();
                try {
                    dO.addRow(row);
                    DataAccess.add(dO);
                } catch (DataAccessException e) {
                    OpManagerLogger.DISTERR.fail("Exception while persisting GRAPHTOPOLLMAP for the POLLID : " + pd.getId() + " and GRAPHID : " + graphId, e);
                }
                MonitoringLogger.printLog(1, "NOCPDObs :: PD:" + pd.getId() + "-" + pd.getKey() + " has been added. Request_type :" + requestType);
            }
        } catch (Exception e) {
            MonitoringLogger.printErr(1, "NOCPDObs :: Exception while Re-Adding the PD:" + pd.getId() + "-" + pd.getKey(), e);
        }
    }

    /**
     * Deletes every InstanceData row whose POLLID equals the id; DataAccessException goes to the
     * caller, where the REMOVED branch logs it.
     */
    private void deleteInstanceData(long id) throws DataAccessException
    {
        Criteria criteria = new Criteria(new Column("InstanceData", "POLLID"), new Long(id), QueryConstants.EQUAL);
        DataAccess.delete("InstanceData", criteria);
    }

    /**
     * Poll event codes 22, 21 and 26 become the types ADDED, MODIFIED and REMOVED; any other code
     * leaves no type property. The id property is removed, the rest is wrapped as a PolledData XML
     * document and sent on the POLLED_DATA channel to the region named by the PD's webNMS.
     */
    public void update(int type, PolledData pd)
    {
        Properties pdProp = pd.getProperties();
        String id = (String) pdProp.remove("id");
        String regionID = pd.getWebNMS();

        if (type == 22)
            pdProp.setProperty("type", "ADDED");
        if (type == 21)
            pdProp.setProperty("type", "MODIFIED");
        if (type == 26)
            pdProp.setProperty("type", "REMOVED");

        Element elt = XmlParseUtil.createNodeFromProperties(pdProp, "PolledData");

        Element element = XmlParseUtil.createDocElement(elt);
        DataObject dataObj = DataObjectUtil.getDataObject(element);

        ITOMEEDataTransfer.getInstance().sendData(regionID, dataObj, DataTransferID.POLLED_DATA);
    }

    public void update(int type, PollingObject po)
    {
        //not in use
    }

    public void update(Vector v)
    {
        //not in use
    }

    public void update(XMLNode node)
    {
        //not in use
    }

    /**
     * Reports POLLED_DATA, the same channel used by initialize, shutDown and outbound sends.
     */
    @Override
    public int getModuleID()
    {
        return DataTransferID.POLLED_DATA;
    }

    /**
     * Drops the POLLED_DATA notification registration and clears the singleton; the poll and
     * topology registrations are left as they are.
     */
    @Override
    public void shutDown()
    {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.POLLED_DATA);
        pollUnitObserver = null;
    }

    /**
     * Passes the bulk delete to the poll manager; an NmsPollException is logged and reported as
     * false, while RemoteException and NmsException propagate.
     */
    public boolean deleteObject(XMLNode node) throws RemoteException, NmsException
    {
        try
        {
            return Collector.pollmgr.deleteObject(node);
        } catch (NmsPollException e)
        {
            OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Exception while processing bulk delete request "), e);
            return false;
        }
    }
}
