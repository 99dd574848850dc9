/* Stand-in for the host's certificate manager: trusts a server's certificate on first contact by adding it to this
   server's trust store (PKCS12), which then backs every later HTTPS connection, with the JDK's own trust as fallback. */
package com.adventnet.me.opmanager.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class OPMCertificateManager
{
	private static final Logger LOGGER = Logger.getLogger(OPMCertificateManager.class.getName());
	private static OPMCertificateManager instance = null;

	private OPMCertificateManager()
	{
		try
		{
			if (new File(getTrustStorePath()).isFile())
			{
				install();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Trust store not loaded", e);
		}
	}

	public static synchronized OPMCertificateManager getInstance()
	{
		return instance == null ? (instance = new OPMCertificateManager()) : instance;
	}

	public String getTrustStorePath()
	{
		String path = System.getProperty("javax.net.ssl.trustStore");
		return path != null ? path : System.getProperty("server.dir") + File.separator + "conf" + File.separator + "truststore.p12";
	}

	public String getTrustStorePass()
	{
		return System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	/* Reads the chain the server presents on this connection (any chain is accepted for this first contact; the
	   connection is used for nothing else). With importCert the chain goes into the trust store.
	   Returns {CertificateName: subject CN of the server certificate}, or null when the server cannot be reached. */
	public synchronized Map trustCertificateFromURLConnection(HttpsURLConnection uc, boolean importCert)
	{
		try
		{
			SSLContext any = SSLContext.getInstance("TLS");
			any.init(null, new TrustManager[] {new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType)
				{
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType)
				{
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			}}, null);
			uc.setSSLSocketFactory(any.getSocketFactory());
			uc.setHostnameVerifier((host, session) -> true);
			uc.connect();
			Certificate[] chain = uc.getServerCertificates();
			uc.disconnect();
			if (importCert)
			{
				KeyStore ks = load();
				for (int i = 0; i < chain.length; i++)
				{
					ks.setCertificateEntry(uc.getURL().getHost() + "_" + uc.getURL().getPort() + "_" + i, chain[i]);
				}
				File file = new File(getTrustStorePath());
				if (file.getParentFile() != null)
				{
					file.getParentFile().mkdirs();
				}
				try (OutputStream out = new FileOutputStream(file))
				{
					ks.store(out, getTrustStorePass().toCharArray());
				}
				install();
			}
			String subject = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
			Matcher m = Pattern.compile("CN=([^,]+)").matcher(subject);
			Map<String, String> info = new HashMap<>();
			info.put("CertificateName", m.find() ? m.group(1) : subject);
			return info;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Certificate not read from " + uc.getURL(), e);
			return null;
		}
	}

	private KeyStore load() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		File file = new File(getTrustStorePath());
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				ks.load(in, getTrustStorePass().toCharArray());
			}
		}
		else
		{
			ks.load(null, null);
		}
		return ks;
	}

	private static X509TrustManager trustManager(KeyStore ks) throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		for (TrustManager tm : tmf.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
			{
				return (X509TrustManager) tm;
			}
		}
		throw new IllegalStateException("no X509TrustManager");
	}

	/* Makes the trust store (then the JDK's trust) the default for HTTPS connections made from now on. */
	private void install() throws Exception
	{
		X509TrustManager own = trustManager(load());
		X509TrustManager jdk = trustManager(null);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] {new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				try
				{
					own.checkClientTrusted(chain, authType);
				}
				catch (CertificateException e)
				{
					jdk.checkClientTrusted(chain, authType);
				}
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				try
				{
					own.checkServerTrusted(chain, authType);
				}
				catch (CertificateException e)
				{
					jdk.checkServerTrusted(chain, authType);
				}
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return Stream.concat(Stream.of(own.getAcceptedIssuers()), Stream.of(jdk.getAcceptedIssuers())).toArray(X509Certificate[]::new);
			}
		}}, null);
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}
}
