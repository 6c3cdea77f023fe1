/*
 * Tests that a government news record can be saved into channel 12 and then given appendixes, a
 * version and a process record. saveGovNews fills a MetaViewData, saves it as the logged-in user
 * and writes the source id into the new document row. testSaveNewsContainsAppendix builds on that
 * record, so the save must come first: the appendix, version and process steps all read its
 * document or id. The managers are looked up by id through DreamFactory when the test object is
 * built. The login user and user name come from the base class.
 */
package com.calbedor.exchange.metadata;

import com.calbedor.DreamFactory;
import com.calbedor.TRSWCMBaseTest;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.gov.common.log.MetaDataLog;
import com.calbedor.gov.editorcenter.document.IGovDocumentMgr;
import com.calbedor.gov.editorcenter.extVersion.ExtObjectVersionMgr;
import com.calbedor.gov.metadata.GovMetaDataConstants;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MetaDataExchangeTest extends TRSWCMBaseTest {
	
	private static Logger logger = Logger.getLogger(MetaDataExchangeTest.class);
    
	/**
	 * saveGovNews asserts that this channel exists, so both tests fail if the database has no
	 * channel 12.
	 */
	private int m_nChannelIdForTest = 12;
	
	private AppendixMgr m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
	
	private IGovDocumentMgr m_oGovDocumentMgr =(IGovDocumentMgr) DreamFactory.createObjectById("IGovDocumentMgr");
	
	private ExtObjectVersionMgr m_oVersionMgr = (ExtObjectVersionMgr) DreamFactory.createObjectById("ExtObjectVersionMgr");
	
	/**
	 * Passes when the saved record is non-null. Any exception is logged and turned into a failure
	 * that carries the stack trace text.
	 */
	public void testSaveNews() {
		try {
			MetaViewData oMetaData = saveGovNews();
			assertNotNull("网站资讯入库失败？", oMetaData);
		} catch (Exception ex) {
			logger.error("测试[testSaveMetaViewData]出现异常！", ex);
			fail("测试[testSaveMetaViewData]出现异常！\n"
				+ CMyException.getStackTraceText(ex));
		}
	}
	
	public void testSaveNewsContainsAppendix() {
		try {
			MetaViewData oMetaData = saveGovNews();
			assertNotNull("网站资讯入库失败？", oMetaData);
			//附件处理
			dowithAppendix(oMetaData, 20);
			// The second call uses flag 10 with the same two file names, after the flag-20 call.
			dowithAppendix(oMetaData, 10);
			//更新封面图片和附件字段
			m_oGovDocumentMgr.updateThumbAndAttachField(oMetaData);
			//版本记录
			MetaDataLog oMetaDataLog= creatLog(oMetaData);
			// The log from creatLog goes into the version built for this record.
			m_oVersionMgr.buildVersion(oMetaData, oMetaDataLog);	
			//更新进程记录
			m_oVersionMgr.updateProcess(m_oLoginUser.getName(), oMetaData.getId());	
		} catch (Exception ex) {
			logger.error("测试[testSaveNewsContainsAppendix]出现异常！", ex);
			fail("测试[testSaveNewsContainsAppendix]出现异常！\n"
				+ CMyException.getStackTraceText(ex));
		}
	}
	
		
	/**
	 * Throws if the save leaves no document behind, so callers can rely on getDocument() being
	 * non-null.
	 */
	private MetaViewData saveGovNews() throws Exception, WCMException {
		DBManager dbMgrForWCM = DBManager.getDBManager();
		MetaView view = GovMetaDataConstants.findGovNewsView();
		Channel channel = Channel.findById(m_nChannelIdForTest);
		assertNotNull("指定栏目【" + m_nChannelIdForTest + "】不存在！",channel);
		MetaViewData oMetaData = new MetaViewData(view);
		
		// These fixed source values are stored as FromType and FromId; nSrcId is also written to
		// DocOutupId below.
		int nFromType = 711;
		
		int nSrcId = 1008;
		
		oMetaData.setProperty("FromType", nFromType);
		oMetaData.setProperty("FromId", String.valueOf(nSrcId));
		oMetaData.setProperty("DocType", 20L);
		oMetaData.setProperty("ChannelId", m_nChannelIdForTest);
		oMetaData.setPropertyWithString("DocTitle", "测试一下数据迁移框架是否可用");
		String sHTMLContent = "<DIV class=\"TRS_UEDITOR TRS_WEB\"><BR>大发打发第三方打发第三方大法师<B>dafdsf</B><P>测试中文</P></DIV>";
		oMetaData.setPropertyWithString("DocHTMLCon",sHTMLContent);
		oMetaData.setProperty("DocContent","大发打发第三方打发第三方大法师dafdsf\n测试中文\n");

		oMetaData.setProperty("ShortTitle", "我是首页标题"); 
		oMetaData.setProperty("SUBDOCTITLE", "我是副标题"); 
		oMetaData.setProperty("DOCSOURCENAME", "我是来源"); 
		oMetaData.setProperty("DocAbstract","我是摘要\n第二段文字");

		// Saves as m_oLoginUser, which the base class provides.
		oMetaData.save(m_oLoginUser);
		
		if(oMetaData.getDocument() == null){
			throw new WCMException("Fail to save metaviewdata!"+"[SrcId="+nSrcId+"]");
		}
		int nDocId = oMetaData.getDocumentId();
		// The parameters bind in placeholder order: with a new document id of, say, 55, the update
		// sets DocOutupId=1008 where DocId=55.
		dbMgrForWCM.sqlExecuteUpdate(
				new String[] { "update WCMDocument set DocOutupId=? where DocId=?" },
				new int[] { nSrcId, nDocId });
		return oMetaData;
	}
	/**
	 * Builds one Appendix for each file name, all with the same flag, and hands the whole list to
	 * saveAppendixes.
	 */
	private void dowithAppendix(MetaViewData _oMetaViewData ,int _nAppendixFlag ) throws WCMException{

        String [] pAppendixFile = {
            "U020170817494109015293.jpeg",
            "U020170817494938975762.jpg"
        };
        
        int nSize  = pAppendixFile.length;
        List<CMSObj> nAppendixs = new ArrayList<CMSObj>(nSize);
        for(int i=0;i<nSize;i++){
            Appendix appendix = Appendix.createNewInstance();
            appendix.setFile(pAppendixFile[i]);
            appendix.setDesc("附件说明"+i);
            // The appendix is linked through getMetaDataId(), while the save call below is given
            // getDocument().
            appendix.setDocId(_oMetaViewData.getMetaDataId());
            appendix.setFlag(_nAppendixFlag);
            // The sort number is 1-based: i=0 gives 1 and i=1 gives 2.
            appendix.setProperty("APPSERN",i+1);// 附件排序号
            nAppendixs.add(appendix);
        }
        
       m_oAppendixMgr.saveAppendixes(_oMetaViewData.getDocument(),nAppendixs,_nAppendixFlag);
	}
	/**
	 * Builds the log for buildVersion: target channel 12, empty department, group 0, the current
	 * user name and the current time.
	 */
	private MetaDataLog creatLog(MetaViewData _oMetaData)throws WCMException{
		MetaDataLog oMetaDataLog = MetaDataLog.createNewInstance();
		oMetaDataLog.setDesChnlId(m_nChannelIdForTest);
		oMetaDataLog.setDesDept("");
		oMetaDataLog.setDesGroupId(0);
		oMetaDataLog.setDesUser(m_sCurrUserName);
		oMetaDataLog.setOperTime(CMyDateTime.now());
		// Places the string forms of the metadata and of its document inside the description.
		oMetaDataLog.setOperDesc("迁移数据【"+_oMetaData+"】【"+_oMetaData.getDocument()+"】");
		return oMetaDataLog;
	}
}
