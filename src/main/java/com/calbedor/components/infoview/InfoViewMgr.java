/*
 * Manages custom forms from end to end: their stored records (form, views, data groups, fields),
 * the XSN package each form is built from, and the view XSL files unpacked from it. Saving runs
 * prepareSave and analyzeFile to copy and unpack the XSN. It then syncs views, groups and fields
 * by name, creates the data table and columns through IInfoViewDBMgr, and rewrites the view XSL
 * files. Rendering paths load a view's XSL with dom4j and edit it (workflow visibility, read-only
 * marks, gateway form wrappers, hidden inputs), then apply it as the stylesheet to the form's
 * template XML. Instance initializers load the shared configuration before the CAB extractor is
 * initialized with it.
 */
package com.calbedor.components.infoview;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.RightSet;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeField;
import com.calbedor.cms.process.definition.FlowNodeFields;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.IInitValueCreator;
import com.calbedor.components.infoview.db.IInfoViewDBMgr;
import com.calbedor.components.infoview.db.LetterConvertor;
import com.calbedor.components.infoview.extract.DataGroup;
import com.calbedor.components.infoview.extract.DataType;
import com.calbedor.components.infoview.extract.InfoPathFileData;
import com.calbedor.components.infoview.extract.XSLTViewBuilder;
import com.calbedor.components.infoview.extract.XSLTViewConstrainter;
import com.calbedor.components.infoview.extract.manifest.View;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.components.infoview.persistent.InfoViewGroup;
import com.calbedor.components.infoview.persistent.InfoViewGroups;
import com.calbedor.components.infoview.persistent.InfoViewSerialGenerator;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.components.infoview.persistent.InfoViewViews;
import com.calbedor.components.infoview.persistent.InfoViews;
import com.calbedor.components.infoview.publish.tagparser.FormProperty;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentSource;

/**
 * 管理自定义表单的管理器
 */
public class InfoViewMgr {
	/**
	 * 日志记录器
	 */
	private static final Logger s_logger = Logger.getLogger(InfoViewMgr.class);


	/**
	 * 发布脚本的默认路径
	 */
	public static final String PUBLISH_SCRIPT_PATH = "infoview/";

	/**
	 * XSL的命名空间
	 */
	public static final String NS_XSL_URI = "http://www.w3.org/1999/XSL/Transform";

	/**
	 * 用来压缩字段长度的平均系数 例如varchar(50)去除了分隔符之外可以存储50个单字节或者25个双字节字符
	 */
	public static final float INCREASE_FIELD_LENGTH_FACTOR = 1.5f;

	/**
	 * 获取文件的文本内容
	 * 
	 * @param p_strFileName
	 *            文件的物理路径
	 * @return String
	 * @throws IOException
	 */
	public static final String getFileContent(String p_strFileName) throws IOException {
		// Reads the whole file as UTF-8 in 2048-char chunks. Closing the BufferedReader in finally
		// also closes the reader and stream it wraps, so it is the only one tracked.
		Reader oFileReader = null;
		BufferedReader oBufReader = null;

		try {
			char[] acbuffer = new char[2048];

			oFileReader = new InputStreamReader(new FileInputStream(p_strFileName), "UTF-8");
			oBufReader = new BufferedReader(oFileReader);

			StringBuffer oFileBuffer = new StringBuffer(4096);

			// The loop starts with iRead at 0, so the first pass appends nothing. Each later pass
			// appends what read() returned, and -1 at end of file stops the loop. An empty file
			// yields an empty string.
			for (int iRead = 0;; iRead = oBufReader.read(acbuffer)) {
				if (iRead == -1)
					break;
				oFileBuffer.append(acbuffer, 0, iRead);
			}

			return oFileBuffer.toString();
		} finally {
			if (oBufReader != null) {
				try {
					oBufReader.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 管理自定义表单操作员操作权限的管理器
	 */
	private InfoViewEmployMgr m_oIVEmployMgr = null;

	/**
	 * 操作自定义表单数据表的数据库依赖功能接口
	 */
	private IInfoViewDBMgr m_oIVDBMgr = null;

	/**
	 * 自定义表单的配置信息
	 */
	private InfoViewConfig m_oInfoViewCfg = null;

	// 加载配置
	{
		// Instance initializers run in source order before the constructor body, so the
		// configuration is in place before the CAB extractor below is initialized with it. A null
		// result here is retried lazily by getInfoViewConfig.
		m_oInfoViewCfg = loadInfoViewConfig();
	}

	/**
	 * CAB文件解析器
	 */
	private CABFileExtractor m_CABExtractor = null;

	// 创建CABFileExtractor的实现类实例
	{
		// The extractor is looked up in DreamFactory by id. If none is registered the field stays
		// null, and analyzeFile then fails when it tries to unpack an XSN file.
		m_CABExtractor = (CABFileExtractor) DreamFactory.createObjectById("CABFileExtractor");
		if (m_CABExtractor != null) {
			m_CABExtractor.init(m_oInfoViewCfg);
		}
	}

	/**
	 * 本地文件管理器
	 */
	private FilesMan m_oFilesManMgr = null;

	// 获得本地文件管理器实例
	{
		m_oFilesManMgr = FilesMan.getFilesMan();
	}

	/**
	 * 随机数产生器
	 */
	private Random m_oRandomMaker = null;

	// 创建随机数产生器
	{
		// SecureRandom feeds makeRandNumber, which produces the numeric part of random serials and
		// public passwords.
		m_oRandomMaker = new SecureRandom();
	}

	/**
	 * 构造函数
	 */
	public InfoViewMgr() {
		// 获得InfoViewEmploy管理器初始化操作员操作功能
		m_oIVEmployMgr = (InfoViewEmployMgr) DreamFactory.createObjectById("InfoViewEmployMgr");

		// 获得IInfoViewDBMgr实现类对象
		m_oIVDBMgr = (IInfoViewDBMgr) DreamFactory.createObjectById("IInfoViewDBMgr");
	}

	/**
	 * 获取自定义表单的配置信息
	 * 
	 * @return InfoViewConfig
	 */
	public InfoViewConfig getInfoViewConfig() {
		// Retries the load when the initializer found no InfoViewConfig, so callers get a config
		// once one is registered. Other methods read the field directly and do not retry.
		if (this.m_oInfoViewCfg == null) {
			this.m_oInfoViewCfg = this.loadInfoViewConfig();
		}

		return this.m_oInfoViewCfg;
	}

	/**
	 * 获取当前用户
	 * 
	 * @return User
	 */
	private User getLoginUser() {
		return com.calbedor.cms.ContextHelper.getLoginUser();
	}

	/**
	 * 加载InfoViewConfig配置文件
	 * 
	 * @return InfoViewConfig
	 */
	private InfoViewConfig loadInfoViewConfig() {
		// Only the first registered InfoViewConfig object is used. When there is none, an error is
		// logged and null is returned.
		List<?> objs = XMLConfigServer.getInstance().getConfigObjects(
				"InfoViewConfig");
		if (objs == null || objs.size() == 0) {
			s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label1", "没有找到InfoView的配置文件"));
			return null;
		}
		return (InfoViewConfig) objs.get(0);
	}

	// ////////////////////////////////
	// Object delete
	// ////////////////////////////////

	/**
	 * 删除表单对象, 同时会删除其包含的视图和数据区
	 * 
	 * @param p_formObj InfoView
	 * @throws WCMException
	 */
	public void delete(InfoView p_formObj) throws WCMException {
		if (p_formObj == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label2", "无效的表单[null],无法删除!"));

		// The file and directory names are read before anything is deleted because they are still
		// needed after the record is gone. Dependent data goes first (operator rights, fields,
		// groups, views), then the form record, then the XSN file and its unpacked .DIR directory.
		String strFileName = p_formObj.getInfoPathFile();
		String strDir = p_formObj.getInfoViewPath();

		// 清除该表单文档的操作权限
		m_oIVEmployMgr.clearByInfoView(p_formObj);

		// 清除该表单对象下所有数据项
		this.clearFields(p_formObj);

		// 清除该表单对象下所有数据组
		this.clearGroups(p_formObj);

		// 清除该表单对象下所有视图
		this.clearViews(p_formObj);

		// 删除表单本身
		p_formObj.delete(this.getLoginUser());

		// 删除该表单所有藏匿的文件
		String strRoot = m_oFilesManMgr.mapFilePath(strFileName, 0);
		// Both paths are built from the same mapped root, because analyzeFile places the XSN file
		// and its extraction directory side by side.
		CMyFile.deleteFile(strRoot + File.separatorChar + strFileName);
		CMyFile.deleteDir(strRoot + File.separatorChar + strDir);
	}

	/**
	 * 清除该表单对象下所有数据项
	 * 
	 * @param p_iisObjs
	 * @return int
	 * @throws WCMException
	 */
	private int clearFields(InfoView p_iisObjs) throws WCMException {
		// Deletes each field through delete(InfoViewField), so special rights are handled per
		// field. Returns the number of non-null entries deleted, or 0 for a null form or a missing
		// field list.
		if (p_iisObjs == null)
			return 0;

		InfoViewFields fields = p_iisObjs.allFields();
		if (fields == null)
			return 0;

		int iRet = 0;
		for (int i = 0, nSize = fields.size(); i < nSize; i++) {
			InfoViewField field = (InfoViewField) fields.getAt(i);
			if (field != null) {
				delete(field);
				iRet++;
			}
		}

		return iRet;
	}

	/**
	 * 清除该表单对象下所有数据组
	 * 
	 * @param p_iisObjs
	 * @return int
	 * @throws WCMException
	 */
	private int clearGroups(InfoView p_iisObjs) throws WCMException {
		if (p_iisObjs == null)
			return 0;

		// Groups and views are removed in bulk by removeAll(true), not through the per-object
		// delete methods. The returned count is the size before removal.
		InfoViewGroups groups = InfoViewGroups.findBy(p_iisObjs);
		if (groups == null)
			return 0;

		int size = groups.size();
		groups.removeAll(true);

		return size;
	}

	/**
	 * 清除该表单对象下所有视图
	 * 
	 * @param p_iisObjs
	 * @return int
	 * @throws WCMException
	 */
	private int clearViews(InfoView p_iisObjs) throws WCMException {
		if (p_iisObjs == null)
			return 0;

		// Same bulk pattern as clearGroups, applied to the form's views.
		InfoViewViews views = InfoViewViews.findBy(p_iisObjs);
		if (views == null)
			return 0;
		int size = views.size();
		views.removeAll(true);

		return size;
	}

	/**
	 * 删除表单视图
	 * 
	 * @param p_iisVObjs InfoViewView
	 * @throws WCMException
	 */
	public void delete(InfoViewView p_iisVObjs) throws WCMException {
		if (p_iisVObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label3", "无效的表单视图[null],无法删除!"));

		// An object flagged with special rights first has setRights called on its right host with
		// a null right set, and only then is the record itself deleted.
		if (p_iisVObjs.isSpecialRight()) {
			RightHostInfoViewView righthost = new RightHostInfoViewView(p_iisVObjs);
			new RightSet().setRights(ContextHelper.getLoginUser(), righthost, null, false);
		}
		p_iisVObjs.delete();
	}

	/**
	 * 删除表单数据组
	 * 
	 * @param p_iisGObjs InfoViewGroup
	 * @throws WCMException
	 */
	public void delete(InfoViewGroup p_iisGObjs) throws WCMException {
		if (p_iisGObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label4", "无效的表单数据节[null],无法删除!"));

		if (p_iisGObjs.isSpecialRight()) {
			RightHostInfoViewGroup righthost = new RightHostInfoViewGroup(p_iisGObjs);
			new RightSet().setRights(ContextHelper.getLoginUser(), righthost, null,
					false);
		}
		p_iisGObjs.delete();
	}

	/**
	 * 删除表单数据项
	 * 
	 * @param p_iisFObjs InfoViewField
	 * @throws WCMException
	 */
	public void delete(InfoViewField p_iisFObjs) throws WCMException {
		if (p_iisFObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label5", "无效的表单数据项[null],无法删除!"));

		// Fields are deleted on behalf of the login user, while the view and group delete() calls
		// take no user.
		if (p_iisFObjs.isSpecialRight()) {
			RightHostInfoViewField righthost = new RightHostInfoViewField(p_iisFObjs);
			new RightSet().setRights(ContextHelper.getLoginUser(), righthost, null, false);
		}
		p_iisFObjs.delete(ContextHelper.getLoginUser());
	}

	// ////////////////////////////
	// Object query
	// ////////////////////////////

	/**
	 * 获取表单列表
	 * 
	 * @param p_filter WCMFilter
	 * @return InfoViews
	 * @throws WCMException
	 */
	public InfoViews getInfoViews(WCMFilter p_filter) throws WCMException {
		// The collection is opened for the login user with the caller's filter. Open failures
		// propagate as WCMException.
		InfoViews iisObjs = new InfoViews(this.getLoginUser());
		iisObjs.open(p_filter);

		return iisObjs;
	}

	/**
	 * 根据指定的工作流轨迹ID过滤表单视图
	 * 
	 * @param p_iisViews InfoViewViews
	 * @param p_iFlowDocId int
	 * @return InfoViewViews
	 * @throws Throwable
	 */
	public InfoViewViews filterByFlow(InfoViewViews p_iisViews, int p_iFlowDocId)
			throws Throwable {
		FlowNode flowNode = this.getCurrFlowNode(p_iFlowDocId);
		// A start node shows every view, so the list is returned untouched.
		if (flowNode.isStartNode())
			return p_iisViews;

		// renderViewsInFlow fills the map keys with the names of view entries that the current
		// flow node marks as not readable. Values are empty strings; only the presence of a key
		// matters.
		HashMap<String, String> map = new HashMap<String, String>();
		renderViewsInFlow(p_iFlowDocId, map);

		InfoViewView iisV = null;
		boolean bContinue = false;
		// Walking from the end keeps the indices of unvisited entries stable while removeAt
		// shortens the list. A view with id 12 is dropped when the node lists a hidden entry named
		// InfoViewView_12.
		for (int i = p_iisViews.size() - 1; i >= 0; i--) {
			iisV = (InfoViewView) p_iisViews.getAt(i);
			bContinue = (map.get("InfoViewView_" + iisV.getId()) != null);
			if (bContinue)
				p_iisViews.removeAt(i, false);
		}

		return p_iisViews;
	}

	/**
	 * 根据表单目录下的文件名获取其绝对物理路径, 不允许传入带路径的文件名
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_strRelFile String
	 * @return String
	 * @throws WCMException
	 */
	public String getAbsolutePath(InfoView p_iisObjs, String p_strRelFile)
			throws WCMException {
		String strFileRoot = "";
		String strURL = p_iisObjs.getInfoViewPath();
		// Only bare file names are accepted: any forward or back slash throws, which keeps the
		// result inside the form's directory. For root R, form directory IV1.DIR and file
		// view1.xsl, the result is R, separator, IV1.DIR, separator, view1.xsl.
		if (p_strRelFile.indexOf("/") >= 0 || p_strRelFile.indexOf("\\") >= 0) {
			throw new WCMException("不能传入文件路径！");
		} else {
			strFileRoot = m_oFilesManMgr.mapFilePath(strURL, 0);
		}
		return strFileRoot + File.separatorChar + strURL + File.separatorChar
				+ p_strRelFile;
	}

	/**
	 * 对表单视图执行XSLT转换, 获取用于填写的表单内容
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_iisViewObjs InfoViewView
	 * @return String
	 * @throws WCMException
	 */
	public String forFillOut(InfoView p_iisObjs, InfoViewView p_iisViewObjs)
			throws WCMException {
		// 检查合法性
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));

		if (p_iisViewObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label7", "无效的视图对象[null],无法预览!"));

		// The view must belong to the form: its InfoViewID has to equal the form id.
		if (p_iisViewObjs.getInfoViewID() != p_iisObjs.getId())
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label8", "表单对象和视图对象不匹配,无法预览!"));

		Reader oViewReader = null;
		Reader oTemplateReader = null;
		FileInputStream oFileInput = null;
		InputStreamReader oInputReader = null;

		try {
			// The view's new XSL file becomes the stylesheet and the form's template XML file is
			// the input document. The output is collected in memory and returned as a string.
			String strNewTransform = getAbsolutePath(p_iisObjs, p_iisViewObjs
					.getNewFile());
			oFileInput = new FileInputStream(strNewTransform);
			oInputReader = new InputStreamReader(oFileInput, "UTF-8");
			oViewReader = oInputReader;
			Source oViewSource = new StreamSource(oViewReader);

			// 执行XSLT转换
			String strTemplate = getAbsolutePath(p_iisObjs, p_iisObjs
					.getTemplateFile());
			oFileInput = new FileInputStream(strTemplate);
			oInputReader = new InputStreamReader(oFileInput, "UTF-8");
			oTemplateReader = oInputReader;
			Source oTemplateSource = new StreamSource(oTemplateReader);

			CharArrayWriter oCharWriter = new CharArrayWriter();
			Result oResultTarget = new StreamResult(oCharWriter);

			// A fresh TransformerFactory and compiled stylesheet are created on each call; nothing
			// is cached between previews.
			Transformer oTransformer = TransformerFactory.newInstance()
					.newTransformer(oViewSource);
			oTransformer.transform(oTemplateSource, oResultTarget);

			return oCharWriter.toString();
		} catch (Exception ex) {
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label9", "预览自定义表单时发生错误!"), ex);
		} finally {
			if (oViewReader != null) {
				try {
					oViewReader.close();
				} catch (Exception ex) {
				}
			}
			// oFileInput,oInputReader不需要关闭了
			if (oTemplateReader != null) {
				try {
					oTemplateReader.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 用于内部显示
	 * 
	 * @param p_iisObjs
	 * @param p_iisViewObjs
	 * @return
	 * @throws WCMException
	 */
	public String forFillOutInner(InfoView p_iisObjs, InfoViewView p_iisViewObjs)
			throws WCMException {
		// Delegates with p_onlyPublishFields false, so unpublishable data sections stay in.
		return forFillOutInner(p_iisObjs, p_iisViewObjs, false);
	}

	/**
	 * 用于内部显示
	 * 
	 * @param p_iisObjs
	 * @param p_iisViewObjs
	 * @param p_onlyPublishFields 是否去掉不允许发布的数据节
	 * @return
	 * @throws WCMException
	 */
	public String forFillOutInner(InfoView p_iisObjs, InfoViewView p_iisViewObjs,
			boolean p_onlyPublishFields) throws WCMException {

		// 检查合法性
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));

		if (p_iisViewObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label7", "无效的视图对象[null],无法预览!"));

		if (p_iisViewObjs.getInfoViewID() != p_iisObjs.getId())
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label8", "表单对象和视图对象不匹配,无法预览!"));

		String strNewTransform = getAbsolutePath(p_iisObjs, p_iisViewObjs
				.getNewFile());
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

		// Unpublishable sections are dropped first. Then every trs_readonly_field marker is
		// stripped, so all remaining fields render writable before the transform.
		if (p_onlyPublishFields) {
			removeCanotPublish(objOriDoc);
		}
		
		removeUnWriteableForGateWay(objOriDoc);
		return this.filteredFillOut(p_iisObjs, objOriDoc);
	}

	/**
	 * 获取用于工作流填写的表单内容
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_iisViewObjs InfoViewView
	 * @param p_iFlowDocId int
	 * @return String
	 * @throws WCMException
	 * @throws Throwable
	 */
	public String forFillOutInFlow(InfoView p_iisObjs, InfoViewView p_iisViewObjs,
			int p_iFlowDocId) throws WCMException, Throwable {
		// 检查流程节点是否为开始节点, 如果是, 则按照开始节点的表单处理流程来处理
		if (this.getCurrFlowNode(p_iFlowDocId).isStartNode())
			return this.forFillOut(p_iisObjs, p_iisViewObjs);

		// 检查合法性
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));

		if (p_iisViewObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label7", "无效的视图对象[null],无法预览!"));

		if (p_iisViewObjs.getInfoViewID() != p_iisObjs.getId())
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label8", "表单对象和视图对象不匹配,无法预览!"));

		String strNewTransform = getAbsolutePath(p_iisObjs, p_iisViewObjs
				.getNewFile());
		// The list passed to renderGroupsInFlow receives the names of groups that the current node
		// marks as not readable. removeUnReadable with true then detaches each whole matching
		// element.
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

		ArrayList<String> arrReadables = new ArrayList<String>();
		this.renderGroupsInFlow(p_iFlowDocId, arrReadables);
		this.removeUnReadable(objOriDoc, arrReadables, true);

		// The same list is cleared and reused for fields. Fields that are not writable get the
		// read-only marker before unreadable fields are emptied. In the opposite order, emptying
		// would strip their trs_temp_id and the read-only pass could no longer find them.
		arrReadables.clear();
		ArrayList<String> arrWriteables = new ArrayList<String>();
		// The init-value map is thrown away here; only the readable and writable lists matter for
		// fill-out.
		this.renderFieldsInFlow(p_iFlowDocId, arrReadables, arrWriteables,
				new HashMap<String, String>());
		this.reformUnWriteable(objOriDoc, arrWriteables);
		this.removeUnReadable(objOriDoc, arrReadables, false);

		// 执行XSLT转换
		return filteredFillOut(p_iisObjs, objOriDoc);
	}

	/**
	 * 根据流程节点配置的初始化值修改的正文内容
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_strContent String
	 * @param p_iFlowDocId int
	 * @return String
	 * @throws WCMException
	 * @throws Throwable
	 */
	public String filterContentInFlow(InfoView p_iisObjs, String p_strContent,
			int p_iFlowDocId) throws WCMException, Throwable {
		// 检查流程节点是否为开始节点, 如果是, 则按照开始节点的表单处理流程来处理
		if (this.getCurrFlowNode(p_iFlowDocId).isStartNode())
			return p_strContent;

		// Content that does not parse into a document is returned unchanged.
		Document objOriDoc = InfoViewHelper.parseToDocument(p_strContent);
		if (objOriDoc == null)
			return p_strContent;
		try {
			ArrayList<String> arrReadables = new ArrayList<String>();
			ArrayList<String> arrWriteables = new ArrayList<String>();
			HashMap<String, String> hmInitValues = new HashMap<String, String>();
			this.renderFieldsInFlow(p_iFlowDocId, arrReadables, arrWriteables,
					hmInitValues);

			// Here the unreadable field names are used as element names: every element with that
			// name anywhere in the content is detached, not emptied.
			for (String strGroupName : arrReadables) {
				List<?> oRealNodes = objOriDoc.selectNodes("//" + strGroupName);
				for (Iterator<?> it = oRealNodes.iterator(); it.hasNext();) {
					Element oNode = (Element) it.next();
					oNode.detach();
				}
			}

			// Initial values go only into text-only elements that are still empty, so values
			// already entered are kept. A field LEVEL with init value 3 fills <LEVEL/> but leaves
			// <LEVEL>2</LEVEL> as it is.
			for (String strName : hmInitValues.keySet()) {
				Object objValue = hmInitValues.get(strName);

				List<?> oRealNodes = objOriDoc.selectNodes("//" + strName);
				for (Iterator<?> it = oRealNodes.iterator(); it.hasNext();) {
					Element oNode = (Element) it.next();
					if (oNode.isTextOnly() && CMyString.isEmpty(oNode.getText())) {
						oNode.setText((String) objValue);
					}
				}
			}

			return objOriDoc.asXML();
		} catch (Exception ex) {
			// A failure must not hand out the unfiltered content.
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label10", "自定义表单在工作流流转过程中发生错误!"), ex);
		}
	}

	/**
	 * 根据流程节点配置的初始化值修改的XSL模板
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_iFlowDocId int
	 * @return String
	 * @throws WCMException
	 * @throws Throwable
	 */
	public String initTemplateInFlow(InfoView p_iisObjs, int p_iFlowDocId)
			throws WCMException, Throwable {
		// 检查流程节点是否为开始节点, 如果是, 则按照开始节点的表单处理流程来处理
		if (this.getCurrFlowNode(p_iFlowDocId).isStartNode())
			return p_iisObjs.getTemplateFileContent();

		// At later nodes the template XML is loaded and the node's init values are written into
		// it. The visibility lists are computed but not applied to the template.
		String strTemplate = getAbsolutePath(p_iisObjs, p_iisObjs
				.getTemplateFile());
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strTemplate);

		ArrayList<String> arrReadables = new ArrayList<String>();
		ArrayList<String> arrWriteables = new ArrayList<String>();
		HashMap<String, String> hmInitValues = new HashMap<String, String>();
		this.renderFieldsInFlow(p_iFlowDocId, arrReadables, arrWriteables, hmInitValues);

		String value = null;
		List<?> elements = null;
		for (String strName : hmInitValues.keySet()) {
			value = hmInitValues.get(strName);
			elements = objOriDoc.selectNodes("//" + strName);
			if (elements != null) {
				for (Iterator<?> it = elements.iterator(); it.hasNext();) {
					Element oNode = (Element) it.next();
					// An initial value goes only into an element that holds just text and is empty.
					if (!oNode.isTextOnly() || !CMyString.isEmpty(oNode.getText()))
						continue;
					oNode.addText(value);
				}
			}
		}

		return objOriDoc.asXML();
	}

	/**
	 * 对过滤后的表单内容进行格式化
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_objOriDoc Document
	 * @return String
	 * @throws TransformerFactoryConfigurationError
	 * @throws WCMException
	 */
	private String filteredFillOut(InfoView p_iisObjs, Document p_objOriDoc)
			throws TransformerFactoryConfigurationError, WCMException {
		Reader oViewReader = null;
		Reader oTemplateReader = null;

		try {
			// 生成XSL文档内容
			oViewReader = new StringReader(p_objOriDoc.asXML());
			Source oViewSource = new StreamSource(oViewReader);

			// 执行XSLT转换
			String strTemplate = getAbsolutePath(p_iisObjs, p_iisObjs
					.getTemplateFile());
			FileInputStream oFileInput = new FileInputStream(strTemplate);
			InputStreamReader oInputReader = new InputStreamReader(oFileInput, "UTF-8");
			oTemplateReader = oInputReader;
			Source oTemplateSource = new StreamSource(oTemplateReader);

			CharArrayWriter oCharWriter = new CharArrayWriter();
			Result oResultTarget = new StreamResult(oCharWriter);

			Transformer oTransformer = TransformerFactory.newInstance().newTransformer(
					oViewSource);
			oTransformer.transform(oTemplateSource, oResultTarget);
			return oCharWriter.toString();
		} catch (Exception ex) {
			// Every failure, including a missing template file, is reported as a workflow error
			// with the cause attached.
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label10", "自定义表单在工作流流转过程中发生错误!"), ex);
		} finally {
			if (oViewReader != null) {
				try {
					oViewReader.close();
				} catch (Exception ex) {
				}
			}
			if (oTemplateReader != null) {
				try {
					oTemplateReader.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 根据工作流轨迹ID提取所有不可见视图
	 * 
	 * @param p_iFlowDocId int
	 * @param p_mapHiddenViews HashMap
	 * @throws Throwable
	 */
	private void renderViewsInFlow(int p_iFlowDocId, HashMap<String, String> p_mapHiddenViews)
			throws Throwable {
		// Requests field type 2 and checks the type again for each entry. The names of entries
		// that are not readable become map keys.
		FlowNodeFields foNodes = getFieldsInfoInFlow(p_iFlowDocId, 2);

		FlowNodeField oField = null;
		for (int i = 0; i < foNodes.size(); i++) {
			oField = (FlowNodeField) foNodes.getAt(i);
			if (oField.getFieldType() != 2)
				continue;
			String strFieldName = oField.getFieldName();
			if (!oField.isReadField()) {
				p_mapHiddenViews.put(strFieldName, "");
			}
		}
	}

	/**
	 * 根据工作流轨迹ID提取节点配置的不可见的组
	 * 
	 * @param p_iFlowDocId int
	 * @param p_arrUnReadables ArrayList
	 * @throws Throwable
	 */
	private void renderGroupsInFlow(int p_iFlowDocId, ArrayList<String> p_arrUnReadables)
			throws Throwable {
		// Type 1 entries are groups. Those that are not readable are appended in query order,
		// duplicates included.
		FlowNodeFields foNodes = getFieldsInfoInFlow(p_iFlowDocId, 1);

		FlowNodeField oField = null;
		for (int i = 0; i < foNodes.size(); i++) {
			oField = (FlowNodeField) foNodes.getAt(i);
			if (oField.getFieldType() != 1)
				continue;
			String strFieldName = oField.getFieldName();
			if (!oField.isReadField()) {
				p_arrUnReadables.add(strFieldName);
			}
		}
	}

	/**
	 * 根据工作流轨迹ID提取节点配置的只读和初始化值项
	 * 
	 * @param p_iFlowDocId int
	 * @param p_arrUnReadables ArrayList
	 * @param p_arrUnWriteables ArrayList
	 * @param p_mapFieldInitValues HashMap
	 * @throws Throwable
	 */
	private void renderFieldsInFlow(int p_iFlowDocId, ArrayList<String> p_arrUnReadables,
			ArrayList<String> p_arrUnWriteables, HashMap<String, String> p_mapFieldInitValues)
			throws Throwable {
		// Type 0 entries are fields. One field can land in all three outputs: the unreadable list,
		// the unwritable list, and the init-value map when its INITVALUE property is non-empty.
		FlowNodeFields foNodes = getFieldsInfoInFlow(p_iFlowDocId, 0);

		FlowNodeField oField = null;
		for (int i = 0; i < foNodes.size(); i++) {
			oField = (FlowNodeField) foNodes.getAt(i);
			if (oField.getFieldType() != 0)
				continue;
			String strFieldName = oField.getFieldName();
			if (!oField.isReadField()) {
				p_arrUnReadables.add(strFieldName);
			}

			if (!oField.isWriteField()) {
				p_arrUnWriteables.add(strFieldName);
			}

			// INITVALUE may have just been filled by getFieldsInfoInFlow from the field's
			// InitValueCreator.
			String strInitValue = (String) oField.getProperties().get("INITVALUE");
			if (!CMyString.isEmpty(strInitValue)) {
				p_mapFieldInitValues.put(strFieldName, strInitValue);
			}
		}
	}

	/**
	 * 根据字段名列表去掉节点
	 * 
	 * @param p_objOriDoc Document
	 * @param p_arrNames List
	 * @param p_bDetach boolean
	 */
	private void removeUnReadable(Document p_objOriDoc, List<String> p_arrNames,
			boolean p_bDetach) {
		// Elements are matched by a trs_temp_id attribute equal to the name. With p_bDetach true
		// the element is removed. Otherwise it stays in place, but its content and the attributes
		// that bind it to data or make it editable are removed, leaving an empty placeholder.
		for (String strGroupName : p_arrNames) {
			List<?> objs = p_objOriDoc.selectNodes("//*[@trs_temp_id=\"" + strGroupName + "\"]");
			Element oVNode = null;

			for (Iterator<?> it = objs.iterator(); it.hasNext();) {
				oVNode = (Element) it.next();
				// An element without a parent (the root, or one already detached) is left alone.
				if (oVNode.getParent() == null)
					continue;

				if (!p_bDetach) {
					oVNode.clearContent();

					if (oVNode.attribute("trs_temp_id") != null) {
						oVNode.remove(oVNode.attribute("trs_temp_id"));
					}

					if (oVNode.attribute("xctname") != null) {
						oVNode.remove(oVNode.attribute("xctname"));
					}

					if (oVNode.attribute("binding") != null) {
						oVNode.remove(oVNode.attribute("binding"));
					}

					if (oVNode.attribute("contentEditable") != null) {
						oVNode.remove(oVNode.attribute("contentEditable"));
					}
				} else {
					oVNode.detach();
				}
			}
		}
	}

	/**
	 * 根据字段名列表去掉只读属性，添加上只读属性
	 * 
	 * @param p_objOriDoc Document
	 * @param p_arrNames List
	 */
	private void reformUnWriteable(Document p_objOriDoc, List<String> p_arrNames) {
		// All existing read-only markers, both trs_readonly_field and trs_backreadonly_field, are
		// first removed from the whole document, so the result reflects only the current node's
		// settings.
		List<?> objs = p_objOriDoc.selectNodes("//*[@trs_readonly_field=\"1\"]");
		for (Iterator<?> it = objs.iterator(); it.hasNext();) {
			Element oVNode = (Element) it.next();
			if (oVNode.attribute("trs_readonly_field") != null) {
				oVNode.remove(oVNode.attribute("trs_readonly_field"));
			}
		}

		objs = p_objOriDoc.selectNodes("//*[@trs_backreadonly_field=\"1\"]");
		for (Iterator<?> it = objs.iterator(); it.hasNext();) {
			Element oVNode = (Element) it.next();
			if (oVNode.attribute("trs_backreadonly_field") != null) {
				oVNode.remove(oVNode.attribute("trs_backreadonly_field"));
			}
		}

		// Each listed name then gets trs_readonly_field=1 and loses contentEditable.
		for (String strGroupName : p_arrNames) {
			objs = p_objOriDoc.selectNodes("//*[@trs_temp_id=\"" + strGroupName + "\"]");
			Element oVNode = null;

			for (Iterator<?> it = objs.iterator(); it.hasNext();) {
				oVNode = (Element) it.next();
				oVNode.addAttribute("trs_readonly_field", "1");

				if (oVNode.attribute("contentEditable") != null) {
					oVNode.remove(oVNode.attribute("contentEditable"));
				}
			}
		}
	}

	/**
	 * 根据Gateway权限去掉只读属性
	 * 
	 * @param document Document
	 */
	private void removeUnWriteableForGateWay(Document document) {
		// Only trs_readonly_field is stripped; trs_backreadonly_field markers stay.
		List<?> objs = document.selectNodes("//*[@trs_readonly_field=\"1\"]");
		for (Iterator<?> it = objs.iterator(); it.hasNext();) {
			Element oVNode = (Element) it.next();
			if (oVNode.attribute("trs_readonly_field") != null) {
				oVNode.remove(oVNode.attribute("trs_readonly_field"));
			}
		}
	}

	/**
	 * 获取流程节点字段信息
	 * 
	 * @param p_iFlowDocId int
	 * @param p_iFieldType int
	 * @return FlowNodeFields
	 * @throws Throwable
	 */
	private FlowNodeFields getFieldsInfoInFlow(int p_iFlowDocId, int p_iFieldType)
			throws Throwable {
		// Loads the current node's settings for one field type (callers use 0 for fields, 1 for
		// groups, 2 for views) and computes dynamic initial values for them.
		User oLoginUser = this.getLoginUser();
		FlowDoc oFlowDoc = FlowDoc.findById(p_iFlowDocId);
		FlowNode oCurrNode = this.getCurrFlowNode(p_iFlowDocId);

		// The node id and the field type fill the two placeholders, in that order.
		WCMFilter filter = new WCMFilter("", "NodeId=? and FieldType=?", "");
		filter.addSearchValues(oCurrNode.getId());
		filter.addSearchValues(p_iFieldType);
		FlowNodeFields foNodes = FlowNodeFields.openWCMObjs(oLoginUser, filter);
		foNodes.setMaxBufferSize(foNodes.size());
		int iCount = foNodes.size();

		// The context handed to the creators has the login user as both current user and posting
		// user, with the flow document attached.
		FlowContext objContext = new FlowContext();
		objContext.setCurrUser(oLoginUser);
		objContext.setPostUser(oLoginUser);
		objContext.setCurrFlowDoc(oFlowDoc);

		FlowNodeField oField = null;
		for (int i = 0; i < iCount; i++) {
			oField = (FlowNodeField) foNodes.getAt(i);
			if (oField == null)
				continue;

			// When a field names an InitValueCreator class, that class is instantiated by
			// reflection through its no-arg constructor, and its result replaces INITVALUE in the
			// field's properties. A missing class or a failing creator propagates as a Throwable.
			String strInitCls = oField.getPropertyAsString("InitValueCreator");
			if (CMyString.isEmpty(strInitCls))
				continue;

			IInitValueCreator objCreator = (IInitValueCreator) Class
					.forName(strInitCls).newInstance();
			String value = objCreator.createInitValue(objContext);
			oField.getProperties().put("INITVALUE", value);
		}

		return foNodes;
	}

	/**
	 * 提取当前节点
	 * 
	 * @param p_iFlowDocId int
	 * @return FlowNode
	 * @throws WCMException
	 */
	private FlowNode getCurrFlowNode(int p_iFlowDocId) throws WCMException {
		User oLoginUser = this.getLoginUser();
		FlowDoc oFlowDoc = FlowDoc.findById(p_iFlowDocId);
		if (oFlowDoc == null) {
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label11", "没有找到指定的工作流轨迹！[ID=")
					+ p_iFlowDocId + "]");
		}
		// A non-administrator must be either the poster (name compared ignoring case) or the user
		// the document was sent to (compared by id); anyone else gets an exception.
		if (!oLoginUser.isAdministrator()) {
			if (!oFlowDoc.getPostUserName().equalsIgnoreCase(oLoginUser.getName())
					&& oFlowDoc.getToUserId() != oLoginUser.getId()) {
				throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label12", "您没有权限查看此轨迹！[FlowDocId=")
						+ p_iFlowDocId + "]");
			}
		}

		FlowNode oCurrNode = null;
		// Once the document has been worked on and the login user is its poster, that user sees
		// the previous node; everyone else sees the current node.
		if (oFlowDoc.isWorked() && oFlowDoc.getPostUserName().equalsIgnoreCase(oLoginUser.getName()))
			oCurrNode = oFlowDoc.getPreNode();
		else
			oCurrNode = oFlowDoc.getNode();

		return oCurrNode;
	}

	// ////////////////////////////
	// Object persistent
	// ////////////////////////////

	/**
	 * 保存前准备工作
	 * 
	 * @param p_iisObjs InfoView
	 * @return InfoPathFileData
	 * @throws WCMException
	 */
	private InfoPathFileData prepareSave(InfoView p_iisObjs) throws WCMException {
		// 检查描述是否为空，如果描述为空则将名称复制给描述
		String strDesc = p_iisObjs.getDesc();
		// A null or empty description is replaced by the form name.
		if (strDesc == null || strDesc.length() == 0) {
			p_iisObjs.setDesc(p_iisObjs.getName());
		}

		// 获得由用户指定的InfoPath文件(*.xsn)的物理文件名
		String strFile = "";

		// 新建时使用已设置的InfoPath文件；修改时若没有提交新文件，则直接分析原有的文件
		if (p_iisObjs.isAddMode()) {
			// A null name throws here; an empty one goes on to the XSN extension check.
			strFile = p_iisObjs.getInfoPathFile();
			if (strFile == null)
				throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label13", "必须先设置InfoPath文件才能继续保存！"));
		} else {
			strFile = p_iisObjs.getNewInfoPathFile();
			// Re-analysis unpacks the stored file again into its .DIR directory, so views, groups
			// and fields are refreshed from it even without a new upload.
			if (!p_iisObjs.isChangeProperty("INFOPATHFILE") || strFile == null) {
				return this.analyzeFile(p_iisObjs, p_iisObjs.getInfoPathFile());
			}
		}
		if (strFile == null)
			return null;
		// 检查文件格式(必须是XSN格式)(设置成正式文件)
		if (!"XSN".equalsIgnoreCase(CMyFile.extractFileExt(strFile)))
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label14", "目前只接受InfoPath的XSN文件，您提交的文件（") + strFile + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label15", "）格式无效！"));

		// Three sources are handled. An existing path on disk is copied to a fresh IV name and
		// reduced to its file name; a name the files manager does not know fails with code 50; a
		// file flagged U0 is copied into the IV area. Any other known file returns null, and save
		// then stores the record without re-analysis.
		if (CMyFile.fileExists(strFile)) {
			// 是正式服务器上的文件
			// 设置新的文件名
			String strNewPath = m_oFilesManMgr.getNextFileName("IV", "xsn", null, true);
			try {
				CMyFile.copyFile(strFile, strNewPath);
			} catch (Exception ex) {
				throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label16", "拷贝XSN文件[") + strFile + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label17", "]到[") + strNewPath + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label18", "]失败！"), ex);
			}
			strFile = CMyFile.extractFileName(strNewPath);
		} else if (!m_oFilesManMgr.fileExists(strFile)) {
			throw new WCMException(50, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label19", "InfoPath文件（") + strFile + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label20", "）在服务器上无法找到，请先上传到服务器上再保存！"));
		} else if ("U0".equals(m_oFilesManMgr.getFileFlag(strFile))) {
			// 是上传的文件
			// 设置新的文件名
			strFile = m_oFilesManMgr.copyWCMFile(strFile, "IV");
		} else {
			return null;
		}

		return this.analyzeFile(p_iisObjs, strFile);
	}

	/**
	 * 解析InfoPath文件
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_strFileName String
	 * @return InfoPathFileData
	 * @throws WCMException
	 */
	private InfoPathFileData analyzeFile(InfoView p_iisObjs, String p_strFileName)
			throws WCMException {

		// The extraction directory is the file's main name plus .DIR, so IV0001.xsn unpacks into
		// IV0001.DIR under the same root. Both names are stored on the form before unpacking
		// starts.
		String strRoot = m_oFilesManMgr.mapFilePath(p_strFileName, 0);
		String strViewName = CMyFile.extractMainFileName(p_strFileName);
		String strDir = strViewName + ".DIR";

		String strOldFile = strRoot + p_strFileName;
		String strExtDir = strRoot + strDir;
		p_iisObjs.setInfoPathFile(p_strFileName);
		p_iisObjs.setInfoViewPath(strDir);

		// 通过来源InfoPath表单文件的内容，获得字段项列表
		HashMap<String, String> mapFiles = null;
		try {
			// Unpacking returns a map of extracted files, which InfoPathFileData.build reads
			// together with the config. A failure in either step is wrapped with the cause's
			// message.
			mapFiles = m_CABExtractor.extract(strOldFile, strExtDir);
		} catch (Exception ex) {
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label21", "分解InfoPath文件时发生错误:") + ex.getMessage(), ex);
		}

		// 分析InfoPath文件
		InfoPathFileData oInfoPathFileData = new InfoPathFileData();
		try {
			oInfoPathFileData.build(strExtDir, mapFiles, m_oInfoViewCfg);
		} catch (Exception ex) {
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label22", "分析InfoPath文件时发生错误:") + ex.getMessage(), ex);
		}

		// Name checks apply to new forms and to forms whose id is at least the
		// NEWRULE_FROM_INFOVIEWID setting. With the default of -1 every form qualifies; with 100,
		// form 57 is re-saved without the checks. Afterwards the schema, file list and template
		// names are copied onto the form.
		if (p_iisObjs.isAddMode() || p_iisObjs.getId() >= getNewRuleFromInfoViewId()) {
			// 新建
			validateRepeatField(oInfoPathFileData);
		}

		// 返回分析InfoPath的相关文件的数据结果
		p_iisObjs.setSchemaFile(oInfoPathFileData.getSchemaFile());
		p_iisObjs.setAllFileList(oInfoPathFileData.getAllFileList());
		p_iisObjs.setTemplateFile(oInfoPathFileData.getTemplateFile());
		return oInfoPathFileData;
	}

	/**
	 * 验证InfoPath文档字段是否重复
	 * 
	 * @param p_oFileData InfoPathFileData InfoPath文件所属的对象
	 * @throws WCMException
	 */
	private void validateRepeatField(InfoPathFileData p_oFileData) throws WCMException {
		// strBuff gathers problems with single fields. htRep maps each converted name to its first
		// source name, and htRepeatObj collects comma-joined source names for converted names seen
		// more than once.
		StringBuffer strBuff = new StringBuffer();
		Hashtable<String, String> htRepeatObj = new Hashtable<String, String>();
		Hashtable<String, String> htRep = new Hashtable<String, String>();
		String strRepeatFields = null;
		ArrayList<?> arr = p_oFileData.getFieldList();
		DataType oField = null;
		int iLen = arr.size();
		for (int i = 0; i < iLen; i++) {
			oField = (DataType) arr.get(i);
			// Each field name is trimmed, converted by LetterConvertor.convertToFirstLetter and
			// upper-cased; the checks below apply to this converted column name.
			String strNewName = LetterConvertor.convertToFirstLetter(oField.getName().trim()).toUpperCase();
			// Names of 30 or more characters, database keywords, and names with a dot after the
			// first character are each reported, and one field can trigger several of these.
			if (strNewName.length() >= 30) {
				strBuff.append(oField.getName()).append("的长度超过30，数据库创建字段时候可能不成功，请重新在InfoPath中修改字段名称！[数据库中的字段名：" + strNewName + "]\n");
			}
			if (DBManager.getDBManager().getDBKeywords().contains(strNewName)) {
				strBuff.append(oField.getName()).append("是数据库保留关键字请重新在InfoPath中修改字段名称！[数据库中的字段名：" + strNewName + "]\n");
			}
			if (strNewName.indexOf(".") > 0)
				strBuff.append(oField.getName()).append("中包含不合法的字符[.]请重新在InfoPath中修改字段名称！[数据库中的字段名：" + strNewName + "]\n");
			// For fields A, B and C that all convert to XM, B records "A,B" and C extends it to
			// "A,B,C".
			if (htRep.containsKey(strNewName)) {
				if (!htRepeatObj.containsKey(strNewName))
					strRepeatFields = htRep.get(strNewName);
				else
					strRepeatFields = htRepeatObj.get(strNewName);
				htRepeatObj.put(strNewName, strRepeatFields + "," + oField.getName());
			} else
				htRep.put(strNewName, oField.getName());
		}
		// Duplicates take precedence: their message is thrown with any single-field problems
		// appended. Otherwise the single-field problems are thrown on their own, and a clean list
		// returns normally.
		if (htRepeatObj.size() > 0) {// 跳出一个异常
			StringBuffer strBf = new StringBuffer();
			strBf.append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label23", "在您当前导入的表单中，命名的中文字段转换成以首字母组合的英文字段时可能存在重复，"));
			strBf.append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label24", "这样会导致系统不能创建表！"));
			strBf.append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label25", "我们建议您修改一下表单再导入，在名称后加一些数字或者文字区分，重复的字段如下所示：\n"));
			for (Enumeration<?> em = htRepeatObj.keys(); em.hasMoreElements();) {
				String strKey = (String) em.nextElement();
				strBf.append("\n===========================\n").append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label26", "转换后的英文名称：")).append(strKey).append("\n").append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label27", "相关的中文名称：")).append(htRepeatObj.get(strKey));
			}
			if (strBuff.length() > 0) {
				strBf.append("\n");
				strBf.append(strBuff);
			}
			throw new WCMException(strBf.toString());
		}
		if (strBuff.length() > 0) {
			throw new WCMException(strBuff.toString());
		}
	}

	/**
	 * 保存表单对象 InfoPath表单的保存过程： 1、保存表单对象到infoViews表。 2、添加/修改infoViewViews表关联的视图表 3、添加/修改infoViewGroups
	 * 4、添加/修改infoViewField， 并创建新字段和表
	 * 
	 * @param p_iisObjs InfoView
	 * @throws WCMException
	 */
	public void save(InfoView p_iisObjs) throws WCMException {
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label28", "无效的表单[null],无法保存!"));

		boolean bIsNew = p_iisObjs.isAddMode();

		// 当前登陆用户
		User oLoginUser = this.getLoginUser();

		// Edits require the login user to be allowed to edit; error 1012 names both the current
		// user and the locker.
		if (!bIsNew) {
			// 登陆用户是否为表单的锁定者
			if (!p_iisObjs.canEdit(oLoginUser)) {
				throw new WCMException(1012, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label29", "对象正被其他用户锁定，无法修改!当前用户:[") + oLoginUser.getName() + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label30", "] 锁定用户:[") + p_iisObjs.getLockerUserName() + "]");
			}
		}

		// 保存前准备工作
		InfoPathFileData oFileData = this.prepareSave(p_iisObjs);
		// A null result from prepareSave means no file was analyzed, so only the record is saved.
		if (oFileData == null) {
			p_iisObjs.save(oLoginUser);
			return;
		}

		// 是否提交了新的InfoPath文档
		// 1、添加新的表单对象
		// 2、修改InfoPath文档，提交新文档时
		boolean bRebuildDB = false;
		// bRebuildDB only decides whether file names are recorded for deletion at the end. It is
		// true for new forms and for edits that changed INFOPATHFILE, but names are recorded only
		// for edits.
		if (bIsNew || p_iisObjs.isChangeProperty("INFOPATHFILE")) {
			bRebuildDB = true;
		}

		// 最终需要删除的InfoPath文件名
		String strOldPath = null; // *.xsn
		String strOldDir = null; // *.DIR
		if (bRebuildDB && !p_iisObjs.isAddMode()) { // 修改旧的InfoPath文档，提交新文档。
			strOldPath = p_iisObjs.getInfoPathFile();
			strOldDir = p_iisObjs.getInfoViewPath();
		}

		// 保存数据表单对象本身
		p_iisObjs.save(oLoginUser);

		// 根据表单信息，创建对应的数据表
		m_oIVDBMgr.createDBTable(oLoginUser, p_iisObjs.getId());

		// 同步InfoViewView的数据
		this.saveViews(p_iisObjs, oFileData.getViewList());

		// 同步InfoViewGroup的数据
		this.saveGroups(p_iisObjs, oFileData.getGroupList());

		// 同步InfoViewField的数据,并创建对应的数据库字段
		this.saveFields(p_iisObjs, oFileData.getFieldList());

		// 删除旧的InfoPath文档
		if (strOldPath != null) {
			// The recorded XSN file and .DIR directory are deleted after the table, views, groups
			// and fields have been synced.
			String strRoot = m_oFilesManMgr.mapFilePath(strOldPath, 0);
			CMyFile.deleteFile(strRoot + File.separator + strOldPath);
			CMyFile.deleteDir(strRoot + File.separator + strOldDir);
		}

		// The XSL reform runs only after views, groups and fields are saved, when their ids have
		// been written back into the file data with setTRSObjectID; it also receives the form id.
		try {
			// 格式化XSLT文件,屏蔽Word,web分割符,去掉最外层的div,去掉Apply节点
			oFileData.reform(p_iisObjs.getId());
		} catch (Exception ex) {
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label31", "格式化XSLT文件时发生错误:") + ex.getMessage(), ex);
		}

		// After the template XML is reformatted, rebuildXSLT re-reads every saved view file and
		// applies the stored group and field settings to it.
		try {
			// 第一次存盘(版本兼容性操作)，格式化Template.xml,去掉最外层的div,去掉Apply节点
			oFileData.reformTemplateXml();
			// 第二次存盘
			this.rebuildXSLT(p_iisObjs);
		} catch (Exception ex) {
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label32", "格式化Template.xml文件时发生错误:") + ex.getMessage(), ex);
		}
	}

	/**
	 * 保存表单视图
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_arrFileViewList List
	 * @throws WCMException
	 */
	private void saveViews(InfoView p_iisObjs, List<?> p_arrFileViewList)
			throws WCMException {
		// 键是视图名，值是InfoViewView
		HashMap<String, InfoViewView> hmOldViews = new HashMap<String, InfoViewView>();

		// 再次看看编辑中的表单是否存在其他的视图
		InfoViewViews iisViews = null;
		// Views are matched to stored ones by name. With stored A and B and file views B and C, B
		// is updated in place, C is created, and A is deleted at the end.
		if (!p_iisObjs.isAddMode()) {
			// 获得该表单的所有视图
			iisViews = InfoViewViews.findBy(p_iisObjs);
		}

		if (iisViews != null && iisViews.size() > 0) {
			InfoViewView o = null;
			for (int i = iisViews.size() - 1; i >= 0; i--) {
				o = (InfoViewView) iisViews.getAt(i);
				if (o == null)
					continue;
				hmOldViews.put(o.getName(), o);
			}
		}

		// 保存InfoViewView
		for (int i = 0; i < p_arrFileViewList.size(); i++) {
			View oInfoPathView = (View) p_arrFileViewList.get(i);

			String strName = oInfoPathView.getName();
			InfoViewView newView = hmOldViews.get(strName);
			InfoViewView oView;

			// 旧表单中，若不存在该视图，则新增该视图
			if (newView == null) {
				oView = new InfoViewView();
				// 视图所属的表单ID
				oView.setInfoViewID(p_iisObjs.getId());
				oView.setName(strName);
				oView.setDesc(oInfoPathView.getCaption());
			} else {
				oView = newView;
				// 剩余的是新表单中已经没有的视图
				hmOldViews.remove(strName);
			}

			// 设置视图的XSLT转型文件
			oView.setNewFile(oInfoPathView.getNewTransform());
			// New and matched views alike take their file names, width, default flag and XSL
			// prefix from the file data.
			oView.setOldFile(oInfoPathView.getTransform());

			// 设置视图的宽度
			oView.setViewWidth(oInfoPathView.getViewWidth());
			oView.setDefaultView(oInfoPathView.isDefaultView());
			oView.setXSLPrefix(oInfoPathView.getXSLPrefix());

			// 保存
			this.save(oView);
			// The saved id is handed back to the file's View, so the file data carries the stored
			// record's id.
			oInfoPathView.setTRSObjectID(oView.getId());
		}

		// 删除旧的无效的视图
		if (hmOldViews.size() > 0) {
			InfoViewView oView = null;
			for (Iterator<?> it = hmOldViews.values().iterator(); it.hasNext();) {
				oView = (InfoViewView) it.next();
				if (oView == null)
					continue;
				delete(oView);
			}
			hmOldViews.clear();
		}
	}

	/**
	 * 保存数据组
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_objDataList List
	 * @throws WCMException
	 */
	private void saveGroups(InfoView p_iisObjs, List<?> p_objDataList)
			throws WCMException {
		// 键是数据组名，值是InfoViewGroup
		HashMap<String, InfoViewGroup> hmOldDatas = new HashMap<String, InfoViewGroup>();

		// 再次看看编辑中的表单是否存在其他的数据组
		InfoViewGroups iisGs = null;
		if (!p_iisObjs.isAddMode()) {
			// 获得该表单的所有数据组
			iisGs = InfoViewGroups.findBy(p_iisObjs);
		}

		if (iisGs != null && iisGs.size() > 0) {
			InfoViewGroup oG = null;
			for (int i = iisGs.size() - 1; i >= 0; i--) {
				oG = (InfoViewGroup) iisGs.getAt(i);
				if (oG == null)
					continue;
				hmOldDatas.put(oG.getName(), oG);
			}
		}

		// 保存InfoViewGroup
		for (int i = 0; i < p_objDataList.size(); i++) {
			DataGroup oDataGroup = (DataGroup) p_objDataList.get(i);

			String strName = oDataGroup.getName();
			// New groups start publishable. Matched groups pass their stored public-fill flag back
			// into the file data, so a re-upload keeps the publish choice.
			InfoViewGroup newData = hmOldDatas.get(strName);
			InfoViewGroup oGroup;

			// 旧表单中，若不存在该数据组，则新增该数据组
			if (newData == null) {
				oGroup = new InfoViewGroup();
				// 组所属的表单ID
				oGroup.setInfoViewID(p_iisObjs.getId());
				oGroup.setName(strName);
				// 获得数据组的中文名
				oGroup.setDesc(oDataGroup.getBindname());

				// 设置数据组可以公共发布
				oDataGroup.enablePublish(true);
			} else {
				oGroup = newData;
				// 使用旧的数据
				oDataGroup.enablePublish(oGroup.isPublicFill());
				// 剩余的是新表单中已经没有的数据组
				hmOldDatas.remove(strName);
			}

			// 设置数据组所在视图ID
			oGroup.setViewID(oDataGroup.getViewID());

			// save(InfoViewGroup) also rewrites a view XSL file when PUBLICFILL is among the
			// changed properties.
			this.save(oGroup);
			oDataGroup.setTRSObjectID(oGroup.getId());
		}

		// 删除旧的无效数据组
		if (hmOldDatas.size() > 0) {
			InfoViewGroup oFields = null;
			for (Iterator<?> it = hmOldDatas.values().iterator(); it.hasNext();) {
				oFields = (InfoViewGroup) it.next();
				if (oFields == null)
					continue;
				delete(oFields);
			}
			hmOldDatas.clear();
		}
	}

	/**
	 * 保存数据字段
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_objDataList List
	 * @throws WCMException
	 */
	private void saveFields(InfoView p_iisObjs, List<?> p_objDataList)
			throws WCMException {
		// 临时存放原先保存的InfoViewField实例
		HashMap<String, InfoViewField> hmOldFields = new HashMap<String, InfoViewField>();

		// Stored fields are keyed by name, which is compared with the new bind name coming from
		// the file.
		InfoViewFields fields = p_iisObjs.allFields();
		if (fields != null && fields.size() > 0) {
			for (int i = fields.size() - 1; i >= 0; i--) {
				InfoViewField field = (InfoViewField) fields.getAt(i);
				if (field != null) {
					hmOldFields.put(field.getName(), field);
				}
			}
		}

		// 保存InfoViewField并创建对应的数据库字段
		User oLoginUser = this.getLoginUser();
		for (int i = 0; i < p_objDataList.size(); i++) {
			DataType oFileField = (DataType) p_objDataList.get(i);

			String strBindName = oFileField.getNewBindName();
			InfoViewField field = hmOldFields.get(strBindName);

			// 旧表单中，若不存在该字段，则新增该字段
			if (field == null) {
				field = new InfoViewField();
				// A new field is attached to the form before it is saved.
				p_iisObjs.addField(field);
			} else {
				hmOldFields.remove(strBindName);
			}

			// 获得绑定的XPath路径
			field.setXPath(oFileField.getBindName());
			// 数据库中的字段名设置为字段管理名称
			field.setName(strBindName);
			// 设置字段的中文名
			field.setDesc(oFileField.getDisplayName());
			// 设置字段的数据类型
			field.setDataType(oFileField.getDataTypeAsInt());
			// 设置字段类型
			field.setFieldType(oFileField.getDisplayFieldType());
			// 设置字段是否可以为Null
			field.setNillable(oFileField.isNillable());
			// 字段在InfoPath的最大输入字符个数
			field.setMaxLength(oFileField.getMaxLength());
			// 字段在InfoPath的最小输入字符个数
			field.setMinLength(oFileField.getMinLength());

			// createDBField runs for every field in the file, new or matched, after the record is
			// saved so that the field's id exists.
			this.save(field);

			// 创建该数据表对应的字段
			m_oIVDBMgr.createDBField(oLoginUser, p_iisObjs, field);

			// 设置数据字段生成的在数据库的ID
			oFileField.setTRSObjectID(field.getId());
		}

		// 删除旧的无效字段
		if (hmOldFields.size() > 0) {
			InfoViewField oField = null;
			for (Iterator<?> it = hmOldFields.values().iterator(); it.hasNext();) {
				oField = (InfoViewField) it.next();
				if (oField == null)
					continue;
				// Leftover fields are removed from the form's collection before their records are
				// deleted.
				p_iisObjs.removeField(oField);
				delete(oField);
			}
			hmOldFields.clear();
		}
	}

	/**
	 * 保存表单视图
	 * 
	 * @param p_iisVObjs InfoViewView
	 * @throws WCMException
	 */
	public void save(InfoViewView p_iisVObjs) throws WCMException {
		if (p_iisVObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label33", "无效的表单视图[null],无法保存!"));

		if (!p_iisVObjs.isAddMode()) {
			// 登陆用户是否为表单的锁定者
			if (!p_iisVObjs.canEdit(this.getLoginUser())) {
				throw new WCMException(1012, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label29", "对象正被其他用户锁定，无法修改!当前用户:[") + this.getLoginUser().getName() + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label30", "] 锁定用户:[") + p_iisVObjs.getLockerUserName() + "]");
			}
		}

		p_iisVObjs.save(this.getLoginUser());
	}

	/**
	 * 保存表单数据节
	 * 
	 * @param p_iisGObjs InfoViewGroup
	 * @throws WCMException
	 */
	public void save(InfoViewGroup p_iisGObjs) throws WCMException {
		if (p_iisGObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label34", "无效的表单数据节[null],无法保存!"));

		if (!p_iisGObjs.isAddMode()) {
			// 登陆用户是否为表单的锁定者
			if (!p_iisGObjs.canEdit(this.getLoginUser())) {
				throw new WCMException(1012, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label29", "对象正被其他用户锁定，无法修改!当前用户:[") + this.getLoginUser().getName() + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label30", "] 锁定用户:[") + p_iisGObjs.getLockerUserName() + "]");
			}
		}

		// 是否修改了公共发布这个属性
		boolean bChaged = p_iisGObjs.isChangeProperty("PUBLICFILL");
		// The change flag is read before save. The XSL update runs only after the record is
		// stored, and only when PUBLICFILL was among the changed properties.
		p_iisGObjs.save(this.getLoginUser());
		if (bChaged)
			this.changeDataGroupPublishFlag(p_iisGObjs);
	}

	/**
	 * 表单数据组的公共填写/不可见属性修改后，需要更新文件系统中的XLST转换文件
	 * 
	 * @param p_iisGroupObj InfoViewGroup
	 * @throws WCMException
	 */
	private void changeDataGroupPublishFlag(InfoViewGroup p_iisGroupObj)
			throws WCMException {
		// A missing form or view is logged and skipped without raising an error.
		InfoView iisObjs = p_iisGroupObj.getInfoView();
		if (iisObjs == null) {
			s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label35", "数据节所属表单对象不存在"));
			return;
		}

		InfoViewView oViewObjs = p_iisGroupObj.getView();
		if (oViewObjs == null) {
			s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label36", "数据节所属表单视图不存在"));
			return;
		}

		String strNewTransform = getAbsolutePath(iisObjs, oViewObjs.getNewFile());
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);
		// Scans every trs_obj_type attribute for the data-section type, then matches the owning
		// element's trs_obj_id against the group id. Only the first match is updated, and the file
		// is written back only when a match was found.
		List<?> foElements = objOriDoc.selectNodes("//*/@trs_obj_type");
		if (foElements == null)
			return;

		boolean bFound = false;
		String strVType = XSLTViewBuilder.TYPE_DATA_SECTION;
		String strVID = String.valueOf(p_iisGroupObj.getId());
		String strValue;
		for (Iterator<?> it = foElements.iterator(); it.hasNext();) {
			Attribute iObjType = (Attribute) it.next();
			strValue = iObjType.getValue();
			if (!strVType.equals(strValue))
				continue;
			Element oVNode = iObjType.getParent();
			strValue = oVNode.attributeValue("trs_obj_id");
			if (!strVID.equals(strValue))
				continue;
			// 1 marks the section publishable and 0 not; removeCanotPublish later drops every div
			// whose value is not 1.
			oVNode.addAttribute("trs_obj_publish", p_iisGroupObj.isPublicFill() ? "1" : "0");
			bFound = true;
			break;
		}

		if (!bFound)
			return;
		InfoViewHelper.writeDOM4JDocument(objOriDoc, strNewTransform);
	}

	/**
	 * 保存表单数据项
	 * 
	 * @param p_iisFObjs InfoViewField
	 * @throws WCMException
	 */
	public void save(InfoViewField p_iisFObjs) throws WCMException {
		if (p_iisFObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label37", "无效的表单数据项[null],无法保存!"));

		if (!p_iisFObjs.isAddMode()) {
			// 登陆用户是否为表单的锁定者
			if (!p_iisFObjs.canEdit(this.getLoginUser())) {
				throw new WCMException(1012, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label29", "对象正被其他用户锁定，无法修改!当前用户:[") + this.getLoginUser().getName() + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label30", "] 锁定用户:[") + p_iisFObjs.getLockerUserName() + "]");
			}
		}

		p_iisFObjs.save(this.getLoginUser());
	}

	/**
	 * 设置表单数据项只读/可写
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_iisFObjs InfoViewFields
	 * @param p_bReadOnly boolean
	 * @throws WCMException
	 */
	public void setFieldsReadOnly(InfoView p_iisObjs, InfoViewFields p_iisFObjs,
			boolean p_bReadOnly) throws WCMException {
		ArrayList<InfoViewField> arrFields = new ArrayList<InfoViewField>();
		InfoViewField oItem = null;
		// The read-only and back-read-only flags are both set to the same value and each field is
		// saved. All views are then rebuilt for the changed fields in one pass.
		for (int i = 0; i < p_iisFObjs.size(); i++) {
			oItem = (InfoViewField) p_iisFObjs.getAt(i);
			oItem.setReadOnly(p_bReadOnly);
			oItem.setBackReadOnly(p_bReadOnly);
			this.save(oItem);
			arrFields.add(oItem);
		}

		this.rebuildXSLTByFields(p_iisObjs, arrFields);
	}

	/**
	 * 根据数据项的检索/大纲设置更新表单的检索字段和大纲字段
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_arrFields List List<InfoViewField>
	 * @throws WCMException
	 */
	public void saveViewByFields(InfoView p_iisObjs, List<?> p_arrFields)
			throws WCMException {
		// Search and outline settings live on the form as comma-separated XPath lists. With search
		// "a,b", a field c flagged as search adds c to give "a,b,c", and field a not flagged
		// removes a to give "b,c".
		ArrayList<String> arrSearch = this.split2List(p_iisObjs.getSearchFields());
		ArrayList<String> arrOutline = this.split2List(p_iisObjs.getOutlineFields());

		boolean bChanged = false;
		InfoViewField oItem = null;
		String strXPath = null;
		for (Iterator<?> it = p_arrFields.iterator(); it.hasNext();) {
			oItem = (InfoViewField) it.next();
			strXPath = oItem.getXPath();
			if (oItem.isSearchField()) {
				if (!arrSearch.contains(strXPath)) {
					arrSearch.add(strXPath);
					bChanged = true;
				}
			} else {
				if (arrSearch.contains(strXPath)) {
					arrSearch.remove(strXPath);
					bChanged = true;
				}
			}

			if (oItem.isOutlineField()) {
				if (!arrOutline.contains(strXPath)) {
					arrOutline.add(strXPath);
					bChanged = true;
				}
			} else {
				if (arrOutline.contains(strXPath)) {
					arrOutline.remove(strXPath);
					bChanged = true;
				}
			}
		}

		// Nothing is saved unless one of the lists actually changed.
		if (!bChanged)
			return;

		// 更新检索和大纲字段
		p_iisObjs.setSearchFields(this.join2String(arrSearch));
		p_iisObjs.setOutlineFields(this.join2String(arrOutline));

		p_iisObjs.save(this.getLoginUser());
	}

	/**
	 * 将非空字符串用逗号串起来
	 * 
	 * @param p_arrList ArrayList
	 * @return String
	 */
	private String join2String(ArrayList<String> p_arrList) {
		// Items are trimmed and blank ones skipped, so [a, b] becomes "a,b" and an empty list
		// gives an empty string.
		String strRet = "";
		// 第一个非空元素之前不加逗号
		boolean bFirst = true;

		String strItem = null;
		for (Iterator<String> it = p_arrList.iterator(); it.hasNext();) {
			if (!bFirst)
				strRet += ",";
			strItem = it.next();
			if (strItem.trim().length() <= 0)
				continue;
			strRet += strItem.trim();
			bFirst = false;
		}

		return strRet;
	}

	/**
	 * 分析字符串中非空的元素，将它们存入到列表中
	 * 
	 * @param p_strValue String
	 * @return ArrayList
	 */
	private ArrayList<String> split2List(String p_strValue) {
		ArrayList<String> arrItems = new ArrayList<String>();
		if (p_strValue == null)
			return arrItems;

		// " a, ,b " splits into [a, b]; null gives an empty list.
		String[] items = p_strValue.split(",");
		for (int i = 0; i < items.length; i++) {
			if (items[i].trim().length() <= 0)
				continue;
			arrItems.add(items[i].trim());
		}

		return arrItems;
	}

	/**
	 * 根据当前表单对象的数据区的视图配置信息来更新物理文件中的XLST文件
	 * 
	 * @param p_iisObjs InfoView
	 * @throws WCMException
	 */
	public void rebuildXSLT(InfoView p_iisObjs) throws WCMException {
		// 获得该表单的所有视图
		InfoViewViews iisViews = InfoViewViews.findBy(p_iisObjs);

		InfoViewView oView;
		String strNewTransform = "";
		Document objOriDoc;
		XSLTViewConstrainter oViewRebuilder;
		for (int i = 0; i < iisViews.size(); i++) {
			oView = (InfoViewView) iisViews.getAt(i);

			strNewTransform = getAbsolutePath(p_iisObjs, oView.getNewFile());
			objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

			// A fresh constrainter is built for each view, with no group or field list. rebuild
			// returns whether the document changed, and only changed files are written.
			oViewRebuilder = new XSLTViewConstrainter();
			oViewRebuilder.init(p_iisObjs, oView, null, null);
			if (!oViewRebuilder.rebuild(objOriDoc))
				continue;

			InfoViewHelper.writeDOM4JDocument(objOriDoc, strNewTransform);
		}
	}

	/**
	 * 在某个InfoView数据节编辑过程中，每个XSLT视图的内容都会更新
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_objGroups List List<InfoViewGroup>
	 * @throws WCMException
	 */
	public void rebuildXSLTByGroups(InfoView p_iisObjs, List<?> p_objGroups)
			throws WCMException {
		// 获得该表单的所有视图
		InfoViewViews iisViews = InfoViewViews.findBy(p_iisObjs);

		InfoViewView oView = null;
		String strNewTransform = "";
		Document objOriDoc = null;
		// Same per-view loop as rebuildXSLT, but the constrainter is given the edited groups.
		for (int i = 0; i < iisViews.size(); i++) {
			oView = (InfoViewView) iisViews.getAt(i);

			strNewTransform = getAbsolutePath(p_iisObjs, oView.getNewFile());
			objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

			// 每个XSLT的视图文件修改了以后，可以判断是否需要保存到文件
			if (!this.reformGroupsConstraint(objOriDoc, p_iisObjs, oView, p_objGroups))
				continue;

			InfoViewHelper.writeDOM4JDocument(objOriDoc, strNewTransform);
		}
	}

	/**
	 * 根据数据区、表单和视图这三个建立约束关系，然后根据这些约束关系重新视图xslt
	 * 
	 * @param p_objOriDoc Document
	 * @param p_iisObjs InfoView
	 * @param p_iisViewObjs InfoViewView
	 * @param p_arrGroups List
	 * @return boolean
	 * @throws WCMException
	 */
	private boolean reformGroupsConstraint(Document p_objOriDoc, InfoView p_iisObjs,
			InfoViewView p_iisViewObjs, List<?> p_arrGroups) throws WCMException {
		XSLTViewConstrainter oViewRebuilder = new XSLTViewConstrainter();
		// Groups go in the third init slot and fields in the fourth, as reformFieldsConstraint
		// shows.
		oViewRebuilder.init(p_iisObjs, p_iisViewObjs, p_arrGroups, null);
		return oViewRebuilder.rebuild(p_objOriDoc);
	}

	/**
	 * 根据数据项的可写/只读属性更新每个视图的XSLT
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_objFields List List<InfoViewField>
	 * @throws WCMException
	 */
	public void rebuildXSLTByFields(InfoView p_iisObjs, List<?> p_objFields)
			throws WCMException {
		// 获得该表单的所有视图
		InfoViewViews iisViews = InfoViewViews.findBy(p_iisObjs);

		InfoViewView oView = null;
		String strNewTransform = "";
		Document objOriDoc = null;
		// Same loop again, with the constrainter given the edited fields.
		for (int i = 0; i < iisViews.size(); i++) {
			oView = (InfoViewView) iisViews.getAt(i);
			strNewTransform = getAbsolutePath(p_iisObjs, oView.getNewFile());
			objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

			// 每个XSLT的视图文件修改了以后，可以判断是否需要保存到文件
			if (!this.reformFieldsConstraint(objOriDoc, p_iisObjs, oView, p_objFields))
				continue;

			InfoViewHelper.writeDOM4JDocument(objOriDoc, strNewTransform);
		}
	}

	/**
	 * 根据数据项、表单和视图这三个建立约束关系，然后根据这些约束关系重新视图xslt
	 * 
	 * @param p_objOriDoc Document
	 * @param p_iisObjs InfoView
	 * @param p_iisViewObjs InfoViewView
	 * @param p_arrFields List
	 * @return boolean
	 * @throws WCMException
	 */
	private boolean reformFieldsConstraint(Document p_objOriDoc, InfoView p_iisObjs,
			InfoViewView p_iisViewObjs, List<?> p_arrFields) throws WCMException {
		XSLTViewConstrainter oViewRebuilder = new XSLTViewConstrainter();
		oViewRebuilder.init(p_iisObjs, p_iisViewObjs, null, p_arrFields);
		return oViewRebuilder.rebuild(p_objOriDoc);
	}

	// ///////////////////////////////////////////
	// ==========================================
	// 自定义表单的发布到信息网关的工具函数
	// ==========================================
	// ///////////////////////////////////////////

	/**
	 * 获得CMS中的自定义表单在多视图下的预览结果
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_iisViewObjs InfoViewView
	 * @param p_porpery FormProperty
	 * @param p_arrHtmFiles List List<String>
	 * @return String
	 * @throws WCMException
	 */
	public String forPreviewMultiView(InfoView p_iisObjs, InfoViewView p_iisViewObjs,
			FormProperty p_porpery, List<?> p_arrHtmFiles) throws WCMException {
		// Without a specific view, the single-view preview chooses one.
		if (p_iisViewObjs == null)
			return this.forPreview(p_iisObjs, p_porpery, p_arrHtmFiles);

		// 检查合法性
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));

		String strNewTransform = getAbsolutePath(p_iisObjs, p_iisViewObjs
				.getNewFile());
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

		// 对Form节点、脚本、样式等进行加工
		String strObjXml = this.getTemplateFileContent(p_iisObjs);
		// Processing order: wrap the body in forms, set the output encoding, prefix resource
		// paths, add gateway hidden inputs, drop unpublishable sections, and collect image files.
		// The edited XSL is then serialized and used as the stylesheet over the template XML.
		addDataFormAndSubmit(objOriDoc, p_porpery, p_iisViewObjs, strObjXml);

		reformCharEncoding(objOriDoc, p_porpery.getFormEncoding());
		reformScriptAndCSS(objOriDoc);

		reformForm4Publish(objOriDoc, p_porpery);

		// 去掉不允许发布的数据节
		removeCanotPublish(objOriDoc);

		// 获得所有相关的HTML和图像文件
		getAllHTMImageFile(p_iisObjs, objOriDoc, p_arrHtmFiles);

		// 执行XSLT转换
		StringReader oReader = new StringReader(objOriDoc.asXML());
		StreamSource oViewSource = new StreamSource(oReader);

		return this.transformTemplate(p_iisObjs, oViewSource);
	}

	/**
	 * 获得CMS中的自定义表单的预览结果
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_oFormProperty FormProperty
	 * @param p_arrHtmFiles List List<String>
	 * @return String
	 * @throws WCMException
	 */
	public String forPreview(InfoView p_iisObjs, FormProperty p_oFormProperty,
			List<?> p_arrHtmFiles) throws WCMException {
		// 检查合法性
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));

		buildPropertyForGateway(p_oFormProperty);
		p_oFormProperty.normalize();

		// When all views are to be published, this method returns null and renders nothing.
		if (p_oFormProperty.isPublishAllViews())
			return null;

		InfoViewView iisViewObjs = null;
		String strViewName = p_oFormProperty.getInfoViewViewName();
		// View choice: a named view that is public-fill; without a name, the first public-fill
		// default view. If that finds nothing, the first public-fill view of the form is used, and
		// with no public-fill view at all the result is null.
		if (strViewName != null && !CMyString.isEmpty(strViewName)) {
			InfoViewViews objs = InfoViewViews.findBy(p_iisObjs);
			for (int i = 0; i < objs.size(); i++) {
				InfoViewView oV = (InfoViewView) objs.getAt(i);
				if (!oV.isPublicFill())
					continue;
				if (strViewName.equals(oV.getName())) {
					iisViewObjs = oV;
					break;
				}
			}
		} else {
			InfoViewViews objs = InfoViewViews.findDefaultBy(p_iisObjs);
			for (int i = 0; i < objs.size(); i++) {
				InfoViewView oV = (InfoViewView) objs.getAt(i);
				if (!oV.isPublicFill())
					continue;
				iisViewObjs = oV;
				break;
			}
		}

		if (iisViewObjs == null) {
			InfoViewViews objs = InfoViewViews.findBy(p_iisObjs);
			for (int i = 0; i < objs.size(); i++) {
				InfoViewView oV = (InfoViewView) objs.getAt(i);
				if (!oV.isPublicFill())
					continue;
				iisViewObjs = oV;
				break;
			}
		}

		if (iisViewObjs == null)
			return null;

		String strNewTransform = getAbsolutePath(p_iisObjs, iisViewObjs
				.getNewFile());
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

		// 对Form节点、脚本、样式等进行加工
		String strObjXml = this.getTemplateFileContent(p_iisObjs);
		addDataFormAndSubmit(objOriDoc, p_oFormProperty, iisViewObjs, strObjXml);

		reformCharEncoding(objOriDoc, p_oFormProperty.getFormEncoding());
		reformScriptAndCSS(objOriDoc);

		reformForm4Publish(objOriDoc, p_oFormProperty);

		// 去掉不允许发布的数据节
		removeCanotPublish(objOriDoc);

		// 获得所有相关的HTML和图像文件
		getAllHTMImageFile(p_iisObjs, objOriDoc, p_arrHtmFiles);

		// 执行XSLT转换
		// Document转换成Reader
		StringReader oReader = new StringReader(objOriDoc.asXML());
		StreamSource oViewSource = new StreamSource(oReader);

		return transformTemplate(p_iisObjs, oViewSource);
	}

	/**
	 * 切分属性列表
	 * 
	 * @param p_strAttr String
	 * @return Map 属性名为Key, 属性值为Value
	 */
	public static Map<String, String> split2AttrMap(String p_strAttr) {
		// Group 1 is the attribute name, group 3 an unquoted value that must be followed by
		// whitespace, and group 6 the text between matching quotes (group 5 holds the quote). For
		// method="post" target='_blank' the map gets method→post and target→_blank. A repeated
		// name keeps its last value.
		Pattern oPatternAttr = Pattern
				.compile("([^\\s=]*)\\s*=(([^\\s'\"]+\\s)|(\\s*(['\"]?)(.*?)\\5))");
		Matcher oMatcher = oPatternAttr.matcher(p_strAttr);

		Map<String, String> oAttrs = new HashMap<String, String>();

		String strKey = "";
		String strValue = "";
		while (oMatcher.find()) {
			strValue = oMatcher.group(6);
			// The quoted and unquoted value groups are combined through showNull and trimmed
			// before storing.
			strValue = CMyString.showNull(CMyString.showNull(strValue, oMatcher.group(3)))
					.trim();
			strKey = oMatcher.group(1);
			oAttrs.put(strKey, strValue);
		}

		return oAttrs;
	}

	/**
	 * 修改Form节点: 用数据表单frmData包起原有内容, 并添加操作表单frmAction及提交按钮
	 * 
	 * @param p_doc Document
	 * @param p_property FormProperty
	 * @param infoviewViewObj InfoViewView
	 * @param p_strObjXml String
	 */
	private void addDataFormAndSubmit(Document p_doc, FormProperty p_property,
			InfoViewView infoviewViewObj, String p_strObjXml) {
		// Assumes the view has a body element; its child elements are moved into a new frmData
		// form.
		Element eBody = (Element) p_doc.selectSingleNode(".//body");

		// 用表单把表单字段都包起来
		Element eDataForm = eBody.addElement("form");
		eDataForm.addAttribute("id", "frmData");
		eDataForm.addAttribute("name", "frmData");
		{
			// 将原先的数据节点都加入到新的数据节点下
			Node node;
			// The new form is itself among the body's elements, so it is skipped while the others
			// are moved into it.
			List<?> elts = eBody.elements();
			for (int i = 0; i < elts.size(); i++) {
				node = (Node) elts.get(i);
				if (node != eDataForm) {
					eDataForm.add(node.detach());
				}
			}
		}

		// 添加表单操作Form
		Element eFileForm = eBody.addElement("form");
		// frmAction is appended, and frmData is detached and re-appended after it, giving the body
		// order frmAction, frmData, then the button div. This makes frmAction the first form in
		// document order, which is the one reformFormProperty and reformForm4Publish select with
		// //form.
		eBody.add(eDataForm.detach());

		eFileForm.addAttribute("id", "frmAction");
		eFileForm.addAttribute("name", "frmAction");

		// 附加的Form属性
		if (!CMyString.isEmpty(p_property.getFormExtra())) {
			// Extra form attributes are parsed by split2AttrMap and set on frmAction.
			Map<String, String> mapExtra = split2AttrMap(p_property.getFormExtra());
			Iterator<String> it = mapExtra.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				eFileForm.addAttribute(key, mapExtra.get(key));
			}
		}

		// 添加隐藏的参数字段
		Element eFileNameEle = null;

		// 站点ID
		eFileNameEle = eFileForm.addElement("input");
		eFileNameEle.addAttribute("type", "hidden");
		eFileNameEle.addAttribute("name", "SiteId");
		eFileNameEle.addAttribute("value", String.valueOf(p_property.getSiteID()));

		// 频道ID
		eFileNameEle = eFileForm.addElement("input");
		eFileNameEle.addAttribute("type", "hidden");
		eFileNameEle.addAttribute("name", "ChannelId");
		eFileNameEle.addAttribute("value", String.valueOf(p_property.getChannelID()));

		// 表单对象ID
		eFileNameEle = eFileForm.addElement("input");
		eFileNameEle.addAttribute("type", "hidden");
		eFileNameEle.addAttribute("name", "InfoViewId");
		eFileNameEle.addAttribute("value", String.valueOf(infoviewViewObj
				.getInfoViewID()));

		// 文档ID
		eFileNameEle = eFileForm.addElement("input");
		// DocumentId is added without a value attribute.
		eFileNameEle.addAttribute("type", "hidden");
		eFileNameEle.addAttribute("name", "DocumentId");

		// 关联数据项
		String value = String.valueOf(p_property.getSelectFields());
		// String.valueOf turns a null into the text "null", hence the extra check; SelectFields is
		// emitted only for a real value.
		if (!CMyString.isEmpty(value) && !value.equals("null")) {
			eFileNameEle = eFileForm.addElement("input");
			eFileNameEle.addAttribute("type", "hidden");
			eFileNameEle.addAttribute("name", "SelectFields");
			eFileNameEle.addAttribute("value", value);
		}

		// 是否编辑或查询数据, true or false
		eFileNameEle = eFileForm.addElement("input");
		eFileNameEle.addAttribute("type", "hidden");
		eFileNameEle.addAttribute("name", "NeedInit");
		eFileNameEle.addAttribute("value", String.valueOf(p_property.getNeedInit()));

		// 只用于提交数据
		eFileNameEle = eFileForm.addElement("input");
		eFileNameEle.addAttribute("type", "hidden");
		eFileNameEle.addAttribute("name", "OnlyCached");
		eFileNameEle.addAttribute("value", String.valueOf(p_property.isOnlyCached()));

		// The template XML is embedded in a hidden textarea named ObjectXML.
		Element eTextArea = eFileForm.addElement("textarea");
		eTextArea.addAttribute("name", "ObjectXML");
		eTextArea.addAttribute("style", "display:none");
		eTextArea.setText(p_strObjXml);

		// 表单网页布局的宽度
		String strWidth = infoviewViewObj.getViewWidth();

		// 只有一个DIV标签
		Element eDiv = eBody.addElement("div");
		eDiv.addAttribute("align", "center");
		// A null view width leaves the div without a style.
		if (!(strWidth == null)) {
			eDiv.addAttribute("style", "width:" + strWidth);
		}

		// 指定了按钮的HTML时直接输出，否则生成提交(和重置)按钮
		if (!(p_property.getSubmitButtonHTML() == null)) {
			// Custom button HTML goes into an xsl:text with disable-output-escaping, so the markup
			// passes through the transform unescaped.
			Element formCtrlPlace = eDiv.addElement("xsl:text",
					"http://www.w3.org/1999/XSL/Transform");
			formCtrlPlace.addAttribute("disable-output-escaping", "yes");
			formCtrlPlace.addText(p_property.getSubmitButtonHTML());
		} else {
			Element formCtrl = eDiv.addElement("input");
			formCtrl.addAttribute("id", "SubmitButton");
			formCtrl.addAttribute("name", "SubmitButton");
			formCtrl.addAttribute("type", "button");
			formCtrl.addAttribute("value", I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label38", "提交"));

			// A reset button is added only together with the default submit button.
			if (p_property.isResetButton()) {
				formCtrl = eDiv.addElement("input");
				formCtrl.addAttribute("id", "ResetButton");
				formCtrl.addAttribute("name", "ResetButton");
				formCtrl.addAttribute("type", "reset");
				formCtrl.addAttribute("value", I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label39", "重置"));
			}
		}
	}

	/**
	 * 主要用于表单配置生成时候调用，以便于树中的表单实时添加上必要的JS、CSS等信息，从而达到直接在JS中引用的效果。
	 * 
	 * @param p_strHtml String
	 * @return String
	 */
	public String appendJsAndCsses(String p_strHtml) {
		// Stylesheet links go just before </head> and scripts just before </body>. Each URI from
		// the config's comma lists is prefixed with ${ROOT_PATH}images/infoview/. If either tag is
		// missing, both blocks are appended at the end instead.
		int pos1 = p_strHtml.indexOf("</head>");
		int pos2 = p_strHtml.indexOf("</body>");

		String strPrefix = "${ROOT_PATH}images/infoview/";
		StringBuffer oCssBuffer = new StringBuffer();
		StringBuffer oJavascriptBuffer = new StringBuffer();

		// 添加CSS
		String[] arrStyles = CMyString.split(
				this.getInfoViewConfig().getPubStyleURI(), ",");
		for (int i = 0; i < arrStyles.length; i++)
			oCssBuffer.append("<link href=\"" + strPrefix + arrStyles[i]
					+ "\" rel=\"stylesheet\" type=\"text/css\" />");

		// 添加JS
		String[] arrScripts = CMyString.split(this.getInfoViewConfig()
				.getPubScriptURI(), ",");
		for (int i = 0; i < arrScripts.length; i++) {
			oJavascriptBuffer.append("<script src=\"" + strPrefix + arrScripts[i]
					+ "\"></script>");
		}

		StringBuffer oBuff = new StringBuffer();
		if (pos1 == -1 || pos2 == -1) {
			oBuff.append(p_strHtml);
			oBuff.append(oCssBuffer);
			oBuff.append(oJavascriptBuffer);
			return oBuff.toString();
		}

		oBuff.append(p_strHtml.substring(0, pos1));
		oBuff.append(oCssBuffer);
		oBuff.append(p_strHtml.substring(pos1, pos2));
		oBuff.append(oJavascriptBuffer);
		oBuff.append(p_strHtml.substring(pos2));

		return oBuff.toString();
	}

	/**
	 * 修改脚本
	 * 
	 * @param p_doc Document
	 */
	private void reformScriptAndCSS(Document p_doc) {
		// 资源目录的位置目前用${ROOT_PATH}来代替，若修改了网关的位置获取模式，需同步更新这个位置
		String strPrefix = "${ROOT_PATH}images/infoview/";
		// Braces are doubled because the XSL serves as a stylesheet, where { and } in literal
		// attribute values delimit expressions. ${ROOT_PATH}images/infoview/ becomes
		// ${{ROOT_PATH}}images/infoview/, which outputs the placeholder literally.
		strPrefix = CMyString.replaceStr(strPrefix, "{", "{{");
		strPrefix = CMyString.replaceStr(strPrefix, "}", "}}");
		strPrefix = CMyString.setStrEndWith(strPrefix, '/');
		List<?> listAttr;
		Attribute oAttr;

		// 加脚本地址的目录路径
		listAttr = p_doc.selectNodes("//script/@src");
		// Every script src and link href is prefixed, whatever its current value.
		for (int i = listAttr.size() - 1; i >= 0; i--) {
			oAttr = (Attribute) listAttr.get(i);
			oAttr.setValue(strPrefix + oAttr.getValue());
		}

		// 加CSS地址的目录路径
		listAttr = p_doc.selectNodes("//link/@href");
		for (int i = listAttr.size() - 1; i >= 0; i--) {
			oAttr = (Attribute) listAttr.get(i);
			oAttr.setValue(strPrefix + oAttr.getValue());
		}

		// 时间控件的目录地址
		listAttr = p_doc.selectNodes("//img/@src");
		for (int i = listAttr.size() - 1; i >= 0; i--) {
			oAttr = (Attribute) listAttr.get(i);
			// Only images whose src is exactly TRSCalendar.gif are prefixed; other images are left
			// to getAllHTMImageFile.
			if (oAttr.getValue().equals("TRSCalendar.gif")) {
				oAttr.setValue(strPrefix + oAttr.getValue());
			}
		}
	}

	/**
	 * 设置表单的相关配置属性
	 * 
	 * @param p_doc Document
	 * @param p_action String
	 */
	private void reformFormProperty(Document p_doc, String p_action) {
		// Sets action on the first form when one is given, and defaults an empty target to _top. A
		// form must exist, which is why callers run this after addDataFormAndSubmit.
		Element eFormElement = (Element) p_doc.selectSingleNode("//form");
		if (p_action != null) {
			eFormElement.addAttribute("action", p_action);
		}

		if (CMyString.isEmpty(eFormElement.attributeValue("target"))) {
			eFormElement.addAttribute("target", "_top");
		}
	}

	/**
	 * 为了处理发布到信息网关的特殊要求
	 * 
	 * @param p_doc Document
	 * @param p_property FormProperty
	 */
	private void reformForm4Publish(Document p_doc, FormProperty p_property) {
		// Targets the first form, which is frmAction after addDataFormAndSubmit; each setting
		// becomes a hidden input appended to it.
		Element eFormElement = (Element) p_doc.selectSingleNode("//form");
		if (eFormElement == null) {
			s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label40", "表单中没有找到:form"));
			return;
		}

		// 保持表单的编码格式
		this.appendHiddenField(eFormElement, "encoding", p_property.getFormEncoding());

		// 是否启用验证码
		String href1 = "0";
		// The verify-code switch is passed on as 1 or 0.
		if (p_property.isVerifyCodeEnable())
			href1 = "1";
		this.appendHiddenField(eFormElement, "verifycode", href1);
		this.appendHiddenField(eFormElement, "verifycodeurl", p_property
				.getVerifyCodeURL());
		this.appendHiddenField(eFormElement, "ValidVerifycodeUrl", p_property
				.getValidVerifycodeUrl());

		// 后台网关jsp地址: 控件初始化
		String href3 = p_property.getGateWayInitPage();
		if (href3 != null)
			this.appendHiddenField(eFormElement, "GateWayInit", href3);

		// 后台网关jsp地址: 文件上传
		this.appendHiddenField(eFormElement, "fileuploadurl", p_property
				.getFileAction());

		// 后台网关jsp地址: 文件下载
		this.appendHiddenField(eFormElement, "readfileurl", p_property.getReadFileURL());

		// Gateway page properties that FormProperty does not reserve are added as further hidden
		// inputs, one per entry.
		Map<String, String> map = p_property.getNonReservedGatewayPageProps();
		if (map != null && map.size() > 0) {
			for (Map.Entry<String, String> entry : map.entrySet())
				appendHiddenField(eFormElement, entry.getKey(), entry.getValue());
		}

		// 表单脚本的基本目录地址
		String href8 = "${ROOT_PATH}images/infoview/";
		// Escaped the same way as in reformScriptAndCSS, because the value is also a literal
		// attribute in the stylesheet.
		href8 = CMyString.replaceStr(href8, "{", "{{");
		href8 = CMyString.replaceStr(href8, "}", "}}");
		href8 = CMyString.setStrEndWith(href8, '/');
		this.appendHiddenField(eFormElement, "resourcebase", href8);

		// 标题外观设置
		this.appendHiddenField(eFormElement, "InfoviewTitle", CMyString
				.filterForXsltValue(p_property.getInfoviewTitle()));

		// 保持表单数据对象ID
		this.appendHiddenField(eFormElement, "CachedInfoviewId", "");

		// 标志: 仅仅保存当前表单
		this.appendHiddenField(eFormElement, "JustCached", "");
	}

	/**
	 * 添加隐含字段
	 * 
	 * @param p_eParent Element
	 * @param p_strName String
	 * @param p_strValue String
	 */
	private void appendHiddenField(Element p_eParent, String p_strName, String p_strValue) {
		// A null parent or name adds nothing; a null value is handed to addAttribute unchanged.
		if (p_eParent == null || p_strName == null)
			return;
		Element eHTM = p_eParent.addElement("input");
		eHTM.addAttribute("type", "hidden");
		eHTM.addAttribute("name", p_strName);
		eHTM.addAttribute("value", p_strValue);
	}

	/**
	 * 将表单中的编码方式放入到正确的位置中
	 * 
	 * @param p_doc Document
	 * @param p_strEncode String
	 */
	private void reformCharEncoding(Document p_doc, String p_strEncode) {
		// 修改xsl:output的编码格式
		Element eFormElement = (Element) p_doc.selectSingleNode("//xsl:output");
		// Without an xsl:output element, the encoding is left as it is.
		if (eFormElement == null)
			return;
		eFormElement.addAttribute("encoding", p_strEncode);
	}

	/**
	 * 去掉表单中所有不允许发布的数据节
	 * 
	 * @param p_doc Document
	 */
	private void removeCanotPublish(Document p_doc) {
		// 此处注意：xls模板中存在一处不合法的形式：xsl:if test="@trs_obj_publish='1'" div标签必须开闭对称
		// 否则会没有结果，一定要在线模拟结果
		List<?> objs = p_doc.selectNodes("//div/@trs_obj_publish");
		// Every div carrying trs_obj_publish with a value other than 1 is detached along with its
		// content; divs without the attribute stay.
		if (objs == null)
			return;

		Attribute oAttr = null;
		for (Iterator<?> it = objs.iterator(); it.hasNext();) {
			oAttr = (Attribute) it.next();
			if ("1".equals(oAttr.getValue()))
				continue;
			oAttr.getParent().detach();
		}
	}

	/**
	 * 获得表单中所有的HTML或者图像文件
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_doc Document
	 * @param p_arrHtmFiles List
	 * @throws WCMException
	 */
	private void getAllHTMImageFile(InfoView p_iisObjs, Document p_doc,
			List p_arrHtmFiles) throws WCMException {
		Object o;

		// 一旦不满足条件就会是NULL
		o = (Attribute) p_doc.selectSingleNode("//body/@old_src");
		// When the body has an old_src attribute and a background attribute, the background is
		// reset to the old_src value and the absolute path of that file is added for the caller.
		if (o != null) {
			String strOldValue, strFile;
			Attribute oAttr = (Attribute) o;
			strOldValue = oAttr.getValue();
			// getAbsolutePath throws for values containing a slash, so old_src must be a bare file
			// name in the form directory.
			strFile = getAbsolutePath(p_iisObjs, strOldValue);

			Attribute oBack = oAttr.getParent().attribute("background");
			if (oBack != null) {
				oBack.setValue(strOldValue);
				p_arrHtmFiles.add(strFile);
			}
		}

		// Images with a CtrlId attribute are skipped. Others that have a src get it reset to
		// old_src, and the file's absolute path is added to p_arrHtmFiles.
		List<?> objs = p_doc.selectNodes("//img/@old_src");
		if (objs == null)
			return;

		Attribute oAttr;
		for (Iterator<?> it = objs.iterator(); it.hasNext();) {
			oAttr = (Attribute) it.next();
			if (oAttr.getParent().attribute("CtrlId") != null)
				continue;
			String strOldValue, strFile;
			strOldValue = oAttr.getValue();
			strFile = getAbsolutePath(p_iisObjs, strOldValue);
			o = oAttr.getParent().attribute("src");

			if (o != null) {
				Attribute oview = (Attribute) o;
				oview.setValue(strOldValue);
				p_arrHtmFiles.add(strFile);
			}
		}
	}

	/**
	 * 获得发布到信息网关的自定义表单内容
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_oPorperty FormProperty
	 * @return String
	 * @throws WCMException
	 */
	public String forInfoGate(InfoView p_iisObjs, FormProperty p_oPorperty)
			throws WCMException {
		// 检查合法性
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label41", "无效的表单[null],无法发布!"));

		// 检查合法性
		if (p_oPorperty.getChannelID() <= 0)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label42", "无效的频道ID[<=0],无法发布!"));

		// The channel id must be positive. The first public-fill view is chosen, and none gives
		// null.
		buildPropertyForGateway(p_oPorperty);
		p_oPorperty.normalize();

		InfoViewView iisViewObjs = null;
		InfoViewViews views = InfoViewViews.findBy(p_iisObjs);
		for (int i = 0; i < views.size(); i++) {
			iisViewObjs = (InfoViewView) views.getAt(i);
			if (iisViewObjs.isPublicFill())
				break;
			iisViewObjs = null;
		}

		if (iisViewObjs == null) {
			return null;
		}

		String strNewTransform = getAbsolutePath(p_iisObjs, iisViewObjs
				.getNewFile());
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

		// 对Form节点、脚本、样式等进行加工
		String strObjXml = getTemplateFileContent(p_iisObjs);
		// Unlike the publish path, resource paths are not prefixed, the output encoding is fixed
		// to UTF-8, and unpublishable sections stay. The dom4j document is passed directly as the
		// stylesheet source.
		addDataFormAndSubmit(objOriDoc, p_oPorperty, iisViewObjs, strObjXml);
		reformFormProperty(objOriDoc, p_oPorperty.getFormAction());
		reformCharEncoding(objOriDoc, "UTF-8");
		reformForm4Publish(objOriDoc, p_oPorperty);

		// 执行XSLT转换
		Source oViewSource = new DocumentSource(objOriDoc);
		return transformTemplate(p_iisObjs, oViewSource);
	}

	/**
	 * 将Gateway配置文件中的配置属性填充到FormProperty中
	 * 
	 * @param p_oFormProperty FormProperty
	 */
	private void buildPropertyForGateway(FormProperty p_oFormProperty) {
		// Copies the gateway page properties from the loaded config into the form property before
		// it is normalized.
		p_oFormProperty.setGatewayPageProperties(this.m_oInfoViewCfg.getGatewayConfig()
				.getGatewayPageProperties());
	}

	/**
	 * 根据当前提供的模板XSL进行转换操作，以便得到预期的表单数据填写页面
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_iisViewObjs InfoViewView
	 * @param p_oFormProperty FormProperty
	 * @param p_arrHtmFiles List
	 * @return String
	 * @throws WCMException
	 */
	public String forPublishMultiView(InfoView p_iisObjs, InfoViewView p_iisViewObjs,
			FormProperty p_oFormProperty, List<?> p_arrHtmFiles) throws WCMException {
		// A null view falls back to forPublish, which chooses the first public-fill view.
		if (p_iisViewObjs == null)
			return this.forPublish(p_iisObjs, p_oFormProperty, p_arrHtmFiles);

		// 检查合法性
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label41", "无效的表单[null],无法发布!"));

		// 检查合法性
		if (p_oFormProperty.getChannelID() <= 0)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label42", "无效的频道ID[<=0],无法发布!"));

		buildPropertyForGateway(p_oFormProperty);
		p_oFormProperty.normalize();

		String strNewTransform = getAbsolutePath(p_iisObjs, p_iisViewObjs
				.getNewFile());
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

		// 对Form节点、脚本、样式等进行加工
		String strObjXml = this.getTemplateFileContent(p_iisObjs);
		// Same steps as forPublish, but for the given view and without a public-fill check.
		addDataFormAndSubmit(objOriDoc, p_oFormProperty, p_iisViewObjs, strObjXml);
		reformCharEncoding(objOriDoc, p_oFormProperty.getFormEncoding());
		reformScriptAndCSS(objOriDoc);
		reformFormProperty(objOriDoc, p_oFormProperty.getFormAction());
		reformForm4Publish(objOriDoc, p_oFormProperty);

		// 去掉不允许发布的数据节
		removeCanotPublish(objOriDoc);

		// 获得所有相关的HTML和图像文件
		getAllHTMImageFile(p_iisObjs, objOriDoc, p_arrHtmFiles);

		// 执行XSLT转换
		Source oViewSource = new DocumentSource(objOriDoc);
		return transformTemplate(p_iisObjs, oViewSource);
	}

	/**
	 * 获得CMS中的自定义表单
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_iisViewObjs InfoViewView
	 * @param p_arrHtmFiles List
	 * @return String
	 * @throws WCMException
	 */
	public String forMultiView(InfoView p_iisObjs, InfoViewView p_iisViewObjs,
			List<?> p_arrHtmFiles) throws WCMException {
		// 检查合法性
		if (p_iisViewObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label43", "无效的表单视图[null],无法预览!"));

		// 检查合法性
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));

		// No form wrappers or hidden inputs are added: only resource prefixing, removal of
		// unpublishable sections and image collection happen before the transform.
		String strNewTransform = getAbsolutePath(p_iisObjs, p_iisViewObjs
				.getNewFile());
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

		// 对脚本、样式等进行加工
		reformScriptAndCSS(objOriDoc);

		// 去掉不允许发布的数据节
		removeCanotPublish(objOriDoc);

		// 获得所有相关的HTML和图像文件
		getAllHTMImageFile(p_iisObjs, objOriDoc, p_arrHtmFiles);

		// 执行XSLT转换
		// Document转换成Reader
		StringReader oReader = new StringReader(objOriDoc.asXML());
		StreamSource oViewSource = new StreamSource(oReader);

		return transformTemplate(p_iisObjs, oViewSource);
	}

	/**
	 * 根据当前提供的模板XSL进行转换操作，以便得到预期的表单数据填写页面
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_oPorperty FormProperty
	 * @param p_arrHtmFiles List
	 * @return String
	 * @throws WCMException
	 */
	public String forPublish(InfoView p_iisObjs, FormProperty p_oPorperty,
			List<?> p_arrHtmFiles) throws WCMException {
		// 检查合法性
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label41", "无效的表单[null],无法发布!"));

		// 检查合法性
		if (p_oPorperty.getChannelID() <= 0)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label42", "无效的频道ID[<=0],无法发布!"));

		buildPropertyForGateway(p_oPorperty);

		p_oPorperty.normalize();

		// The first view flagged public-fill is chosen; the loop resets the variable on each miss,
		// so null means there is none.
		InfoViewView iisViewObjs = null;
		InfoViewViews views = InfoViewViews.findBy(p_iisObjs);
		for (int i = 0; i < views.size(); i++) {
			iisViewObjs = (InfoViewView) views.getAt(i);
			if (iisViewObjs.isPublicFill())
				break;
			iisViewObjs = null;
		}

		if (iisViewObjs == null) {
			return null;
		}

		String strNewTransform = getAbsolutePath(p_iisObjs, iisViewObjs
				.getNewFile());
		Document objOriDoc = InfoViewHelper.buildDOM4JDocument(strNewTransform);

		// 对Form节点、脚本、样式等进行加工
		String strObjXml = this.getTemplateFileContent(p_iisObjs);
		// addDataFormAndSubmit must run before reformFormProperty and reformForm4Publish, because
		// those select the first form, which it makes frmAction.
		addDataFormAndSubmit(objOriDoc, p_oPorperty, iisViewObjs, strObjXml);
		reformCharEncoding(objOriDoc, p_oPorperty.getFormEncoding());
		reformScriptAndCSS(objOriDoc);
		reformFormProperty(objOriDoc, p_oPorperty.getFormAction());
		reformForm4Publish(objOriDoc, p_oPorperty);

		// 去掉不允许发布的数据节
		removeCanotPublish(objOriDoc);

		// 获得所有相关的HTML和图像文件
		getAllHTMImageFile(p_iisObjs, objOriDoc, p_arrHtmFiles);

		// 执行XSLT转换
		Source oViewSource = new DocumentSource(objOriDoc);
		return transformTemplate(p_iisObjs, oViewSource);
	}

	/**
	 * 转型XSL文件
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_objSource Source
	 * @return String
	 * @throws WCMException
	 */
	private String transformTemplate(InfoView p_iisObjs, Source p_objSource)
			throws WCMException {
		Reader oTemplateReader = null;

		FileInputStream oFileInput = null;
		InputStreamReader oInputReader = null;

		try {
			// p_objSource is the stylesheet and the template XML file is the input; the output
			// goes to memory.
			CharArrayWriter oCharWriter = new CharArrayWriter();
			Result oResultTarget = new StreamResult(oCharWriter);

			// 执行XSLT转换
			String strTemplate = getAbsolutePath(p_iisObjs, p_iisObjs
					.getTemplateFile());
			oFileInput = new FileInputStream(strTemplate);
			oInputReader = new InputStreamReader(oFileInput, "UTF-8");
			oTemplateReader = oInputReader;
			Source oTemplateSource = new StreamSource(oTemplateReader);

			Transformer oTransformer = TransformerFactory.newInstance().newTransformer(
					p_objSource);
			oTransformer.transform(oTemplateSource, oResultTarget);
			return oCharWriter.toString();
		} catch (Exception ex) {
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label9", "预览自定义表单时发生错误!"), ex);
		} finally {
			if (oTemplateReader != null) {
				try {
					oTemplateReader.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	// ////////////////////////////////////////
	// ========================================
	// 关于表单设计、模板XSL以及数据流转工具函数
	// ========================================
	// ////////////////////////////////////////

	/**
	 * 自动获取表单对象的编号
	 * 
	 * @param p_iFormId int
	 * @return String
	 */
	public String getInfoViewSerial(int p_iFormId) throws WCMException {
		// An unknown id throws with code 200006.
		InfoView iisObjs = InfoView.findById(p_iFormId);
		if (iisObjs == null)
			throw new WCMException(200006, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label44", "没有找到[Id=") + p_iFormId + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label45", "]的表单!"));

		return this.getInfoViewSerial(iisObjs);
	}

	/**
	 * 自动获取表单对象的编号
	 * 
	 * @param p_iisObjs InfoView
	 * @return String
	 */
	public String getInfoViewSerial(InfoView p_iisObjs) throws WCMException {
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label46", "无效的表单对象[null],无法获得其编号!"));

		// Forms without document serials yield an empty string.
		if (!p_iisObjs.hasDocSerial())
			return "";

		int iFormId = p_iisObjs.getId();
		int iPeriodType = p_iisObjs.getSerialPeriod();
		// 获取数据记录的序号
		Object oDocSerial[] = InfoViewSerialGenerator.getInstance().getNextSerial(
				iFormId, iPeriodType, 1);
		// The serial pattern is a MessageFormat; its {n} placeholders take, by index, the elements
		// the generator returned for this form and period type.
		String strDocSerial = p_iisObjs.getSerialPattern();
		return (new MessageFormat(strDocSerial).format(oDocSerial));
	}

	/**
	 * 获取模板文件内容
	 * 
	 * @param p_iisObjs InfoView
	 * @return String
	 * @throws WCMException
	 */
	public String getTemplateFileContent(InfoView p_iisObjs) throws WCMException {
		// Any read failure is wrapped in a WCMException; getFileContent decodes the content as
		// UTF-8.
		String strTemplate = getAbsolutePath(p_iisObjs, p_iisObjs
				.getTemplateFile());
		try {
			return getFileContent(strTemplate);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label47", "获取数据模板文件内容时发生IO错误"), e);
		}
	}

	/**
	 * 将文档对象转换为文档标题
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_objDoc Document
	 * @return String
	 * @throws WCMException
	 */
	public String getDocumentTitle(InfoView p_iisObjs, Document p_objDoc)
			throws WCMException {
		String strDocTitle = "";
		// 获得文档标题的时候,需要注意确保标题是能存入数据库的,不能太长
		try {
			// The title comes from the form's title pattern, with no gateway user. Pattern errors
			// are wrapped with a hint to check the pattern.
			strDocTitle = getDocumentTitleForUserName(p_iisObjs, p_objDoc, null);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label52", "获取文档标题发生错误，请确认设置的表单文档标题是否有不合法的格式！"), e);
		}
		// 如果超出数据库长度,截断,数据库注意判断长度
		int iFiledLen = DBManager.getDBManager()
				.getFieldInfo("WCMDOCUMENT", "docTitle").getDataLength();
		// The docTitle column length is divided by 1.5 and floored to leave room for multi-byte
		// characters. A length of 200 becomes 133, and a title longer than 133 bytes is truncated
		// to that length.
		iFiledLen = this.getCompressLength(iFiledLen);
		// 取得字符串按字节算的长度
		int iStrLen = CMyString.getBytesLength(strDocTitle);
		// 如果超长，则截取字符串
		if (iStrLen > iFiledLen) {
			strDocTitle = CMyString.truncateStr(strDocTitle, iFiledLen);
		}

		return strDocTitle;
	}

	/**
	 * 将文档对象转换为文档标题 在预览中指定无效的用户名或者接口用户的情况下，要根据接口用户或者无效的用户名取得当前用户
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_objDoc Document
	 * @param p_infogateUserName String
	 * @return String
	 * @throws WCMException
	 */
	public String getDocumentTitle(InfoView p_iisObjs, Document p_objDoc,
			String p_infogateUserName) throws WCMException {
		// Same length handling as the two-argument overload, but pattern errors propagate without
		// being wrapped.
		String strDocTitle = getDocumentTitleForUserName(p_iisObjs, p_objDoc,
				p_infogateUserName);
		// 如果超出数据库长度,截断,数据库注意判断长度
		int iFiledLen = DBManager.getDBManager()
				.getFieldInfo("WCMDOCUMENT", "docTitle").getDataLength();
		iFiledLen = this.getCompressLength(iFiledLen);
		// 取得字符串按字节算的长度
		int iStrLen = CMyString.getBytesLength(strDocTitle);
		// 如果超长，则截取字符串
		if (iStrLen > iFiledLen) {
			strDocTitle = CMyString.truncateStr(strDocTitle, iFiledLen);
		}
		return strDocTitle;
	}

	/**
	 * 将文档对象转换为文档标题
	 * 
	 * @param p_iisObjs InfoView
	 * @param p_objDoc Document
	 * @param p_infogateUserName String
	 * @return String
	 * @throws WCMException
	 */
	public String getDocumentTitleForUserName(InfoView p_iisObjs, Document p_objDoc,
			String p_infogateUserName) throws WCMException {
		if (p_iisObjs == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label48", "无效的表单[null],无法抽取文档标题!"));

		if (p_objDoc == null)
			throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label49", "无效的文档对象[null],无法抽取文档标题!"));

		// PatternAnalyzer evaluates the title pattern against the document and the login user; a
		// gateway user name is passed too when given.
		String strPatten = p_iisObjs.getTitlePattern();
		PatternAnalyzer oAnalyzer = new PatternAnalyzer(strPatten);
		oAnalyzer.setDocument(p_objDoc);
		oAnalyzer.setCurrentUser(this.getLoginUser());
		if (p_infogateUserName != null) {
			oAnalyzer.setInfogateUserName(p_infogateUserName);
		}
		String strDocTitle = oAnalyzer.getAnalyzedResult();
		// An empty result falls back to a fixed localized title.
		if (CMyString.isEmpty(strDocTitle)) { // 如果文档标题为空,设置成固定的
			strDocTitle = I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label50", "自定义表单数据");
		}

		return strDocTitle;
	}

	/**
	 * 获取公共发布的文档的随机代码
	 * 
	 * @return String
	 */
	public String getRandomSerial() {
		// Returns an empty string unless the config requires a random serial and supplies a
		// pattern.
		String strRand = "";

		// 如果需要使用随机数(公共发布)
		if (m_oInfoViewCfg.getPublicRandomSerialRequired()) {
			String strPGPattern = m_oInfoViewCfg.getPublicRandomSerialPattern();
			if (!CMyString.isEmpty(strPGPattern)) {
				// 创建格式模式
				MessageFormat oMFmt = new MessageFormat(strPGPattern);
				// 计算随机数的位数
				NumberFormat fmt = (NumberFormat) oMFmt.getFormatsByArgumentIndex()[1];
				// Argument 1 of the pattern must carry a number format, and its minimum integer
				// digits set the width. With {1,number,0000} the width is 4, so the value lies in
				// 0..9999 and prints padded to four digits. Argument 0 receives the current time.
				int iWidth = fmt.getMinimumIntegerDigits();
				// 创建随机数
				Integer iRandNumber = this.makeRandNumber(iWidth);
				// 创建随机代码
				Calendar oCal = Calendar.getInstance();
				strRand = oMFmt.format(new Object[] { oCal.getTime(), iRandNumber });
			}
		}

		return strRand;
	}

	/**
	 * 获取公共发布密码<br>
	 * 返回发布密码的字段名和密码
	 * 
	 * @return String[]
	 */
	public String[] getPublicPassword() {
		// 如果需要使用发布密码(公共发布)
		if (m_oInfoViewCfg.isPublicPasswordRequired()) {
			// The password pattern uses argument 0 for the random number, sized the same way. The
			// result pairs the configured field name with the password.
			String oItems[] = new String[2];
			String strPPattern = m_oInfoViewCfg.getPublicPasswordPattern();
			if (!CMyString.isEmpty(strPPattern)) {
				// 发布密码的字段名
				String strPasswordName = "";
				strPasswordName = m_oInfoViewCfg.getPublicPasswordField();

				// 创建格式模式
				MessageFormat oMFmt = new MessageFormat(strPPattern);
				// 计算随机数的位数
				NumberFormat fmt = (NumberFormat) oMFmt.getFormatsByArgumentIndex()[0];
				int iWidth = fmt.getMinimumIntegerDigits();
				// 创建随机数
				Integer iRandNumber = this.makeRandNumber(iWidth);
				// 创建公共发布密码
				String strPassword = oMFmt.format(new Object[] { iRandNumber });

				oItems[0] = strPasswordName;
				oItems[1] = strPassword;

				return oItems;
			}
		}

		// An empty array signals that no password is required or no pattern is set.
		return new String[0];
	}

	/**
	 * 创建随机数
	 * 
	 * @param p_iWidth int
	 * @return Integer
	 */
	private Integer makeRandNumber(int p_iWidth) {
		// The bound is 10 to the power of the width: width 3 gives 0..999, and width 0 gives bound
		// 1 and always 0. A width of 10 or more casts to Integer.MAX_VALUE, so the range stops
		// growing. nextInt(bound) is already non-negative, and the mask keeps it so.
		int iBound = (int) Math.pow(10, p_iWidth);
		int iNumber = m_oRandomMaker.nextInt(iBound) & 0x7FFFFFFF;

		return new Integer(iNumber);
	}

	/**
	 * 获取新表单规则的辨别表单ID,如果表单ID大于这个值，则启用新的规则，如将字段名中的特殊字符除去，或者换成其他字符等，如果这个值为-1，那么 就是要全部应用新的规则，如果这个值超大，
	 * 那么就是应用老的规则。
	 * 
	 * @return
	 * @throws WCMException
	 */
	private static int getNewRuleFromInfoViewId() throws WCMException {
		int iRuleFromInfoViewId = -1;
		// Reads NEWRULE_FROM_INFOVIEWID on each call. A missing setting means -1, and an
		// unparsable value is logged and also treated as -1, which applies the name checks to
		// every form.
		String tmp = ConfigServer.getServer().getSysConfigValue("NEWRULE_FROM_INFOVIEWID", "-1");
		try {
			iRuleFromInfoViewId = Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
			s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label51", "新规则起始的ID配置错误![") + tmp + "]", e);
			iRuleFromInfoViewId = -1;
		}
		return iRuleFromInfoViewId;

	}

	/**
	 * 预留字节数<br>
	 * 按平均系数压缩字段长度
	 * 
	 * @param iFiledLen
	 * @return
	 */
	private int getCompressLength(int iFiledLen) {
		// The division happens in float: 255 / 1.5 = 170.0, floored to 170, and 100 gives 66.67,
		// floored to 66.
		return (int) (Math.floor(iFiledLen / InfoViewMgr.INCREASE_FIELD_LENGTH_FACTOR));
	}
}
