/* Stand-in for the hosting server's URL handler factory: http/https handlers that open through the JDK's own handlers. Do not install it
   with URL.setURLStreamHandlerFactory (the delegation would then come back to it). */
package com.me.opmanager.server.util;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory
{
	@Override
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
		{
			return null;
		}
		return new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL u) throws IOException
			{
				return new URL(u.toExternalForm()).openConnection();
			}

			@Override
			protected URLConnection openConnection(URL u, Proxy p) throws IOException
			{
				URL plain = new URL(u.toExternalForm());
				return p == null ? plain.openConnection() : plain.openConnection(p);
			}
		};
	}
}
