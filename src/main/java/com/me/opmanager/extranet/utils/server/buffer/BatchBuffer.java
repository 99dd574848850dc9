/*
 * Batches added objects in memory and serializes each full batch as a Vector to a numbered file
 * BUF<n>.dmp in the buffer directory. If the file write keeps failing, the batch goes to an
 * EEDBHandler, when one was chosen from the directory name. Two counters mark the oldest unread
 * file (start) and the next file number to write (end). getNextBatch reads the file at the start
 * counter, and the caller then calls deleteFirst to remove it and move the counter on. On
 * construction, rows held in the database are moved back into files, and the directory is scanned
 * to rebuild both counters.
 */
package com.me.opmanager.extranet.utils.server.buffer;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.ack.EEACKHandler;
import com.me.opmanager.itomee.fw.ack.EEDataRequestStatusCache;
import com.me.opmanager.itomee.fw.dbbuffer.EEDBHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class BatchBuffer extends Buffer
   {
   /**
    * Number of queued objects that triggers a file write in add; values of zero or less become 50.
    */
   private int qSize;
   /**
    * Number of the oldest unread data file; a batch is pending while this is below
    * dataFilesEndCount.
    */
   private int dataFilesStartCount=0;
   /**
    * Number for the next file to write, so end minus start is the count of pending files.
    */
   private int dataFilesEndCount=0;
   private String fileName;
   private File dataIDFile;
   private File directory;
   private Vector inMemoryQ;
   /**
    * Data ids recorded by add, sent to EEACKHandler with the name of the file their batch was
    * saved to.
    */
   private Vector inMemoryQDataIDs;
   /**
    * Set only by close; once set, add rejects objects and getNextBatch returns null.
    */
   private boolean freezeQ=false;
   private EEDBHandler dbHandle=null;

   public BatchBuffer(String bufferDir,int qSize,String dataIDFileName)
      {
	  intialize(bufferDir,qSize);
	  dataIDFile = new File(bufferDir+File.separator+dataIDFileName);
	  FileHandler dataIDFileHandler = new FileHandler(bufferDir+File.separator+dataIDFileName);
	  // An end count of 0 means the directory scan found no BUF files, so numbering resumes from
	  // the count that close saved; start is set to the same value, so nothing is pending.
	  if((dataFilesEndCount==0) && dataIDFileHandler.exists())
		  {
		  Vector v = loadFromFile(dataIDFile,true);
		  if(v!=null)
			  {
			  // The id file holds a Vector whose first element is the end count written by close.
			  dataFilesEndCount = ((Integer) v.remove(0)).intValue();
			  dataFilesStartCount = dataFilesEndCount;
			  }
		  }
      }


   /**
    * Creates a BatchBuffer using the Buffer Directory and the initial qSize of the data queue.
    * @param bufferDir Buffer Directory
    * @param qSize Next batch size
    */
   public BatchBuffer(String bufferDir,int qSize)
      {
	  intialize(bufferDir,qSize);
      }

   private void intialize(String bufferDir,int qSize)
	   {
	   // A qSize of zero or less falls back to 50.
	   if(qSize>0)
		{
		this.qSize = qSize;
	    }
	   else
	    {
	    this.qSize=50;
	    }
	  inMemoryQ=new Vector(qSize);
	  inMemoryQDataIDs=new Vector(qSize);
	  directory = new File(bufferDir);
	  FileHandler fHandle = new FileHandler(bufferDir);
	  if(!fHandle.isDirectory())
		{
		  try
		  {
			  fHandle.mkdirs();
		  }
		  catch(Exception ex)
		  {
			  ex.printStackTrace();
		  }
		}
	  if(!fHandle.exists())
	    {
	    throw new IllegalArgumentException("Buffer Directory does not exist " +bufferDir);
	    }
	  // The DB fallback is picked from the directory name; a directory matching none of the three
	  // names has no fallback, and failed saves then lose or keep data as each caller decides.
	  if(bufferDir.contains("highpriority"))
	   {
	   String[] args = {"HP"};
	   dbHandle=EEDBHandler.createDBHandler("BUFFER_DATA",args);
	   }
	  else if(bufferDir.contains("lowpriority"))
	   {
	   String[] args = {"LP"};
	   dbHandle=EEDBHandler.createDBHandler("BUFFER_DATA",args);
	   }
	  else if(bufferDir.contains("communication"))
	   {
	   String[] dirs = bufferDir.split("communication");
	   int len = dirs.length-1;
	   // The probe name is the text after the last "communication", with its first character (the
	   // separator) dropped: ".../communication/p1" splits into ".../" and "/p1", which gives
	   // "p1".
	   String probeName = dirs[len].substring(1,(dirs[len].length()));	   
	   String [] args = {probeName};
	   dbHandle=EEDBHandler.createDBHandler("NOC_BUFFER_DATA",args);
	   }
	  
	  if(dbHandle!=null)
	  {
		  // Database rows are written back to files before resetFileCounts runs, so the scan
		  // includes them in the counters.
		  switchDataToFiles();
	  }
	  
	  fileName="BUF";
	  resetFileCounts();     
	   }

   public synchronized boolean add(Object obj)
	   {
	   return add(obj,null);
       }

   public synchronized boolean add(Object obj,String dataID)
      {
      // A frozen buffer rejects the object; it is not queued.
      if(freezeQ)return false;
      inMemoryQ.add(obj);
      // Ids are recorded only when given, so the id list can be shorter than the queue.
      if(dataID!=null)
       {
       inMemoryQDataIDs.add(dataID);
       }
      if((inMemoryQ.size()>0) && (inMemoryQ.size()>=qSize))
	   {
	    int tryCount = 0;
	    // The write file number is taken, and the end count advanced, before it is known whether
	    // the save succeeds.
	    File file = getNextWriteFile();
	    while( (!saveToFile(inMemoryQ,file) && tryCount < 5))
		{
		tryCount++;
		}
	    if(tryCount == 5)
		  {
		  // If the database write also fails, the queue is not cleared, so the next add retries
		  // the whole batch under a new file number.
		  if(dbHandle==null)return false;
		  OpManagerLogger.DISTOUT.log("DB Buffer add() - adding data to DB :: "+ file.getName() , 4);
		  if(!dbHandle.addData(inMemoryQ,file.getName()))return false;
		  if(inMemoryQDataIDs.size()>0)
		   {
		   EEACKHandler.getInstance().updateStatus(new ArrayList(inMemoryQDataIDs), file.getName());
		   inMemoryQDataIDs.removeAllElements();
		   }
		  }
	    inMemoryQ.removeAllElements();
	   }      
      return true;
      }

   /**
    * Not supported for batch buffers.
    */
   public Object get()
	   {
	   throw new UnsupportedOperationException("Allowed only for Buffers of type NORMAL");
       }


   public synchronized int transferData()
	   {
	   // Flushes a partial batch, so objects below the qSize threshold become readable as a file.
	   if(inMemoryQ.size()>0)
	   {
		   File file = getNextWriteFile();	  
		   if(saveToFile(inMemoryQ,file))
		    {
		    inMemoryQ.removeAllElements();
		    }
		   else if(dbHandle!=null && dbHandle.addData(inMemoryQ, file.getName()))
			{
			   OpManagerLogger.DISTOUT.log("DB Buffer transferData() - adding data to DB :: "+ file.getName() , 4);
			   inMemoryQ.removeAllElements();
			   // Returns 0 after a database fallback, not the pending file count.
			   return 0;
			}
	   }
	       return dataFilesEndCount-dataFilesStartCount;
   }


   public int readFileCount()
      {
      return dataFilesStartCount;
      }

   
   /**
    * Skips the current read file without deleting it; loadFromFile uses this when a file is
    * missing on disk and in the database.
    */
   public void updateReadFileCount()
   {
		dataFilesStartCount++;
   }
   
   /**
    * Returns the next batch of objects stored in the buffer.
    * The next batch may correspond to the first 'X' items where 'X' is the capacity of the buffer per file.
    * @return Batch of objects stored in the buffer.
    */
   public synchronized Vector getNextBatch()
      {
      if(freezeQ)
       {
       return null; // return null if the Q is frozen
       }

      Vector out=null;
      if(dataFilesEndCount>dataFilesStartCount)
	      {
	      // Reading does not move the start counter; the caller must call deleteFirst after
	      // handling the batch, or the same file is read again.
	      out=(loadFromFile(getNextReadFile()));
	      // A disconnected share returns null and leaves the counters unchanged, so the same file
	      // is tried on the next call.
	      if((out==null) && FileHandler.isNetworkShareDisconnected())
		      {
		      return null;
	          }

	      // Each failed load moves past the bad file, either through updateReadFileCount for a
	      // missing file or deleteFirst for an unreadable one, until a file loads or none are
	      // left.
	      while((out==null) && (dataFilesEndCount>dataFilesStartCount))
		      {
	          out=(loadFromFile(getNextReadFile()));
	          if((out==null) && FileHandler.isNetworkShareDisconnected())
		          {
		          return null;
		          }
		      }
	      if(out==null)
	         {
	         // When every pending file failed, the in-memory queue is handed out instead and
	         // replaced with a new empty Vector.
	         out=inMemoryQ;
	         inMemoryQ=new Vector(qSize);
	         if(out.size()==0)
	        	 {
	        	 return null;
	        	 }
	        }
	    }
      else
	      {
	      if(inMemoryQ.size()==0)return null;
	      out=inMemoryQ;
	      inMemoryQ=new Vector(qSize);
	      }
       return out;
      }


   /**
    * This method closes the buffer.
    */
   public synchronized void close()
      {
      // Freezing happens first, so no add can slip in while the remaining objects are saved.
      freezeQ=true;
      File file;
      if(inMemoryQ.size()>0)
	      {
	      file= getNextWriteFile();
	      if(!saveToFile(inMemoryQ,file))
		      {
		      if(dbHandle!=null)
		       {
		       OpManagerLogger.DISTOUT.log("DB Buffer Close() -adding data to DB :: "+file.getName() , 4);
		       dbHandle.addData(inMemoryQ,file.getName());
		       }
		      }
	      }
      inMemoryQ.removeAllElements();
      Vector v = new Vector();
      // The saved end count is read back by the three-argument constructor to resume numbering.
      v.add(new Integer(dataFilesEndCount));
      saveToFile(v,dataIDFile);
      }


  /**
    * This method returns true if buffer is empty, otherwise returns false.
    * @return The buffer status.
    */
   public synchronized boolean isEmpty()
      {
      return (((dataFilesEndCount==dataFilesStartCount) &&(inMemoryQ.size()==0))?true:false);
      }



   private synchronized File getNextWriteFile()
      {
      // For example, with end count 3 this returns BUF3.dmp and the counter becomes 4.
      File file=new File(directory,fileName+dataFilesEndCount+".dmp");
      dataFilesEndCount++;
      return file;
      }

   private File getNextReadFile()
      {
      return new File(directory,fileName+dataFilesStartCount+".dmp");
      }

   private synchronized boolean saveToFile(Vector  persistV,File file)
      {
      OutputStream fout=null;
      ObjectOutputStream out=null;

      try
	      {
	      	String fileName = NmsWrapperUtil.smbFileFormat(file.toString());
	      	FileHandler fHandle = new FileHandler(fileName);
	      	// Writing is skipped only when getSharedFileType does not return 3, the share is
	      	// reported disconnected and the file does not yet exist.
	      	if(fHandle.getSharedFileType(fileName) != 3 && FileHandler.isNetworkShareDisconnected() && !fHandle.exists())
	      	{
	      		return false;
	      	}
		    fout=new FileHandler(fileName).getOutputStream();
		    out=new ObjectOutputStream(fout);
	        out.writeObject(persistV);
	        out.flush();
	        // Recorded data ids are handed on with their file, then cleared, after any successful
	        // save, including the id-file save in close.
	        if(inMemoryQDataIDs.size()>0)
	         {
	         EEACKHandler.getInstance().updateStatus(new ArrayList(inMemoryQDataIDs), file.getName());
	         inMemoryQDataIDs.removeAllElements();
	         }
	       }
      catch(Exception e)
	      {
	      if(file!=null)
	      System.err.println("Unable to save state "+file.getName());
	      OpManagerLogger.DISTERR.fail("unable to save state :: " , e);
	      return false;
	      }
      finally
	      {
	      try
		      {
		      if(fout!=null)fout.close();
		      if(out!=null)out.close();
		      }
	      catch(Exception ex)
		      {
		      ex.printStackTrace();
		      }
	      }
      fout=null;
      out=null;
      return true;


      }

   private Vector  loadFromFile(File file)
      {
      
      return loadFromFile(file,false);

      }
   private Vector loadFromFile(File file,boolean dataIdFile)
   {

      InputStream fin=null;
      ITOMObjectInputStream oin=null;
      Vector persistV=null;
      try
	      {
	      String fileName = NmsWrapperUtil.smbFileFormat(file.toString());
	      fin=new FileHandler(fileName).getInputStream();
	      oin=new ITOMObjectInputStream(fin);
	      String [] classNames = {DataObject.class.getName(),Integer.class.getName(),Number.class.getName(),EEDataRequestStatusCache.class.getName() };
	      oin.setClassName(classNames);
	      persistV=(Vector)oin.readObject();
	      return persistV;
	      }
      catch(FileNotFoundException fe)
	    {
	      // A file missing on disk is looked up in the database under the same file name.
	      if(dbHandle!=null)
	       {
	       OpManagerLogger.DISTOUT.log("DB Buffer load from DB :: "+file.getName() , 4);
	       persistV=(Vector)dbHandle.getData(file.getName());
		   }
	      if(FileHandler.isNetworkShareDisconnected())
		      {
		      return null;
	          }
	      // A data file missing in both places is skipped by moving the start counter; the id file
	      // never moves it.
	      if((!dataIdFile) && (persistV==null))
	        {
	    	  updateReadFileCount();
	        }
	      return persistV;
	    }
      catch(Exception e)
	      {
	      e.printStackTrace();
	      try
		      {
		      if(oin!=null)oin.close();
		      if(fin!=null)fin.close();
		      }
	      catch(Exception ex)
		      {
		      ex.printStackTrace();
		      }
	      // unreadable file is dropped so the next one can be read
	      deleteFirst(dataIdFile);
	      // persistV is still null here, because it is set only when the read succeeds.
	      return persistV;
	      }
      finally
	      {
	      try
		      {
		      if(oin!=null)oin.close();
		      if(fin!=null)fin.close();
		      }
	      catch(Exception ex)
		      {
		      ex.printStackTrace();
		      }
	      }
      }

   public synchronized void deleteFirst()
      {
      deleteFirst(false); //Read files for data objects by default
      }
   public synchronized void deleteFirst(boolean dataIdFile)
      {
      String file=null;
      
      if(dataIdFile)
		  {
		  file = dataIDFile.toString();
		  }
	  else
		  {
		  file = getNextReadFile().toString();
		  }
      // Deletes the file at the start counter, or the id file, and for data files moves the start
      // counter.
      String fileName = NmsWrapperUtil.smbFileFormat(file);
      FileHandler fHandle = new FileHandler(fileName);
      if(fHandle.exists())
	      {
	      fHandle.delete();
	      if(!dataIdFile)
	    	  {
	    	  dataFilesStartCount++;
	    	  }
	      }
      else if(dbHandle!=null)
       {
       OpManagerLogger.DISTOUT.log("File not found in Shared Folder, hence DB Buffer delete the file :: "+fileName , 4);
       dbHandle.deleteData(fHandle.getName());
       // A data file absent from disk still moves the counter after its database row is deleted,
       // but only while files are pending; without a DB handler, nothing changes.
       if(!dataIdFile && (dataFilesEndCount>dataFilesStartCount))
  	  		{
  	  		dataFilesStartCount++;
  	  		}
       }
      }

   public synchronized void deleteFile(File file)
      {

	      // Deletes only the given file; the read and write counters are left unchanged.
	      FileHandler fileH = new FileHandler(NmsWrapperUtil.smbFileFormat(file.toString()));
	      if(fileH.exists())
	      {
	    	  fileH.delete();
	      }
      }

   public void resetFileCounts()
      {
      int min=-1,max=-1;

      String dirName = NmsWrapperUtil.smbFileFormatForDirectory(directory.toString());
      fileName=fileName.replace('\\','/');
      FileHandler fhandle =  new FileHandler(dirName);
      // The scan is skipped, and the counters left as they are, only when the share is
      // disconnected and getSharedFileType does not return 3.
      if((fhandle.getSharedFileType(dirName)!=3) && FileHandler.isNetworkShareDisconnected())
    	  {
    	  return;
    	  }
      String [] fileList = null;
      try
      {
          fileList = fhandle.list();
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
      fileName = NmsWrapperUtil.smbFileFormat(fileName);
      for(int i=0;((fileList!=null) && (i<fileList.length));i++)
	    {
	    if(fileList[i].startsWith(fileName))
		    {
		    // The number is the text between the "BUF" prefix and the four-character ".dmp"
		    // suffix.
		    String baseName=fileList[i].substring(fileName.length(),fileList[i].length()-4);

		    int currVal=Integer.parseInt(baseName);
		    if((currVal<=min) || (min==-1))
			    {
			    min=currVal;
		        }
		    if((currVal>=max) ||(max==-1))
			    {
			    // The end count is set one past the highest number: with BUF4.dmp and BUF7.dmp the
			    // start becomes 4 and the end becomes 8.
			    max=currVal+1;
		        }
		    }
	    }
      if(min!=-1)
		{
		dataFilesStartCount=min;
	    }
      if(max!=-1)
		{
		dataFilesEndCount=max;
	    }

	}
   private void switchDataToFiles()
   {
	   // Moves stored batches from the database into files named by each row's DATA_ID, deleting
	   // each row after its file is saved.
	   long dataCountInDB = dbHandle.getTotalDataCount();
	   int pageSize = 100;
	   int startIndex=1;
	   try
	   {
		   while(dataCountInDB > 0)
		   {
			   // startIndex stays at 1; saved rows are deleted, so a later page starts with the
			   // rows still left.
			   SelectQuery selectQ = (SelectQuery)dbHandle.getData(startIndex, pageSize);
			   com.adventnet.persistence.DataObject dObj = DataAccess.get(selectQ);
			   Iterator it = dObj.getRows(dbHandle.getTableName());
			   while (it.hasNext())
			   {
				   Row buffRow = (Row) it.next();
				   String fileName = String.valueOf(buffRow.get("DATA_ID"));
				   InputStream dataStream = ((InputStream) buffRow.get("DATA"));
				   Vector dataQueue = (Vector)dbHandle.getObjectData(dataStream);
				   File file = new File(directory, fileName);
				   if(saveToFile(dataQueue, file))
				   {
					   dbHandle.deleteData(fileName);
				   }
			   }
			   // The loop runs count / 100 pages, rounded up: 250 rows give 3 pages. An exception
			   // ends the move early.
			   dataCountInDB -= pageSize;
		   }
		   
	   }
	   catch(Exception e){e.printStackTrace();}
   }
   public int getPendingFilesCount() 
   {
	   return dataFilesEndCount-dataFilesStartCount;
   }
	
   }
