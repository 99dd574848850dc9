/* Plain stand-in for the host's patch verifier download: only lets the project's code run. */
package com.adventnet.me.itom.framework.enterprise;

public class EEPatchVerificationUtil
{
	private static final EEPatchVerificationUtil INSTANCE = new EEPatchVerificationUtil();

	public static EEPatchVerificationUtil getInstance()
	{
		return INSTANCE;
	}

	// No patch verifiers are available here
	public boolean downloadPatchVerifiers(int type, String ppmPath)
	{
		return false;
	}
}
