/*
 * Renders the TRS_FILE publishing tag. For the document hosting the tag, it loads the document's
 * attachments, copies each attachment's stored file under a name built from a pattern, and returns
 * either HTML links or bare URLs for those files. parse drives the work: getDocument resolves the
 * document from the context's upper host, and getAllAppendixes fetches the attachments with
 * retries. For each chosen attachment, makeAppFileName builds the target name, and distributeFile
 * copies the file into the storage directory and the local publish path, queuing it for
 * distribution outside preview. parse sets the current document in an instance field that the
 * helpers read, and clear drops it together with the tag item.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.publish.PublishContentViewDataImpl;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;
import com.calbedor.infra.util.html.HtmlUtil;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * <p>Title: 发布端解析TRS_FILE标签， 使用工厂实例化对象 </p>
 */
public class XWCMFileAppendixTagParser implements ITagParser {

	private static Logger logger = Logger.getLogger(XWCMFileAppendixTagParser.class); // 日志输出
	private static NamesRegister s_oAppendixTypeRegister = new NamesRegister(); // 附件类型
	// 当前文档
	private Document m_oDocument = null;
	/**
	 * Set by setTagItem and reset by clear.
	 */
	private TagItem m_tagItem = null; // 当前解析的标签Item
	static {
		s_oAppendixTypeRegister.register("LINK", 0x28);
		s_oAppendixTypeRegister.register("FILE", 0x0a);
		s_oAppendixTypeRegister.register("PIC", 0x14);
		s_oAppendixTypeRegister.register("ALL", 0x32);
	}
	/**
	 * Cache for getBeanInfo, built on its first call.
	 */
	private static TagBeanInfo s_TagBeanInfo = null; // 标签定义
	/**
	 * Upper bound on attempts, shared by the copy retry loop in completeCopyFile and the database
	 * retry loop in getAllAppendixes.
	 */
	private static int n_maxRepeatTimes = 100; // 重复次数上限		
	/**
	 * Returns null, so this parser reports no template quotes for a folder.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder folder) throws WCMException {
		return null;
	}
	/**
	 * Builds the TRS_FILE tag description on the first call and caches it in the static field. The
	 * tag body is ignored, and the declared attributes are FIELD, UrlIsAbs, INDEX, PATTERN and
	 * EXTRA.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			final String FIELD = "FIELD";
			final String UrlIsAbs = "UrlIsAbs";
			final String SRC_FILE = "TRS_FILE";
			TagBeanAttrInfo attrInfo = null;
			TagBeanInfo beanInfo = new TagBeanInfo();
			beanInfo.setName(SRC_FILE);
			beanInfo.setDesc(SRC_FILE);
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);
			// 定义标签属性信息
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName(FIELD);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);
			// 定义url 是否为绝对路径
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName(UrlIsAbs);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			// UrlIsAbs defaults to false, which makes the _RECURL output in parse relative to the
			// current page.
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("INDEX");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			// INDEX defaults to 0, which parse treats as all attachments; a positive value picks
			// one attachment, counting from 1.
			attrInfo.setDefaultValue("0");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("PATTERN");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("EXTRA");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);
			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}	
	/**
	 * Looks the attachment manager up through the factory on every call, so each retry in
	 * getAllAppendixes fetches it again.
	 */
	private AppendixMgr getAppMgr(){
		return (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
	}
	public void setTagItem(TagItem poTagItem) {
		this.m_tagItem = poTagItem;
	}	
	/**
	 * Returns a one-element array with the rendered output. Returns null when the upper host
	 * yields no document or the document has no attachments, and throws when a stored file is
	 * missing or INDEX exceeds the attachment count. Each chosen attachment is copied by
	 * distributeFile before its link or URL is appended.
	 */
	public String[] parse(PublishTagContext context) throws WCMException {
		IPublishElement docHost = context.getUpperHost();
		m_oDocument = getDocument(context);
		if (m_oDocument == null) {
			return null;
		} else {
			Appendixes apds = null;
			// Attachment type passed to the manager; 10 equals the value registered for FILE in
			// the static block.
			int appendixes = 10;
			// 获取INDEX
			int index = context.getAttribute("INDEX", 0);
			String pattern = (String) context.getAttributes().get("PATTERN");
			// Without PATTERN, a source name report.pdf becomes report, an underscore, the
			// document creation time as yyyyMMddHH, then .pdf.
			if (CMyString.isEmpty(pattern)) {
				pattern = "${NAME}_${CRTIME}.${EXT}";
			}
			apds = getAllAppendixes(context, appendixes);
			if (apds == null || apds.size() == 0) {							
				final String outputmessage = "文档没有文件附件[CHANNELID=" + m_oDocument.getChannelId() + ",DOCID=" + m_oDocument.getDocId() + "]";
				logger.debug(outputmessage);
				return null;
			} else {
				// Zero or a negative INDEX renders every attachment, in list order, into one
				// concatenated string.
				if (index <= 0) {
					StringBuffer htmlbuffer = new StringBuffer();
					for (int i = 0; i < apds.size(); i++) {
						Appendix apd = (Appendix) apds.getAt(i);
						String srcPathName = findSrcPathName(apd);						
						// A single missing file aborts the whole tag, not just that attachment.
						if (!CMyFile.fileExists(srcPathName)) {							
							final String outputmessage = "相关的文件在服务器上不存在！[文件名=" 
									+ apd.getFile() + "，附件ID=" + apd.getId() + ", 文档ID=" 
									+ m_oDocument.getId() + ", 文档标题=" + m_oDocument.getTitle() + "]";
							logger.error(outputmessage);
							throw new WCMException(outputmessage);
						}
						String SrcfileName = CMyFile.extractFileName(srcPathName);
						String destfileName = makeAppFileName(srcPathName, pattern, apd);
						distributeFile(context, docHost, SrcfileName, destfileName);						
						String field = context.getAttribute("FIELD");
						String BEGING = (String) context.getAttributes().get("BEGINHTML");
						String END = (String) context.getAttributes().get("ENDHTML");
						// 先判断字段没有约束
						if (CMyString.isEmpty(field)) {
							PublishPathCompass pathCompass = context.getPathCompass();
							String docHttpPath = pathCompass.getAbsoluteHttpPath(docHost);
							String docHtmlPath = HtmlUtil.calRelativePath(
									docHttpPath, context.getPageHttpPath());
							String realHtmlPath = docHtmlPath + destfileName;
							if (!CMyString.isEmpty(BEGING)) {
								htmlbuffer.append(BEGING);
							}
							htmlbuffer.append("<a href=\"");
							htmlbuffer.append(CMyString.filterForHTMLValue(realHtmlPath));
							htmlbuffer.append("\" target=\"_blank\">");
							htmlbuffer.append(CMyString.filterForHTMLValue(destfileName));
							htmlbuffer.append("</a>");
							if(!CMyString.isEmpty(END)){
								htmlbuffer.append(END);
							}							
						}						
						// FIELD=_RECURL, in any case, appends the bare URL instead. A FIELD with
						// any other value appends nothing, although the file has already been
						// copied.
						if (!CMyString.isEmpty(field) && field.toUpperCase().equalsIgnoreCase("_RECURL")) {
							// getApdHttpPath throws unless the upper host is an IPublishContent.
							String relativePath = getApdHttpPath(context)+ destfileName;
							if (!context.getAttribute("UrlIsAbs", false)) {
								relativePath = HtmlUtil.calRelativePath(relativePath, context.getPageHttpPath());
							}
							htmlbuffer.append(relativePath);
						}						
					}
					return new String[] { htmlbuffer.toString() };
				}else if(index>0 && index <= apds.size()){
					Appendix apd = (Appendix) apds.getAt(index -1);
					String filePathName = findSrcPathName(apd);
					if(CMyString.isEmpty(filePathName)){		
						final String outputmessage = "相关的文件在服务器上不存在！[文件名=" + apd.getFile() + "，附件ID=" + apd.getId() 
								+ ", 文档ID=" + m_oDocument.getId() + ", 文档标题=" + m_oDocument.getTitle() + "]";
						logger.error(outputmessage);
						throw new WCMException(outputmessage);
					}
					if(!CMyFile.fileExists(filePathName)){
						final String outputmessage = "相关的文件在服务器上不存在！[文件名=" + apd.getFile() + "，附件ID=" + apd.getId() 
								+ ", 文档ID=" + m_oDocument.getId() + ", 文档标题=" + m_oDocument.getTitle() + "]";
						logger.error(outputmessage);
						throw new WCMException(outputmessage);
					}
					String sourceFileName = CMyFile.extractFileName(filePathName);
					String destfileName = makeAppFileName(filePathName, pattern, apd);
					distributeFile(context, docHost, sourceFileName, destfileName);									
					PublishPathCompass pathCompass = context.getPathCompass();
					String docHttpPath = pathCompass.getAbsoluteHttpPath(docHost);
					String srcHtmlPath = HtmlUtil.calRelativePath(docHttpPath, context.getPageHttpPath());
					// 规划的文件路径
					String brHtmlPath = srcHtmlPath + destfileName;				
					StringBuffer htmlbuffer = new StringBuffer();
					// 判断是否设置字段
					String field = context.getAttribute("FIELD");
					// In the single-attachment branch, the anchor gets no BEGINHTML or ENDHTML
					// wrapping.
					if (CMyString.isEmpty(field)) {
						htmlbuffer.append("<a href=\"");
						htmlbuffer.append(CMyString.filterForHTMLValue(brHtmlPath));
						htmlbuffer.append("\" target=\"_blank\">");
						htmlbuffer.append(CMyString.filterForHTMLValue(destfileName));
						htmlbuffer.append("</a>");
					}					
					if (field != null && field.toUpperCase().equalsIgnoreCase("_RECURL")) {
						String relativePath = getApdHttpPath(context)+ destfileName;
						if (!context.getAttribute("UrlIsAbs", false)) {
							relativePath = HtmlUtil.calRelativePath(relativePath, context.getPageHttpPath());
						}
						htmlbuffer.append(relativePath);
					}						
					return new String[] { htmlbuffer.toString() };
				}else{	
					final String outputmessage = "你设置的index超出了文档包含的文件附件总数[栏目ID=" + m_oDocument.getChannelId() 
							+ ",文档ID=" + m_oDocument.getId() + "]";
					logger.error(outputmessage);
					throw new WCMException(outputmessage);
				}
			}
		}
	}
	/**
	 * Returns the upper host's absolute HTTP path, which parse uses as the folder holding the
	 * copied attachment files.
	 */
	protected static  String getApdHttpPath(PublishTagContext context) throws WCMException {
		// 附件的路径就是当前文档的发布路径
		IPublishElement oParent = context.getUpperHost();
		if (oParent == null)
			throw new WCMException("没有找到UpperHost对象!");
		if (!(oParent instanceof IPublishContent))
			throw new WCMException("当前UpperHost[" + oParent.getInfo() + "]"
					+ "不是IPublishContent对象");
		PublishPathCompass pathCompass = context.getPathCompass();
		return pathCompass.getAbsoluteHttpPath(oParent);
	}
	/**
	 * Builds the published file name by filling the pattern's ${...} placeholders from the map
	 * below. NAME is the source file name, minus the extension taken from the stored path and one
	 * more character.
	 */
	private String makeAppFileName(String oldFileName, String szFmt, Appendix poAppendix)throws WCMException {
		String oldFile = poAppendix.getSrcFile();
		String fileExt = CMyFile.extractFileExt(oldFileName);
		// For source name report.pdf with extension pdf, this gives 10 - 3 - 1 = 6, so NAME is
		// report. A name no longer than its extension plus one gives zero or less and throws.
		int len = oldFile.length() - fileExt.length() - 1;
		if (len <= 0) {
			final String outputmessage = "上传文档的文件名为空！[文件名=" 
					+ poAppendix.getFile() + "，附件ID=" + poAppendix.getId() + ", 文档ID=" 
					+ m_oDocument.getId() + ", 文档标题=" + m_oDocument.getTitle() + "]";
			logger.error(outputmessage);
			throw new WCMException(outputmessage);
		}
		String fileName = oldFile.substring(0, len);
		int channelId = m_oDocument.getChannelId();
		Channel channel = (Channel) Channel.findById(Channel.class, channelId);
		// A missing channel property concatenates to the text null, so EXPSTOCKNO or EXPSTOCKNAME
		// then renders as null.
		Object exp_stockno = channel.getProperties().get("EXP_STOCKNO");
		String exp_stockno_str = exp_stockno + "";
		Object exp_channelname = channel.getProperties().get("EXP_CSNAME");
		String exp_channelname_str = exp_channelname + "";
		int docId = m_oDocument.getId();
		int appId = poAppendix.getId();
		CMyDateTime crTime = m_oDocument.getCrTime();
		String channel_str = channelId + "";
		String docId_str = docId + "";
		String appid_str = appId + "";
		// CRTIME carries the document creation time down to the hour.
		String crtime_str = crTime.toString("yyyyMMddHH");
		HashMap map = new HashMap();
		map.put("NAME", fileName);
		map.put("CHNLID", channel_str);
		map.put("DOCID", docId_str);
		map.put("CRTIME", crtime_str);
		map.put("EXT", fileExt);
		map.put("APPID", appid_str);
		map.put("EXPSTOCKNO", exp_stockno_str);
		map.put("EXPSTOCKNAME", exp_channelname_str);
		return CMyString.parsePageVariables(szFmt, map);
	}
	/**
	 * fileName is a bare stored file name whose storage directory comes from FilesMan.mapFilePath.
	 * The storage-side copy and the publish-side copy both take targetFileName.
	 */
	private void distributeFile(PublishTagContext context, IPublishElement plTarget, String fileName, String targetFileName)
			throws WCMException {
		// 先将文件在存储目录下复制为目标文件名，这里要考虑下该文件是否存在
		String szSrcFilePath = fileName;
		String szFilePath = FilesMan.getFilesMan().mapFilePath(szSrcFilePath, 0);
		szSrcFilePath = szFilePath + szSrcFilePath;
		boolean bExist = CMyFile.fileExists(szSrcFilePath);
		// A missing source only records a warning on the context and returns, whereas parse throws
		// for the same case.
		if (!bExist) {
			context.addWarning(plTarget.getInfo()+ "-文件", plTarget.getId(), "在磁盘上没有找到(" + plTarget.getInfo() + ")的文件[" + fileName + "]");
			return;
		}
		File srcFile = new File(szSrcFilePath);
		// 开始复制文件到发布目标路径下
		PublishPathCompass pathCompass = context.getPathCompass();
		boolean bPreview = context.isPreview();
		String szDestPath = pathCompass.getLocalPath(plTarget, bPreview);
		// Ensures a trailing separator so the target name can be appended directly.
		szDestPath = CMyString.setStrEndWith(szDestPath, File.separatorChar);
		// 如果目标路径不存在，则自动创建该路径
		PublishSyncGlobalTuner.insureLocalPathExists(szDestPath);
		// Copy under the target name, placed next to the source in the storage directory. It is
		// rewritten only when absent or when its length differs from the source.
		String targetfilepath = szFilePath + targetFileName;
		if (!CMyString.isEmpty(targetfilepath) && !CMyString.isEmpty(CMyFile.extractFileName(targetfilepath))) {
			File targetFile = new File(targetfilepath);
			if (targetFile.exists()) {
				long targetlength = targetFile.length();
				// 如果两次的文件大小不一致，那么将发起重复的拷贝文件
				if ((double) targetlength != srcFile.length()) {
					completeCopyFile(szSrcFilePath, srcFile, targetfilepath, targetFile);
				}
			} else {
				completeCopyFile(szSrcFilePath, srcFile, targetfilepath, targetFile);
			}
		}
		// The publish-path copy is skipped when a file of the same length is already there, and
		// then nothing is queued for distribution either.
		boolean bNeedDist = true;
		String szDestFilePath = szDestPath + targetFileName;
		File destFile = new File(szDestFilePath);
		boolean bExistDst = destFile.exists();
		if (bExistDst) {
			long length = destFile.length();
			if (length == srcFile.length()) // 如果本地存在相同的源文件，则不再复制文件
			{
				bNeedDist = false;
				logger.debug("源文件已经存在，此时不再复制");
			} else {
				completeCopyFile(szSrcFilePath, srcFile, szDestFilePath, destFile);
			}

		} else {
			completeCopyFile(szSrcFilePath, srcFile, szDestFilePath, destFile);
		}
		// 提交到分发列表
		if (!bPreview && bNeedDist) {
			context.getFileDistributeShip().distributeFile(targetfilepath, plTarget);
		}
	}
	// 保证文件拷贝可靠性，大小不一致或出现异常时重复拷贝，最多n_maxRepeatTimes次
	private void completeCopyFile(String szSrcFilePath, File srcFile, String szDestFilePath, File destFile)
	throws WCMException {
		// Each attempt copies and then compares lengths, and a match ends the loop. A CMyException
		// on the last attempt becomes a WCMException, while a size mismatch on the last attempt
		// only leaves the error log.
		for (int i = 0; i < n_maxRepeatTimes; i++) {
			try {
				// 拷贝文件
				CMyFile.copyFile(szSrcFilePath, szDestFilePath);
				long datasize = destFile.length();
				// 如果两次的文件大小不一致，那么将发起重复的拷贝文件
				if ((double) datasize == srcFile.length()) {
					break;
				} else {
					// 发生错误，输出日志
					logger.error("执行文件拷贝失败[CHANNELID=" + m_oDocument.getChannelId() + ",DOCID="+ m_oDocument.getDocId() + "]");
				}
			} catch (CMyException e) {
				logger.error("拷贝文件出现异常", e);
				// 如果时最后一次，那么不再重复拷贝
				if (i == (n_maxRepeatTimes - 1)) {									
					final String outputmessage = "文件[CHANNELID=" + m_oDocument.getChannelId() + ",DOCID="+ m_oDocument.getDocId() + "]拷贝出现异常并中止";
					logger.error(outputmessage);
					throw new WCMException(outputmessage);
				}
			}
		}
	}
	// 获取附件在服务器上的完整路径
	private String findSrcPathName(Appendix apd) throws WCMException {
		// Returns null for an attachment with no stored file name; otherwise returns the name
		// prefixed by its storage directory from FilesMan.
		String szFileName = apd.getFile();
		if (CMyString.isEmpty(szFileName)) {
			return null;
		} else {
			szFileName = FilesMan.getFilesMan().mapFilePath(szFileName, 0) + szFileName;
			return szFileName;
		}
	}
	// 获取所有的附件
	private Appendixes getAllAppendixes(PublishTagContext context, int types)throws WCMException {
		Appendixes appendixes = null;
		// Retries the lookup up to n_maxRepeatTimes times on WCMException and rethrows only after
		// the last failure.
		for (int i = 0; i < n_maxRepeatTimes; i++) {
			try {				
				appendixes = getAppMgr().getAppendixes(m_oDocument, types);
				break;
			} catch (WCMException _ex) {
				logger.error("读取数据库信息失败！", _ex);
				if (i == (n_maxRepeatTimes - 1)) {
					final String outputmessage = "发布文档[CHANNELID=" + m_oDocument.getChannelId() + ",DOCID="+ m_oDocument.getDocId() + "]出错并中止，请检查数据库连接是否正常";
					logger.error(outputmessage);
					throw new WCMException(outputmessage);
				}
			}
		}
		// An empty list is turned into null, so callers see null both for no list and for an empty
		// one.
		if (appendixes == null || appendixes.size() == 0) {
			return null;
		}
		return appendixes;
	}
	// 获取文档对象
	private Document getDocument(PublishTagContext context) throws WCMException {
		IPublishElement docHost = context.getUpperHost();
		// Document hosts carry the Document directly, and metadata view hosts reach it through
		// their MetaViewData. Any other host, or null, yields null, and parse then outputs
		// nothing.
		if (docHost instanceof PublishContentDocumentImpl) {
			return (Document) docHost.getSubstance();
		} else if (docHost instanceof PublishContentViewDataImpl) {
			MetaViewData dData = (MetaViewData) docHost.getSubstance();
			Document document = dData.getDocumnent();
			return document;
		}				
		return null;
	}
	/**
	 * Drops the per-parse state so a reused instance cannot act on the previous document.
	 */
	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}
		if (m_oDocument != null) {
			m_oDocument = null;
		}
	}	
}
