/*
 * Tests that copy groups, organisations, departments and users from source databases into the
 * system. Every test builds a TestExchange around one shared MyDBManager and passes it a
 * table-type number and a SELECT whose column aliases (SOURCEID, GNAME, GDESC and so on) name the
 * fields to fill. The tests differ only in the query, the type number and the TestExchange method
 * they call. Any exception is logged and turned into a test failure with its stack trace.
 */
package com.calbedor.exchange.testmove;

import com.calbedor.TRSWCMBaseTest;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.exchange.MyDBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.database.SQLServerDB;

import org.apache.log4j.Logger;

public class TestExchangeTest extends TRSWCMBaseTest	
{
	private static Logger logger = Logger.getLogger(TestExchangeTest.class);
	
	/**
	 * Shared by every test in the class and built once, when the class loads.
	 */
	private static MyDBManager oMyDBManager;
	static{
		try{
			 // If this constructor throws, the trace is printed and the field stays null, so each
			 // TestExchange built later receives null.
			 oMyDBManager = new MyDBManager("SQLServer",
					 "jdbc:jtds:sqlserver://localhost:1433/8531",
					 "sa",
					 "your-password",
					 SQLServerDB.class);
		}
		 catch(Exception ex){
			ex.printStackTrace();
		}
	}
	//
	public void testALl()
	{
		// Groups, then organisations, then departments run in this order. The first exception
		// stops the rest, is logged and fails the test.
		try{
			//同步数据迁移数据
			//用户组数据同步
			exchangeeGroup();
			//部署机构
			exchangeeHrorg();
			//部门
			exchangeeDept();
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	
	//用户组数据同步
	public void testQueryGroup()
	{
		try{
			// Like the other tests, this one logs the failure and calls fail.
			exchangeeGroup();
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	//
	//用户组数据同步
	private void exchangeeGroup() throws Exception
	{
		// Each call builds a new TestExchange; only the database manager is shared between calls.
		TestExchange testExchange = new TestExchange(oMyDBManager);
		int TableType =1;
		//查询数据库
		String sql = "SELECT rownum, CODE as GDESC , NAME as GNAME ,PK_GROUP as  SOURCEID,PK_FATHERGROUP  FROM ORG_GROUP ORDER BY GDESC";
		// The third argument names the selected column that holds the parent group's key.
		testExchange.saveMyData(TableType,sql,"PK_FATHERGROUP");
		
	}
	
	//部署机构
	public void testQueryHrorg()
	{
		try{
			exchangeeHrorg();
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	//部署机构
	private void exchangeeHrorg() throws Exception
	{
		TestExchange testExchange = new TestExchange(oMyDBManager);
		int TableType =2;
		// LPAD pads each code with leading zeros to 16 characters, so codes sort by numeric size:
		// '9' becomes '0000000000000009' and sorts before '10'. Rows with ENABLESTATE 3 are left
		// out.
		String sql = "SELECT rownum, PK_HRORG as SOURCEID, CODE as GDESC, NAME as GNAME, PK_FATHERORG,PK_ORG  FROM ORG_HRORG WHERE  ENABLESTATE<>3 ORDER BY LPAD(CODE, 16, '0'), PK_FATHERORG DESC";
		testExchange.saveMyData(TableType,sql,"PK_FATHERORG");
		
	}
	
	//部门
	public void testQueryDept()
	{
		try{
			exchangeeDept(); 
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	
	private void exchangeeDept() throws Exception{
		TestExchange testExchange = new TestExchange(oMyDBManager);
		int TableType =3;
		// The LEFT JOIN to B keeps departments whose parent is not a department row. The INNER
		// JOINs to ORG_ORGS and ORG_GROUP drop any department whose organisation or group row is
		// absent. Ordering uses the same zero-padded code as the organisation query.
		String sql = "SELECT rownum,A.CODE as GDESC, A.PK_DEPT as SOURCEID,A.NAME as GNAME, A.PK_FATHERORG as PK_FATHERORG, A.PK_ORG as PK_ORG FROM ORG_DEPT A LEFT JOIN ORG_DEPT B ON A.PK_FATHERORG = B.PK_DEPT INNER JOIN ORG_ORGS C ON A.PK_ORG=C.PK_ORG INNER JOIN ORG_GROUP D ON A.PK_GROUP=D.PK_GROUP WHERE A.ENABLESTATE <> 3 AND A.HRCANCELED='N'  order  by LPAD(A.CODE, 16, '0'),  A.PK_FATHERORG DESC";
		testExchange.saveMyData(TableType,sql,"PK_FATHERORG");
		
	}
	/*用户*/
	public void testUser(){
		try{
			exchangeeUser(); 
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	/**
	 * Users carry no parent column, so the two-argument saveMyData is used.
	 */
	private void exchangeeUser() throws Exception{
		TestExchange testExchange = new TestExchange(oMyDBManager);
		int TableType =4;
 
		// Every user gets the same fixed PASSWORD literal and zeroed LOGINTIMES, PRICE and
		// ISDELETED columns. Only job rows flagged ismainjob='Y' with a post other than '~' are
		// joined.
		String sql = "SELECT  D.CODE USERNAME,D.NAME NICKNAME,D.ENABLESTATE ENABLESTATE,D.CENSUSADDR ADDRESS,D.EMAIL,D.MOBILE,D.ENABLESTATE,'123456' as PASSWORD, 0 as LOGINTIMES,0 as PRICE,0 as ISDELETED,A.PK_ORG PK_ORG  FROM "+
		"ORG_ORGS A  INNER JOIN BD_PSNJOB C ON A.PK_ORG=C.PK_DEPT "+
		"INNER JOIN BD_PSNDOC D ON C.PK_PSNDOC=D.PK_PSNDOC  "+
		"LEFT JOIN BD_DEFDOC E ON D.NATIONALITY=E.PK_DEFDOC  "+
		"LEFT JOIN BD_DEFDOC F ON D.EDU=F.PK_DEFDOC "+
		"LEFT JOIN BD_DEFDOC G ON D.MARITAL=G.PK_DEFDOC "+
		"LEFT JOIN BD_DEFDOC H ON D.PK_DEGREE=H.PK_DEFDOC "+
		"LEFT JOIN BD_DEFDOC I ON D.POLITY=I.PK_DEFDOC "+
		"WHERE D.ENABLESTATE<>3 "+
		"AND C.PK_POST <> '~' and c.ismainjob='Y' "+
		"ORDER BY D.CODE ";
		
		testExchange.saveMyData(TableType,sql);
	}
	
	
	
	public void readOracle()
	{
		try{
			TestExchange testExchange = new TestExchange(oMyDBManager);
			int TableType =5;
			// rownum<100 caps the read at 99 rows.
			String sql = "select news_id,attribute_name,attribute_value from TN_NEWS_CLOB  where rownum<100 ";
			testExchange.saveOralceNew(TableType,sql);
			
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	
	
	public void sqlGroup()
	{
		try{
			TestExchange testExchange = new TestExchange(oMyDBManager);
			// This SQL Server query gives Department rows the aliases sourceid and parentid, and
			// orders them by the Xuhao column.
			String sql = "SELECT DepartID as sourceid,Fatherid as parentid,DepartName as GNAME,DepartShort as GDESC,  Xuhao as GROUPORDER   from Department where hasdel=0 order by xuhao ;";
			int TableType =1;
			testExchange.saveSqlServerNew(TableType,sql);
			
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	
	/*用户组同步*/
	public void doSynProcessGroup(){
		try{
			TestExchange testExchange = new TestExchange(oMyDBManager);
			// Same query as sqlGroup but without ORDER BY, handed to doProcessSynGroup instead of
			// saveSqlServerNew.
			String sql = "SELECT DepartID as sourceid,Fatherid as parentid,DepartName as GNAME,DepartShort as GDESC,  Xuhao as GROUPORDER   from Department where hasdel=0;";
			int TableType =1;
			testExchange.doProcessSynGroup(TableType,sql);
			
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	
	
	public void sqlUser(){
		try{
			TestExchange testExchange = new TestExchange(oMyDBManager);
			
			// The join to Bind_DepartUser yields one row per department binding. A user bound to
			// two departments therefore appears twice, each time with a different DepartID.
			String sql = " select  u.UserGUID,u.UserLoginName USERNAME, u.username TRUENAME,u.UserPinyin NICKNAME,'12345678' PASSWORD,u.Active,  u.Address,u.Email,u.Mobile," +
					"u.Tel, 0 as LOGINTIMES,0 as PRICE,0 as ISDELETED,u.Xuhao,b.DepartID,u.createTime REGTIME  from (select * from [dbo].[User] u where u.HasDel=0) u  join [dbo].[Bind_DepartUser] b" +
					"  on u.UserGUID=b.UserGUID  order by u.UserLoginName;";

			int TableType =2;
			testExchange.saveSqlServerUser(TableType,sql,2,4000);
			
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	
	
	/*用户*/
	public void doSynUser(){
		try{
			TestExchange testExchange = new TestExchange(oMyDBManager);
			
			// Identical query and call to sqlUser.
			String sql = " select  u.UserGUID,u.UserLoginName USERNAME, u.username TRUENAME,u.UserPinyin NICKNAME,'12345678' PASSWORD,u.Active,  u.Address,u.Email,u.Mobile," +
			"u.Tel, 0 as LOGINTIMES,0 as PRICE,0 as ISDELETED,u.Xuhao,b.DepartID,u.createTime REGTIME  from (select * from [dbo].[User] u where u.HasDel=0) u  join [dbo].[Bind_DepartUser] b" +
			"  on u.UserGUID=b.UserGUID  order by u.UserLoginName;";

			int TableType =2;
			testExchange.saveSqlServerUser(TableType,sql,2,4000);
			
		}
		catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
		
	}
	
	
	public void testInsertUser(){
		try{
			
			// Writes a user straight through the persistence API instead of through TestExchange.
			// USERORDER is set as a Long.
			User user = User.createNewInstance();
			user.setName("testuser1111");
			user.setPassword("12345678");
			user.setStatus(1);
			user.setProperty("USERPINYIN","sss222s");
			user.setProperty("USERORDER",1L);
			
			user.save();
			
		}catch(Exception ex){
			logger.error("测试[exchangeeGroup]出现异常！",ex);
			fail("测试[exchangeeGroup]出现异常！\n"+CMyException.getStackTraceText(ex));
		
		}
		
	}
	
	
}
