/*
 * Emits a DB2 atomic block that counts the rows matching the delete's condition and runs the
 * insert only when there are none, ending with '!' as the statement terminator.
 */
package com.calbedor.autodeploy.tools;

class DB2 extends AbsSqlProcessor
{
	protected void addIf(String line, String next1, String next2)
	{
		writer.println("begin atomic");
		writer.println("declare v_count bigint;");
		if (line.charAt(line.length() - 1) == ';')
		{
			line = line.substring(0, line.length() - 1);
		}
		line = line + ");";
		writer.println("set v_count=(select count(*)" + line);
		writer.println("if (v_count = 0 or v_count is null) then");
		writer.println("	" + next1);
		writer.println("	" + next2);
		writer.println("end if;");
		writer.println("end!");
	}
}
