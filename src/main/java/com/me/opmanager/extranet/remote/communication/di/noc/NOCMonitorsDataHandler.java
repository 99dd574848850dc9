/*
 * Picks up archive zip files from regional servers, queues them, and loads each extracted data
 * file into the central database. A singleton registers for a data-transfer module ID and starts a
 * dispatcher thread. That thread first queues files left in each region's zip folder, then takes
 * queued Properties (fileName, zipFileName, regionID) and hands each one to a fixed thread pool.
 * While that startup scan runs, new requests wait in a holding queue that is drained afterwards.
 * Each worker waits for a live DB connection, checks paths, unzips one entry, routes it by file
 * name to a loader, then deletes the zip or moves it to an unprocessed folder.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.lama.LamaLogger;
import com.manageengine.opmanager.lama.archive.LaMaArchiver;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.ProbeRequestFilesUtil;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.central.ProbeRequestFilesHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.util.DBDumpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jcifs.smb.SmbFile;

public class NOCMonitorsDataHandler implements ModuleListener
{
		
	/**
	 * Singleton instance; shutDown resets it to null, so a later getInstance builds a new
	 * instance, registers it again and starts a new dispatcher thread.
	 */
	private static NOCMonitorsDataHandler dataHandler = null;
	/**
	 * The same ID is used to register, to deregister and as the value getModuleID returns.
	 */
	private static final int MODULEID = DataTransferID.DATA_ARCHIVES;	
	/**
	 * Size of each read chunk and of the output buffer used while unzipping.
	 */
	private static final int BUFFER = 4096;
		
	/**
	 * Synchronized so that one instance is built at a time. initialize runs after the assignment
	 * because it passes dataHandler to the registration call, which would otherwise receive null.
	 */
	public static synchronized NOCMonitorsDataHandler getInstance()
	{
		if(dataHandler == null)
		{
			dataHandler = new NOCMonitorsDataHandler();
			dataHandler.initialize();
		
		}	
		return dataHandler;
	}
		
	private SPPRegionalCommAPI commApi = null;
	/**
	 * Default pool size; the constructor can raise it from the regional server count but never
	 * lowers it.
	 */
	private int workerCount = 10;
	ExecutorService executor = null;
	/**
	 * Requests here are taken by the dispatcher thread and run on the pool.
	 */
	BlockingQueue<Properties> processingQueue = new LinkedBlockingQueue<Properties>();
	/**
	 * Holds requests that arrive while the startup scan is still queuing old files.
	 */
	BlockingQueue<Properties> incomingQueue = new LinkedBlockingQueue<Properties>();
	/**
	 * Stays true until the startup scan finishes or file dumping turns out to be unsupported;
	 * setRequest reads it to choose a queue.
	 */
	public boolean processingStartupArchive = true;
	
	private NOCMonitorsDataHandler()
	{
		int probeCount = RegionalServerHandler.getInstance().getRegionalServerCount();
		// probeCount/20 is integer division, so the rounding does nothing: 250 servers give 12
		// workers, while 199 give 9 and the default of 10 stays.
		int dyThreadCount = Math.round(probeCount/20);
		if(dyThreadCount > workerCount)
		{
			workerCount = dyThreadCount;
		}
		setFolderPermissions();
	}
	
	private boolean setFolderPermissions()
	{
		try{
			// Only on non-Windows systems, and only for folders that already exist, owner-only
			// read and write is set on state, archivedata and zip; missing folders are not
			// created. False is returned only when an exception is caught.
			if(!System.getProperty("os.name").toLowerCase().contains("windows"))
			{
			File stateDir = new File(PureUtils.rootDir+File.separator+"state");
			if(stateDir.exists())
	        	{
	        	  stateDir.setReadable(true, true);
	        	  stateDir.setWritable(true, true);
	        	}
			File archiveDataDir = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"archivedata");
			if(archiveDataDir.exists())
	        	{
	        	  archiveDataDir.setReadable(true, true);
	        	  archiveDataDir.setWritable(true, true);
	        	}
			File zipDir = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"archivedata"+File.separator+"zip");
	        	if(zipDir.exists())
	        	{
	        	  zipDir.setReadable(true, true);
	        	  zipDir.setWritable(true, true);
	        	}
			}
			return true;
		}
		catch(Exception e){
			OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while setting permission .. ",e);

		}
		return false;
	}
	
	private void initialize()
	{
		try
		{
			// A failed registration is only logged; the processor thread is started either way.
			SPPNOCHandler.getInstance().registerForNotification(MODULEID, dataHandler);
		}
		catch(Exception exp)
		{
			OpManagerLogger.EE_ARCHIVELOG.fail("Error while registering for monitor events : ", exp);
		}  
		// The dispatcher runs on its own thread, so getInstance returns without waiting for the
		// startup scan.
		new Thread(new OpmeeArchiveProcessor()).start();
	}
	
	private void doStartupArchiving()
	{
		 // Kept in commApi so the loop below can check whether shutdown was requested.
		 commApi = SPPRegionalCommBE.getInstance();
		 String zipDir = FileHandler.getFilePath("archivedata"+File.separator+"zip");//No I18N
		 // SMB directory paths get a trailing slash before they are listed.
		 if(zipDir.startsWith("smb"))//No I18N
		 {
			 zipDir = (zipDir +"/");//No I18N
		 }
		 FileHandler dataDir = new FileHandler(zipDir);
		 if(!dataDir.exists())
		 {
			 try
			 {
				 dataDir.mkdirs();
			 }catch(Exception e)
			 {
				 e.printStackTrace();
			 }
		 }
		 // Entries may be File or SmbFile objects, hence Object[]. When the listing is null the
		 // flag is still cleared and held requests are released.
		 Object[] probeDirs  = dataDir.listFiles();
		 if(probeDirs == null)
		 {
			 OpManagerLogger.EE_ARCHIVELOG.log("No archive files present for startup archiving",3);//no i18
			 setProcessingQueueVariable();//No I18N
			 return;
		 }
		 OpManagerLogger.EE_ARCHIVELOG.log("Going to process existing archive files ..",3);//no i18
		 try
		 {
			
			 for(Object probeDir : probeDirs)
			 {
				if((probeDir instanceof File && ((File)probeDir).isDirectory())
					|| (probeDir instanceof SmbFile && ((SmbFile)probeDir).isDirectory()))
				{
					// After shutdown is requested, the remaining region folders are skipped with
					// continue, so setProcessingQueueVariable still runs at the end.
					if(((SPPRegionalCommBE)commApi).shutDownCalled()){
						continue;
					}
					FileHandler probeZipDir = null;
					String regionID = null;
					if(probeDir instanceof SmbFile)
					{
						regionID = ((SmbFile)probeDir).getName();
						// SMB directory names end with '/', which is cut off: "12/" becomes region
						// ID "12".
						regionID =  regionID.substring(0,regionID.length() - 1);//No I18N
					}
					else
					{
						regionID = ((File)probeDir).getName();
					}
					probeZipDir = new FileHandler(zipDir+File.separator+regionID);
					try
					{
					 	// An exception while listing or queuing one region is caught here, so the
					 	// other regions are still scanned.
					 	Object[] zipFiles = probeZipDir.listFiles();
					 	for(Object archiveFile : zipFiles)
						{
					 		FileHandler zipFile = new FileHandler(archiveFile.toString());
					 		if(zipFile.isFile())
					 		{
					 			String zipFileName = zipFile.getAbsolutePath().replace("\\","/");
					 			Properties archiveProp = new Properties();
								archiveProp.setProperty("fileName",zipFile.getName());
								archiveProp.setProperty("zipFileName", zipFileName);
								archiveProp.setProperty("regionID",regionID);
								// In lite-mode central, on-demand files found at startup go to the
								// deletion helper instead of being queued.
								if(EEFrameworkUtil.isLiteModeCentral() && zipFile.getName().startsWith("OnDemandFiles_"))
					 			{
					 				ProbeRequestFilesUtil.getInstance().deleteProbeRequestFilesInStartup(zipFile);
					 			}
					 			else
					 			{
					 				// The queue has no capacity limit, so put does not wait here.
					 				processingQueue.put(archiveProp);
									OpManagerLogger.EE_ARCHIVELOG.log("StartUp: Processing existing archive file "+zipFileName,3);//No I18N
					 			}
					 		}
						}
				 	 }
					 catch(Exception e)
					 {
						 e.printStackTrace();
					 }
				}
			 }
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 // Reached even when exceptions were caught above, so held requests are always released
		 // after a scan.
		 setProcessingQueueVariable();//No I18N
		 
	}
	
	private void setProcessingQueueVariable()
	{
		 // The flag is cleared before copying, so setRequest calls from here on go straight to
		 // processingQueue.
		 processingStartupArchive = false;
		 if(incomingQueue.size() > 0)
		 {
			 processingQueue.addAll(incomingQueue);
		 }
	}
	
	 class OpmeeArchiveProcessor implements Runnable
	    {

		@Override
		public void run() {
			
			// Without file dump support the flag is cleared and the thread returns without
			// creating the pool, so nothing is taken from processingQueue in this run.
			if(!com.adventnet.nms.util.NmsUtil.checkFileDumpSupported())
			{
				processingStartupArchive = false;
				OpManagerLogger.EE_ARCHIVELOG.log("NOCMonitorsDataHandler :: DumpArchiveData :: BCP is not working. Restart the product to continue the file processing. :: ",3);//No I18N
				return;
			
			}
			// Startup files are queued before the pool exists; the loop then dispatches them
			// first, followed by the released held requests.
			doStartupArchiving();
			 try
			 {
					// The loop blocks on take and runs until an exception, such as an interrupt or
					// a rejected execute, ends it through the catch.
					executor = Executors.newFixedThreadPool(workerCount);
					while(true)
					{
				    	Properties archiveDetails = processingQueue.take();
				    	executor.execute(new DumpArchiveData(archiveDetails));
					}
			 }
			 catch(Exception exp)
			 {
				 exp.printStackTrace();
			 }
				 

		}
	    	
	    }
	 /**
	  * Task for a single archive file; dumpData may add DATAFILENAME to the shared fileProp for
	  * the LaMa and on-demand handlers.
	  */
	 class DumpArchiveData implements Runnable {
		 
		 final Properties fileProp;
		 
		 DumpArchiveData(Properties fileProp)
		 {
			 this.fileProp = fileProp;
		 }
		 
		public void run() 
		{
				
				// Polls every 5 seconds until the DB connection flag is true; an interrupted sleep
				// is logged and polling goes on.
				while(!NmsUtil.isDBConnectionAlive){
					OpManagerLogger.EE_ARCHIVELOG.log("NOCMonitorsDataHandler :: DumpArchiveData :: DB Connection is not alive. Waiting for DB connection to continue the file processing. :: NmsUtil.isDBConnectionAlive="+NmsUtil.isDBConnectionAlive+" :: file :: "+ fileProp,3);//No I18N
					try {
						 Thread.sleep(5000);
					} catch (Exception e) {
						OpManagerLogger.EE_ARCHIVELOG.fail("NOCMonitorsDataHandler :: DumpArchiveData :: Exception occurred. ", e);//No I18N
					}
				}
				dumpData(fileProp);
			
		}
		
	 }
	    
	@Override
	public int getModuleID() 
	{
		return MODULEID;
	}

	/**
	 * Routes a request to the holding queue during the startup scan and to the processing queue
	 * after it. The Properties need the fileName, zipFileName and regionID keys that dumpData
	 * reads.
	 */
	public void setRequest(Properties zipFileMeta) 
	{
		if(processingStartupArchive)
		{
			incomingQueue.add(zipFileMeta);
		}
		else
		{
		processingQueue.add(zipFileMeta);
		}
		
	}

	/**
	 * Requests arriving as a DataObject are only acknowledged; no data is processed for them.
	 */
	@Override
	public Properties setRequest(DataObject dataObj) 
	{
		return EEFrameworkUtil.sendACKResponse();
	}
	

	
	private void dumpData(Properties fileProp) 
	{
		
		// Starts as true, so a branch that sets no result (the on-demand handler) counts as
		// success unless it throws.
		boolean dataPersisted = true;
		String errorMessage = null;
		String fileName = fileProp.getProperty("fileName");//No I18N 
		String zipFileName = fileProp.getProperty("zipFileName");//No I18N
		String probeID = fileProp.getProperty("regionID");//No I18N

		String unZipDir = FileHandler.getFilePath("archivedata"+File.separator+"unzip"+File.separator+probeID);
		String zipDir = FileHandler.getFilePath("archivedata"+File.separator+"zip"+File.separator+probeID);
		String unProcessedDir = FileHandler.getFilePath("archivedata"+File.separator+"unprocessed"+File.separator+probeID);
		
		FileHandler zipFileHandler = new FileHandler(zipFileName);
		FileHandler unProcessedHandler = new FileHandler(unProcessedDir);
		FileHandler unZipHandler = new FileHandler(unZipDir);
		FileHandler zipHandler = new FileHandler(zipDir);
		// fileName must contain ".zip". Without it, indexOf gives -1, substring throws outside the
		// try below, and the task ends with the zip left in place.
		fileName = fileName.substring(0, fileName.indexOf(".zip"));//No I18N
		StringTokenizer st = new StringTokenizer(fileName,",");//No I18N
		
		String lookupTableName = null;
		String startTime = null;
		String endTime = null;
		String tableName = null;
		// "A,100,200.zip" gives lookup A, start 100 and end 200 (archive path). "X_Y.zip" gives
		// tableName "X_Y" (non-archive path). With two tokens only the first one is used, as
		// tableName.
		if(st.countTokens() > 2)
		{
			lookupTableName = (String)st.nextElement();
			startTime = (String)st.nextElement();
			endTime = (String)st.nextElement();
		}
		else
		{
			tableName = (String)st.nextElement();
		}
		// Commas are removed: "A,100,200" becomes unZipDir/A100200.
		String dataFileName = unZipDir + File.separator + fileName.replace(",", "");//No I18N
		File dataFile = new File(dataFileName);
		//security check for unzipping
		try
		{
		    String canonicalDestinationDirPath = unZipHandler.getCanonicalPath();
		    String canonicalDestinationfilePath = dataFile.getCanonicalPath();
		    // The data file's canonical path must lie under the region's unzip folder. Otherwise
		    // it is deleted and the method returns without touching the zip. If the canonical path
		    // cannot be computed, that is only logged and processing goes on.
		    if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
		        OpManagerLogger.EE_ARCHIVELOG.log("Entry is outside of the target directory: : "+dataFileName+"  deleting the file", 3);//No I18N
		    	try
		    	{
		    		 	if(!dataFile.delete())
		    		 	{
		    		 		dataFile.deleteOnExit();
		    		 	}
		    	}
		    	 catch(Exception e)
						{
		    		 	}
		    	return;
		      
		    }
		}
		catch(Exception e)
		{
			 OpManagerLogger.EE_ARCHIVELOG.fail("Issue with canonical path", e);//No I18N
		}
		try
		{
		    String canonicalZipDirPath = zipHandler.getCanonicalPath();
		    String canonicalZipFileNameFilePath = zipFileHandler.getCanonicalPath();
		    // The zip must lie under the region's zip folder; otherwise the method returns and the
		    // zip is left where it is.
		    if (!canonicalZipFileNameFilePath.startsWith(canonicalZipDirPath + File.separator)) {
		        OpManagerLogger.EE_ARCHIVELOG.log("Entry "+zipFileName+" is outside of the target directory !! ", 3);//No I18N 
		        return;
		    }
		}
		catch(Exception e)
		{
			 OpManagerLogger.EE_ARCHIVELOG.fail("Issue with canonical path", e);//No I18N
		}
		try
		{
			if(!unZipHandler.exists())
			{
			unZipHandler.mkdirs();
			}
			if(!unProcessedHandler.exists())
			{
			unProcessedHandler.mkdirs();
			}
			unZipDataFile(zipFileHandler,dataFile);
			// Checked in this order: LaMa files, on-demand files in lite-mode central, files with
			// no time frame, then archive files.
			if(dataFileName.contains("LaMa_") && fileProp.containsKey("LaMaLookupTableName"))
			{
				LamaLogger.printLog(4,"Archiver ::entered DumpFile.LaMaCheck :"+dataFileName);
				fileProp.setProperty("DATAFILENAME",dataFileName);
				dataPersisted = LaMaArchiver.getInstance().dumpDataInCentral(fileProp,dataPersisted);
			}
			else if(EEFrameworkUtil.isLiteModeCentral() && fileProp.containsKey("REQUESTID") && dataFileName.contains("OnDemandFiles_")){
					fileProp.setProperty("DATAFILENAME",dataFileName);
					ProbeRequestFilesHandler.getInstance().handleProbeRequestFile(fileProp);
			}
			else if(lookupTableName == null)
			{
 				// Cuts through the first underscore: "X_Y" becomes "Y". With no underscore,
 				// indexOf gives -1 and the whole name is kept.
 				tableName = tableName.substring(tableName.indexOf("_")+1);
				OpManagerLogger.EE_ARCHIVELOG.log("NON-ARCHIVE PROCESSING : Data processing into "+ tableName +" from " + dataFileName,3);//No I18N
				if(tableName.equals("WLCRogueAPDetails"))
				{
					WLCTopoUtil.getInstance().loadDataFromFileInCentral(dataFileName);
				}
				else
				{
					DBDumpUtil.getInstance().loadDataFromFile(dataFileName,tableName,DBDumpUtil.COLUMN_SEPERATOR,null,null,null);
				}
				if(tableName.equals("PolledData"))
				{
					// After a PolledData load, the probe's polled data in central is disabled,
					// looked up by the probe's start ID.
					DBDumpUtil.getInstance().disableProbePDsInCentral((new Long(RegionalServerHandler.getInstance().getProbeStartid(probeID)) ));
				}
				// A data file still present after the load is treated as not loaded, and the zip
				// goes to unprocessed.
				if(dataFile.exists())
				{
					OpManagerLogger.EE_ARCHIVELOG.log("NON-ARCHIVE FAILED : No Table loaded hence moving this file to unprocessed folder",3); //No I18N
					dataPersisted = false;    //No I18N 
				}
				
			}
			else
			{
				// A start or end time that is not a number throws NumberFormatException here,
				// which the catch below records as a failure.
				tableName = getTable(lookupTableName,Long.parseLong(startTime),Long.parseLong(endTime));
				if(tableName == null)
				{
					OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE FAILED : No Table present in the Metatable for the Timeframe : "+dataFileName, 3);//No I18N
					dataPersisted = false;
				}
				else
				{
					dataPersisted =  DBDumpUtil.getInstance().dumpArchiveDataToDB(dataFileName,tableName,lookupTableName,probeID);
				}
			}
			}
		catch(Exception e)
		{
			String error = e.getMessage();
			// Any exception marks the file as failed; only messages containing "Dump Failed :" are
			// kept in errorMessage.
			if(error != null && error.contains("Dump Failed :"))
			{
				errorMessage = error;
			}
			OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while processing archived data from Probe : "+probeID,e);
			dataPersisted = false;
			
		}
		finally
		{
			// On success the zip and the data file are deleted. On failure the data file is
			// deleted and the zip is moved to the region's unprocessed folder under its original
			// name.
			if(dataPersisted)
			{
				zipFileHandler.delete();
				dataFile.delete();
			}
			else 
			{
				dataFile.delete();
				OpManagerLogger.EE_ARCHIVELOG.fail("ARCHIVE FAILED : Dump archive data file : "+ dataFileName +" deleted",null); //No I18N
				OpManagerLogger.EE_ARCHIVELOG.fail("ARCHIVE FAILED : Moving zipFile : "+ zipFileName +" to unprocessed",null); //No I18N
				
				zipFileHandler.renameTo(new FileHandler(unProcessedDir.replace('\\','/') + File.separator + fileProp.getProperty("fileName")).getFile()); //No I18N
			}
		}
		
	}
	
	/**
	 * The same limit of 100,000,000 bytes applies to the zip's own size and to the total bytes
	 * extracted; maxFile of 1 allows a single entry.
	 */
	private long maxBufferSize = 100000000L;
	private int maxFile = 1;
	
	private void unZipDataFile(FileHandler zipFileHandler,File dataFile) throws Exception
	  {
		InputStream fis  = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos =null;
		
		try
		  {
		    // The size is taken through a java.io.File cast and checked before anything is read.
		    long fileSize = ((File)zipFileHandler.getFile()).length();
		    if(fileSize > this.maxBufferSize)
		    {
		      OpManagerLogger.EE_ARCHIVELOG.fail("ARCHIVE FAILED : File Size is too big to process."+" File Name : "+zipFileHandler.getName()+
		        "File Size : "+fileSize, null);
		      throw new IllegalStateException("SecurityViolation : File Size is too big to process");
		    }
		   
		    fis =  zipFileHandler.getInputStream();
		    zis = new ZipInputStream(new BufferedInputStream(fis));
		    int entries = 0;
		    long total = 0L;
		    
		    ZipEntry entry;
		    while((entry = zis.getNextEntry()) != null)
		    {
		      entries++;
		      // A second entry in the zip throws before anything is written for it.
		      if(entries > this.maxFile) {
		        throw new IllegalStateException(
		          "SecurityViolation : Too many files to unzip.");
		      }
		      byte[] data = new byte[BUFFER];
		      // Every entry would write to the same data file, which is why only one is allowed.
		      fos = new FileOutputStream(dataFile);
			  bos = new BufferedOutputStream(fos,BUFFER);
			  int count;
		      // total is counted across entries and checked before each read; going past the limit
		      // throws, while reaching it exactly ends the loop with no error.
		      while ((total < this.maxBufferSize) && ((count = zis.read(data,0,BUFFER)) != -1))
		      {
		        bos.write(data, 0, count);
		        total += count;
		        if(total > this.maxBufferSize) {
		          throw new IllegalStateException(
		            "SecurityViolation : File being unzipped is too big.");
		        }
		      }
		      bos.flush();
		    }
		    bos.close();
			fos.close(); 
			
		  }
		  catch (Exception e)
		  {
		   throw e;
		  }
		  finally
		  {
		    // Streams are closed here whether or not unzipping worked; close errors are printed
		    // and not rethrown.
		    try
		    {
		      if(fis != null)
		      {
		    	  fis.close();
		      }
		      if(bos != null)
		      {
		    	  bos.close();
		      }
		      if(zis != null)
		      {
		    	  zis.close();
		      }
		      if(fos != null)
		      {
		      fos.close();
		      }
		    }
		    catch (Exception e)
		    {
		      e.printStackTrace();
		    }
		  }
			
		}
	
	/**
	 * Returns the archive table name for a lookup table and time frame, or null when MetaTable has
	 * no matching row.
	 */
	private String getTable(String lookupTable,long startTime,long endTime) throws DataAccessException
	{
		
		String suffix = null;
		// "If" names are split at the first underscore: "IfA_B" gives lookup "IfA" and suffix "B".
		if(lookupTable.startsWith("If"))//No I18N
		{
			int index = lookupTable.indexOf("_");//No I18N	
			suffix = lookupTable.substring(index + 1);
			lookupTable = lookupTable.substring(0,index);
		}
		
		SelectQuery sq = new SelectQueryImpl(new Table("MetaTable"));//No I18N
		sq.addSelectColumn(new Column("MetaTable","ID"));//No I18N
		sq.addSelectColumn(new Column("MetaTable","ARCHIVETABLENAME"));//No I18N
		// Matches rows with this lookup name whose range overlaps the request: FROMTIME before
		// endTime and (ENDTIME after startTime or ENDTIME equal to -1, an open-ended row).
		sq.setCriteria(new Criteria(new Column("MetaTable","LOOKUPTABLENAME"),lookupTable,QueryConstants.EQUAL)//No I18N
				.and(new Criteria(new Column("MetaTable","FROMTIME"),new Long(endTime),QueryConstants.LESS_THAN)//No I18N
						.and(new Criteria(new Column("MetaTable","ENDTIME"),new Long(startTime),QueryConstants.GREATER_THAN)//No I18N
								.or(new Criteria(new Column("MetaTable","ENDTIME"),new Long(-1),QueryConstants.EQUAL)))));//No I18N
		// Sorted by ascending FROMTIME, so the earliest overlapping row is the one used.
		sq.addSortColumn(new SortColumn ("MetaTable", "FROMTIME", true));//No I18N

		try
		{
			com.adventnet.persistence.DataObject metaDO = DataAccess.get(sq);
			Iterator it = metaDO.getRows("MetaTable");//No I18N
			if(it.hasNext())
			{
			 String archiveTableName = (String)((Row)it.next()).get("ARCHIVETABLENAME");//No I18N
			 // For the listed lookups the lookup name is put in front: "DownTime" with "T1" gives
			 // "DownTimeT1". For "If" names the parts are joined and upper-cased: "IfA", "B", "t1"
			 // gives "IFAB_T1". Any other lookup uses the stored name unchanged.
			 if(lookupTable.startsWith("ElementAvailability") || lookupTable.equals("DownTime")
					 || lookupTable.equals("DependentUnavailable") || lookupTable.equals("ParentDown") 
					 || lookupTable.equals("OnHold") || lookupTable.equals("OnMaintenance"))
			 {
				 archiveTableName = lookupTable + archiveTableName;
			 }
			 else if(lookupTable.startsWith("If"))
			 {
				 archiveTableName = (lookupTable + suffix + "_" +archiveTableName).toUpperCase();
			 }
		 	 return archiveTableName;
			}
			else
			{
				return null;
			}
		}
		catch (DataAccessException dae)
		{
			OpManagerLogger.EE_ARCHIVELOG.fail("Problem while getting archive table name for : " + lookupTable, dae);	//No I18N
			// Rethrown after logging, so dumpData's catch marks the file as failed and moves its
			// zip to unprocessed.
			throw new DataAccessException("Problem while getting archive table name for : " + lookupTable, dae);//No I18N
		}
	
	}

	@Override
	public void shutDown() 
	{
		// After the pool is shut down, tasks already submitted still run. Any later execute from
		// the dispatcher is rejected, which ends its loop through the catch.
		SPPNOCHandler.getInstance().deRegister(MODULEID);
		dataHandler = null;
		if(executor != null)
		{
			executor.shutdown();
		}
	}
}
