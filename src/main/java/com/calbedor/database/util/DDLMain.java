package com.calbedor.database.util;

/**
 * 主选项;
 */
public class DDLMain 
{
	public static void main(String[] _args)
	{
		DbDDLMaker.main(_args);
		// Runs DbDDLMaker, then IndexDDLMaker, with the same arguments.
		IndexDDLMaker.main(_args);
	}
}
