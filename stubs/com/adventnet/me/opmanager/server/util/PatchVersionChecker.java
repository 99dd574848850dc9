/* Plain stand-in for the host's custom patch check: the stand-in host has no custom patch applied. */
package com.adventnet.me.opmanager.server.util;

public class PatchVersionChecker
{
	private static final PatchVersionChecker INSTANCE = new PatchVersionChecker();

	public static PatchVersionChecker getInstance()
	{
		return INSTANCE;
	}

	public boolean checkforCustomPatch(String centralPatchVersion, String probePatchVersion, String regionID, String customPatchIssueIds)
	{
		return false;
	}
}
