/*
 * Runs an interactive test console for one cluster node. `main` loads the config file named by the
 * first argument, registers a `TestExtension` under the GUID from the second argument or the
 * default, and starts the context. It then loops forever, reading command names from standard
 * input and running the matching `Command`. The static `context`, `reader`, `extensionGuid` and
 * `holdExtensionMessage` fields are shared with the `Command` subclasses and `TestExtension`, so
 * `main` sets them before the loop runs any command.
 */
package com.calbedor.infra.cluster.shell;

import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.impl.ClusterContextImpl;
import com.calbedor.infra.cluster.impl.ExtensionMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ClusterConsole 
{
	private static final String TEST_EXT_GUID = "ClusterMain$Test";
	private static String extensionGuid = TEST_EXT_GUID;
	/**
	 * Number of seconds `TestExtension` sleeps before handling each call; the holdext command sets
	 * it, and 0 means no delay.
	 */
	static int holdExtensionMessage = 0;	
	private static BufferedReader reader = null;
	static ClusterContextImpl context = null;
	
	public static void main(String[] args) 
	{
		if (args.length == 0) 
		{
			System.out.println("No config file provider.");
			System.exit(1);
		}
		File file = new File(args[0]);
		ClusterConfig config = new ClusterConfig();
		config.load(file);
		ClusterContextImpl impl = new ClusterContextImpl();
		impl.setConfig(config);
		// `sendMsg` tags outgoing messages with this same GUID that the local `TestExtension` is
		// registered under.
		extensionGuid = args.length > 1 ? args[1] : TEST_EXT_GUID;
		impl.getExtensionManager().addExtension(new TestExtension(extensionGuid));
		impl.start();
		context = impl;
		//初始化console
		InputStreamReader insr = new InputStreamReader(System.in);
		reader = new BufferedReader(insr);
		Map CMDS = intiCommand();
		System.out.println("Cluster> ");
		System.out.println("Cluster> ");
		System.out.println("\tWelcome, you are using cluster console. Try help.");
		System.out.println("Cluster> ");
		while (true) 
		{
			// Input must match a map key exactly; unknown or blank input is ignored and the prompt
			// repeats.
			Command cmd = (Command) CMDS.get(readIn("Cluster> "));
			if (cmd != null)
				cmd.exec();
		}
	}

	/**
	 * `Help` receives the same map so it can list the other commands.
	 */
	private static Map intiCommand() 
	{
		Map commands = new HashMap();
		commands.put("holdext", new HoldExtensionMessage());
		commands.put("exit", new Exit());
		commands.put("list", new List());
		commands.put("tcpset", new TcpSet());
		commands.put("restart", new Restart());
		commands.put("debug", new Debug());
		commands.put("senddebug", new SendDebug());
		commands.put("sendext", new SendExtMsg());
		commands.put("debugext", new DebugExt());
		commands.put("help", new Help(commands));
		return commands;
	}
	
	
	protected static void sendMsg(String msg, String to) 
	{
		ExtensionMessage message = new ExtensionMessage();
		message.setExtensionId(extensionGuid);
		message.setArguments(msg);
		// When no member matches the name (for example, blank input), the message is sent without
		// a target through `context.send(message)`.
		Member toMember = context.getMemberManager().find(to);
		if (toMember == null)
			context.send(message);		
		else
			context.send(message, toMember);
	}

	static String readIn(String prompt) 
	{
		System.out.print(prompt);
		try 
		{
			String line = reader.readLine();
			return line;
		} 
		catch (Exception e) 
		{
			// On a read error the exception text is returned as if it had been typed, so it is
			// looked up like any command name.
			return e.toString();
		}
	}

	/**
	 * Flips all three flags at once; the printed state follows TcpNoDelay alone.
	 */
	static void setTcp() 
	{
		ClusterConfig config = context.getConfig();
		config.setTcpNoDelay(!config.getTcpNoDelay());
		config.setKeepAlive(!config.getKeepAlive());
		config.setResuseAddress(!config.getReuseAddress());
		if (config.getTcpNoDelay())
			System.out.println("TcpNoDelay, KeepAlive, ReuseAddress on.");
		else
			System.out.println("TcpNoDelay, KeepAlive, ReuseAddress off.");
	}
}
