/*
 * Command-line entry that generates table DDL through TableDDLMakerFromMsSql from a database name,
 * a user, a password and a table list.
 */
package com.calbedor;

import com.calbedor.database.util.TableDDLMakerFromMsSql;

public class OtherDBSqlMaker {
	public static void main(String[] args) 
	{
		// Any argument count other than exactly four prints the usage and exits with status 0.
		if(args.length != 4){
			System.out.println("需要提供以下4个参数:");
			System.out.println("\t1.dbname,数据库名.");
			System.out.println("\t2.username,用户名.");
			System.out.println("\t3.passwd,密码.");
			System.out.println("\t4.tabnames,表名.");
			System.out.println("\t  多个表可以以逗号分隔,如wcmdocument,wcmchnldoc");
			System.out.println("*** 注意:程序默认都是连接127.0.0.1:1433");
			System.exit(0);
		}
		
		String dbName = args[0];
		String username = args[1];
		String passwd = args[2];
		
		String strTables = args[3];
		
		TableDDLMakerFromMsSql oMaster = new TableDDLMakerFromMsSql(dbName, username, passwd);
		try {
			// The comma-separated table names are passed on as given, and errors are printed to
			// standard output.
			oMaster.generateSql(strTables);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

}
