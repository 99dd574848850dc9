/* Plain stand-in for the hosting server's task-engine scheduler: the project only passes it on. */
package com.adventnet.taskengine;

public class Scheduler
{
}
