/*
 * Sends LoopCount debug messages (default 10), LoopInterval ms apart (default 100), and replaces
 * the body when Message isn't blank. It then waits ten seconds and asks the debug manager to
 * report.
 */
package com.calbedor.infra.cluster.shell;

import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.debug.DebugManagerImpl;
import com.calbedor.infra.cluster.debug.DebugMessage;

class SendDebug extends Command 
{
	
	SendDebug() 
	{
		super("senddebug", "send debug message.");
		argNames = new String[] { "LoopCount", "LoopInterval", "Message" };		
	}
	
	void execute() 
	{
		int count = parseInt(argValues[0], 10);
		int interval = parseInt(argValues[1], 100);
		String temp = argValues[2];
		System.out.println("Sending message....");
		ClusterContext ctxt = ClusterConsole.context;
		// The cast requires the context's debug manager to be a `DebugManagerImpl`, which provides
		// `buildDebugMessage` and `debug`.
		DebugManagerImpl dmi = (DebugManagerImpl) ctxt.getDebugManager(); 
		int c= 0;
		while (count-- > 0) 
		{
			DebugMessage msg = dmi.buildDebugMessage();
			if (temp != null && temp.trim().length() > 0)
				msg.setMessageBody(temp); 
			ctxt.send(msg);	
			// Prints a progress line every 100 sends; for example, 250 messages print it twice.
			if (++c == 100) {
				c = 0;
				System.out.println("100 message sened.");
			}
			// There is no sleep after the last message, so N messages take about N-1 intervals.
			if (count > 0)
				sleepSomeMillis(interval);
		}
		System.out.println("Debug message sended.");
		sleepSomeMillis(10000);
		dmi.debug();
	}
}
