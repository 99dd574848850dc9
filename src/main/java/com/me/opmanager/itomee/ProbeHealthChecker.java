/*
 * Periodically measures how long a probe has been out of contact with the central server and
 * escalates by the whole days elapsed: from one day it sends attention mails, from four days it
 * sends trouble mails and shortens the check schedule, and from seven days it sends a critical
 * mail and, on a server whose role is 2, shuts the region down. startProbeHealthCheckerThread must
 * run first, because it chooses a daily or six-hourly schedule and creates the executor and future
 * that changeInterval later replaces. Each run goes through checkProbeHealth. On a central server
 * it reads each probe's stored last update time, and on a probe it reads its own region's time.
 * Each time is passed to sendMail, which classifies it.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProbeHealthChecker
{
	private static final long HEALTH_CHECKER_INTERVAL = 1440;		// 1 day
	private static final long HEALTH_CHECKER_UPDATED_INTERVAL = 720;// 12 Hrs
	private static final long HEALTH_CHECKER_INITIAL_DELAY = 0;
	private static final long HEALTH_CHECKER_UPGRADE_BLOCK_DELAY = 360;// 6 Hrs
	/**
	 * These thresholds are compared with the whole days since last contact, checked from the
	 * highest down, so a gap of 5 days lands in the trouble band (at least 4) and not in the
	 * attention band.
	 */
	private final int criticalDay = 7;
	private final int attentionDay = 1;
	private final int troubleDay = 4;
	Thread probeHealthCheckerThread = null;
	ScheduledFuture healthCheckFuture = null;
	/**
	 * This is a latch so the schedule is shortened only the first time this instance sees the
	 * trouble band; changeInterval clears it.
	 */
	Boolean enteredIntoTroubleForFirstTime = true;
	/**
	 * This is computed only on a probe server. On a central server it stays false, so the six-hour
	 * schedule and the upgrade branch of sendMail apply only to probes.
	 */
	boolean isUpgradePreCheckBlockedOrFailed = false;
	ScheduledExecutorService executorService = null;
	
	public void startProbeHealthCheckerThread()
	{
		try
		{
			if(NmsUtil.isProbe)
			{
				long lastContactTime = DistributedProbeUtil.getLastUpdateTimeOfRegion();
				// Seeding a missing contact time with the current time makes the day count on a
				// probe start from this startup instead of from an unset value.
				if(lastContactTime == 0)
				{
					OpManagerLogger.DISTOUT.log("Region last contact time updated" , 1);
					DistributedProbeUtil.setLastUpdateTimeOfRegion();
				}

				isUpgradePreCheckBlockedOrFailed = (DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded()) 
					|| !(new DistributedProbeUtil().isLastUpgradeSuccess());
				
				OpManagerLogger.DISTOUT.log("isUpgradePreCheckBlockedOrFailed :: "+isUpgradePreCheckBlockedOrFailed, 1);
			}
			
			executorService 
	        			= Executors.newSingleThreadScheduledExecutor();
			Runnable healthChecker = ()-> { checkProbeHealth(); };
			probeHealthCheckerThread = new Thread(healthChecker, "Thread-ProbeHealthChecker");
			
			// An initial delay of 0 runs the first check at once. The period is 1440 minutes
			// normally, or 360 when an upgrade precheck block or a failed last upgrade was
			// detected.
			if(!isUpgradePreCheckBlockedOrFailed)
			{
				healthCheckFuture = executorService.scheduleAtFixedRate(probeHealthCheckerThread, HEALTH_CHECKER_INITIAL_DELAY, HEALTH_CHECKER_INTERVAL, TimeUnit.MINUTES);
			}

			else 
			{
				healthCheckFuture = executorService.scheduleAtFixedRate(probeHealthCheckerThread, HEALTH_CHECKER_INITIAL_DELAY, HEALTH_CHECKER_UPGRADE_BLOCK_DELAY, TimeUnit.MINUTES);//Check for every 6 Hrs, if there is any failure or upgrade block
			}
			
			OpManagerLogger.DISTOUT.log("Probe health checker Thread Initiated " , 1);
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error while starting ProbeHealthChecker Thread :: " , e);
		}
	}

	private void checkProbeHealth() 
	{
		
		OpManagerLogger.DISTOUT.log("Probe health checker Thread : checking the Last Contact time of Probe(s)" , 4);
		Vector probeNames = OpmeeHandler.getInstance().getAllProbeNames();
		TopoAPI api = null;
		api = (TopoAPI) NmsUtil.getAPI("TopoAPI");

		// This loop blocks until the TopoAPI handle is available, retrying once a second. Because
		// counter starts at -1, the failure is logged after 301 one-second waits, about every five
		// minutes, and then the count restarts.
		int counter = -1 ;
		while (api == null) {
			if (counter == 300) 
			{
				OpManagerLogger.DISTERR.fail(
						"Error :: Probe Health Checker unable to get Topo API handle "
						,null);
				counter = -1;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException exception) {
				//  ignore
			}
			try
			{
			api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			counter++;
		}

		if(NmsUtil.isCentral)
		{
			// On the central side, each probe's RegionalServerInfo is checked out of the topology
			// store and its last update time is classified; under an MSP central, a probe that is
			// not managed gets no check.
			for(int i =0 ; i < probeNames.size(); i++) 
			{
				String probeName = (String) probeNames.elementAt(i);
				RegionalServerInfo regionalObj = null;

				try
				{
					regionalObj = (RegionalServerInfo) api.checkOut(probeName);
					if (NmsUtil.isMSPCentral && regionalObj != null && !regionalObj.getManaged()) 
					{
						// Unmanaged probe under an MSP central; skip it.
					}
					else 
					{
						sendMail(regionalObj.getLastUpdateTime(), probeName);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Unlock runs in every case, so the checked-out object is released even when
					// the check throws; a failure here is only printed, so the loop goes on to the
					// next probe.
					try 
					{
						api.unlock(regionalObj);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			OpManagerLogger.DISTOUT.log("Probe Server :: last update time "+DistributedProbeUtil.getLastUpdateTimeOfRegion()+" for Probe :: "+NOCServerCommAPI.getInstance().getRegionID() , 3);

			// On the probe side, only this server's own region is checked, keyed by its region ID.
			sendMail(DistributedProbeUtil.getLastUpdateTimeOfRegion(), NOCServerCommAPI.getInstance().getRegionID());
		}
	}

	private void sendMail(long lastUpdateTime, String probeName)
	{
		// A zero time is read as just contacted, which gives 0 elapsed days, so only the
		// upgrade-blocked branch can fire.
		if(lastUpdateTime == 0)
		{
			lastUpdateTime = System.currentTimeMillis();
		}
		LocalDateTime probeLastContactDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastUpdateTime), ZoneId.systemDefault());
		LocalDateTime currentDate = LocalDateTime.now();
		OpManagerLogger.DISTOUT.log("Probe health checker Thread : Probe - "+probeName+" - last contacted time is "+probeLastContactDate, 4);
		// This counts whole days, truncated: 23 hours since contact gives 0, and 4 days 20 hours
		// gives 4.
		long noOFDaysConnectionLost = ChronoUnit.DAYS.between(probeLastContactDate, currentDate);

		String probeDisplayName = OpmeeHandler.getInstance().getProbeDisplayName(probeName);
		
		// Example: 8 days gives critical; 5 days gives trouble with 7 - 5 = 2 days left; 2 days
		// gives attention with 5 days left.
		if(noOFDaysConnectionLost >= criticalDay)
		{
			OpManagerLogger.DISTERR.fail("#### Critical : Connection Lost with the Central Server more than "+criticalDay+" days hence shuting down the probe server. Only able to start this probe when communication has been established "
					+ "with Central.####" , null);
			DistributedProbeUtil.sendMail(probeName, probeDisplayName, lastUpdateTime, criticalDay , -1, -1);
			
			if(NmsUtil.getServerRole() == 2) // Probe Server
			{
				NOCServerCommAPI.getInstance().shutDownRegion("Connection Lost with the Central Server more than "+criticalDay+" days", 10, "EE_COMMUNICATION_LOST_SHUTTING_DOWN");
			}
		}
		else if(noOFDaysConnectionLost >= troubleDay)
		{
			// Only the first trouble-band hit shortens the schedule; later runs still send mail
			// but keep the interval.
			if(enteredIntoTroubleForFirstTime)
			{
				changeInterval();
			}
			OpManagerLogger.DISTERR.fail("#### Trouble : Connection Lost with the Central Server more than "+noOFDaysConnectionLost+" days hence shuting down the probe server"
					+ " in another "+(criticalDay - noOFDaysConnectionLost)+" days if still not communicated" , null);
			DistributedProbeUtil.sendMail(probeName, probeDisplayName, lastUpdateTime, DistributedProbeUtil.CONNECTIONLOST_TROUBLE, (int)noOFDaysConnectionLost, (int)(criticalDay - noOFDaysConnectionLost));
		}
		else if(noOFDaysConnectionLost >= attentionDay)
		{
			OpManagerLogger.DISTERR.fail("#### Attention : Connection Lost with the Central Server more than "+noOFDaysConnectionLost+" days hence shuting down the probe server"
					+ " in another "+(criticalDay - noOFDaysConnectionLost)+" days if still not communicated" , null);
			DistributedProbeUtil.sendMail(probeName, probeDisplayName, lastUpdateTime, DistributedProbeUtil.CONNECTIONLOST_ATTENTION, (int)noOFDaysConnectionLost, (int)(criticalDay - noOFDaysConnectionLost));
		}
		else if(isUpgradePreCheckBlockedOrFailed)
		{
			OpManagerLogger.DISTERR.fail("#### Upgrade blocked or failed Attention : Connection Lost with the Central Server hence shuting down the probe server"
					+ " in another "+(criticalDay - noOFDaysConnectionLost)+" days if still not communicated" , null);
			DistributedProbeUtil.sendMail(probeName, probeDisplayName, lastUpdateTime, DistributedProbeUtil.CONNECTIONLOST_ATTENTION, (int)noOFDaysConnectionLost, (int)(criticalDay - noOFDaysConnectionLost));
		}
	}

	private void changeInterval()
	{
		// When an upgrade is blocked, the task already runs every 360 minutes, which is shorter
		// than the 720-minute trouble interval, so it is left alone. Otherwise the daily schedule
		// is cancelled and replaced by a 720-minute one that starts immediately.
		if(!isUpgradePreCheckBlockedOrFailed)
		{
			healthCheckFuture.cancel(true);		//Passing True should interrupt thread immediately
			healthCheckFuture = executorService.scheduleAtFixedRate(probeHealthCheckerThread, HEALTH_CHECKER_INITIAL_DELAY, HEALTH_CHECKER_UPDATED_INTERVAL, TimeUnit.MINUTES);
		}
		
		// The flag is cleared in both cases, so this method acts only once per instance.
		enteredIntoTroubleForFirstTime = false;
	}
}
