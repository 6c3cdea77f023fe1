/*
 * Emits the guarded insert as a procedure that is created, called and dropped in turn. The delete
 * condition loses its ';' and is closed with ');', so ' from t where id=1;' becomes 'set
 * v_count=(select count(*) from t where id=1);'.
 */
package com.calbedor.autodeploy.tools;

class MySQL extends AbsSqlProcessor
{
	@Override
	protected void addIf(String line, String next1, String next2)
	{
		writer.println("create procedure safeInsertWcm()");
		writer.println("begin");
		writer.println("declare v_count int;");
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
		writer.println("call safeInsertWcm()!");
		
		writer.println("drop procedure safeInsertWcm!");
	}
}
