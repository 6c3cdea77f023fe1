/*
 * Runs the channel and news migrations of TestMoveZJOL against an Oracle source. Each test builds
 * its own MyDBManager and TestMoveZJOL. Any exception is logged and turned into a test failure.
 */
package com.calbedor.exchange.testmove;

import com.calbedor.TRSWCMBaseTest;
import com.calbedor.exchange.MyDBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.database.OracleDB11G;

import org.apache.log4j.Logger;

public class TestMoveZJOLTest extends TRSWCMBaseTest	{
	//
	private static Logger logger = Logger.getLogger(TestMoveZJOLTest.class);
	/**
	 * The name is passed on to the base test class.
	 */
	public TestMoveZJOLTest(String name) {
		super(name);
	}
	
	//栏目数据同步
	public void testQueryChannel(){
		try{
			exchangeeChannel();
		}
		catch(Exception ex){
			logger.error("测试[exchangeeChannel]出现异常！",ex);
			fail("测试[exchangeeChannel]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	//
	//栏目数据同步
	private void exchangeeChannel() throws Exception{
		
		MyDBManager oMyDBManager = new MyDBManager("Oracle11G",
				"jdbc:oracle:thin:@10.100.60.198:1521/zborcl",
				"PUB_ZJOL1",
				"your-password",
				OracleDB11G.class);
		
		TestMoveZJOL testMoveZJOL = new TestMoveZJOL(oMyDBManager);
		// Progress is kept under this id; saveInfor passes it to initLogger.
		int nLogId = 18;
		//查询数据库
		String sql = "select channel_id SOURCEID, 4 chnlprop, 176 siteid, channel_name CHNLDESC,parent_id, 0 status,  welcome_page LINKURL,full_path_name from tn_channel where channel_id in('3000000','4000000','31000000','7000000','23000000','21000000','93000000')";
		String sql1 = "select channel_id SOURCEID, 4 chnlprop, 176 siteid, channel_name CHNLDESC,parent_id, 0 status, welcome_page LINKURL,full_path_name from tn_channel where parent_id in('3000000','4000000','31000000','7000000','23000000','21000000','93000000') and channel_id >'3340000' order by channel_id";
		String sql2 = "select channel_id SOURCEID, 4 chnlprop, 176 siteid, channel_name CHNLDESC,parent_id, 0 status, welcome_page LINKURL,full_path_name from tn_channel where parent_id in (select channel_id from tn_channel where parent_id in('3000000','4000000','31000000','7000000','23000000','21000000','93000000')) order by channel_id";
		String sql3 = "select channel_id SOURCEID, 4 chnlprop, 176 siteid, channel_name CHNLDESC,parent_id, 0 status, welcome_page LINKURL,full_path_name from tn_channel where parent_id in(select channel_id from tn_channel where parent_id in (select channel_id from tn_channel where parent_id in('3000000','4000000','31000000','7000000','23000000','21000000','93000000'))) order by channel_id";
		// Only the deepest-level query, sql3, is run here.
		testMoveZJOL.saveInfor(sql3,nLogId);
	}
	
	
	//新闻数据迁移
	public void testQueryNews(){
		try{
			exchangeeNews();
		}
		catch(Exception ex){
			logger.error("测试[exchangeeNews]出现异常！",ex);
			fail("测试[exchangeeNews]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	
	//新闻数据迁移
	private void exchangeeNews() throws Exception{
		
		MyDBManager oMyDBManager = new MyDBManager("Oracle11G",
				"jdbc:oracle:thin:@10.100.60.198:1521/orc11g",
				"PUB_ZJOL1",
				"your-password",
				OracleDB11G.class);
		
		TestMoveZJOL testMoveZJOL = new TestMoveZJOL(oMyDBManager);
		// The id under which saveNews keeps progress; its last recorded row decides where the next
		// run resumes.
		int nLogId = 6;
		//查询数据库
		String sql = "select attribute_name,attribute_value from tn_news_clob";
		testMoveZJOL.saveNews(sql,nLogId);
	}

}
