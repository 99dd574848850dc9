/* Stand-in for the hosting server's multi-instance polled data. */
package com.adventnet.nms.poll;

public class MultiplePolledData extends PolledData
{
	private static final long serialVersionUID = 1L;

	public MultiplePolledData()
	{
		set("isMultiplePolledData", true);
	}
}
