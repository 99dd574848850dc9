package com.me.opmanager.extranet.utils.server.buffer;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A first-in-first-out queue that survives a restart. Items are taken one at a time with get().
 * Items are kept in memory until qSize of them are queued; each such group is then written to a
 * numbered dump file "BUF<n>.dmp", and close() writes the rest. The file being read is rewritten
 * after each get(), so no item is lost or read twice across a restart.
 */
public class NormalBuffer extends Buffer
{
	private static final String FILE_PREFIX = "BUF";
	private final File directory;
	private final int qSize;
	private int readFileCount = 0;
	private int writeFileCount = 0;
	private Vector writeQ = new Vector();
	private Vector readQ = null;

	public NormalBuffer(String bufferDir, int qSize)
	{
		// A zero or negative qSize falls back to 50.
		this.qSize = qSize > 0 ? qSize : 50;
		this.directory = new File(bufferDir);
		FileHandler dir = new FileHandler(bufferDir);
		if(!dir.isDirectory())
		{
			dir.mkdirs();
		}
		// mkdirs' result is ignored; this check is what reports a directory that could not be
		// made.
		if(!dir.exists())
		{
			throw new IllegalArgumentException("Buffer Directory does not exist " + bufferDir);
		}
		// Picks up dump files left by an earlier run.
		resetFileCounts();
	}

	public synchronized boolean add(Object obj)
	{
		writeQ.add(obj);
		// If the save fails, the items stay in writeQ and the next add retries with the larger
		// group.
		if(writeQ.size() >= qSize && saveToFile(writeQ, getFile(writeFileCount)))
		{
			writeFileCount++;
			writeQ = new Vector();
		}
		return true;
	}

	public synchronized Object get()
	{
		// Empty or unreadable files are dropped here until one with items is found or the files
		// run out.
		while(readQ == null && readFileCount < writeFileCount)
		{
			readQ = loadFromFile(getFile(readFileCount));
			if(readQ.isEmpty())
			{
				dropReadFile();
			}
		}
		if(readQ == null)
		{
			// Memory is read only when no file is pending. Files always hold older items than
			// writeQ, so order is kept.
			return writeQ.isEmpty() ? null : writeQ.remove(0);
		}
		Object obj = readQ.remove(0);
		if(readQ.isEmpty())
		{
			dropReadFile();
		}
		else
		{
			// The file is rewritten after each get, so a restart does not hand out this item
			// again; the cost is a full rewrite per item.
			saveToFile(readQ, getFile(readFileCount));
		}
		return obj;
	}

	/**
	 * Takes up to qSize items off the queue.
	 */
	public synchronized Vector getNextBatch()
	{
		Vector batch = new Vector();
		while(batch.size() < qSize && !isEmpty())
		{
			batch.add(get());
		}
		// null rather than an empty Vector when nothing is queued.
		return batch.isEmpty() ? null : batch;
	}

	public synchronized void close()
	{
		if(!writeQ.isEmpty() && saveToFile(writeQ, getFile(writeFileCount)))
		{
			writeFileCount++;
			writeQ = new Vector();
		}
	}

	public synchronized boolean isEmpty()
	{
		return readQ == null && readFileCount >= writeFileCount && writeQ.isEmpty();
	}

	public synchronized int getPendingFilesCount()
	{
		return writeFileCount - readFileCount;
	}

	/**
	 * Rebuilds the read and write positions from the dump files in the directory.
	 */
	public synchronized void resetFileCounts()
	{
		int min = -1, max = -1;
		String[] files = new FileHandler(directory.toString()).list();
		for(int i = 0; files != null && i < files.length; i++)
		{
			if(files[i].startsWith(FILE_PREFIX) && files[i].endsWith(".dmp"))
			{
				// For example, "BUF3.dmp" gives 3; a non-numeric middle such as "BUFx.dmp" throws
				// NumberFormatException.
				int count = Integer.parseInt(files[i].substring(FILE_PREFIX.length(), files[i].length() - 4));
				min = (min == -1 || count < min) ? count : min;
				// The write position is one past the highest file. For BUF2 and BUF5 the positions
				// are read 2, write 6, and the missing 3 and 4 load empty and are dropped.
				max = Math.max(max, count + 1);
			}
		}
		// With no files, reading starts at the current write position, so nothing counts as
		// pending.
		readFileCount = min == -1 ? writeFileCount : min;
		writeFileCount = max == -1 ? writeFileCount : max;
		// Progress held in memory is dropped; the files are rewritten on each get, so they hold
		// the current state.
		readQ = null;
	}

	private void dropReadFile()
	{
		new FileHandler(getFile(readFileCount).toString()).delete();
		readFileCount++;
		readQ = null;
	}

	private File getFile(int count)
	{
		return new File(directory, FILE_PREFIX + count + ".dmp");
	}

	private boolean saveToFile(Vector items, File file)
	{
		try(OutputStream fout = new FileHandler(file.toString()).getOutputStream(); ObjectOutputStream out = new ObjectOutputStream(fout))
		{
			out.writeObject(items);
			return true;
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to save buffer file " + file.getName(), e);
			return false;
		}
	}

	/**
	 * A missing or unreadable file gives an empty queue, so get() drops it.
	 */
	private Vector loadFromFile(File file)
	{
		try(InputStream fin = new FileHandler(file.toString()).getInputStream(); ITOMObjectInputStream in = new ITOMObjectInputStream(fin))
		{
			in.setClassName(new String[] {Vector.class.getName(), DataObject.class.getName()});
			return (Vector) in.readObject();
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to read buffer file " + file.getName(), e);
			return new Vector();
		}
	}
}
