/*
 * Batches DataObject payloads through BatchBuffer, keyed by each object's data ID, and wraps raw
 * objects before adding them. The three-argument constructor also starts a single-thread scheduler
 * that calls transferData every 5 seconds, starting at once; close shuts that scheduler down after
 * closing the buffer.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;

import java.io.NotSerializableException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DataObjectBuffer extends BatchBuffer {

    ScheduledExecutorService executorService = null;
    ScheduledFuture sheduler = null;
    public DataObjectBuffer(String bufferSize, int qSize, String dataIDFileName) {
        super(bufferSize, qSize, dataIDFileName);
        Runnable periodicDataDumpScheduler =  () -> {
                super.transferData();
            };
        executorService = Executors.newSingleThreadScheduledExecutor();
        // The Thread serves only as a Runnable; the executor runs it on its own worker thread, so
        // the given name is not applied to that thread.
        sheduler = executorService.scheduleAtFixedRate(new Thread(periodicDataDumpScheduler, "Thread-EEDataDumper"), 0, 5, TimeUnit.SECONDS);
    }

    /**
     * No scheduler is started here; executorService stays null, which close checks.
     */
    public DataObjectBuffer(String bufferSize, int qSize) {
        super(bufferSize, qSize);
    }

    public synchronized boolean add(DataObject data) {
        return super.add(data, data.getDataID());
    }

    /**
     * Even Element arguments take the Object overload of DataObjectUtil.getDataObject because of
     * their static type. Null or non-serializable input returns false and adds nothing.
     */
    @Override
    public synchronized boolean add(Object obj) {
        DataObject dataObj = null;
        try {
            dataObj = DataObjectUtil.getDataObject(obj);
        } catch (NotSerializableException nse) {
            //do nothing
        }
        if (dataObj == null) {
            return false;
        }
        return add(dataObj);
    }

    @Override public synchronized void close() {
        super.close();
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
