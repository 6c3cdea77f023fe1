/*
 * Emits the guarded insert as an anonymous block. The delete condition keeps its ';', and 'end;!'
 * uses '!' as the script terminator.
 */
package com.calbedor.autodeploy.tools;

class Oracle extends AbsSqlProcessor
{
	@Override
	protected void addIf(String line, String next1, String next2) {
		writer.println("declare v_count number(10,0);");
		writer.println("begin");
		writer.println("select count(*) into v_count"+line);
		writer.println("if (v_count = 0 or v_count is null) then");
		writer.println("	"+next1);
		writer.println("	"+next2);
		writer.println("end if;");
		writer.println("end;!");
	}
}
