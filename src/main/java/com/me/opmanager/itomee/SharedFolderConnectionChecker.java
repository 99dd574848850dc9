/*
 * Watches whether the shared communication folder can be reached and turns each change in its
 * status into a self-monitoring event. It also supplies the maintenance page text and a wait loop
 * used while the folder cannot be reached. startSharedFolderCheckerThread must run first, because
 * it sets the static fileHandler that checkSharedFolder and invokeWatchDog read. It also schedules
 * checkSharedFolder every five seconds unless the folder is on the local machine. Each check
 * updates the static disconnect flag read through isNetworkShareDisconnected, and it uses
 * raiseAlert as a latch so that one event is raised per change of state.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.checks.StartupCheckHandler;
import com.adventnet.start.checks.StartupChecks;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.text.MessageFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SharedFolderConnectionChecker extends StartupChecks
{
	private static final long HEALTH_CHECKER_INTERVAL = 5;		// 5 Seconds
	private static final long HEALTH_CHECKER_INITIAL_DELAY = 0;
	/**
	 * Because this is static, the latest status can be read through isNetworkShareDisconnected
	 * without an instance.
	 */
	private static boolean networkShareDisconnected = false;
	private static FileHandler fileHandler = null;
	/**
	 * This starts false, so the first connected check sends a clear event and arms the latch;
	 * while it is true, the next disconnected check raises the critical event.
	 */
	private static boolean raiseAlert = false;

	public void startSharedFolderCheckerThread()
	{
		try
		{
			String communication = FileHandler.getFilePath("communication");
			fileHandler = new FileHandler(communication);
			
			// 3 denotes a folder on the local machine
			if(fileHandler.getSharedFileType(communication) == 3)
			{
				OpManagerLogger.DISTOUT.log("Shared folder check thread is not started, since local machine folder is used " , 1);
			}
			else
			{
				// A single-thread executor runs the checks one after another at a five-second
				// fixed rate, starting at once.
				ScheduledExecutorService executorService 
							= Executors.newSingleThreadScheduledExecutor();
				Runnable connectionChecker = ()-> { checkSharedFolder(); };
				Thread sharedFolderCheckerThread = new Thread(connectionChecker, "Thread-SharedFolderConnectionChecker");
				
				executorService.scheduleAtFixedRate(sharedFolderCheckerThread, HEALTH_CHECKER_INITIAL_DELAY, HEALTH_CHECKER_INTERVAL, TimeUnit.SECONDS);
				
				OpManagerLogger.DISTOUT.log("Shared folder connection checker Thread Initiated " , 1);
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error while starting ProbeHealthChecker Thread :: " , e);
		}
	}

	int count = 0;
	private void checkSharedFolder() 
	{	
		OpManagerLogger.DISTOUT.log("Probe health checker Thread : checking the Last Contact time of Probe(s)" , 4);
		boolean sharedFolderStatus = fileHandler.getSharedFileInstance().checkNetworkConnectivity();
		
		OpManagerLogger.DISTOUT.log("Shared folder status :: "+sharedFolderStatus , 4);
		
		// Trace: connected, connected, down, down, connected gives a clear event, nothing, a
		// critical event, nothing, then a clear event.
		if(!sharedFolderStatus)
		{
			networkShareDisconnected = true;
			// The critical event is raised only when the latch is armed, so a long outage produces
			// one event and not one per five-second tick.
			if(raiseAlert)
			{
				checkAndGenerateEvent(raiseAlert);
				raiseAlert = false;
				OpManagerLogger.DISTOUT.log("Probe health checker Thread : Shared Folder Disconnected :: Critical Alert raised" , 4);
				
				// On probe editions the maintenance page is shown; once that call returns, the
				// maintenance HTML file is removed and the console reports the folder restored.
				if(NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe)
				{
					StartupCheckHandler.getInstance().showMaintanenceModePage(this);
					startupHandlerUtil.removeMaintenanceHtmlFile();
					ConsoleOut.println("");
					ConsoleOut.println("==========================================================================================================");
					ConsoleOut.println("Shared Folder access Restored :: Monitoring will be resumed");
					ConsoleOut.println("==========================================================================================================");
				}
			}
		}
		else
		{
			networkShareDisconnected = false;
			
			if(!raiseAlert)			//Shared Folder Connected again so Raising the flag raiseAlert, working as a Latch
			{
				checkAndGenerateEvent(raiseAlert);
				OpManagerLogger.DISTOUT.log("Probe health checker Thread : Shared Folder connected :: Cleared Alert " , 4);
				raiseAlert = true;
			}
		}
	}

	public static boolean isNetworkShareDisconnected()
	{
		return networkShareDisconnected;
	}
	
	/**
	 * True sends the critical event and false sends the clear event.
	 */
	private void checkAndGenerateEvent(boolean critical)
	{
		String category         = "SelfMonitoring";
        String entity            = "SM_EE_FOS_SHARED_FOLDER_ACCESS";
        String source            = "localhost";
        String displayName       = "System";
        String eventType         = "SelfMonitoring Alarm";
        String message           = null;
        String path 			 = ITOMFosUtil.getInstance().getSharedFolder();
        
		// Both events use the same entity, source and category, and only the severity, alarm code
		// and message differ; the shared folder path is formatted into the message.
		if(critical)
		{
			message = MessageFormat.format(NmsUtil.GetString("webclient.fossm.sharedfolderaccess.critical"),path);
			String alarmCode = "EE_FOS_SHARED_FOLDER_DOWN";
			OpManagerServerUtil.generateEvent(source, OpManagerUtil.getInstance().getCriticalSeverity(),
            	entity, category, message,alarmCode, displayName, eventType );
		}
        else
        {
        	message = MessageFormat.format(NmsUtil.GetString("webclient.fossm.sharedfolderaccess.clear"),path);
        	String alarmCode = "EE_FOS_SHARED_FOLDER_UP";
    		OpManagerServerUtil.generateEvent(source, OpManagerUtil.getInstance().getClearSeverity(), entity, category,
            	message,alarmCode, displayName, eventType);
        }
	}
	
	protected void invoke() throws Exception {
	}

	@Override
	public void setValues() 
	{
		super.setValues();
		// This fills the maintenance page: the heading gets this region's display name, the error
		// text gets the shared folder path, and then the solution text is set.
		setPageHeading(MessageFormat.format(NmsUtil.GetString("webclient.enterprise.sharedfolder.disconnected.pageHeading") , NOCServerCommAPI.getInstance().getRegionDisplayName()));
		setErrorMessage(MessageFormat.format(NmsUtil.GetString("webclient.enterprise.sharedfolder.disconnected.error") , ITOMFosUtil.getInstance().getSharedFolder()));
		setSolutionDetails(NmsUtil.GetString("webclient.enterprise.sharedfolder.disconnected.solution"));
	}
	
	public void invokeWatchDog()
	{
		OpManagerLogger.DISTOUT.log("Shared folder access checking watch dog Started" , 4);
		// This polls every two seconds until the folder answers, blocking the caller; it needs the
		// fileHandler set by startSharedFolderCheckerThread.
		while(!fileHandler.getSharedFileInstance().checkNetworkConnectivity())
		{
			try
			{
				Thread.sleep(2000);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		OpManagerLogger.DISTOUT.log("Shared folder access checking watch dog Stopped" , 4);
		// The startup hold is released only after connectivity returns.
		StartupHandlerUtil.getInstance().setHoldOn(false);
	}
}
