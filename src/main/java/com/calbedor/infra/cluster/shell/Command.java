/*
 * Base class for console commands. `exec` first prompts for one value per entry in `argNames` and
 * stores the answers in `argValues` in the same order. It then calls the subclass's `execute`,
 * which reads `argValues` by index.
 */
package com.calbedor.infra.cluster.shell;

abstract class Command 
{
	protected String name;
	
	protected String desc;
	
	protected String[] argNames;
	
	protected String[] argValues;
		
	Command(String name, String desc) 
	{
		this.name = name;
		this.desc = desc;
	}
	
	void exec() 
	{
		readArgs();
		execute();	
	}
	
	private void readArgs() 
	{
		// Commands without `argNames` skip prompting and leave `argValues` null.
		if (argNames == null || argNames.length <= 0)
			return;
		int len = argNames.length;
		argValues = new String[len];
		// Prompts take the form `SENDEXT LoopCount> `, using the upper-cased command name.
		String cmd = name.toUpperCase();
		for (int i = 0; i < len; i++) {
			argValues[i] = ClusterConsole.readIn(cmd + " " + argNames[i] + "> ");
		}
	}
	
	protected void sleepSomeMillis(int interval) 
	{
		try {
			Thread.sleep(interval);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Any unparsable input, including null or blank text, yields `def`.
	 */
	protected int parseInt(String s, int def) 
	{
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}
	
	protected String getDesc() 
	{
		return desc;
	}
	
	
	abstract void execute();	
		
}
