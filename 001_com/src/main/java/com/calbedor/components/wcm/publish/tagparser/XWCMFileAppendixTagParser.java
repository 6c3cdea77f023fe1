/*
 * Publishes a document's file attachments for a tag. parse finds the document behind the context's
 * upper host and loads its file-type attachments through AppendixMgr. It renames each attachment
 * by the PATTERN attribute, copies it to a backup beside the stored file and to the host's local
 * output folder, then emits an anchor tag or a bare URL. getBeanInfo describes the accepted
 * attributes and caches the description in a static field. The resolved document is kept in an
 * instance field that the helpers read, so parse must set it first and clear drops it. Attachment
 * reads and file copies are retried up to n_maxRepeatTimes times.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 文件附件的标签解析类<br>
 * 复制相应位置的原始文件到发布目录中去
 */
public class XWCMFileAppendixTagParser implements ITagParser {
	/**
	 * 日志记录对象
	 */
	private static Logger logger = Logger
			.getLogger(XWCMFileAppendixTagParser.class);

	/**
	 * Appendix类型注册类，每种文件类型都注册一个常量
	 */
	private static NamesRegister s_oAppendixTypeRegister = new NamesRegister(); // 默认注册表
	/* 注册Appendix类型 */
	static {
		// 增加四种类型：链接，文件，图片，所有
		s_oAppendixTypeRegister.register("LINK", 40);
		// The registry is filled once at class load. parse below uses the literal 10, which is the
		// value registered here for FILE.
		s_oAppendixTypeRegister.register("FILE", 10);
		s_oAppendixTypeRegister.register("PIC", 20);
		s_oAppendixTypeRegister.register("ALL", 60);
	}

	/**
	 * 文档解析对象,需要在<CODE>parse(PublishTagContext _context)</CODE>方法中初始化 <BR>
	 * 如果<CODE>_context.getUpperHost()</CODE>不是文档或元数据视图，则为null
	 */
	private Document m_oDocument = null;

	/**
	 * 标签信息对象，由<CODE>setTagItem(TagItem _item)</CODE>设定
	 */
	private TagItem m_tagItem = null;

	/**
	 * Tag的Bean节点描述信息<BR>
	 * 需要在<CODE>getBeanInfo()</CODE>中初始化
	 * 
	 * @see #getBeanInfo()
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Tag解析类的文件出错时的最大尝试次数
	 */
	private static int n_maxRepeatTimes = 100;

	/**
	 * 解析所有页面引用的静态资源
	 */
	@SuppressWarnings("unchecked")
	public TemplateQuote[] analyzeQuotes(IPublishFolder folder)
			throws WCMException {
		// Always returns null, so this parser reports no static resources for template analysis.
		return null;
	}

	/**
	 * 返回Tag的Bean节点信息<BR>
	 * 实现节点解析的时候就是循环解析此方法中List里面的各个<CODE>TagBeanAttrInfo</CODE>属性节点信息
	 * 
	 * @see TagBeanAttrInfo
	 * @see ITagParser#getBeanInfo()
	 */
	public TagBeanInfo getBeanInfo() {
		// The descriptor is built on the first call and shared by every instance through the
		// static field. Later calls return the same object.
		if (s_TagBeanInfo == null) {
			// 本地用于存储Tag Bean节点信息的对象
			TagBeanAttrInfo tbai = null; // 本地用于存储Tag Bean属性节点的信息对象
			// 构造Tag Bean的节点信息
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_FILE"); // 标签对象的名称
			tbi.setDesc("TRS_FILE"); // 标签对象的描述
			// With the IGNORE body type, parse never reads the tag's body content.
			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			// 构造FIELD属性的信息对象,默认为空，可以从外部传入FIELD
			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD"); // 属性的名称
			tbai.setType(TagBeanAttrInfo.Type.STRING); // 属性的类型
			tbi.addAttrInfo(tbai);

			// 构造UrlIsAbs属性的信息对象
			tbai = new TagBeanAttrInfo();
			tbai.setName("UrlIsAbs"); // 属性的名称
			tbai.setType(TagBeanAttrInfo.Type.STRING); // 属性的类型
			// UrlIsAbs is declared as a string limited to true or false. parse reads it with the
			// boolean getAttribute overload, defaulting to false.
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			// 构造属性INDEX的信息对象,默认为0表示全部
			tbai = new TagBeanAttrInfo();
			tbai.setName("INDEX"); // 属性的名称
			tbai.setType(TagBeanAttrInfo.Type.INTEGER); // 属性的类型
			// An INDEX of 0 or less makes parse emit every attachment. A value from 1 to n selects
			// a single attachment, counted from 1.
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);
			// 构造属性PATTERN的信息对象(附件文件的命名格式)
			tbai = new TagBeanAttrInfo();
			tbai.setName("PATTERN"); // 属性的名称
			tbai.setType(TagBeanAttrInfo.Type.STRING); // 属性的类型
			// When PATTERN is missing or empty, parse falls back to ${NAME}_${CRTIME}.${EXT}.
			tbi.addAttrInfo(tbai);
			// 构造EXTRA属性，为附件增加一些属性信息
			tbai = new TagBeanAttrInfo();
			tbai.setName("EXTRA"); // 属性的名称
			tbai.setType(TagBeanAttrInfo.Type.STRING); // 属性的类型
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}

		return s_TagBeanInfo;
	}

	private AppendixMgr getAppMgr() {
		// The manager is looked up through DreamFactory on each call rather than kept in a field.
		return (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
	}

	/**
	 * TagItem属性设置
	 * 
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#setTagItem(com.calbedor.components.common.publish.domain.tagparser.TagItem)
	 */
	public void setTagItem(TagItem _item) {
		// The item is stored only so clear can drop it; parse reads every attribute from the
		// context instead.
		m_tagItem = _item;
	}

	/**
	 * 解析标签的入口方法
	 * 
	 * @param _context
	 *            Tag上下文信息，TRSProducer将Tag解析必要信息的打包类 实际是由这个类为Tag解析类传递必要的信息
	 * @return 解析后的HTML字符串，如果没有对应的文档或没有文件附件，返回null
	 * @throws WCMException
	 *             附件文件不存在、索引越界或读取附件失败时抛出
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#parse(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 * @see PublishTagContext
	 */
	@SuppressWarnings("unchecked")
	public String[] parse(PublishTagContext _context) throws WCMException {

		// 变量初始化
		IPublishElement upperHost = _context.getUpperHost();
		// This sets the shared m_oDocument field. makeAppFileName, distributeFile,
		// completeCopyFile and getAllAppendixes read it for names and log text, so it must be set
		// before any of them run.
		m_oDocument = getDocument(_context);
		if (m_oDocument == null)// 当前对象不是文档时不做解析
			return null;

		String sUploadPathName = null; // 服务器上的文件路径

		// 只取文件类型的附件
		int nAppType = 10;

		// 先取索引值,如果索引值为空或者为0都表示输出所有的附件
		Appendixes aApps = null; // 文档所包含的附件集合对象
		// Because the default is 0, a missing INDEX falls into the all-attachments branch.
		int nIndex = _context.getAttribute("INDEX", 0); // 需要输出的附件对象的顺序索引值
		// 取命名格式
		String sTagAttr = (String) _context.getAttributes().get("PATTERN");

		// With the default pattern, an attachment uploaded as report.pdf becomes report_ followed
		// by ten time digits and then .pdf.
		if (CMyString.isEmpty(sTagAttr)) { // 如果命名格式为空，那么取默认的
			sTagAttr = "${NAME}_${CRTIME}.${EXT}";
		}

		// getAllAppendixes already turns an empty collection into null, so both tests below mean
		// the document has no file attachments. In that case parse returns null rather than an
		// empty string.
		aApps = this.getAllAppendixes(_context, nAppType);
		if ((aApps == null) || (aApps.size() == 0)) {
			logger.debug("文档没有文件附件[CHANNELID=" + m_oDocument.getChannelId()
					+ ",DOCID=" + m_oDocument.getDocId() + "]");
			return null;
		}

		// 如果索引值为0，表示输出所有的附件
		if (nIndex <= 0) {

			// All attachments are concatenated into one string, so this branch returns an array
			// with exactly one element.
			StringBuffer sResult = new StringBuffer();
			for (int i = 0; i < aApps.size(); i++) {
				Appendix appendix = (Appendix) aApps.getAt(i);
				// The first missing file aborts the whole parse. Attachments handled earlier in
				// the loop have already been copied by then.
				sUploadPathName = findSrcPathName(appendix);
				if (!CMyFile.fileExists(sUploadPathName)) {
					String sErrorInfo = "相关的文件在服务器上不存在！[文件名="
							+ appendix.getFile() + "，附件ID=" + appendix.getId()
							+ ", 文档ID=" + m_oDocument.getId() + ", 文档标题="
							+ m_oDocument.getTitle() + "]";
					logger.error(sErrorInfo);
					throw new WCMException(sErrorInfo);
				}

				// 对源文件名进行改造
				String sSerFileName = CMyFile.extractFileName(sUploadPathName);
				String sNewFileName = makeAppFileName(sUploadPathName, sTagAttr,
						appendix);
				// 分发文件附件，复制到服务器端备份路径和客户端相应路径下
				distributeFile(_context, upperHost, sSerFileName, sNewFileName);

				// FIELD, BEGINHTML and ENDHTML do not depend on the attachment; they are read
				// again on each pass of the loop.
				String sField = _context.getAttribute("FIELD"); // 取字段信息
				// 取发布时的BeginHtml,EndHtml
				String sBeginHtml = (String) _context.getAttributes().get(
						"BEGINHTML");
				String sEndHtml = (String) _context.getAttributes().get(
						"ENDHTML");
				// 再把该文件对应的一个超链接返回给其引用页面
				// 如果发布的是某个字段，那么说明你只需要得到一个超链接地址，而不要一个链接字段
				if (CMyString.isEmpty(sField)) {
					// With no FIELD, each attachment becomes an anchor wrapped in BEGINHTML and
					// ENDHTML. The href is the upper host's folder URL made relative to the page
					// URL, followed by the new file name.
					PublishPathCompass compass = _context.getPathCompass();
					String sRelativeFileHref = HtmlUtil.calRelativePath(compass
							.getAbsoluteHttpPath(upperHost), _context
							.getPageHttpPath())
							+ sNewFileName;
					if (!CMyString.isEmpty(sBeginHtml)) {
						sResult.append(sBeginHtml);
					}
					sResult.append("<a href=\"");
					// Both the href and the visible text are escaped, so quotes or angle brackets
					// in a pattern-built name stay inside the attribute and text.
					sResult.append(escapeHtml(sRelativeFileHref));
					sResult.append("\" target=\"_blank\">");
					sResult.append(escapeHtml(sNewFileName));
					sResult.append("</a>");
					if (!CMyString.isEmpty(sEndHtml)) {
						sResult.append(sEndHtml);
					}
				}

				// When FIELD is _RECURL, matched case-insensitively, bare URLs are appended with
				// no separator and without BEGINHTML or ENDHTML. Any other non-empty FIELD adds
				// nothing to the result, although the files are still copied.
				if (!CMyString.isEmpty(sField)
						&& sField.toUpperCase().equalsIgnoreCase("_RECURL")) {
					// getApdHttpPath throws when the upper host is not an IPublishContent, so this
					// branch needs a content host.
					String sURL = getApdHttpPath(_context) + sNewFileName; // 绝对路径

					// 进行相对路径的处理
					if (!_context.getAttribute("UrlIsAbs", false)) {
						sURL = HtmlUtil.calRelativePath(sURL, _context
								.getPageHttpPath());
					}
					sResult.append(sURL);

				}
			}
			return new String[] { sResult.toString() };
		} else if ((nIndex > 0) && (nIndex <= aApps.size())) {

			// INDEX counts from 1, so INDEX=2 reads getAt(1).
			Appendix appendix = (Appendix) aApps.getAt(nIndex - 1); // 指定的文件附件在数据库中的表示

			sUploadPathName = findSrcPathName(appendix);
			// Unlike the loop above, this branch tests for a missing stored name before testing
			// existence. Both cases raise the same message.
			if (CMyString.isEmpty(sUploadPathName)) {
				String sErrorInfo = "相关的文件在服务器上不存在！[文件名="
						+ appendix.getFile() + "，附件ID=" + appendix.getId()
						+ ", 文档ID=" + m_oDocument.getId() + ", 文档标题="
						+ m_oDocument.getTitle() + "]";
				logger.error(sErrorInfo);
				throw new WCMException(sErrorInfo);
			}

			if (!CMyFile.fileExists(sUploadPathName)) {
				String sErrorInfo = "相关的文件在服务器上不存在！[文件名="
						+ appendix.getFile() + "，附件ID=" + appendix.getId()
						+ ", 文档ID=" + m_oDocument.getId() + ", 文档标题="
						+ m_oDocument.getTitle() + "]";
				logger.error(sErrorInfo);
				throw new WCMException(sErrorInfo);
			}
			// 备份路径就在原始文件相同路径下
			// 对源文件名进行改造
			String sSerFileName = CMyFile.extractFileName(sUploadPathName);
			String sNewFileName = makeAppFileName(sUploadPathName, sTagAttr,
					appendix);
			// 将文件复制到备份路径和客户端相应路径下
			distributeFile(_context, upperHost, sSerFileName, sNewFileName);

			// 对于不同路径下，需要算出它们之间的相对路径来表示HREF
			PublishPathCompass compass = _context.getPathCompass();
			// The relative href is computed before FIELD is read, but only the anchor case below
			// uses it.
			String sRelativeFileHref = HtmlUtil.calRelativePath(compass
					.getAbsoluteHttpPath(upperHost), _context.getPageHttpPath())
					+ sNewFileName;

			StringBuffer sResult = new StringBuffer();

			String sField = _context.getAttribute("FIELD");

			// 如果要求的是附件地址，返回地址
			// 如果要求的是附件连接，则要给一个完整的HREF表达式

			if (CMyString.isEmpty(sField)) {
				// Unlike the all-attachments branch, the single-attachment output gets no
				// BEGINHTML or ENDHTML.
				sResult.append("<a href=\"");
				sResult.append(escapeHtml(sRelativeFileHref));
				sResult.append("\" target=\"_blank\">");
				sResult.append(escapeHtml(sNewFileName));
				sResult.append("</a>");
			}

			// This branch tests for null instead of isEmpty. An empty FIELD fails the
			// equalsIgnoreCase test and has already produced the anchor above.
			if ((sField != null) && sField.toUpperCase().equalsIgnoreCase("_RECURL")) {

				String sURL = getApdHttpPath(_context) + sNewFileName;
				// 非绝对路径时转为相对路径
				if (!_context.getAttribute("UrlIsAbs", false)) {
					sURL = HtmlUtil.calRelativePath(sURL, _context
							.getPageHttpPath());
				}

				sResult.append(sURL);
			}

			return new String[] { sResult.toString() };

		}
		// 如果索引值越过了实际的附件总数，那么抛出异常
		else {
			// This branch is reached only when INDEX exceeds the attachment count, because INDEX ≤
			// 0 was handled first. For example, INDEX=3 with two attachments throws here.
			String sErrorInfo = "你设置的index超出了文档包含的文件附件总数[栏目ID="
					+ m_oDocument.getChannelId() + ",文档ID="
					+ m_oDocument.getId() + "]";
			logger.error(sErrorInfo);
			throw new WCMException(sErrorInfo);
		}
	}

	/**
	 * 获取附件所属对象在客户端浏览器中的绝对访问路径
	 * 
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	protected static String getApdHttpPath(PublishTagContext _context)
			throws WCMException {
		// 直接获得UpperHost，如果不是IPublishContent则出错
		IPublishElement apdOwner = _context.getUpperHost();
		// The URL returned is that of the same upper host whose local folder distributeFile copies
		// into. Appending the new file name therefore gives the file's absolute URL.
		if (apdOwner == null)
			throw new WCMException("没有找到UpperHost对象!");

		if (!(apdOwner instanceof IPublishContent)) {
			throw new WCMException("当前UpperHost[" + apdOwner.getInfo()
					+ "]不是IPublishContent对象");
		}
		PublishPathCompass compass = _context.getPathCompass();
		return compass.getAbsoluteHttpPath(apdOwner);
	}

	/**
	 * 构造附件文件名
	 * 
	 * @param sUploadPathName
	 *            服务器上的文件路径
	 * @param sTagAttr
	 *            文件命名格式
	 * @param appendix
	 *            附件对象
	 * @return
	 */
	private String makeAppFileName(String sUploadPathName, String sTagAttr,
			Appendix appendix) throws WCMException {

		/*
		 * 可用变量 ${NAME} 附件原始文件名 ${CHNLID} 所属栏目ID ${DOCID} 文档ID ${APPID} 附件ID
		 * ${CRTIME} 文档创建时间 ${EXT} 文件扩展名 ${EXPSTOCKNO} 栏目的EXP_STOCKNO属性
		 * ${EXPSTOCKNAME} 栏目的EXP_CSNAME属性
		 */

		String sFileFullName = appendix.getSrcFile();
		// The extension comes from the stored server file, while the base name comes from the
		// original upload name. The subtraction below assumes the upload name ends with a dot plus
		// an extension of that same length.
		String sSrcFileExt = CMyFile.extractFileExt(sUploadPathName);

		// Worked example: for an original name of report.pdf and extension pdf, 10 - 3 - 1 = 6,
		// which gives report. A name no longer than the extension plus its dot gives 0 or less and
		// is rejected.
		int nLength = sFileFullName.length() - sSrcFileExt.length() - 1;
		// 安全防护，防止没有取到文件名的情况
		if (nLength <= 0) {
			String sErrorInfo = "上传文档的文件名为空！[文件名=" + appendix.getFile() + "，附件ID="
					+ appendix.getId() + ", 文档ID=" + m_oDocument.getId()
					+ ", 文档标题=" + m_oDocument.getTitle() + "]";
			logger.error(sErrorInfo);
			throw new WCMException(sErrorInfo);
		}
		// 取得附件的原始文件名称
		String sSrcFileName = sFileFullName.substring(0, nLength);

		// 取栏目上的扩展属性
		int nChnlId = m_oDocument.getChannelId();
		// The channel is loaded again for every attachment. If a property lookup returns null, the
		// string concatenation turns it into the text null.
		Channel channel = (Channel) Channel.findById(Channel.class, nChnlId);
		String sExp_StockNo = channel.getProperties().get("EXP_STOCKNO")
				+ "";
		String sExp_StockName = channel.getProperties().get("EXP_CSNAME")
				+ "";

		// 取出替换因子
		int nDocId = m_oDocument.getId();
		int nAppId = appendix.getId();
		CMyDateTime dTime = m_oDocument.getCrTime();
		String sChnlId = nChnlId + "";
		String sDocId = nDocId + "";
		String sAppId = nAppId + "";
		// CRTIME is the document's creation time, not the attachment's. It is formatted to the
		// hour as ten digits, so every attachment of one document shares the same value.
		String sCrTime = dTime.toString("yyyyMMddHH");

		// 将各个变量名称及其值放在映射表里
		HashMap hMap = new HashMap();
		hMap.put("NAME", sSrcFileName);
		hMap.put("CHNLID", sChnlId);
		hMap.put("DOCID", sDocId);
		hMap.put("CRTIME", sCrTime);
		hMap.put("EXT", sSrcFileExt);
		hMap.put("APPID", sAppId);
		hMap.put("EXPSTOCKNO", sExp_StockNo);
		hMap.put("EXPSTOCKNAME", sExp_StockName);

		// The result may contain path separators when the pattern or the upload name does.
		// distributeFile rejects any name that resolves outside its target directories.
		String sNewFileName = CMyString.parsePageVariables(sTagAttr, hMap);

		return sNewFileName;
	}

	/**
	 * 分发文件附件，复制到服务器端备份路径和客户端相应路径下
	 * 
	 * @param _context
	 * @param _upperHost
	 * @param _sOldFileName
	 *            源文件名，就是处在服务器上的文件名
	 * @param _sNewFileName
	 *            经修改格式后的文件名
	 * @throws WCMException
	 */
	private void distributeFile(PublishTagContext _context,
			IPublishElement _upperHost, String _sOldFileName,
			String _sNewFileName) throws WCMException {
		// 找到源文件
		String sFileName = _sOldFileName;

		// 将FileName映射为实际路径
		String sPhysicalPath = FilesMan.getFilesMan().mapFilePath(sFileName, 0);

		// 获取文件的完整路径，绝对路径
		String sSrcFilePathName = sPhysicalPath + sFileName;

		// 检查文件是否存在
		if (!CMyFile.fileExists(sSrcFilePathName)) {
			// A missing source here only adds a warning and returns, although parse has already
			// thrown for the same path. The path is rebuilt with the same mapping that
			// findSrcPathName uses.
			_context.addWarning(_upperHost.getInfo() + "-文件", _upperHost
					.getId(), "在磁盘上没有找到(" + _upperHost.getInfo() + ")的文件["
					+ sFileName + "]");

			return;
		}
		// The source is wrapped once so its length can be compared with both copies.
		FileStore oSrcFile = new FileService(sSrcFilePathName);

		PublishPathCompass compass = _context.getPathCompass();
		boolean bPreview = _context.isPreview();
		// 客户端相应文件路径
		String sLocalPath = CMyString.setStrEndWith(compass.getLocalPath(
				_upperHost, bPreview), File.separatorChar);
		// 确保对应的本地路径已经存在
		PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);

		// 第一步：复制到服务器的备份路径下，确保有备份
		// 备份文件的全路径，绝对路径
		String sBackupFileFullPath = sPhysicalPath + _sNewFileName;
		// 目标文件全路径
		String oTargetFilePath = sLocalPath + _sNewFileName;
		// Both destinations are checked by canonical containment. A name such as ../x.pdf resolves
		// outside its directory and aborts before any copy is made.
		if (!isInsideDir(sPhysicalPath, sBackupFileFullPath)
				|| !isInsideDir(sLocalPath, oTargetFilePath)) {
			String sError = "附件文件名不合法[" + _sNewFileName + "，CHANNELID="
					+ m_oDocument.getChannelId() + ",DOCID="
					+ m_oDocument.getDocId() + "]";
			logger.error(sError);
			throw new WCMException(sError);
		}

		if (!CMyString.isEmpty(sBackupFileFullPath)
				&& !CMyString.isEmpty(CMyFile.extractFileName(
						sBackupFileFullPath))) {
			// 如果服务器备份路径下文件不存在，或者存在却与源文件不一样大，那么就进行复制
			FileStore oBackupFile = new FileService(sBackupFileFullPath);
			// The backup is copied again when it is missing or its size differs. A file of equal
			// size counts as identical, and its content is not compared.
			if (!oBackupFile.exists()
					|| (oBackupFile.exists() && oBackupFile.length() != oSrcFile
							.length())) {
				completeCopyFile(sSrcFilePathName, oSrcFile,
						sBackupFileFullPath, oBackupFile);
			}
		}

		// 是否需要分发标识
		boolean bNeedDistribute = true;

		// 第二步：拷贝到客户端指定的目录，如果已经存在，并且大小相同，那么就不再重新拷贝
		FileStore oTargetFile = new FileService(oTargetFilePath);
		// The net effect is that the copy is skipped when the target exists with the source's
		// length; in every other case the file is copied.
		if (oTargetFile.exists()
				&& (!oTargetFile.exists() || oTargetFile.length() == oSrcFile
						.length())) {
			// Skipping the local copy also skips the distribution step below.
			bNeedDistribute = false;
			logger.debug("源文件已经存在，此时不再复制");
		} else {
			completeCopyFile(sSrcFilePathName, oSrcFile, oTargetFilePath,
					oTargetFile);
		}

		// 第三步：非预览且需要分发时，对文件执行分发操作
		if (!bPreview && bNeedDistribute) {
			// The backup path, not the page-local copy, is handed to the file distribution ship.
			// Preview runs are never distributed.
			_context.getFileDistributeShip().distributeFile(
					sBackupFileFullPath, _upperHost);
		}

	}

	/**
	 * 判断文件路径是否位于指定目录之下
	 * 
	 * @param _sDir
	 *            目录
	 * @param _sPathName
	 *            文件路径
	 * @return 位于目录之下时返回true
	 */
	private static boolean isInsideDir(String _sDir, String _sPathName) {
		try {
			// Canonical paths resolve .. segments and symbolic links before the comparison.
			String sDir = new File(_sDir).getCanonicalPath();
			String sPath = new File(_sPathName).getCanonicalPath();
			// The trailing separator stops a sibling such as /out/ab from matching the directory
			// /out/a.
			if (!sDir.endsWith(File.separator)) {
				sDir = sDir + File.separator;
			}
			return sPath.startsWith(sDir);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, which makes distributeFile throw.
			return false;
		}
	}

	/**
	 * 对输出到HTML中的文本进行转义
	 * 
	 * @param _s
	 *            原始文本
	 * @return 转义后的文本
	 */
	private static String escapeHtml(String _s) {
		// A null input returns null. Only the five HTML-special characters are replaced, so a&b"c
		// becomes a&amp;b&quot;c.
		if (_s == null)
			return null;
		StringBuffer sb = new StringBuffer(_s.length());
		for (int i = 0; i < _s.length(); i++) {
			char c = _s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 实际执行文件拷贝操作
	 * 
	 * @param sSrcFilePathName
	 *            源文件路径,拷贝的源文件路径
	 * @param oSrcFile
	 *            源文件对象,封装原文件的对象
	 * @param sBackupFileFullPath
	 *            目标文件路径，将原文件拷贝到哪个目标文件路径下
	 * @param oBackupFile
	 *            目标文件对象
	 * @throws WCMException
	 *             当拷贝出现问题时，就抛出异常
	 */
	private void completeCopyFile(String sSrcFilePathName,
			FileStore oSrcFile, String sBackupFileFullPath,
			FileStore oBackupFile) throws WCMException {
		// Each attempt copies the whole file again and stops once the destination length equals
		// the source length. A length mismatch is logged and retried; only an exception on the
		// final attempt throws.
		for (int i = 0; i < n_maxRepeatTimes; i++) {
			try {
				CMyFile.copyFile(sSrcFilePathName, sBackupFileFullPath);
				if (oBackupFile.length() == oSrcFile.length())
					break;
				else
					logger.error("执行文件拷贝失败[CHANNELID="
							+ m_oDocument.getChannelId() + ",DOCID="
							+ m_oDocument.getDocId() + "]");
			} catch (CMyException e) {
				logger.error("拷贝文件出现异常", e);
				if (i == n_maxRepeatTimes - 1) {
					String sError = "文件[CHANNELID=" + m_oDocument.getChannelId()
							+ ",DOCID=" + m_oDocument.getDocId()
							+ "]拷贝出现异常并中止";
					logger.error(sError);
					throw new WCMException(sError);
				}
			}
		}
	}

	/**
	 * 根据附件对象在本地文件系统中找到对应的文件，获取文件的全路径
	 * 
	 * @param appendix
	 * @return 文件的全路径，附件没有文件名时返回null
	 * @throws WCMException
	 */
	private String findSrcPathName(Appendix appendix) throws WCMException {
		// The result is the mapped directory followed by the stored name. Existence is not checked
		// here; parse checks it.
		String sSrcFilePathName = "";
		String sFileName = appendix.getFile();

		if (CMyString.isEmpty(sFileName))
			return null;

		// 将FileName映射为实际路径
		sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0)
				+ sFileName;

		return sSrcFilePathName;
	}

	/**
	 * 获取文档相关联的指定类型的所有附件信息
	 * 
	 * @param _context
	 * @param nAppType
	 * @return
	 * @throws WCMException
	 */
	private Appendixes getAllAppendixes(PublishTagContext _context, int nAppType)
			throws WCMException {
		Appendixes aApps = null;

		// 读取失败时最多尝试n_maxRepeatTimes次
		for (int i = 0; i < n_maxRepeatTimes; i++) {
			try {
				aApps = getAppMgr().getAppendixes(m_oDocument, nAppType);
				break;
			} catch (WCMException e) {
				logger.error("读取数据库信息失败！", e);
				if (i == n_maxRepeatTimes - 1) {
					aApps = null;
					String sError = "发布文档[CHANNELID=" + m_oDocument.getChannelId()
							+ ",DOCID=" + m_oDocument.getDocId()
							+ "]出错并中止，请检查数据库连接是否正常";
					logger.error(sError);
					throw new WCMException(sError);
				}
			}
		}

		// An empty collection becomes null so that callers test just one case.
		if ((aApps == null) || (aApps.size() == 0)) {
			return null;
		} else {
			return aApps;
		}
	}

	/**
	 * 返回当前对象实体对应的文档对象
	 * 
	 * @param _context
	 *            上下文
	 * @return Document类型的对象，如果当前对象不是文档或元数据视图，返回null
	 * @throws WCMException
	 *             WCM异常
	 */
	private Document getDocument(PublishTagContext _context)
			throws WCMException {
		Document oDoc = null;

		// Only the two publish element types below yield a document. Any other upper host,
		// including null, leaves the result null.
		IPublishElement oElement = _context.getUpperHost();

		// 如果是文档对象
		if (oElement instanceof PublishContentDocumentImpl)
		{
			oDoc = (Document) oElement.getSubstance();
		}
		// 如果是元数据视图
		else if (oElement instanceof PublishContentViewDataImpl) {
			MetaViewData oViewData = (MetaViewData) oElement.getSubstance();
			oDoc = oViewData.getDocumnent();
		}

		return oDoc;
	}

	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#clear()
	 */
	public void clear() {
		// Drops the per-parse state so the instance no longer holds the last parsed document or
		// tag item.
		if (m_tagItem != null)
			m_tagItem = null;

		if (m_oDocument != null)
			m_oDocument = null;
	}

}
