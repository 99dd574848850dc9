/*
 * Runs the regional end of a handshake on its own thread, which the constructor starts. In two-way
 * mode, a temporary reader thread first reads data objects from the session's communication module
 * and publishes them. If the central status is set and the previous upgrade has not failed, the
 * handler retries the ID request until it succeeds. Otherwise it marks the ID request as done and
 * loads the stored region IDs into NmsUtil and the topology database. It then checks the patch
 * version and creates the write and read threads. In two-way mode it waits for the configuration
 * download to finish before stopping the temporary reader, which then signals the session's
 * readLock.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;

import java.util.Properties;

public  class RegionalHandShakeHandler extends Thread {

    SPPRegionalSession regSession = null;
    boolean twoway = false;
    /**
     * The temporary reader sets this to true while it loops and to false after it exits. Its value
     * at the moment RegionalReadThread is built is the one passed to that thread.
     */
    boolean readWait = false;

    public RegionalHandShakeHandler(SPPRegionalSession regSession, boolean twoway) {
        super();
        this.regSession = regSession;
        this.twoway = twoway;
        // Starting the thread here means run can begin before the caller holds the reference, so
        // every field is assigned before this call.
        this.start();
    }

    public void run() {
        OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler going to start TempReadThread if communication is twoway : " + twoway, 4);
        TempReadThread tempReadThread = null;
        // tempReadThread stays null unless the session is two-way. It is dereferenced only under
        // the same check at the end of run.
        if (this.twoway) {
            tempReadThread = new TempReadThread(regSession);
            tempReadThread.start();
        }
        boolean isBlockedAtPreCheckWithCentralUpgraded = DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded();
        OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler centralStatus : " + SPPRegionalSession.centralStatus + " is previous failed:: " + SPPRegionalSession.isUpgradeFailed + " is blocked at precheck with central upgraded :: " + isBlockedAtPreCheckWithCentralUpgraded, 3);
        if (SPPRegionalSession.centralStatus && !SPPRegionalSession.isUpgradeFailed) {
            OpManagerLogger.DISTOUT.log("Region last contact time updated", 1);
            EEWhitelistHNVUtil.getInstance().checkAndWhiteListHostNameForCentral();
            DistributedProbeUtil.setLastUpdateTimeOfRegion();
            // IDCheck is retried every 30 seconds with no limit, and interruptions are ignored.
            // The loop ends only when the check returns true.
            while (regSession.IDCheck(DataTransferID.ID_REQUEST) == false) {
                try {
                    Thread.sleep(30 * 1000);
                } catch (Exception e) { }
            }
        } else {
            // Setting ID_REQUEST_STATUS here lets the wait loop further down pass at once on this
            // branch.
            SPPRegionalSession.ID_REQUEST_STATUS = true;
            SPPRegionalSession.ID_REQUEST_OVER = true;
            SPPRegionalSession.probeStarted = true;
            try {
                Properties p = NmsWrapperUtil.getRegionIDProps(NOCServerCommAPI.getInstance().getRegionID());
                OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler p : " + p, 3);
                // A missing property makes parseLong throw. The catch below only prints the error,
                // so the later setters are skipped and the handshake still goes on.
                long moID = Long.parseLong(p.getProperty("moID"));
                long siteID = Long.parseLong(p.getProperty("siteID"));
                long startID = Long.parseLong(p.getProperty("startID"));
                NmsUtil.setBatch_StartID(startID);
                NmsUtil.setNetflowID();
                NmsUtil.setProbeKey(moID + "");
                // The probe and site IDs are set on the topology database, so this polls once a
                // second until it exists.
                while (DBServer.topodb == null) {
                    Thread.sleep(1000);
                }
                DBServer.topodb.setProbeID(moID);
                DBServer.topodb.setSiteID(siteID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /* Wait until the ID request has succeeded.*/

        while (SPPRegionalSession.ID_REQUEST_STATUS == false) {
            // This waits in 3-second steps until the ID request succeeds, either through IDCheck
            // or through the branch above.
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
            }
        }
        try {
            if (regSession.communicationStatus) {
                // The patch version is validated only when communication is up and the product
                // version response flag is set.
                if (SPPRegionalSession.ID_REQUEST_STATUS && SPPRegionalSession.PRODUCT_VERSION_RESPONSE) {
                    OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler going to check Patch Version", 4);
                    regSession.validatePatchVersion();
                }
            }
        } catch (Exception ex) {
            System.err.println("Exception during the Patch Version check " + ex);    //No I18N
        }

        OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler going to start RegionalWriteThread communicationStatus : " + regSession.communicationStatus, 4);
        // Start the write and read threads once communication is established
        if (regSession.communicationStatus) {
            regSession.writeThread = new RegionalWriteThread(regSession, twoway);
            SPPRegionalSession.probeStarted = true;
            regSession.readThread = new RegionalReadThread(regSession, readWait, twoway);
            // Wait for the configuration download to finish before stopping the temporary reader
            if (this.twoway) {
                OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler download completed check : " + SPPConfDownload.getInstance().isDownloadComplete(), 4);
                // This polls once a second, so the temporary reader keeps publishing download
                // replies until SPPConfDownload reports completion.
                while (!SPPConfDownload.getInstance().isDownloadComplete()) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The reader checks the flag once per loop, so it stops only after its current
                // read returns.
                tempReadThread.setTempRead(false);
            }
        }
    }

    /**
     * This is used for Two way and this is used to read the download reply.
     *
     */
    class TempReadThread extends Thread {

        SPPRegionalSession regSession = null;
        boolean tempRead = true;

        TempReadThread(SPPRegionalSession regSession) {
            super();
            this.regSession = regSession;
        }

        void setTempRead(boolean tempRead) {
            this.tempRead = tempRead;
        }

        public void run() {
            // Reading stops when the flag is cleared or when any read throws. A failure clears the
            // flag, so this thread does not read again.
            while (this.tempRead) {
                DataObject dataObj = null;
                try {
                    readWait = true;
                    dataObj = regSession.commImpl.read();
                    // A null read is skipped and the loop reads again.
                    if (dataObj != null) {      //Publish the dataObject received by the communication module
                        regSession.publish(dataObj);
                    }
                } catch (Exception e) {
                    tempRead = false;
                    OpManagerLogger.DISTERR.fail("Exception in Read and the exception is " + e.getMessage(), null);
                }
            }
            readWait = false;
            // tempReadOver is set and every waiter on readLock is notified under the same lock, so
            // code waiting on it sees that temporary reading has ended.
            synchronized (regSession.readLock) {
                regSession.tempReadOver = true;
                regSession.readLock.notifyAll();
            }
        }
    }
}
