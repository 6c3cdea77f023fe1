/*
 * Closes the cluster context, then ends the JVM with status 1.
 */
package com.calbedor.infra.cluster.shell;

class Exit extends Command 
{	
	Exit() 
	{
		super("exit", "exit");
	}
	
	void execute() 
	{
		ClusterConsole.context.close();		
		System.exit(1);
	}
}
