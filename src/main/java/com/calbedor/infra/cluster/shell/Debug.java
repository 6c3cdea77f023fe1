/*
 * Console command that toggles the TCP receiver and sender loggers between `DEBUG` and `WARN`,
 * looking each logger up by class name.
 */
package com.calbedor.infra.cluster.shell;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class Debug extends Command 
{
	/**
	 * Starts false, so the first run turns debugging on.
	 */
	private boolean debugMode;
		
	Debug() 
	{
		super("debug", "set tcp data channel debug on/off.");
	}
	
	void execute() 
	{
		debugMode = !debugMode;
		if (debugMode)
			System.out.println("Debug on.");
		else
			System.out.println("Debug off.");
		
		// Turning debug off sets `WARN` rather than restoring whatever level was there before.
		Level level =  debugMode ? Level.DEBUG : Level.WARN;
		
		Logger receiverLogger = Logger.getLogger("com.calbedor.infra.cluster.impl.transport.ReceiverByTCP");
		if (receiverLogger != null)
			receiverLogger.setLevel(level);
		
		Logger senderLogger = Logger.getLogger("com.calbedor.infra.cluster.impl.transport.SenderByTCP");
		if (senderLogger != null)
			senderLogger.setLevel(level);
	}
}
