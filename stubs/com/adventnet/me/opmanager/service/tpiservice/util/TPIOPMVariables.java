/* Stand-in for the host's notification-variable interface, which the project's OpmVariables implements. */
package com.adventnet.me.opmanager.service.tpiservice.util;

public interface TPIOPMVariables
{
}
