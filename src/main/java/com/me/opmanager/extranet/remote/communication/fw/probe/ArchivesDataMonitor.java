/*
 * Tracks names of files under communication/archivedata/archives and
 * communication/archivedata/data that could not be deleted, and retries deleting them every hour.
 * Pending names are loaded at construction from archives.txt and data.txt; each scheduled run
 * deletes the files still present, keeps the names whose delete failed, and rewrites or removes
 * the matching list file. addToArchiveMonitor and addToDataMonitor queue a name and start a
 * single-thread scheduler when none is running, and run shuts it down and clears it once both
 * queues are empty. shutdown stops scheduling and saves the pending names.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ArchivesDataMonitor extends Thread{
    
    /**
     * Names pending deletion in the archives folder; run replaces the whole queue with the names
     * that are still left.
     */
    private LinkedBlockingQueue<String> archiveMonitor = new LinkedBlockingQueue<>();
    /**
     * Names pending deletion in the data folder, handled the same way as the archives queue.
     */
    private LinkedBlockingQueue<String> dataMonitor = new LinkedBlockingQueue<>();
    /**
     * Set when a schedule starts and reset to null by run once both queues are empty or by
     * shutdown; the add methods test it for null to decide whether to start a new one.
     */
    private ScheduledExecutorService archiveDataFoldersMonitorScheduler=null;
    private static ArchivesDataMonitor adm = null;
    
    public static synchronized ArchivesDataMonitor getInstance() {
        if (adm == null) {
            adm = new ArchivesDataMonitor();
        }
        return adm;
    }
    
    /**
     * Scheduling starts at once, with the first run after zero delay, only when a saved list file
     * holds at least one name.
     */
    private ArchivesDataMonitor() {
        String path = FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "archives.txt");
        File archiveDirList = (File)new FileHandler(path).getFile();
        
        path = FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "data.txt");
        File dataDirList = (File)new FileHandler(path).getFile();
        
        setArchiveMonitor(checkAndAddFromFile(archiveDirList));
        setDataMonitor(checkAndAddFromFile(dataDirList));
        
        if (!getArchiveMonitor().isEmpty() || !getDataMonitor().isEmpty())
        {
            archiveDataFoldersMonitorScheduler= Executors.newSingleThreadScheduledExecutor();
            archiveDataFoldersMonitorScheduler.scheduleAtFixedRate(this, 0, 1, TimeUnit.HOURS);
        }
    }
    
    /**
     * Each line is one file name; a missing or empty file gives an empty queue, and a read error
     * is logged and keeps the names read so far. hasNext stops at trailing blank lines, but a
     * blank line followed by more names is kept as an empty name.
     */
    public synchronized LinkedBlockingQueue<String> checkAndAddFromFile(File file){
        LinkedBlockingQueue<String> li = new LinkedBlockingQueue<>();
        
        if (file.exists())
        {
            try(Scanner in = new Scanner(file)){
                while (in.hasNext())
                {
                    String str = in.nextLine();
                    li.add(str);
                }
            }
            catch (Exception ex)
            {
                OpManagerLogger.DISTERR.fail("ERROR in reading Monitor file" + file.getName(), ex);
            }
        }
        return li;
    }

    @Override
    public void run()
    {
        if (!getArchiveMonitor().isEmpty()) {
            setArchiveMonitor(checkAndDeleteFiles(getArchiveMonitor(),"archives"));
        }

        if (!getDataMonitor().isEmpty()) {
            setDataMonitor(checkAndDeleteFiles(getDataMonitor(),"data"));
        }
        // The emptiness test and the clearing of the scheduler run under the instance lock, so the
        // add methods cannot read the scheduler between these two steps.
        synchronized (this) {
            if (getArchiveMonitor().isEmpty() && getDataMonitor().isEmpty()) {
                archiveDataFoldersMonitorScheduler.shutdown();
                // cleared so that later additions start a new scheduler
                archiveDataFoldersMonitorScheduler = null;
            }
        }
    }

    /**
     * Works on a copy, so the queue passed in is left unchanged. Missing files are dropped,
     * deleted files are dropped, and undeletable ones are kept; on any exception the original
     * queue is returned and its list file is not rewritten.
     */
    public synchronized LinkedBlockingQueue<String> checkAndDeleteFiles(LinkedBlockingQueue<String> filesList, String dirName)
    {
        LinkedBlockingQueue<String> toRet = new LinkedBlockingQueue<>();

        String path = null;

        LinkedBlockingQueue<String> filesListCopy = new LinkedBlockingQueue<>(filesList);
        try
        {
            while (!filesListCopy.isEmpty()) {
                String str = filesListCopy.take();
                
                path = FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + dirName + File.separator + str);
                FileHandler file = new FileHandler(path);
                
                if (file.exists()) {
                    if (!file.delete()) {
                        OpManagerLogger.DISTOUT.log("RegionalWriteThread :: File " + str + " is not deleted",3);
                        toRet.add(file.getName());
                    } else {
                        OpManagerLogger.DISTOUT.log("RegionalWriteThread :: File " + str + " is deleted",3);
                    }
                } else {
                    OpManagerLogger.DISTOUT.log("RegionalWriteThread :: File " + str + "  does not exist removed from cache",3);
                }
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.DISTERR.fail("Exception in checkAndDeleteFiles ", ex);
            toRet.clear();
            return filesList;
        }
        writeFileNamestoFile(toRet, dirName);
        return toRet;
    }
    
    /**
     * Rewrites dirName.txt with one name per line; an empty queue deletes that file instead, so
     * the next startup loads nothing for that folder.
     */
    public synchronized void writeFileNamestoFile(LinkedBlockingQueue<String> filesList, String dirName)
    {
        String path = FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + dirName + ".txt");
        if (!filesList.isEmpty()) {
            File dirList = (File)new FileHandler(path).getFile();
            try(FileWriter writer = new FileWriter(dirList))
            {
                for (String str: filesList) {
                    writer.write(str + System.lineSeparator());
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        } else {
            FileHandler dirList = new FileHandler(path);
            if (dirList.exists()) {
                dirList.delete();
            }
        }
    }

    public synchronized boolean checkArchiveMonitor(String fileName)
    {
        if (getArchiveMonitor().contains(fileName)) {
            return true;
        }
        return false;
    }

    public synchronized boolean checkDataMonitor(String fileName)
    {
        if (getDataMonitor().contains(fileName)) {
            return true;
        }
        return false;
    }

    /**
     * No duplicate check is made, so a name added twice is queued twice; a new scheduler runs its
     * first pass immediately.
     */
    public synchronized void addToArchiveMonitor(String fileName)
    {
        OpManagerLogger.DISTOUT.log("RegionalWriteThread :: ZipFile " + fileName + " unable to delete the file. Hence added to the cache",3);
        getArchiveMonitor().add(fileName);

        if (archiveDataFoldersMonitorScheduler == null)
        {
            archiveDataFoldersMonitorScheduler= Executors.newSingleThreadScheduledExecutor();
            archiveDataFoldersMonitorScheduler.scheduleAtFixedRate(this, 0, 1, TimeUnit.HOURS);
        }
    }

    public synchronized void addToDataMonitor(String fileName)
    {
        OpManagerLogger.DISTOUT.log("RegionalWriteThread :: datafile " + fileName + " unable to delete the file. Hence added to the cache",3);
        getDataMonitor().add(fileName);

        if (archiveDataFoldersMonitorScheduler == null)
        {
            archiveDataFoldersMonitorScheduler= Executors.newSingleThreadScheduledExecutor();
            archiveDataFoldersMonitorScheduler.scheduleAtFixedRate(this, 0, 1, TimeUnit.HOURS);
        }
    }

    public synchronized LinkedBlockingQueue<String> getArchiveMonitor()
    {
        return archiveMonitor;
    }

    public synchronized void setArchiveMonitor(LinkedBlockingQueue<String> monitor)
    {
        this.archiveMonitor = monitor;
    }

    public synchronized LinkedBlockingQueue<String> getDataMonitor()
    {
        return dataMonitor;
    }

    public synchronized void setDataMonitor(LinkedBlockingQueue<String> monitor)
    {
        this.dataMonitor = monitor;
    }

    /**
     * Only non-empty queues are written, so a list file is left as it is on disk when its queue is
     * empty.
     */
    public synchronized void shutdown()
    {
        if (archiveDataFoldersMonitorScheduler != null)
        {
            archiveDataFoldersMonitorScheduler.shutdown();
        }

        archiveDataFoldersMonitorScheduler = null;

        if (!getArchiveMonitor().isEmpty()) {
            writeFileNamestoFile(getArchiveMonitor(), "archives");
        }

        if (!getDataMonitor().isEmpty()) {
            writeFileNamestoFile(getDataMonitor(), "data");
        }
    }
}
