/*
 * Sets how many seconds `TestExtension` waits before handling each call; non-numeric or negative
 * input becomes 0, which turns the wait off.
 */
package com.calbedor.infra.cluster.shell;

class HoldExtensionMessage extends Command 
{	
	HoldExtensionMessage() 
	{
		super("holdext", "set the extension msg process time in seconds.");
		argNames = new String[] { "interval" };
	}
	
	void execute() 
	{
		int interval = parseInt(argValues[0], 0);
		if (interval < 0)
			interval = 0;
		ClusterConsole.holdExtensionMessage = interval;
	}
}
