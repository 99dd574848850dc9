/* Plain stand-in for the hosting server's backup restore: no restore is ever in progress. */
package jdbc;

public class RestoreBackup
{
	public static boolean restoreInProgress = false;
}
