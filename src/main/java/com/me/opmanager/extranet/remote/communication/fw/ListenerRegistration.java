/*
 * Routes data objects that arrive from remote regions to module listeners, which are registered by
 * notification type. publish sends each priority-0 object to an on-demand scheduler on its own. It
 * queues every other batch in a per-region ListenerNotifier, which runs on a shared listener
 * scheduler, drains its queue and calls the matching listener's setRequest for each inner object.
 * Registering with a timeout also schedules an ErrorNotifier, which gives the listener a fixed
 * error object unless an on-demand delivery cancels it first. The schedulers, the pending buffer,
 * the halt flag and the batch counter are static and shared by all instances; shutDown closes the
 * buffer, drains the region queues and then shuts the listeners down.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.diagnostics.EEDataProcessingStatHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.text.MessageFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

public class ListenerRegistration
{

    /**
     * Maps a region ID to its ListenerNotifier; publish and hasData add and remove entries while
     * holding this instance's lock.
     */
    private Hashtable probeList = null;
    /**
     * Keys are the notification type as a decimal string (type 5 becomes "5"), so each type holds
     * at most one listener.
     */
    private Hashtable listenerList = null;
    /**
     * Holds the pending timeout tasks under the same string keys, so an on-demand delivery for a
     * type can find and cancel its task.
     */
    private Hashtable errorNotifierList = null;
    private static Scheduler listenerScheduler = null;
    private static Scheduler onDemandScheduler = null;
    private static Scheduler deregisterScheduler = null;
    /**
     * Built once, when the deregistration scheduler is first created; every timed-out listener
     * receives this same object.
     */
    private static DataObject deregData = null;
    /**
     * Receives work that could not be processed while the database was disconnected;
     * moveDataToPending adds to it and shutDown closes it when it is set.
     */
    public static Buffer pendingDataBuffer = null;
    /**
     * A notifier sets this to true when it halts for a lost DB connection; nothing in this class
     * resets it.
     */
    public static boolean halt_data_processing=false;
    /**
     * Counts queued region batches: publish increments it once per batch that is not priority 0,
     * and a notifier decrements it once for each batch it processes or moves to pending.
     */
    protected static AtomicInteger bufferSize = new AtomicInteger(0);
    
    private Object shutDownObject = null;

    public ListenerRegistration()
    {
        probeList = new Hashtable();
        listenerList = new Hashtable();
        errorNotifierList = new Hashtable();
        shutDownObject = new Object();
        
        // The schedulers are static and created only when null, so later instances share them;
        // shutDown clears them, so the next constructor creates new ones.
        if ( listenerScheduler == null) {
            int workers_count = RegionalServerHandler.getInstance().getRegionalServerCount();
            listenerScheduler = Scheduler.createScheduler("Opmee_Communication", workers_count);
            listenerScheduler.start();
        }
        
        if (onDemandScheduler == null) {
            onDemandScheduler = Scheduler.createScheduler("Opmee_OnDemandScheduler", 3);
            onDemandScheduler.start();
        }
        
    }

    /**
     *  To register a Module for notification
     * @param notificationType ModuleID of the Module registered for.
     *
     */
    public void registerForNotification(int notificationType, ModuleListener listener) throws Exception
    {

        // Every failure, the duplicate check included, is rethrown as a plain Exception that
        // carries only the message, so callers lose the original type and stack trace.
        try {
            String notifTypeStr = String.valueOf(notificationType);

            // A second registration for a type is rejected and the existing listener stays in
            // place.
            if (listenerList.get(notifTypeStr) != null) {
                throw new IllegalArgumentException("Already registered for this notification Type");
            }

            listenerList.put(notifTypeStr, listener);
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     *  To register a Module with time out for notification
     * @param notificationType ModuleID of the Module registered for.
     * @param listener Module Listener
     * @param timeout If Module does not get data
     * from the DMS within timeout, the Module will be sent a
     * data object stating no response
     *
     */
    public void registerForNotification(int notificationType, ModuleListener listener, long timeout) throws Exception
    {
        // If this throws because of a duplicate, no timeout task is scheduled.
        registerForNotification(notificationType, listener);

        deregisterScheduler = getDeregistrationScheduler();
        ErrorNotifier en = new ErrorNotifier(notificationType);
        // timeout is in seconds: a timeout of 30 schedules the ErrorNotifier 30,000 ms from now.
        deregisterScheduler.scheduleTask(en, System.currentTimeMillis() + timeout * 1000);

        errorNotifierList.put(String.valueOf(notificationType), en);
    }
    
    /**
     * Creates the single-worker scheduler lazily and builds deregData in the same step, so
     * deregData is set before any ErrorNotifier can run.
     */
    private synchronized Scheduler getDeregistrationScheduler() {
        if (deregisterScheduler == null) {
            deregisterScheduler = Scheduler.createScheduler("DeRegisterScheduler", 1); 
            deregisterScheduler.start();
            
            createDeregistrationElement();
        }
        
        return deregisterScheduler;
    }
    
    /**
     * Wraps a Properties holding one Error entry into an XML element named Error, then into a
     * document element, then into a DataObject.
     */
    private void createDeregistrationElement(){
        Properties deregProp = new Properties();
        deregProp.put("Error", "No response from the DMS. The DMS may be down");
        Element deregEle = XmlParseUtil.createNodeFromProperties(deregProp, "Error");
        Element element = XmlParseUtil.createDocElement(deregEle);
        deregData = DataObjectUtil.getDataObject(element);
    }

    /**
     * To check whether a Module is already registered 
     * @param notificationType moduleID
     * @return <code>true</code> if a Module listener is available<code>false</code>
     * otherwise.
     */
    public boolean isNotificationTypeExist(int notificationType)
    {
        String notifTypeStr = String.valueOf(notificationType);

        // Only listenerList is consulted, so any registered listener counts, whether or not a
        // timeout was given.
        if (listenerList.get(notifTypeStr) != null) {
            return true;
        }

        return false;
    }

    /**
     * To publish the instance of the data sent from the DMS
     * to proper Module Listeners.
     * @param dataObject Instance of the data.
     * @return <code>true</code> when data published successfully <code>false</code> otherwise.
     *
     */
    public boolean publish(DataObject dataObject)
    {

        // A null object and an empty listener table both return false before anything is counted
        // or queued.
        if (dataObject == null) {
            return false;
        }

        if (listenerList.size() == 0) {
            return false;
        }

        // Priority 0 marks a single on-demand object; any other priority is treated as a region
        // batch, whose payload must be a Vector of inner DataObjects.
        int priority = dataObject.getDataPriority();
        

        try {

            if (priority == 0)
            {
                OnDemandListenerNotifier th = new OnDemandListenerNotifier(dataObject);
                // Runs 10 ms from now on the three-worker on-demand scheduler, apart from the
                // region queues.
                onDemandScheduler.scheduleTask(th, System.currentTimeMillis() + 10);
            }
            else {
                
                // Counted before queuing; the notifier decrements it once the batch is done.
                bufferSize.incrementAndGet();
                
                String probeName = dataObject.getRegionID();

                boolean flag = false;
                ListenerNotifier ln = null;

                // The lookup, creation and enqueue happen under the same lock hasData uses, so a
                // notifier cannot leave probeList between being found here and seeing the batch
                // added.
                synchronized (this) {

                    ln = (ListenerNotifier) probeList.get(probeName);

                    if (ln == null) {
                        ln = new ListenerNotifier(probeName);
                        probeList.put(probeName, ln);
                        flag = true;
                    }
                    ln.setDataObject(dataObject);

                }


                // An existing notifier that has not yet set its running flag, for example one
                // scheduled by an earlier publish that has not started, is scheduled again; run is
                // synchronized, so the two runs take turns on the same queue.
                if (!flag && !ln.getSchedulerStatus()) {
                    flag = true;
                    probeList.put(probeName, ln);
                }

                if (flag) {
                    // Scheduled for the current time, so it runs as soon as a worker is free.
                    listenerScheduler.scheduleTask(ln, System.currentTimeMillis());
                }

            }

            return true;
        }
        catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error in publishing element to the listeners", e);
            return false;
        }
    }

    /**
     * One notifier per region; it holds that region's batches in arrival order and drains them on
     * a listener scheduler worker.
     */
    private class ListenerNotifier implements Runnable
    {
        private Vector dataList = null;
        private String probeName = null;
        /**
         * True while run is draining; hasData resets it when the queue is empty, and publish and
         * shutDown read it to decide whether to start a run.
         */
        private boolean schedulerStatus = false;

        public ListenerNotifier(String probeName)
        {
            dataList = new Vector();
            this.probeName = probeName;
        }

        public void setDataObject(DataObject dataObject)
        {
            dataList.add(dataObject);
        }

        public boolean getSchedulerStatus()
        {
            return schedulerStatus;
        }

        /**
         * Synchronized on the notifier, so only one thread drains a region at a time, including
         * when shutDown calls run directly.
         */
        public synchronized void run()
        {
            schedulerStatus = true;
            
            while (hasData()) {
                try {
                    DataObject dataObject;
                    // If the payload is not a Vector, the cast fails and the batch is logged and
                    // skipped, but it is still counted down below.
                    dataObject = (DataObject) dataList.remove(0);
                    Vector dataObjectVec = (Vector) dataObject.getObjectData();
                    
                    // Counts down from the starting size while always removing index 0, so each
                    // inner object is taken once: a size of 3 gives three removals.
                    for (int i = dataObjectVec.size(); i > 0; i--){
                        DataObject dataObj = (DataObject)dataObjectVec.remove(0);                    
                        int notificationType = dataObj.getNotificationType();
                        long dataCreatedTime = dataObj.getCreatedTime();
                        String notType = String.valueOf(notificationType);
                        // The listener is looked up for each inner object, so one batch can feed
                        // several modules.
                        ModuleListener listener = (ModuleListener) ListenerRegistration.this.listenerList.get(notType);
                        long time = 0;
                        Properties response = null;
                        if (listener != null && isValidProbe(probeName)) {
                            long startTime = System.currentTimeMillis();
                             try
                             {
                            	 // The thread name is saved and extended with the entity and time
                            	 // so logs written during setRequest show what is being processed;
                            	 // it is restored after setRequest returns.
                            	 String threadName = Thread.currentThread().getName();
                                 updateThreadName(dataObj.getEntityId());
                                 response = listener.setRequest(dataObj);
                                 Thread.currentThread().setName(threadName);      
                             }
                            catch (Exception e)
                            {
                                OpManagerLogger.DISTERR.fail("Error occurs in processing the data in Listener Registration", e);
                                // A listener exception is logged and turned into an
                                // acknowledgement response built from its message, and processing
                                // goes on with the next inner object.
                                response = EEFrameworkUtil.sendACKResponse(e.getMessage());
                            }
                            time = System.currentTimeMillis() - startTime;
                            EEDataProcessingStatHandler.getInstance().addProcessingTime(probeName, dataCreatedTime);
                            // With the DB connection down and the system property
                            // enableDataLossPrevention set to "true", the current object goes back
                            // to the front of its batch, and that remainder plus all queued
                            // batches move to the pending buffer.
                            if(!NmsUtil.isDBConnectionAlive && "true".equals(System.getProperty("enableDataLossPrevention","false"))){
                                OpManagerLogger.DISTERR.fail("DB in Disconnected so setting halt_data_processing true. ",null);
                                halt_data_processing = true;
                                dataObjectVec.add(0, dataObj);
                                moveDataToPending(dataObjectVec);
                                // The break leaves the inner loop, so the halted object is not
                                // passed to recordOutcome or the audit count below.
                                break;
                            }
                        }
                        else {
                            // With no listener or an invalid region the object is dropped, the
                            // client is told on a separate thread, and the loss is logged.
                            sendErrorToClient();   
                            OpManagerLogger.DISTERR.fail("Data lost for Region "+probeName+" since DMSname is invalid or no listener registered for module id. " + notType, null);
                        }
                        // Success here means a listener was found and the region is valid, even if
                        // setRequest threw.
                        EEDataACKListener.recordOutcome(dataObj, probeName, listener != null && isValidProbe(probeName));
                        // time stays 0 for dropped objects.
                        DataCollectionAudit.getInstance().increamentModuleDataCount(probeName,notType,time);                        
                    }                    
                    
                    
                }
                catch (Exception e) {
                    OpManagerLogger.DISTERR.fail("Error occurs in processing the data in Listener Registration", e);
                }
                
                // Reached once per batch, whether it completed, threw or was halted.
                bufferSize.decrementAndGet();
            }
        }

        /**
         * Checked under the lock publish takes to find the notifier and queue a batch: a batch queued
         * before this check is processed; with none left, the notifier leaves probeList, so the next
         * publish for this region creates and schedules a fresh one.
         */
        private boolean hasData()
        {
            synchronized (ListenerRegistration.this) {
                if (!dataList.isEmpty()) {
                    return true;
                }
                // The two-argument remove drops the entry only while it still maps to this
                // notifier, so a newer notifier for the same region stays.
                probeList.remove(probeName, this);
                schedulerStatus = false;
                return false;
            }
        }
        
        /**
         * Appends "-entity" when an entity is given, then the local time as "-HH:mm:ss.SSS"; for
         * example, "worker-1" with entity "e7" becomes "worker-1-e7-14:03:05.120".
         */
        private void updateThreadName(String entity) {
        	
        	LocalTime currentTime = LocalTime.now();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
            String timeStamp = currentTime.format(formatter);
        	
        	Thread thread = Thread.currentThread();
        	String threadName = thread.getName();
        	
        	
        	String threadNameNew = threadName;
        	if (entity != null) {
        		threadNameNew = threadNameNew + "-" +entity;
        	}
        	
        	threadNameNew = threadNameNew+"-"+timeStamp;
        	
        	thread.setName(threadNameNew);
        }
        
        private void moveDataToPending(Vector dataObjectVec){
            try{
                OpManagerLogger.DISTERR.fail("DB not Alive so stopping the Process :: " + NmsUtil.isDBConnectionAlive,null);
                
                // The rest of the current batch is wrapped in one DataObject tagged with the
                // region and priority -1 before buffering; queued batches are then moved as they
                // are.
                DataObject currProcessingDataObj = DataObjectUtil.getDataObject(dataObjectVec);
                currProcessingDataObj.setRegionID(probeName);
                currProcessingDataObj.setDataPriority(-1);
                pendingDataBuffer.add(currProcessingDataObj);
            }catch (Exception exception){
                OpManagerLogger.DISTERR.fail("Error occurred while moving data to pending :: ",exception);
            }
            
            // The logged count is the number of queued batches plus the current one.
            OpManagerLogger.DISTERR.fail("DB not Alive so adding the data to Pending files :: ThreadID " + Thread.currentThread().getId() + " :: No of Data :: "+ (dataList.size()+1),null);
            // Each queued batch moved here is counted down here, because run never reaches its own
            // decrement for them.
            while (!dataList.isEmpty()){
                pendingDataBuffer.add((DataObject) dataList.remove(0));
                bufferSize.decrementAndGet();
            }            
        }
        
        public void sendErrorToClient()
        {            
            try {
               // The name lookup and send run on a new thread for each dropped object, so the
               // draining loop does not wait on them; the region's display name fills the
               // webclient.enterprise.data.lost message.
               Runnable r = () -> {
                String name = OpmeeHandler.getInstance().getProbeDisplayName(probeName);
                // server role 2 is the central server
                if(NmsUtil.getServerRole() == 2){
                    name = "OpManager Central";
                }
                DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("webclient.enterprise.data.lost"),name));
                };
                Thread sendMessage = new Thread(r);
                sendMessage.start();                                     
            }catch(Exception e) {
              e.printStackTrace();
            }
       }         
    }


    /**
     * To de-register a Module
     * @param notificationType moduleID of the Module listener.
     *
     */
    public void deRegister(int notificationType)
    {

        // Only the listener is removed; a pending ErrorNotifier for the type stays scheduled and,
        // if no listener is registered by then, logs a loss when it runs.
        String notifTypeStr = String.valueOf(notificationType);
        listenerList.remove(notifTypeStr);
    }

    /**
   * To disconnect all the module Listener
   */
    public void shutDown()
    {
        try {
            
            if(pendingDataBuffer != null){
                pendingDataBuffer.close();
            }
            
            // Polls every 100 ms until probeList is empty; notifiers that are not running are run
            // on this thread to drain their queues, and running ones remove themselves through
            // hasData when they finish.
            while (true) {
                
                if (probeList.isEmpty()) {
                    break;
                }
                
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                }
                
                Enumeration e = probeList.elements();
                
                if (e != null) {
                    while (e.hasMoreElements()) {
                        ListenerNotifier ln = (ListenerNotifier) e.nextElement();
                        if (!ln.getSchedulerStatus()) {
                            ln.run();
                        }
                    }
                }
                
            }
              
            // Listeners are shut down only after the region queues have drained; an exception from
            // one is printed and the rest are still shut down.
            Enumeration en = listenerList.elements();

            while (en.hasMoreElements()) {
                try {
                    ((ModuleListener) en.nextElement()).shutDown();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Cleared in finally, so the next constructor creates fresh schedulers even if
            // shutdown failed.
            onDemandScheduler = null;
            listenerScheduler = null;
        }

        
        
    }

    /**
     * The base version accepts every region; subclasses can override it to reject some.
     */
    protected boolean isValidProbe(String probeName)
    {
        return true;
    }


    /**
     * Delivers one priority-0 object straight to the listener for its type, outside the region
     * queues.
     */
    private class OnDemandListenerNotifier implements Runnable
    {
        private DataObject dataObject = null;

        public OnDemandListenerNotifier(DataObject dataObj)
        {
            dataObject = dataObj;
        }

        public void run()
        {

            try {

                int notificationType = dataObject.getNotificationType();
                String notType = String.valueOf(notificationType);
                ModuleListener listener = (ModuleListener) listenerList.get(notType);

                if (listener != null) {
                    listener.setRequest(dataObject);
                    // A delivery cancels the timeout task for the type, so the listener does not
                    // also get the error object later; if setRequest throws, the task stays
                    // scheduled.
                    ErrorNotifier en = (ErrorNotifier) errorNotifierList.remove(notType);
                    if (en != null) {
                        deregisterScheduler.removeTask(en);
                    }
                }
                else {
                    OpManagerLogger.DISTERR.fail("Data lost since the DMS is invalid or no listener registered.", null);
                }
            }
            catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Error occurs in processing the data in Listener Registration", e);
            }

        }


    }


    /**
     * Timeout task: gives the listener the shared deregData error object and removes its own entry
     * from errorNotifierList.
     */
    private class ErrorNotifier implements Runnable
    {
        private int notification;

        public ErrorNotifier(int notificationType)
        {
            notification = notificationType;
        }

        public void run()
        {
            ModuleListener listener = (ModuleListener) listenerList.get(String.valueOf(notification));

            if (listener != null) {
                listener.setRequest(deregData);
                errorNotifierList.remove(String.valueOf(notification));
            }else {
                OpManagerLogger.DISTERR.fail("Data lost since no listener registered.", null);
            }
        }
    }


}
