/* Plain stand-in for the hosting server's client tree API (no client tree here): no node exists. */
package com.adventnet.nms.fe.common;

import com.adventnet.nms.util.XMLNode;

public class NmsTreeAPI
{
	/* An empty node of that name. */
	public XMLNode getTree(String userName, String nodeId)
	{
		return new XMLNode(nodeId);
	}

	public boolean nodeExist(String userName, String nodeId)
	{
		return false;
	}

	public void insertNode(PanelTreeNode node)
	{
	}

	public void removeNode(String nodeId, String userName, boolean withChildren)
	{
	}
}
