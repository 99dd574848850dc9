/* Stand-in for the host's writable data object: the DataObject that records added, updated and deleted rows. */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject
{
}
