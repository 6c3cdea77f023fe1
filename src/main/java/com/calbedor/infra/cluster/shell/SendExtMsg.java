/*
 * Sends the same extension text LoopCount times (default 10), LoopInterval ms apart (default 100),
 * either to the named member or, if no member matches, without a target.
 */
package com.calbedor.infra.cluster.shell;

class SendExtMsg extends Command 
{
	
	SendExtMsg() 
	{
		super("sendext", "send extension message.");
		argNames = new String[] { "LoopCount", "LoopInterval", "Message", "Member" };		
	}
	
	void execute() 
	{
		int count = parseInt(argValues[0], 10);
		int interval = parseInt(argValues[1], 100);
		String msg = argValues[2];
		String to = argValues[3];
		System.out.println("Sending message....");
		while (count-- > 0) 
		{
			ClusterConsole.sendMsg(msg, to);
			if (count > 0)
				sleepSomeMillis(interval);
		}
		System.out.println("Message sended....");
	}
}
