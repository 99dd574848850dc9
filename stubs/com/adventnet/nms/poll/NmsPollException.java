/* Stand-in for the hosting server's polling exception. */
package com.adventnet.nms.poll;

public class NmsPollException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NmsPollException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
