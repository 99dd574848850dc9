package com.me.opmanager.extranet.utils.common;

/**
 * A licence file that does not validate.
 */
public class InvalidLicenseException extends Exception
{
}
