/*
 * Receives on-demand report requests from the central server and hands them to the report request
 * handler. The singleton registers itself for the REPORTS module when it is constructed. Each
 * incoming object is treated as an OnDemandReportBuilder and dispatched by its module id. shutDown
 * removes the registration and clears the instance, so a later getInstance registers again.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.probe.OnDemandReportRequestHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

/**
 * <p>This class implements the ModuleListener interface in order to handle request from centralServer.
 * The setRequest function is implemented so that while receiving DATA_OBJECT type(which is a form of OnDemandReportBuilder)
 * from central, control is transferred to OnDemandReportRequestHandler to process the request.</p>
 */
public class RegionalReportsListener implements ModuleListener {

    /**
     * Singleton instance; cleared by shutDown.
     */
    private static RegionalReportsListener handler = null;
    private ReportsLogger logger = new ReportsLogger(RegionalReportsListener.class.getName());

    public static synchronized RegionalReportsListener getInstance() {
        if (handler == null) {
            handler = new RegionalReportsListener();
        }
        return handler;
    }

    /**
     * Registration happens in the constructor, so calling getInstance once is enough to start
     * receiving report requests.
     */
    private RegionalReportsListener() {
        try {
            NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.REPORTS, this);//constant module id for advanced reports
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts the object data without checking its type. Only module id 1 is routed to
     * OnDemandReportRequestHandler; other ids, and a null dataObject, fall through.
     */
    @Override
    public Properties setRequest(DataObject dataObject) {
        logger.info("Received Request from Central ");
        if (dataObject != null) {
            OnDemandReportBuilder odReportBuilder = (OnDemandReportBuilder) dataObject.getObjectData();
            logger.info("ModuleId For Report is :: " + odReportBuilder.getModuleId());
            switch (odReportBuilder.getModuleId()) {
                case 1:
                    new OnDemandReportRequestHandler().handleRequest(odReportBuilder);
            }
        }
        // An ACK is returned in every case, including unhandled module ids.
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return DataTransferID.REPORTS;
    }

    /**
     * After this, getInstance creates a new listener that registers again.
     */
    @Override
    public void shutDown() {
        NOCServerCommAPI.getInstance().deRegister(DataTransferID.REPORTS);
        handler = null;
    }
}
