/*
 * Emits the guarded insert as a temporary procedure that is created, called and then dropped, with
 * '!' ending each statement; the delete condition keeps its trailing ';' after the count select.
 */
package com.calbedor.autodeploy.tools;

class KingBase extends AbsSqlProcessor
{
	@Override
	protected void addIf(String line, String next1, String next2)
	{
		//创建
		writer.println("create or replace procedure safeInsertWcm() as");
		writer.println("declare v_count int :=0;");
		writer.println("begin");
		//查询记录是否已存在
		writer.println("select count(*) into v_count" + line);
		writer.println("if (v_count = 0) then");
		writer.println("	" + next1);
		writer.println("	" + next2);
		writer.println("end if;");
		writer.println("end!");
		//调用
		writer.println("call safeInsertWcm()!");
		
		//删除
		writer.println("drop procedure safeInsertWcm!");
	}
}
