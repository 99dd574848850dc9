/* Plain stand-in for the host's UI message board: hiding a message is only logged. */
package com.adventnet.me.opmanager.message;

import java.util.logging.Logger;

public class MessageProvider
{
	private static final MessageProvider INSTANCE = new MessageProvider();

	public static MessageProvider getInstance()
	{
		return INSTANCE;
	}

	public void hideMessageForAction(String action)
	{
		Logger.getLogger(MessageProvider.class.getName()).fine("hide message " + action);
	}
}
