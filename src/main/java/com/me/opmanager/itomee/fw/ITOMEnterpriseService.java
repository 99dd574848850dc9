/*
 * Starts and stops the enterprise-edition server framework as a service whose behaviour depends on
 * NmsUtil.getServerRole(). start does its work only for role 1 or role 2, and stop treats role 1
 * as a CentralServerBE and role 2 as a RemoteProbe. start wakes a series of singletons through
 * their getInstance calls and, on a probe's fresh start, downloads data from the central server.
 * It then builds the role's main object by reflection into mainClass, the one piece of state that
 * stop later reads to shut it down. create and destroy only log, and both start and stop report
 * their elapsed milliseconds to the startup log.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup;
import com.adventnet.me.opmanager.server.scheduler.MSPDeviceScheduler;
import com.adventnet.me.opmanager.server.util.CustomFieldUpdation;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.SyncCentralUserEntities;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.service.Service;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.start.checks.StartupLogUtil;
import com.manageengine.opmanager.server.util.OpManagerFailoverUtil;
import com.manageengine.server.websocket.NCInitializer;
import com.me.opmanager.extranet.remote.communication.fw.EEDataACKListener;
import com.me.opmanager.extranet.remote.communication.fw.EESelfMonitoringUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.DownloadDOAtStartUp;
import com.me.opmanager.extranet.remote.operations.server.noc.CentralServerBE;
import com.me.opmanager.extranet.remote.operations.server.probe.RemoteProbe;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdbc.RestoreBackup;

public class ITOMEnterpriseService implements Service {

    private static final Logger LOGGER = Logger.getLogger(ITOMEnterpriseService.class.getName());
    
    /**
     * Set in start to the CentralServerBE (role 1) or RemoteProbe (role 2) instance; it stays null
     * for other roles or when reflective creation throws, and stop relies on that null to skip its
     * shutdown cast.
     */
    private Object mainClass = null;

    @Override
    public void create(DataObject d) throws Exception {
        LOGGER.log(Level.INFO, "Created ITOMEnterpriseService");
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "Destroyed ITOMEnterpriseService");
    }

    @Override
    public void start() throws Exception {
		long startTime = System.currentTimeMillis();
		StartupLogUtil.getInstance().logMessage("ITOMEnterpriseService", "[Start Method Called]");
        // Any role other than 1 or 2 skips the whole block, so start then only logs its timing.
        if (NmsUtil.getServerRole() == 1 || NmsUtil.getServerRole() == 2) {
			// Host whitelisting and role-class setup are skipped while a backup restore runs or
			// while the fos.install.process system property is exactly "true"; the rest of startup
			// still proceeds.
			if (!RestoreBackup.restoreInProgress && !"true".equals(System.getProperty("fos.install.process"))) {
				EEWhitelistHNVUtil.getInstance().addHostListTOHNV();
				OpManagerFailoverUtil.initializeServerRoleClasses();
			}
            if (NmsUtil.isMSPProbe || NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
                NCInitializer.getInstance();
                MSPDeviceScheduler.getInstance();
            }
            // Only a probe (role 2) on a fresh start pulls its initial data from the central
            // server. The user-entity sync runs only on the EE editions, and the user-management
            // and NCM downloads run only when one of the three edition checks passes.
            if (NmsUtil.getServerRole() == 2 && NmsUtil.isFreshStart()) {
                           	if(NmsUtil.isOPMEE_OR_OPMPlusEE) {
            	            SyncCentralUserEntities.getInstance();
            	            }
                            CustomFieldUpdation.getInstance();
                DownloadDOAtStartUp.getInstance().populateDOFromCS();
                if (NCMEEUtil.getInstance().isEnterpriseEdition() || NCMEEUtil.getInstance().isValidOPMMSPInstallation() || NmsUtil.isOPMEE_OR_OPMPlusEE) {
                    DownloadUserMgmntDOAtStartup.getInstance();
                    NCMEEStartupDownloadListener.getInstance();
                }
            }
            GetModuleListener.getInstance();
            EEDataACKListener.getInstance();
            // The ppm-applied.txt marker under the product root, or a fresh start, triggers
            // updatePerformSync, but only on a central edition.
            File ppmApplied = new File(PureUtils.rootDir+"ppm-applied.txt");
                   	if ((ppmApplied.exists() || NmsUtil.isFreshStart()) && (NmsUtil.isOPMCentral_OR_OPMPlusCentral)) {
                EEFrameworkUtil.updatePerformSync();
            }
            // The main object is created from its class name. A failure is logged and start
            // carries on with mainClass left null, so the later steps still run.
            if (NmsUtil.getServerRole() == 1) {
                FileHandler.initializerForStaticBlock(1);    	    	
                try {
                    mainClass = Class.forName("com.me.opmanager.extranet.remote.operations.server.noc.CentralServerBE").newInstance();
                } catch (Exception e) {
                    OpManagerLogger.printErr(2, "Error : Unable to initialize CentralServer", e);
                }
            } else if (NmsUtil.getServerRole() == 2) {
                try {
                    mainClass = Class.forName("com.me.opmanager.extranet.remote.operations.server.probe.RemoteProbe").newInstance();
                } catch (Exception e) {
                    OpManagerLogger.printErr(2, "Error : Unable to initialize Probe", e);
                }
            }
            EESelfMonitoringUtil.getInstance();
            if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
                EEWSNotifier.getInstance();
            }
		}
		StartupLogUtil.getInstance().logMessage("ITOMEnterpriseService", "[Started]", (System.currentTimeMillis() - startTime));
    }

    @Override
    public void stop() throws Exception {
	long stopTime = System.currentTimeMillis();
	StartupLogUtil.getInstance().logMessage("ITOMEnterpriseService", "[Stop Method Called]");
        // The role is read again here and must match the one start saw, because the cast is chosen
        // by role; with mainClass null nothing is cast.
        if (mainClass != null) {
            if (NmsUtil.getServerRole() == 2) {
                ((RemoteProbe) mainClass).shutDown();
            } else if (NmsUtil.getServerRole() == 1) {
                ((CentralServerBE) mainClass).shutDown();
            }
        }
        // The module listener is shut down whatever the role, and whether or not mainClass was
        // built.
        GetModuleListener.getInstance().shutDown();
               
        LOGGER.log(Level.INFO, "Stopped ITOMEnterpriseService");
        StartupLogUtil.getInstance().logMessage("ITOMEnterpriseService", "[Stopped]", (System.currentTimeMillis() - stopTime));
        
    }
}
