/*
 * Imports documents and their attached video records from an XML file into a channel.
 * importFromFile reads the request values and accepts the file only if it resolves under the
 * uploaded or temporary root. It then hands the file to importFromXml, which converts it into
 * XmlObject trees and deletes the file whatever the outcome. add walks those objects, picks each
 * document's channel, skips documents it must not import, saves the rest, and then saves each
 * child video with the new document id. Outcomes go into the m_importReports field, which is
 * replaced on every import, so overlapping imports on one instance would share it.
 */
package com.calbedor.components.video.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.domain.DocumentImporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.XmlToDocumentConverter;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * {|
 * 视频稿件导入器
 * |}
 */
public class XVideoImporter
{
	/**
	 * {|
	 * 文档管理器
	 * |}
	 */
	private DocumentMgr m_documentMgr = null;
	
	/**
	 * {|
	 * xml到文档及视频对象的转换器
	 * |}
	 */
	private XmlToDocumentConverter m_converter;
	
	/**
	 * {|
	 * 导入时报告
	 * |}
	 */
	private Reports m_importReports;
	
	/**
	 * {|
	 * 当原始栏目不存在时导入到当前栏目
	 * |}
	 */
	private boolean m_bImportCurrent;
	
	/**
	 * {|导入数据的日志记录|}
	 */
	private static Logger s_logger = Logger.getLogger(DocumentImporter.class);
	
	/**
	 * Registers the two tag names the converter maps to Document and XVideo, and reads once
	 * whether documents without an original channel go to the target channel. Only the exact value
	 * "true" turns this on; a missing or unreadable setting leaves it off.
	 */
	public XVideoImporter()
	{
		m_documentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		m_converter = new XmlToDocumentConverter(1);
		m_converter.registPersistentObj("WCMDOCUMENT",Document.class);
		m_converter.registPersistentObj("XWCMVIDEO_SP2",XVideo.class);
		try
		{
			m_bImportCurrent = "true".equals(ConfigServer.getServer().getInitProperty("IMPORTDOC_TOCURR_WHEN_SCNOTEXISTS"));
		}
		catch(Exception e)
		{
			if (s_logger.isDebugEnabled()) s_logger.error("faile to read init config",e);
			m_bImportCurrent = false;
		}
	}
	
	/**
	 * {|
	 * 从xml文件生成文档
	 * |}
	 */
	public Reports importFromFile(MethodContext methodContext)
			throws WCMException
	{
		// ChannelId defaults to 0 when absent; the channel is used only for documents redirected
		// to it.
		int nChannelId = methodContext.getValue("ChannelId",0);
		Channel _channel = Channel.findById(nChannelId);
		String sImportFile = methodContext.getValue("ImportFile");
		// the file is deleted after the import: only an uploaded (U0) or temporary (ST) file is taken
		if (!isInFolder("U0", sImportFile) && !isInFolder("ST", sImportFile))
			throw new WCMException(10, I18NMessage.get(XVideoImporter.class, "XVideoImporter.label12", "导入文件不在上传或临时文件的目录中：") + sImportFile);
		String sXslFile = methodContext.getValue("ImportXSLFile");
		// Both flags default to true, so by default every document goes to the request's channel
		// and recent duplicate titles are skipped.
		boolean _bOmitOriginalChannel = methodContext.getValue("ImportToCurrChannel",true);
		boolean _bExitWhenDocumentExisted = methodContext.getValue("IgnoreTitleSim",true);
		Reports reports = importFromXml(sImportFile,_channel,sXslFile,
									_bExitWhenDocumentExisted,_bOmitOriginalChannel);
		return reports;
	}
	
	/**
	 * 文件是否在标识（如 U0、ST）的本地根目录之下；路径先规范化，".." 与符号链接不能走出目录
	 */
	private static boolean isInFolder(String _sPathFlag, String _sFile)
	{
		// Canonical paths resolve ".." and symbolic links before comparing. The appended separator
		// stops root "/data/U0" from matching "/data/U01/a.xml". A null root or file, or an
		// IOException, gives false.
		String sRoot = FilesMan.getFilesMan().getPathConfigValue(_sPathFlag, FilesMan.PATH_LOCAL);
		try
		{
			return sRoot != null && _sFile != null
					&& new File(_sFile).getCanonicalPath().startsWith(new File(sRoot).getCanonicalPath() + File.separator);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	/**
	 * {|
	 * 从xml文件生成文档
	 * |}
	 */
	private Reports importFromXml(String _sXmlFile,Channel _channel,String _sXslFile,boolean _bExitWhenDocumentExsited,boolean _bOmitOriginalChannel)
			throws WCMException
	{		
		String sDesc = null;
		sDesc = "shibai";
		
		// A fresh report per call, so results from an earlier import are not mixed in.
		m_importReports = new Reports(sDesc);
		
		try
		{
			m_converter.registPersistentObj("XWCMVIDEO_SP2",XVideo.class);
			
			XmlObject[] xmlObjs = m_converter.convertXml(_sXmlFile,_sXslFile,null);
			
			// No unzip path exists for a plain XML import, so null is passed down to
			// processXVideo, which does not read it.
			add(xmlObjs,_channel,null,_bExitWhenDocumentExsited,_bOmitOriginalChannel);
		}
		finally
		{
			// Runs even when conversion or saving throws, which is why importFromFile limits the
			// path to the upload and temporary roots.
			CMyFile.deleteFile(_sXmlFile);
		}
		return m_importReports;
	}
	
	
	/**
	 * {|<i>添加</i>|}
	 */
	private void add(XmlObject[] _xmlObjs,Channel _channel,String _sUnZipFile,boolean _bExitWhenDocumentExsited,boolean _bOmitOriginalChannel)
		throws WCMException
	{
		XmlObject xmlObj = null;
		Document documentNew = null;
		// Walks from last to first, so with three objects the order is index 2, 1, 0, and
		// documents are saved in reverse file order.
		for(int i = _xmlObjs.length - 1;i >= 0 ;i--)
		{
			xmlObj = _xmlObjs[i];
			
			documentNew = (Document)xmlObj.getCurrentObj();
			
			// Throws out of the whole loop; documents saved in earlier iterations stay saved.
			if(documentNew == null)
			{
				throw new WCMException(1100,I18NMessage.get(XVideoImporter.class,"XVideoImporter.label1","导入的数据不正确,xml文件不是有效的描述文件!"));
			}
			
			try
			{
				Channel  oldChannel  = documentNew.getChannel();
				// The request flag always wins. Otherwise a missing original channel is redirected
				// only when the config allows it, and is else reported as skipped. An existing
				// channel with negative status, meaning it is in the recycle bin, is also skipped.
				if(_bOmitOriginalChannel || (oldChannel==null && m_bImportCurrent))
				{
					documentNew.setChannel(_channel);
				}
				else if(null == oldChannel)
				{
						String sWarnMsg = "omited a document import because the original channel do not existed!";
						m_importReports.addFailedReport(CMyString.format(I18NMessage.get(XVideoImporter.class,"XVideoImporter.label2","忽略[{0}]的导入"),new Object[] { documentNew }),
								new WCMException(CMyString.format(I18NMessage.get(XVideoImporter.class,"XVideoImporter.label4","文档的原始栏目[{0}]不存在！"), new int[] { documentNew.getChannelId() })));
						s_logger.warn(sWarnMsg);
						continue;
				}
				else
				{
					if(oldChannel.getStatus() < 0)
					{
						String sWarnMsg = new StringBuffer("omited a document import because the original channel[name:")
							.append(documentNew.getChannelName()).append(" id:").append(documentNew.getChannelId())
							.append("] is in recycle bin!").toString();
						m_importReports.addFailedReport(CMyString.format(I18NMessage.get(XVideoImporter.class,"XVideoImporter.label2","忽略[{0}]的导入"),new Object[] { documentNew }),
								new WCMException(CMyString.format(I18NMessage.get(XVideoImporter.class,"XVideoImporter.label6","文档的原始栏目[{0}]已经被放入回收站!"),new Object[]{oldChannel})));
						s_logger.warn(sWarnMsg);
						continue;
					}
				}
				
				// Runs after the channel is settled, so the duplicate check uses the channel the
				// document will actually be saved to.
				if(_bExitWhenDocumentExsited && exsitedDocument(documentNew))
				{
					String sWarnMsg = new StringBuffer("omited a document import because a same document[")
					.append(documentNew.getTitle()).append("] had existed in[")
					.append(documentNew.getChannelName()).append("]!").toString();
					m_importReports.addFailedReport(CMyString.format(I18NMessage.get(XVideoImporter.class,"XVideoImporter.label2","忽略[{0}]的导入!"),new Object[] { documentNew }),
							new WCMException(I18NMessage.get(XVideoImporter.class,"XVideoImporter.label9","因为您选择了当栏目有重复标题的文档时忽略导入!")));
					s_logger.warn(sWarnMsg);
					continue;
				}
				
				//读取原有文档状态
				int nOldStatus = documentNew.getPropertyAsInt("DocStatus",0);
				
				//原有状态为0时，状态置为1
				if(nOldStatus == 0)
				documentNew.setStatus(1);
				
				// Creator and creation time are reset to the importing user and now; CrTime is
				// also what later duplicate checks compare against.
				documentNew.setCrUser(getLoginUser());
				documentNew.setProperty("CrTime",CMyDateTime.now());
				//清理发布时间
				documentNew.removeProperty("DOCPUBTIME");
				
				m_documentMgr.save(documentNew);
			}
			catch(Throwable t)
			{
				// Any failure from the channel checks through save is reported and the loop moves
				// on. The success report and processXVideo run outside this try, so a video save
				// failure propagates and stops the remaining documents.
				m_importReports.addFailedReport(new StringBuffer().append(documentNew).append(I18NMessage.get(XVideoImporter.class,"XVideoImporter.label10","导入失败!")).toString(),t);
				continue;
			}
			
			//添加成功!
			m_importReports.addSucessedReport(new StringBuffer().append(documentNew).append(I18NMessage.get(XVideoImporter.class,"XVideoImporter.label11","导入成功!")).toString());
			
			//处理视频信息
			processXVideo(xmlObj,documentNew.getId(),_sUnZipFile);
		}
	}

	
	
	/**
	 * {|
	 * 当栏目下是否已经有重复的文档(即同一栏目下不允许有同一时段内有重复标题的文档)
	 * |}
	 */
	private boolean exsitedDocument(Document _document) throws WCMException
	{
		// Looks for a document with the same title in the same channel created within the
		// configured window, by default 3 days back from now.
		String sTitle = _document.getTitle();
		int nDocChannel = _document.getChannelId();
		CMyDateTime dateBefore = null;
		//默认检查同一栏目下时间间隔长度为3天的文档
		int nDay = -3;
		try
		{
			String temp = ConfigServer.getServer().getSysConfigValue("DUPTITLE_TIMEZONE","3"); 
			// The sign is forced negative, so "3" and "-3" both mean 3 back. An unparsable value
			// leaves the default -3.
			nDay = -Math.abs(Integer.parseInt(temp));
		}
		catch(Exception e){}
		try
		{
			dateBefore = CMyDateTime.now().dateAdd(3,nDay);
		}
		catch(CMyException e)
		{
			// If the date arithmetic fails, the document is treated as not a duplicate and is
			// imported.
			if (s_logger.isDebugEnabled()) s_logger.debug("failed to date operate!",e);
			return false;
		}
		// The title is escaped with filterForSQL before being embedded in the quoted literal. The
		// cut-off date is rendered by the database type's own date expression.
		String sWhereSql = new StringBuffer("DocTitle='")
							.append(CMyString.filterForSQL(sTitle))
							.append("' AND DocChannel=").append(nDocChannel)
							.append(" AND CrTime>=").append(DBManager.getDBManager().getDBType()
									.sqlDateTime(dateBefore.toString(), "YYYY-MM-DD HH24:MI:SS"))
							.toString();
		WCMFilter aFilter = new WCMFilter("",sWhereSql,"");
		// One matching row is enough to decide existence.
		aFilter.setMaxRowNumber(1);
		Documents documents = new Documents(getLoginUser());
		documents.open(aFilter);
		return !documents.isEmpty();
	}
	
	/**
	 * {|
	 * 获取登录用户
	 * |}
	 */
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}
	
	private void processXVideo(XmlObject _xmlObj,int _nDocId,String _sUnZipFile) throws WCMException
	{
		User loginUser = getLoginUser();
		// Videos are the children under the plural tag; with none, the document is left as saved.
		XmlObject[] listOfXVideo = _xmlObj.getChild("XWCMVIDEO_SP2S");
		if(listOfXVideo != null && listOfXVideo.length > 0)
		{
			//先保存Document
			Document document = Document.findById(_nDocId);
			// Reloads the document by id and saves it again as the login user before any video is
			// stored.
			document.save(loginUser);
			for(int i=0;i<listOfXVideo.length;i++)
			{
				XVideo video = (XVideo)(listOfXVideo[i].getCurrentObj());
				// Overwrites any document id carried in the XML, linking each video to the newly
				// saved document.
				video.setDocId(_nDocId);
				video.save();
			}
		}
	}
}
