/* The stand-in host: plays the part of the hosting server for one server role on this machine, and no more.
   It lays out the role's server root (the shipped settings copied into conf/, the shipped images into
   webclient/images; a probe's customer named after the probe), loads conf/system_properties.conf into the system
   properties, points the persistence stand-in at the role's PostgreSQL database, registers the stand-in APIs, serves
   the central's servlets with Jetty over HTTP and HTTPS or runs the probe's start-up step, starts
   ITOMEnterpriseService as the host's service loader does, registers its listener for table rows (module 318; on
   the central also for custom-field rows, module 337) and loads the plug-ins named in conf/host-plugins.conf (a
   probe's licence validator before its server starts).
   Both serve the API path /api/ (also /client/api/): the central hands a request for a probe (eeProbeID) to
   EERequestHandler; a probe started with -Dwebserver.port serves it over HTTP on that port and answers the
   central's forwarded requests.
   java host.Host central
   java host.Host probe <name> [installation key]
   Settings (system properties): opm.root (server root, default target/run/<name>), opm.db.url (default
   jdbc:postgresql://localhost:5432/opm_<name>), opm.http.port / opm.https.port (central, 8060 / 8443),
   opm.central.port and opm.central.protocol (probe: the central's port and http or https, 8060 and http). */
package host;

import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.FilterClient;
import com.adventnet.nms.fe.common.NmsTreeAPI;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.ProbeStatusPoller;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.LicenseValidatorIfc;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector;
import com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.operations.probe.InitializeProbe;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.EERequestHandler;
import com.me.opmanager.itomee.fw.ITOMEnterpriseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONObject;
import org.w3c.dom.Element;

public final class Host
{
	private static final String KEYSTORE_PASSWORD = "changeit";

	public static void main(String[] args)
	{
		try
		{
			start(args);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Starts the role; a start that fails throws (main then ends the process).
	 */
	static void start(String[] args) throws Exception
	{
		boolean central = "central".equals(args[0]);
		String name = central ? "central" : args[1];
		File root = new File(System.getProperty("opm.root", "target/run/" + name)).getAbsoluteFile();
		System.setProperty("server.dir", root.getPath());
		System.setProperty("opm.server.role", central ? "1" : "2");
		System.setProperty("opm.db.url", System.getProperty("opm.db.url", "jdbc:postgresql://localhost:5432/opm_" + name.toLowerCase()));
		copyConf(new File(root, "conf"));
		copyShipped(FileConstants.FLUIDICV2_IMG_DIR, new File(root, FileConstants.FLUIDICV2_IMG_DIR));
		Properties system = new Properties();
		try(InputStream in = new FileInputStream(new File(root, "conf/system_properties.conf")))
		{
			system.load(in);
		}
		system.forEach((key, value) -> System.setProperty((String) key, (String) value));
		Database.prepare();
		System.setProperty("opm.freshstart", String.valueOf(Database.isCreated()));
		registerAPIs();

		Server jetty = null;
		if(central)
		{
			jetty = startJetty(root);
		}
		else
		{
			if(Database.isCreated())
			{
				layOutProbe(root, name, args.length > 2 ? args[2] : null);
			}
			loadPlugins(new File(root, "conf/host-plugins.conf"), "probe", true);
			new InitializeProbe().initialize();
			if(System.getProperty("webserver.port") != null)
			{
				jetty = startProbeWeb();
			}
		}
		ITOMEnterpriseService service = new ITOMEnterpriseService();
		service.create(null);
		service.start();
		if(central)
		{
			ProbeStatusPoller.getInstance();
			SPPNOCHandler.getInstance().registerForNotification(DataTransferID.MICKEY_DATAOBJECT, new TableRowsListener(DataTransferID.MICKEY_DATAOBJECT));
			SPPNOCHandler.getInstance().registerForNotification(DataTransferID.CUSTOMFIELDDATA, new TableRowsListener(DataTransferID.CUSTOMFIELDDATA));
		}
		else
		{
			NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.MICKEY_DATAOBJECT, new TableRowsListener(DataTransferID.MICKEY_DATAOBJECT));
		}
		loadPlugins(new File(root, "conf/host-plugins.conf"), central ? "central" : "probe", false);
		final Server web = jetty;
		Runtime.getRuntime().addShutdownHook(new Thread(() ->
		{
			try
			{
				service.stop();
				service.destroy();
				if(web != null)
				{
					web.stop();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}));
		System.out.println((central ? "Central" : "Probe " + name) + " started; server root " + root);
	}

	/**
	 * Copies the shipped settings that the server root does not have yet.
	 */
	static void copyConf(File conf) throws Exception
	{
		copyShipped("conf", conf);
	}

	/**
	 * Copies the files of a shipped resource folder that the target folder does not have yet.
	 */
	private static void copyShipped(String folder, File to) throws Exception
	{
		Path shipped = Paths.get(Host.class.getClassLoader().getResource(folder).toURI());
		to.mkdirs();
		try(Stream<Path> files = Files.walk(shipped))
		{
			for(Path file : (Iterable<Path>) files::iterator)
			{
				File target = new File(to, shipped.relativize(file).toString());
				if(!target.exists())
				{
					Files.copy(file, target.toPath());
				}
			}
		}
	}

	static void registerAPIs()
	{
		NmsUtil.setAPI("TopoAPI", new TopoAPI());
		NmsUtil.setAPI("PollAPI", new PollAPI());
		NmsUtil.setAPI("EventAPI", new EventAPI());
		NmsUtil.setAPI("AlertAPI", new AlertAPI());
		NmsUtil.setAPI("MapAPI", new MapAPI());
		NmsUtil.setAPI("TreeAPI", new NmsTreeAPI());
		NmsUtil.setAPI("UserStorageAPI", new UserStorageAPI());
	}

	/**
	 * The probe's settings name the central on this machine; the probe package carries the central's
	 * installation key for the first registration.
	 */
	private static void layOutProbe(File root, String name, String installationKey) throws Exception
	{
		File details = new File(root, "conf/NOCServerDetails.xml");
		Element doc = XmlParseUtil.getXmlDocument(details);
		Element elt = (Element) doc.getElementsByTagName("Details").item(0);
		elt.setAttribute("DMSID", name);
		elt.setAttribute("NOCServerPort", System.getProperty("opm.central.port", "8060"));
		((Element) doc.getElementsByTagName("CustomerDetails").item(0)).setAttribute("CustomerName", name);
		XmlParseUtil.saveDocument(doc.getOwnerDocument(), details, "UTF-8", "NOCServerDetails.dtd");
		if("https".equals(System.getProperty("opm.central.protocol")))
		{
			com.me.opmanager.extranet.remote.communication.fw.SPPCommParser.getInstance().editInitImpl("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit");
		}
		if(installationKey != null)
		{
			Properties key = new Properties();
			key.setProperty("AuthenticationKey", installationKey);
			try(OutputStream out = new FileOutputStream(new File(root, "conf/AuthenticationKey.properties")))
			{
				key.store(out, null);
			}
		}
	}

	private static Server startJetty(File root) throws Exception
	{
		Server server = new Server();
		ServerConnector http = new ServerConnector(server);
		http.setPort(Integer.getInteger("opm.http.port", 8060));
		server.addConnector(http);

		File keystore = new File(root, "conf/server.p12");
		if(!keystore.exists())
		{
			keytool(keystore);
		}
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keystore.getPath());
		ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
		ssl.setKeyStoreType("PKCS12");
		HttpConfiguration httpsConfig = new HttpConfiguration();
		httpsConfig.addCustomizer(new SecureRequestCustomizer(false));
		ServerConnector https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(httpsConfig));
		https.setPort(Integer.getInteger("opm.https.port", 8443));
		server.addConnector(https);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(multipart(new CentralApiServlet()), "/api/*");
		context.addServlet(multipart(new CentralApiServlet()), "/client/api/*");
		context.addServlet(new ServletHolder(new RegionalListener()), "/servlet/" + RegionalListener.class.getName());
		context.addServlet(new ServletHolder(new FileCollector()), "/servlet/" + FileCollector.class.getName());
		context.addServlet(new ServletHolder(new ConnectionCheckServlet()), "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
		context.addServlet(new ServletHolder(new SumWrapperServlet()), "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
		server.setHandler(context);
		server.start();
		return server;
	}

	private static Server startProbeWeb() throws Exception
	{
		Server server = new Server(Integer.getInteger("webserver.port"));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(multipart(new ProbeApiServlet()), "/api/*");
		context.addServlet(multipart(new ProbeApiServlet()), "/client/api/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * The API layer reads the parts of multipart requests (uploads kept in the temp folder).
	 */
	private static ServletHolder multipart(HttpServlet servlet)
	{
		ServletHolder holder = new ServletHolder(servlet);
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		return holder;
	}

	private static void keytool(File keystore) throws Exception
	{
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "central", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
		if(process.waitFor() != 0)
		{
			throw new IOException("keytool failed");
		}
	}

	/**
	 * Lines "role FilterClient class", "role ProtocolProvider protocol class" and "probe LicenseValidator class";
	 * # starts a comment. The licence validator is the host's licence hook, run before the probe's server starts
	 * (beforeStart): it fetches and applies the licence; the other plug-ins are handed to their APIs afterwards.
	 */
	static void loadPlugins(File conf, String role, boolean beforeStart) throws Exception
	{
		for(String line : Files.readAllLines(conf.toPath()))
		{
			String[] words = line.trim().split("\\s+");
			if(line.trim().startsWith("#") || words.length < 3 || !role.equals(words[0]) || beforeStart != "LicenseValidator".equals(words[1]))
			{
				continue;
			}
			Object plugin = Class.forName(words[words.length - 1]).getDeclaredConstructor().newInstance();
			if(plugin instanceof LicenseValidatorIfc)
			{
				if(((LicenseValidatorIfc) plugin).isProbeServer())
				{
					((LicenseValidatorIfc) plugin).downloadAndValidateLicense();
				}
			}
			else if("FilterClient".equals(words[1]))
			{
				((EventAPI) NmsUtil.getAPI("EventAPI")).addFilter((FilterClient) plugin);
			}
			else if("ProtocolProvider".equals(words[1]))
			{
				((PollAPI) NmsUtil.getAPI("PollAPI")).setProtocolProvider(words[2], (ProtocolProvider) plugin);
			}
		}
	}

	/**
	 * The host's listener for table rows sent as persistence DataObjects (module 318, and the custom-field module's
	 * rows, 337): added rows and updated rows (operation type 1) are written to this side's database, delete
	 * criteria (operation type 4) delete there.
	 */
	private static class TableRowsListener implements ModuleListener
	{
		private final int moduleID;

		TableRowsListener(int moduleID)
		{
			this.moduleID = moduleID;
		}

		public Properties setRequest(DataObject data)
		{
			try
			{
				if(data.getOperationType() == DataObject.DELETE_CRITERIA)
				{
					DataAccess.delete((Criteria) data.getObjectData());
				}
				else
				{
					DataAccess.update((com.adventnet.persistence.DataObject) data.getObjectData());
				}
			}
			catch(Exception e)
			{
				throw new IllegalStateException(e);
			}
			return null;
		}

		public int getModuleID()
		{
			return moduleID;
		}

		public void shutDown()
		{
		}
	}

	/**
	 * The host's connection check, which a probe calls before it opens its link.
	 */
	private static class ConnectionCheckServlet extends HttpServlet
	{
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			response.setContentType("text/plain");
			response.getWriter().println(NmsWrapperUtil.isServerInitialized() ? "Connected Successfully to OpManagerCentral" : "Central Server in Startup");
		}
	}

	/**
	 * The central's API layer: a request for a probe's data (eeProbeID) goes to the project's handler, a multipart
	 * request marked MULTIPART_FORM_REQUEST so that its files are sent on; the central's own APIs are not here.
	 */
	private static class CentralApiServlet extends HttpServlet
	{
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			if(request.getParameter("eeProbeID") == null)
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			if(request.getContentType() != null && request.getContentType().startsWith("multipart/form-data"))
			{
				request.setAttribute("MULTIPART_FORM_REQUEST", Boolean.TRUE);
			}
			try
			{
				EERequestHandler.getInstance().multiProbeRequestHandler(request, response);
			}
			catch(Exception e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * The probe's API layer for requests the central forwards (header eeAuthKey, the probe's authentication key): it
	 * has no APIs of its own and answers with what it was asked, with the name and content of each file uploaded.
	 */
	private static class ProbeApiServlet extends HttpServlet
	{
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
		{
			NOCServerCommAPI api = NOCServerCommAPI.getInstance();
			if(!"CServ".equals(request.getHeader("reqFrm")) || !api.getAuthKey().equals(request.getHeader("eeAuthKey")))
			{
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			JSONObject params = new JSONObject();
			request.getParameterMap().forEach((name, values) -> params.put(name, String.join(",", values)));
			JSONObject files = new JSONObject();
			if(request.getContentType() != null && request.getContentType().startsWith("multipart/form-data"))
			{
				for(Part part : request.getParts())
				{
					if(part.getSubmittedFileName() != null)
					{
						files.put(part.getSubmittedFileName(), new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			}
			response.setContentType("application/json");
			response.getWriter().print(new JSONObject().put("result", new JSONObject().put("probe", api.getRegionID()).put("method", request.getMethod())
					.put("path", request.getRequestURI()).put("parameters", params).put("files", files)));
		}
	}

	/**
	 * The central's smart-update answer, which a probe asks for before it starts (InitRMEProbe) and
	 * when it checks the central's build: a java.util.Properties of the central's product, build and
	 * patch version.
	 */
	private static class SumWrapperServlet extends HttpServlet
	{
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			UpdateManagerAPIImpl update = new UpdateManagerAPIImpl();
			Properties conf = new Properties();
			conf.put("ConfPath", "conf");
			conf.put("RootDir", PureUtils.rootDir);
			update.init(conf);
			Properties answer = new Properties();
			answer.setProperty("buildNumber", NmsWrapperUtil.getBuildNumber());
			answer.setProperty("patchVersion", update.getCurrentPatchVersion());
			if(update.getProductName() != null)
			{
				answer.setProperty("productName", update.getProductName());
			}
			try(ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream()))
			{
				out.writeObject(answer);
			}
		}
	}
}
