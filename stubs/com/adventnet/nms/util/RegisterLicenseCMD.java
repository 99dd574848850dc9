/* Stand-in for the hosting server's licence registration: answers as an unlicensed copy; no licence file ever validates. */
package com.adventnet.nms.util;

public class RegisterLicenseCMD
{
	private static final RegisterLicenseCMD INSTANCE = new RegisterLicenseCMD();

	public static RegisterLicenseCMD getInstance()
	{
		return INSTANCE;
	}

	public boolean parseAndValidate(String licenseFile)
	{
		return false;
	}
}
