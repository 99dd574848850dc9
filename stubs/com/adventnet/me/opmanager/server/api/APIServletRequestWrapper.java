/* Stand-in for the host's API request wrapper: the request with a parameter map that can be changed. */
package com.adventnet.me.opmanager.server.api;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class APIServletRequestWrapper extends HttpServletRequestWrapper
{
	private final Map<String, String[]> params;

	public APIServletRequestWrapper(HttpServletRequest request)
	{
		super(request);
		params = new LinkedHashMap<>(request.getParameterMap());
	}

	public void setParameter(String name, String value)
	{
		params.put(name, new String[] {value});
	}

	public void removeParameter(String name)
	{
		params.remove(name);
	}

	@Override
	public String getParameter(String name)
	{
		String[] values = params.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name)
	{
		return params.get(name);
	}

	@Override
	public Enumeration<String> getParameterNames()
	{
		return Collections.enumeration(params.keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap()
	{
		return Collections.unmodifiableMap(params);
	}
}
