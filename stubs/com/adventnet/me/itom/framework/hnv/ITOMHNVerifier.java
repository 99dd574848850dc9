/* Stand-in for the host's whitelist host-name verifier: accepts a host the HNV whitelist lists for one of the targets, unless its certificate mismatch is unapproved. */
package com.adventnet.me.itom.framework.hnv;

import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class ITOMHNVerifier implements HostnameVerifier
{
	private final String module;
	private final String[] targets;

	public ITOMHNVerifier(String module, String[] targets)
	{
		this.module = module;
		this.targets = targets;
	}

	@Override
	public boolean verify(String hostName, SSLSession session)
	{
		for (String target : targets)
		{
			Properties props = HNVDBUtil.getInstance().getHNVDetails(module, target);
			if (props != null && hostName.equalsIgnoreCase(props.getProperty("hostAddress"))
				&& !(Boolean.TRUE.equals(props.get("isMismatch")) && !Boolean.TRUE.equals(props.get("approved"))))
			{
				return true;
			}
		}
		return false;
	}
}
