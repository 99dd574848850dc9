/*
 * Receives event and note data pushed over the NOC channel for DataTransferID.EVENT and queues it
 * in a Buffer created over the "events" file path. setRequest is the producer side: it turns XML
 * payloads into Event objects and adds them to the buffer. A one-thread Scheduler repeatedly runs
 * processEvents, which drains the buffer into the EventAPI or applies database notes, then
 * reschedules itself. The processing and shutDownSignal flags coordinate that consumer with
 * shutDown. initBuffer and registerWithEventAPI must be called after construction, because buffer,
 * scheduler and api start out null.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.NotificationSentLogs;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.extranet.utils.server.buffer.NormalBuffer;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * The NocEventListener receives events from the RemoteMEs at the CentralME,
 * buffers the events and notes and processes them periodically.
 */
public class NocEventListener implements ModuleListener {

    /**
     * Filled by setRequest on the caller's thread and drained by processEvents on the scheduler
     * thread; null until initBuffer runs.
     */
    private Buffer buffer = null;
    private Scheduler scheduler = null;
    /**
     * True while processEvents is draining; shutDown polls it so the buffer is not closed
     * mid-drain.
     */
    private boolean processing = false;
    /**
     * Once shutDown sets this, processEvents stops after the current item and does not schedule
     * another run.
     */
    private boolean shutDownSignal = false;
    /**
     * Stays null if the lookup fails; processEvents then treats the queue as full and drains
     * nothing.
     */
    private EventAPI api = null;

    public NocEventListener() {
        // Only registers with SPPNOCHandler; the buffer and scheduler are built later by
        // initBuffer.
        initialize();
    }
    public void initBuffer() {
        buffer = Buffer.createBuffer(FileHandler.getFilePath("events"),50,Buffer.NORMAL);
        scheduler = Scheduler.createScheduler("EventProcessingListener",1);
        scheduler.start();
        // The first drain runs one second after start; processEvents chains later runs with a 100
        // ms delay.
        schedule(1000);
    }
    public void registerWithEventAPI() {
        try {
            api = (EventAPI) NmsUtil.getAPI("EventAPI");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * shutDown clears this, so the next getInstance builds a fresh listener that registers itself
     * again.
     */
    public static NocEventListener handle = null;
    public static synchronized NocEventListener getInstance() {
        if(handle == null) {
            handle = new NocEventListener();
        }
        return handle;
    }
    public void initialize() {
        try{
            // A registration failure is only printed; the instance is still returned but receives
            // no notifications.
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.EVENT,this);
        }
        catch(Exception exp){
            exp.printStackTrace();
        }
    }
    @Override
    public Properties setRequest(DataObject dataObject) {
        try{
            // Already-deserialized objects, either events or notes, go straight into the buffer
            // without inspection.
            if(dataObject.getDataType() == DataObject.OBJECT){
                buffer.add(dataObject);
                return EEFrameworkUtil.sendACKResponse();
            }
            Element elt = dataObject.getElementData();
            // AlarmOperation elements become an InputEvent built from the element's properties,
            // with the id property removed before they are applied.
            if(elt.getNodeName().equals("AlarmOperation")){
                Properties prop = XmlParseUtil.getProperties(elt);
                String entity = prop.getProperty("entity");
                Event evt = new InputEvent();
                prop.remove("id");
                evt.setProperties(prop);
                int operation = Integer.parseInt(prop.getProperty("operation"));
                boolean isnotifyManualClearInProbe = prop.getProperty("isnotifyManualClearInProbe") != null;
                // UserAction is set unless all three conditions hold: notifyManualClearAlarms is
                // true, operation is 37, and isnotifyManualClearInProbe is present. For example,
                // with the property false and operation 37, UserAction becomes "37". With the
                // property true, operation 37 and the flag present, it is not set.
                if(!Boolean.parseBoolean(System.getProperty("notifyManualClearAlarms", "false")) || operation != 37 || !isnotifyManualClearInProbe) {
                    evt.setUserProperty("UserAction",prop.getProperty("operation"));
                }
                // For operations 37 and 38, the entity's notification-sent log entry is removed.
                // When notifyManualClearAlarms is true, only operation 38 removes it.
                if( operation == 38 || operation == 37) {
                    OpManagerLogger.DISTOUT.log("NocEventListener setRequest AlarmOperation for event : "+evt+" handling for NotificationTriggeredDetails",4);
                    if(Boolean.parseBoolean(System.getProperty("notifyManualClearAlarms", "false"))) {
                        if( operation == 38) {
                            NotificationSentLogs.getInstance().removeFromNotificationSentLog(entity);
                        }
                    } else {
                        NotificationSentLogs.getInstance().removeFromNotificationSentLog(entity);
                    }
                }
                OpManagerLogger.DISTOUT.log("NocEventListener setRequest AlarmOperation for event : "+evt,4);
                DataObject dObj = new DataObject();
                dObj.setObjectData(evt);
                buffer.add(dObj);
                return EEFrameworkUtil.sendACKResponse();
            }
            // Other elements name the concrete Event class in implClassName, which is instantiated
            // reflectively below. A bad name ends in the "2 :: message" ACK.
            String classNm = elt.getAttribute("implClassName");
            Properties prop = XmlParseUtil.getProperties(elt);
            String source = prop.getProperty("source");
            if(source != null) {
                // Events from a source that the topology listener reports as deleted are refused
                // with an error ACK and never buffered.
                if(NocTopoListener.getInstance().isManagedObjectDeleted(source)) {
                    OpManagerLogger.DISTERR.fail("Source : "+source+" deleted. Hence event not added",null);
                    return EEFrameworkUtil.sendACKResponse("18 :: Source : "+source+" deleted. Hence event not added");
                }
            }
            try{
                // region is removed so it does not become an event property. It selects the
                // session whose clock offset is applied to the event time.
                String region = (String)prop.remove("region");
                SPPNOCSession session = SPPNOCHandler.getInstance().getSession(region);
                long timeDiff = 0;
                if(session != null) {
                    timeDiff = session.getTimeDiff();
                }
                Event event = (Event)Class.forName(classNm).newInstance();
                event.setProperties(prop);
                String prevSeverity = event.getUserProperty("previousSeverity");
                if (prevSeverity != null) {
                    event.removeUserProperty("previousSeverity");
                    // When previousSeverity is "-1", the event is acknowledged but dropped in two
                    // cases: the entity's stored severity equals the event's, or the entity has
                    // severity -1 and the event's severity is 5.
                    if (prevSeverity.equals("-1")) {
                        int severity = NmsWrapperUtil.getSeverityForEntity(event.getEntity());
                        int currentSeverity = event.getSeverity();
                        if (severity == -1 && currentSeverity == 5) {
                            return EEFrameworkUtil.sendACKResponse();
                        }
                        else if (severity == currentSeverity) {
                            return EEFrameworkUtil.sendACKResponse();
                        }
                    }
                }
                // Shifts the remote timestamp by the session's offset. For example, time 1000 with
                // a difference of 250 becomes 1250. With no session for the region the difference
                // is 0.
                event.setTime(event.getTime() + timeDiff);
                OpManagerLogger.DISTOUT.log("NocEventListener setRequest called for event : "+event,4);
                DataObject dObj = new DataObject();
                dObj.setObjectData(event);
                buffer.add(dObj);
                String tempEvtType = event.getProperties().getProperty("EVENTTYPE");
                if(tempEvtType != null) {
                    // Only buffered events that carry an EVENTTYPE property are counted per region
                    // in the audit.
                    DataCollectionAudit.getInstance().incrementEventMap(tempEvtType,region);
                }
            }
            catch(Exception exp){
                exp.printStackTrace();
                return EEFrameworkUtil.sendACKResponse("2 :: "+exp.getMessage());
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            return EEFrameworkUtil.sendACKResponse("2 :: "+ex.getMessage());
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Drains the buffer, adding events to the event manager and applying
     * notes to the database, then reschedules itself unless shutting down.
     */
    private void processEvents(){
        try {
            processing = true;
            while(!buffer.isEmpty()) {
                try {
                    // Draining stops when the API is unavailable or its input queue is over its
                    // limit. The items left stay buffered for the next run, 100 ms later.
                    if(api == null || api.is_inQ_SizeBeyondLimit()) {
                        OpManagerLogger.DISTERR.fail("Events dropped as EventMgr.inQ is full.", null);
                        System.gc();
                        break;
                    }
                    DataObject dataObject = (DataObject)buffer.get();
                    if(dataObject.getObjectData() instanceof Event) {
                        Event event = (Event) dataObject.getObjectData();
                        api.addEvent(event);
                    } else {
                        // Any object that is not an Event is handed to processNotes as a database
                        // change.
                        processNotes(dataObject);
                    }
                    if(shutDownSignal) {
                        break;
                    }
                } catch(Exception e) {
                    // A failure on one item is swallowed, and the loop goes on with the next item.
                    System.gc();
                }
            }
        } catch(Exception e) {

        }
        // Cleared before rescheduling so a waiting shutDown can proceed. The next drain is chained
        // only while no shutdown has been signalled.
        processing = false;
        if(!shutDownSignal){
            schedule(100);
        }
    }

    private void processNotes(DataObject dataObject) {
        try {
            Object incomingDO = dataObject.getObjectData();
            // Properties payloads are ignored. The operation type decides whether the persistence
            // object is added, updated or deleted, and unmatched types do nothing.
            if(incomingDO instanceof Properties) {
                return;
            }
            switch(dataObject.getOperationType()) {
                case DataObject.ADD:
                    com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) incomingDO;
                    DataAccess.add(dObj);
                    break;
                case DataObject.UPDATE_CRITERIA:
                    UpdateQuery updateQuery = (UpdateQuery)incomingDO;
                    DataAccess.update(updateQuery);
                    break;
                case DataObject.DELETE_CRITERIA:
                    Criteria deleteCriteria = (Criteria) incomingDO;
                    DataAccess.delete(deleteCriteria);
                    break;
            }
        } catch(Exception ex) {
            OpManagerLogger.DISTERR.fail("Error while processing notes in central...",null);
            ex.printStackTrace();
        }
    }

    /**
     * Schedules processEvents() to run after the given delay.
     * @param interval  The delay in milliseconds.
     */
    private void schedule(long interval) {
        scheduler.scheduleTask(new Runnable(){
            public void run() {
                processEvents();
            }
        },System.currentTimeMillis()+interval);
    }


    public boolean resetBuffer(){
       try{
            // The cast follows the buffer's reported type. Errors are only printed, and the method
            // returns true either way.
            if(buffer.getType() == Buffer.BATCH) {
                ((BatchBuffer)buffer).resetFileCounts();
            } else {
                ((NormalBuffer)buffer).resetFileCounts();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public int getModuleID() {
        return DataTransferID.EVENT;
    }
    @Override
    public void shutDown() {
        this.shutDownSignal = true;
        // Polls every 500 ms until a running drain notices shutDownSignal and clears processing.
        // Only then is the buffer closed.
        while(processing) {
            try{ Thread.sleep(500); } catch(Exception e) {}
        }
        buffer.close();
        SPPNOCHandler.getInstance().deRegister(DataTransferID.EVENT);
        // Lets getInstance create and register a new listener after shutdown.
        handle =null;
    }
}
