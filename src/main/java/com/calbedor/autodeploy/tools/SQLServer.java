/*
 * Emits a T-SQL block that runs next1 and next2 only when a count query built from line finds no
 * rows.
 */
package com.calbedor.autodeploy.tools;

class SQLServer extends AbsSqlProcessor 
{	
	protected void addIf(String line, String next1, String next2) 
	{
		writer.println("begin");
		writer.println("declare @v_count int");
		// An empty line or next2 makes charAt(-1) throw; next1 keeps any trailing semicolon.
		if(line.charAt(line.length()-1) == ';')
		{
			line = line.substring(0, line.length()-1);
		}
		writer.println("select @v_count=count(*)" + line);
		writer.println("if (@v_count = 0)");
		writer.println("\t"+next1);
		if (next2.charAt(next2.length()-1)==';')
		{
			next2 = next2.substring(0, next2.length()-1);
		}
		writer.println("\t"+next2);
		writer.println("end;");
	}
}
