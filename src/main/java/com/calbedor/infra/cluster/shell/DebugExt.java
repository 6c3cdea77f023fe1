/*
 * Toggles `TestExtension`'s static `debug` flag, which switches it between printing each call and
 * timing batches of 100.
 */
package com.calbedor.infra.cluster.shell;

class DebugExt extends Command 
{
	
	private boolean debugMode;
	
	DebugExt() 
	{
		super("debugext", "set extension process debug on/off.");
	}
	
	void execute() 
	{
		debugMode = !debugMode;
		if (debugMode)
			System.out.println("DebugExt on.");
		else
			System.out.println("DebugExt off.");
		TestExtension.debug = debugMode;
	}
}
