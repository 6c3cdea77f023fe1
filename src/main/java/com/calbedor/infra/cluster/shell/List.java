/*
 * Prints every member the member manager yields, one per line, using each member's `toString`.
 */
package com.calbedor.infra.cluster.shell;

import java.util.Iterator;

class List extends Command 
{
	List() 
	{
		super("list", "list members in cluster.");
	}
	
	void execute() 
	{
		Iterator itr = ClusterConsole.context.getMemberManager().members();
		while (itr.hasNext()) 
			System.out.println(itr.next());
	}
}
