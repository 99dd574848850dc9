package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Thrown when the link between a probe and the central server fails or is refused.
 */
public class CommunicationException extends Exception
{
	/**
	 * Carries only a message, so the cause of the failure is not kept.
	 */
	public CommunicationException(String message)
	{
		super(message);
	}
}
