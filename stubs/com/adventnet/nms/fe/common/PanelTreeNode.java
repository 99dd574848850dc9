/* Plain stand-in for the hosting server's client tree node (no client tree here). */
package com.adventnet.nms.fe.common;

import java.util.Properties;

public class PanelTreeNode
{
	public PanelTreeNode(String nodeId)
	{
	}

	public void setParent(String parent)
	{
	}

	public void setNodeIndex(int nodeIndex)
	{
	}

	public void setPanelProperties(Properties panelProperties)
	{
	}
}
