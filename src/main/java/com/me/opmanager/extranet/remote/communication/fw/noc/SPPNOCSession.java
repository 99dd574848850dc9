/*
 * Holds one region's communication channel and state. sendDataToPeer tags outgoing DataObjects,
 * adds them to a disk-backed buffer under communication/<regionID> and wakes any thread blocked in
 * waitForData. That thread then calls getStoredData to merge the buffer's next batch into one
 * DataObject. The session also caches the region's clock offset, poll interval, read/write
 * intervals and last update time, loads them from the region's RegionalServerInfo topology object
 * and writes changes back. While the build-number mismatch flag is set, getStoredData hands out
 * nothing but sendDataToPeer keeps buffering.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.NotSerializableException;
import java.util.Vector;

public class SPPNOCSession extends ListenerRegistration {
	/**
	 * Used as the buffer directory name and the topology object name, and stamped on every data
	 * object sent.
	 */
	String regionID = null;
	/**
	 * Holds whatever setValuesForRegionMO receives; ProbeStatusHandler passes milliseconds rounded
	 * to whole minutes.
	 */
	private long timediff = 0;
	private int pollInterval = 5*60;
	/**
	 * Zero means the time is not yet known; getLastUpdateTime then loads it from
	 * DistributedNocUtil.
	 */
	private long lastUpdateTime = 0;
	private long readInterval = 5;
	private long writeInterval = 300;

    /**
     * The monitor shared by sendDataToPeer and shutDown, which notify, and waitForData, which
     * waits.
     */
    private Object lockObject = null;
	private DataObjectBuffer buffer = null;
	private TopoAPI topoapi = null;
        private Boolean isBuildNumberMismatch = false;

	public SPPNOCSession(String regId) {
		this.regionID = regId;
		this.lockObject = new Object();
		int maxCacheValue = -1;
		String COMM_BUFF_DIR = FileHandler.getFilePath("communication"+File.separator+regId);
		FileHandler handler = new FileHandler(COMM_BUFF_DIR);
		try {
			if(!handler.exists())handler.mkdirs();
			// A failure here, including in mkdirs, leaves -1, so a missing, non-numeric, zero or
			// negative MaxBufferSize all fall back to 25.
			maxCacheValue = Integer.parseInt(SPPCommParser.getInstance().getCommunicationProperty("MaxBufferSize"));
		} catch (Exception e) {}
		if(maxCacheValue <= 0){
			OpManagerLogger.DISTOUT.log("Invalid MaxBufferSize. Taking the Default value 25",1);
			maxCacheValue = 25;
		}
		this.buffer = new DataObjectBuffer(COMM_BUFF_DIR,maxCacheValue);
		topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		// If the lookup fails, the default intervals of 5 and 300 and the zero offset are kept.
		try {
			RegionalServerInfo rs = (RegionalServerInfo) topoapi.getByName(regId); 
			this.readInterval = rs.getReadInterval(); 
			this.writeInterval = rs.getWriteInterval(); 
			this.timediff = rs.getTimeDiff();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
        public Boolean getBuildNumberMismatch() {
            return isBuildNumberMismatch;
        }

        public void setBuildNumberMismatch(Boolean buildNumberMismatch) {
            this.isBuildNumberMismatch = buildNumberMismatch;
        }
	
	public boolean sendDataToPeer(DataObject dataObject, int notificationType) {
		return sendDataToPeer(dataObject, notificationType, false);
	}

	/**
	 * Returns false only when adding to the buffer or notifying throws; otherwise the object is
	 * buffered and all waiters are woken.
	 */
	public boolean sendDataToPeer(DataObject dataObject, int notificationType, boolean sendImmediately) 
	{
		dataObject.setNotificationType(notificationType);
		dataObject.setRegionID(this.regionID);
		dataObject.checkAndPerformEncryption();
		boolean check = true;
		try {
			if(this.buffer != null) {
				this.buffer.add(dataObject);
			}
			synchronized (this.lockObject) {
				this.lockObject.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
			check = false;
		}
		return check;
	}

	@Override
	public void shutDown() {
		this.buffer.close();
        synchronized(this.lockObject) {this.lockObject.notifyAll();}
		super.shutDown();
	}
	
	/**
	 * Returns null while the mismatch flag is set, when no batch is available or when the batch
	 * cannot be serialized. Otherwise the merged object is stamped with the region and priority
	 * -1.
	 */
	public DataObject getStoredData()
	{
		DataObject dataObject = null;
                if(this.isBuildNumberMismatch){
                    return dataObject ;
                }
		Vector vector = this.getStoredElem();
		if(vector != null && vector.size() > 0)
		{
			try
			{
				dataObject = DataObjectUtil.getDataObject(vector);
			}
			catch(NotSerializableException e)
			{
				e.printStackTrace();
				return null;
			}
			dataObject.setRegionID(this.regionID);
			dataObject.setDataPriority(-1);
		}
		return dataObject;
	}
	
	/**
	 * Returns null when FileHandler reports the network share disconnected, which getStoredData
	 * treats the same as no data.
	 */
	public Vector getStoredElem() {
		this.buffer.transferData();
		if(FileHandler.isNetworkShareDisconnected()) {
			return null;
		}
		return this.buffer.getNextBatch();
	}	
	
	public long getTimeDiff() {
		return this.timediff;
	}
	
	/**
	 * Acts only when the offset or interval changed or lastUpdate is true, and then sets
	 * lastUpdateTime to now. If the topology write fails, the in-memory values are already
	 * updated.
	 */
	public void setValuesForRegionMO(long timeDiff, int pollInt, boolean lastUpdate) {
		if(this.timediff != timeDiff || this.pollInterval != pollInt || lastUpdate) {
			this.timediff = timeDiff;
			this.pollInterval = pollInt;
			this.lastUpdateTime = System.currentTimeMillis();
			try {
				RegionalServerInfo rs = (RegionalServerInfo) topoapi.getByName(this.regionID);
				rs.setTimeDiff(timeDiff);
				rs.setPollInterval(pollInt);
				rs.setLastUpdateTime(this.lastUpdateTime);
				topoapi.updateObject(rs, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * With updateDB false, the time is kept in memory only.
	 */
	public void setLastUpdateTime(long time, boolean updateDB) {
		this.lastUpdateTime = time;
                if(updateDB){
                    DistributedNocUtil.getInstance().setUpdateTime(this.regionID, time);
                }
	}
	
	public long getLastUpdateTime() {
           // If the stored time is also 0, it is looked up again on every call.
           if(this.lastUpdateTime == 0) {
               this.lastUpdateTime = DistributedNocUtil.getInstance().getUpdateTime(regionID);
           }   
           return this.lastUpdateTime;
	}
	
	public DataObjectBuffer getBuffer() {
		return this.buffer;
	}
        public long getRegionWriteInt(){
            return writeInterval;
        }
        public long getRegionReadInt(){
            return readInterval;
        }
    /**
     * Returns after 60000 ms or when woken, whichever comes first, without checking that data
     * arrived, so callers must still check getStoredData for null.
     */
    public void waitForData()
    {
    	synchronized(this.lockObject)
    	{
    		try {
				this.lockObject.wait(1*60*1000);
			} catch (Exception e) {}
    	}
    }
}
