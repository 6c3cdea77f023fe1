/*
 * Runs as a JUnit test: it looks up channel 10 and fails if it is absent. It then gets a
 * DocumentMgr from DreamFactory by id and asks it for that channel's documents.
 */
package com.calbedor.example;

import com.calbedor.DreamFactory;
import com.calbedor.TRSWCMBaseTest;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.util.CMyException;

import org.apache.log4j.Logger;

public class WCMExampleForJUnitTest extends TRSWCMBaseTest{
	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(WCMExampleForJUnitTest.class);
	
	public WCMExampleForJUnitTest(String name) {
		super(name);
	}

	/**
	 * 测试查询指定栏目的文档
	 */
	public void testQueryDocuments(){
		try{
			//查询指定的栏目的文档
			int nChannelId=10;
			Channel channel=Channel.findById(nChannelId);
			assertNotNull("指定的栏目不存在！[栏目ID="+nChannelId+"]",channel);
			
			//选择所有的文档
			//DocumentMgr对象用于打开检索范围，最好通过ID方式获取
			DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
			Documents documents=oDocumentMgr.getDocuments(channel,null);
			// The size check accepts any count, zero included. The test can fail through the
			// channel assertion or an exception reaching the catch block.
			assertTrue("返回的数据不符合预期！",documents.size()>=0);
		}catch(Exception ex){
			logger.error("测试[testQueryDocuments]出现异常！",ex);
			// Each caught exception is logged and turned into a JUnit failure that carries the
			// stack trace text.
			fail("测试[testQueryDocuments]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
	
}
