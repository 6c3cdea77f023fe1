/*
 * Closes the context, waits ten seconds, then calls `start` again on the same context object.
 */
package com.calbedor.infra.cluster.shell;

class Restart extends Command 
{
	Restart() 
	{
		super("restart", "restart cluster context.");
	}
	
	void execute() 
	{
		System.out.println("Closing...");
		ClusterConsole.context.close();
		sleepSomeMillis(10000);
		System.out.println("Restarting...");
		ClusterConsole.context.start();
	}
}
