/*
 * Console command that flips the context's TcpNoDelay, KeepAlive and ReuseAddress settings.
 */
package com.calbedor.infra.cluster.shell;

class TcpSet extends Command 
{
	TcpSet() 
	{
		super("tcpset", "set tcp options.");
	}
	
	void execute() 
	{
		ClusterConsole.setTcp();		
	}
}
