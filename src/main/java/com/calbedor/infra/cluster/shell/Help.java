package com.calbedor.infra.cluster.shell;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class Help extends Command 
{
	private Map commands;
	
	Help(Map commands) 
	{
		super("help", "list the commands.");
		this.commands = commands;
	}
	
	void execute() 
	{
		// Copying into a TreeMap lists the commands sorted by key. Every key must therefore be
		// comparable to the others.
		Iterator itr = new TreeMap(commands).values().iterator();
		while (itr.hasNext()) 
		{
			Command cmd = (Command) itr.next();
			System.out.println("\t" + cmd.name + "\t" + cmd.getDesc());
		}
	}
}
