/* Stand-in for the hosting server's general utility class: server role and edition flags, parameters from
   <root>/conf/serverparameters.conf, the API registry, resource text, payload compression and probe IDs. */
package com.adventnet.nms.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import com.adventnet.db.api.RelationalAPI;

public class NmsUtil
{
	public static RelationalAPI relapi = RelationalAPI.getInstance();
	public static boolean isDBConnectionAlive = true;
	public static String localHostName = hostName();
	public static String AIM_ROOT = new File(PureUtils.rootDir).getAbsolutePath();

	// Role flags follow the server role; this is a plain (non-MSP, non-Plus) enterprise edition.
	public static boolean isCentral;
	public static boolean isProbe;
	public static boolean isOPMCentral;
	public static boolean isOPMProbe;
	public static boolean isOPMCentral_OR_OPMPlusCentral;
	public static boolean isOPMProbe_OR_OPMPlusProbe;
	public static boolean isOPMEE_OR_OPMPlusEE;
	public static boolean isOPMPlusCentral = false;
	public static boolean isOPMPlusProbe = false;
	public static boolean isOPMPlusEE = false;
	public static boolean isMSPCentral = false;
	public static boolean isMSPProbe = false;
	public static boolean isMSPEdition = false;
	public static boolean isRMMCentral = false;
	public static boolean isRMMProbe = false;
	public static boolean isOPMStandardEdition = false;
	// No add-on modules are present.
	public static boolean isNCM = false;
	public static boolean isNCMEE = false;
	public static boolean isFWA = false;
	public static boolean isNetFlow = false;
	public static boolean isNetFlowDE = false;

	private static int serverRole;
	private static final Map<String, Object> apis = new ConcurrentHashMap<>();
	private static Properties serverParams = null;
	private static long batchStartID = 0;
	private static String probeKey = null;
	private static long timeDiff = 0;

	static
	{
		setServerRole(Integer.getInteger("opm.server.role", 1));
	}

	private static String hostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}

	public static int getServerRole()
	{
		return serverRole;
	}

	public static void setServerRole(int role)
	{
		serverRole = role;
		isCentral = role == 1;
		isProbe = role == 2;
		isOPMCentral = isCentral;
		isOPMProbe = isProbe;
		isOPMCentral_OR_OPMPlusCentral = isCentral;
		isOPMProbe_OR_OPMPlusProbe = isProbe;
		isOPMEE_OR_OPMPlusEE = isCentral || isProbe;
	}

	public static boolean isFreshStart()
	{
		return Boolean.getBoolean("opm.freshstart");
	}

	public static synchronized void readServerParams() throws IOException
	{
		Properties p = new Properties();
		File f = new File(PureUtils.rootDir + "conf" + File.separator + "serverparameters.conf");
		if (f.exists())
		{
			for (String line : java.nio.file.Files.readAllLines(f.toPath()))
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
				{
					continue;
				}
				int i = 0;
				while (i < line.length() && line.charAt(i) != '=' && !Character.isWhitespace(line.charAt(i)))
				{
					i++;
				}
				String value = line.substring(i).trim();
				if (value.startsWith("="))
				{
					value = value.substring(1).trim();
				}
				p.setProperty(line.substring(0, i), value);
			}
		}
		serverParams = p;
	}

	public static synchronized String getParameter(String name)
	{
		if (serverParams == null)
		{
			try
			{
				readServerParams();
			}
			catch (IOException e)
			{
				serverParams = new Properties();
			}
		}
		return serverParams.getProperty(name);
	}

	public static String GetString(String key)
	{
		return key;
	}

	public static void setAPI(String name, Object api)
	{
		if (api == null)
		{
			apis.remove(name);
		}
		else
		{
			apis.put(name, api);
		}
	}

	public static Object getAPI(String name)
	{
		return apis.get(name);
	}

	public static byte[] compress(byte[] data)
	{
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished())
		{
			out.write(buf, 0, d.deflate(buf));
		}
		d.end();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data)
	{
		Inflater inf = new Inflater();
		inf.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try
		{
			while (!inf.finished())
			{
				int n = inf.inflate(buf);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
				{
					throw new IllegalArgumentException("Truncated or invalid compressed data");
				}
				out.write(buf, 0, n);
			}
		}
		catch (DataFormatException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		finally
		{
			inf.end();
		}
		return out.toByteArray();
	}

	public static long getBatch_StartID()
	{
		return batchStartID;
	}

	public static void setBatch_StartID(long id)
	{
		batchStartID = id;
	}

	public static void setProbeKey(String key)
	{
		probeKey = key;
	}

	public static void setTimeDiff(long diff)
	{
		timeDiff = diff;
	}

	// No flow-analysis module is present, so there is no NetFlow ID to set.
	public static void setNetflowID()
	{
	}

	// MSP-only bookkeeping; this edition is not MSP.
	public static void setProbeWaitingResponse(String probeName, boolean waiting)
	{
	}

	// Licence hook: no application-monitoring add-on is licensed, so nothing is updated.
	public static void checkAndUpdateAPMLicense(boolean apmUpdated, boolean amsAddOn)
	{
	}

	// The database (PostgreSQL) supports bulk file loads.
	public static boolean checkFileDumpSupported()
	{
		return true;
	}

	public static String getTimeZoneID()
	{
		return TimeZone.getDefault().getID();
	}

	public static String getProtocolName()
	{
		return "http";
	}

	public static String getLogMOProps(Properties props)
	{
		return props == null ? "null" : new TreeMap<Object, Object>(props).toString();
	}

	// The server-role class configured in <root>/conf/interfaces.conf (key serverRole); without that file a probe names its
	// probe initialiser.
	public static Properties loadInterfacesList()
	{
		Properties p = new Properties();
		File f = new File(PureUtils.rootDir + "conf" + File.separator + "interfaces.conf");
		if (f.exists())
		{
			try (InputStream in = new FileInputStream(f))
			{
				p.load(in);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if (serverRole == 2)
		{
			p.setProperty("serverRole", "com.me.opmanager.extranet.remote.operations.probe.InitializeProbe");
		}
		return p;
	}
}
