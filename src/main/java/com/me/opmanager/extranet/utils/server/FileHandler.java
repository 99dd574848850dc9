package com.me.opmanager.extranet.utils.server;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file of the server's state: the communication buffers, archives and data files. They lie under
 * the server root's "state" folder (storage type 1), or, on a central server whose failover shared
 * folder is set, in that shared folder (storage type 2), which must be mounted on this machine.
 */
public class FileHandler
{
	/**
	 * 0 means not chosen yet; getFileStorageType chooses on first use.
	 */
	private static int storageType = 0;
	private static String sharedFolder = null;
	private final File file;

	public FileHandler(String path)
	{
		this.file = new File(path);
	}

	/**
	 * Chooses where the state files lie for the given server role: only a central server uses the
	 * shared folder.
	 */
	public static synchronized void initializerForStaticBlock(int serverRole)
	{
		String folder = serverRole == 1 ? ITOMFosUtil.getInstance().getSharedFolder() : null;
		// A blank or whitespace-only folder counts as unset, so such a setting falls back to the
		// local state folder.
		sharedFolder = (folder == null || folder.trim().isEmpty()) ? null : folder.trim();
		storageType = sharedFolder == null ? 1 : 2;
	}

	public static synchronized int getFileStorageType()
	{
		// The lazy choice runs under the same lock as initializerForStaticBlock, so it is made
		// only once.
		if(storageType == 0)
		{
			initializerForStaticBlock(NmsUtil.getServerRole());
		}
		return storageType;
	}

	public static String getFilePath(String relativePath)
	{
		// For example, "buffer/x" on local storage gives rootDir + "state" + separator +
		// "buffer/x".
		String base = getFileStorageType() == 2 ? sharedFolder : PureUtils.rootDir + "state";
		return base + File.separator + relativePath;
	}

	public static boolean isNetworkShareDisconnected()
	{
		return SharedFolderConnectionChecker.isNetworkShareDisconnected();
	}

	/**
	 * 2 for a path in the shared folder, 3 for a folder of the local machine.
	 */
	public int getSharedFileType(String path)
	{
		return (getFileStorageType() == 2 && new File(path).getAbsolutePath().startsWith(new File(sharedFolder).getAbsolutePath())) ? 2 : 3;
	}

	/**
	 * The shared folder itself, whose connectivity the shared-folder checker watches.
	 */
	public FileHandler getSharedFileInstance()
	{
		// Without shared storage this gives a handler for this file's own path.
		return new FileHandler(getFileStorageType() == 2 ? sharedFolder : file.getPath());
	}

	public boolean checkNetworkConnectivity()
	{
		// Connected here means an existing directory that this process can write.
		return file.isDirectory() && file.canWrite();
	}

	public Object getFile()
	{
		return file;
	}

	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(file);
	}

	public OutputStream getOutputStream() throws IOException
	{
		return new FileOutputStream(file);
	}

	public boolean exists()
	{
		return file.exists();
	}

	public boolean isDirectory()
	{
		return file.isDirectory();
	}

	public boolean isFile()
	{
		return file.isFile();
	}

	public boolean mkdirs()
	{
		return file.mkdirs();
	}

	public boolean createNewFile() throws IOException
	{
		return file.createNewFile();
	}

	public boolean delete()
	{
		return file.delete();
	}

	public boolean renameTo(Object dest)
	{
		// dest must be a File, or the cast throws ClassCastException.
		return file.renameTo((File) dest);
	}

	public String getName()
	{
		return file.getName();
	}

	public String getAbsolutePath()
	{
		return file.getAbsolutePath();
	}

	public String getCanonicalPath() throws IOException
	{
		return file.getCanonicalPath();
	}

	public long length()
	{
		return file.length();
	}

	public String[] list()
	{
		return file.list();
	}

	public Object[] listFiles()
	{
		return file.listFiles();
	}
}
