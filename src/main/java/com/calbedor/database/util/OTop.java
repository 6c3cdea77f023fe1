/*
 * Prints the top statements from Oracle's v$sql, ranked by a chosen statistic, each followed by
 * its execution plan from v$sql_plan. The ranking expression is spliced in by replacing #topby#
 * with an entry of TOPBYS, picked by an optional 1-based fourth argument, and the row count comes
 * from an optional fifth argument. For each statement row, its address, hash value and child
 * number are bound into one reused plan query, the plan rows are added to a Plan object, and the
 * text and plan are printed together.
 */
package com.calbedor.database.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Oracle TOP，输出oracle 当前正在执行的SQL情况。
 *
 */
public class OTop {
	 /**
	  * The address is returned as hex text so it can be bound as a string and turned back with
	  * hextoraw in the plan query.
	  */
	 private static final String SQL = "select sql_text ,rawtohex(address),hash_value,child_number from v$sql s order by #topby# desc nulls last";
	 /**
	  * Walks the plan tree from the root step with id 0 down through parent_id links, indenting
	  * each operation two spaces per level; the root row's third column shows the cost instead of
	  * an object name.
	  */
	 private static final String SQL_PLAN = "select lpad(' ', 2*(level-1))||operation, options ,decode(to_char(id), '0', 'Cost='||nvl(to_char(position), 'n/a'), object_name) ,cost,optimizer from v$sql_plan sqlplan start with address = hextoraw(?) and hash_value=? and child_number=? and id = 0 connect by prior id = sqlplan.parent_id and prior sqlplan.address = sqlplan.address and prior sqlplan.hash_value = sqlplan.hash_value and prior sqlplan.child_number = sqlplan.child_number";
	 /**
	  * Entries follow the usage list, so argument 1 selects index 0.
	  */
	 private static final String[] TOPBYS = {"buffer_gets","disk_reads","cpu_time","executions","buffer_gets/nvl(replace(rows_processed,0,1),1)"};

	 public static void main(String[] args) {
		 // At least three arguments are required even in -f mode, where the URL built from the
		 // third is replaced by the file's url.
		 if(args.length < 3){
		 	System.out.println("Usage:");
		 	System.out.println("\t1. UserName, account can access v$sql etc.");
		 	System.out.println("\t2. Password, password of account.");
		 	System.out.println("\t3. Link url,host:port:sid");
		 	System.out.println("\t4. OTop,order by(optional,default=1)");
		 	System.out.println("\t  1=buffer_gets");
		 	System.out.println("\t  2=disk_reads");
		 	System.out.println("\t  3=cpu_time");
		 	System.out.println("\t  4=executions");
		 	System.out.println("\t  5=buffer_gets/rows_processed");
		 	System.out.println("\t5. Lines Count(optional ,default=20)");
		 	System.exit(1);
		 }
		 String user = args[0], passwd = args[1], url = "jdbc:oracle:thin:@" + args[2];
		 if("-f".equals(args[0])){
		 	Properties props = new Properties();
		 	InputStream is = null;
		 	try{
		 		is = new FileInputStream(args[1]);
		 		props.load(is);
		 		user = props.getProperty("user");
		 		passwd = props.getProperty("passwd");
		 		url = props.getProperty("url");
		 	}catch(Exception e){
		 		e.printStackTrace();
		 		System.exit(-1);
		 	}finally{
		 		if(is != null){
		 			try{ is.close(); }catch(Exception e){}
		 		}
		 		props.clear();
		 	}
		}
		int lines = 20;
		int by=0;
		if(args.length > 3){
			try{
				by = Integer.parseInt(args[3])-1;
			}catch(Exception e){
			}	
			// An unparsable or out-of-range choice falls back to buffer_gets; e.g. 6 gives index
			// 5, past the end, so 0 is used.
			if(by<0 || by>=TOPBYS.length)
				by = 0;
		}
		if(args.length > 4){
			try{
				lines = Integer.parseInt(args[4]);
			}catch(Exception e){
			}	
			// Negative counts revert to 20; a count of 0 is kept and prints nothing because the
			// loop stops at once.
			if(lines<0)
				lines = 20;
		}
		String sql = SQL.replaceAll("#topby#",TOPBYS[by]);
		ResultSet cursor=null,planRows=null;
		Connection conn=null;
		Statement state=null;
		PreparedStatement planState=null;
		try{
			Class.forName("oracle.jdbc.driver.OracleDriver");
			conn = DriverManager.getConnection(url, user, passwd);
			state = conn.createStatement();
			// The row limit is applied both to the statement and in the loop condition.
			state.setFetchSize(lines);
			state.setMaxRows(lines);
			cursor = state.executeQuery(sql);
			planState = conn.prepareStatement(SQL_PLAN);
			String address;
			long hash_value,child_number;
			//显示优化
		 	StringBuffer sb = new StringBuffer(128);
		 	// One Plan and one buffer are reused, reset or cleared for each statement.
		 	Plan p = new Plan();
		 	Row r = null;
			int j;
			for(int i=0;cursor.next() && i<lines;i++){
				j=1;
				//reset
				p.reset();
				//sql_text ,rawtohex(address),hash_value,child_number
				sb.append(cursor.getString(j++));
				sb.append('\n');
			 	sb.append("\n---- execute plan ----\n");
				// Columns are read in select order, so j advances exactly once per column.
				address = cursor.getString(j++);
				hash_value = cursor.getLong(j++);
				child_number = cursor.getLong(j++);
				//取执行现场
				planState.setString(1,address);
				planState.setLong(2,hash_value);
				planState.setLong(3,child_number);
				//开始执行
				planRows = planState.executeQuery();
				while(planRows.next()){
					j=1;
			 		r = new Row(	//operation, options ,decode(to_char(id), '0', 'Cost='||nvl(to_char(position), 'n/a'), object_name) ,cost,optimizer 
			 						planRows.getString(j++),
			 						planRows.getString(j++),
			 						planRows.getString(j++),
			 						planRows.getString(j++),
			 						planRows.getString(j++));
			 		p.addRow(r);
			 	}
			 	planRows.close();
			 	sb.append(p);
			 	sb.append('\n');
			 	System.out.println(sb);
			 	sb.setLength(0);
			 }
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Each resource is closed in its own try so one failing close does not skip the rest.
			if(planRows != null)
				try{ planRows.close(); }catch(Exception e){}
			if(cursor != null)
				try{ cursor.close(); }catch(Exception e){}
			if(state != null)
				try{ state.close(); }catch(Exception e){}
			if(planState != null)
				try{ planState.close(); }catch(Exception e){}
			if(conn != null)
				try{ conn.close(); }catch(Exception e){}
		}
	 }
}
