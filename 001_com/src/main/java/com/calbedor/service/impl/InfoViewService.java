package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.InfoViewReplyNoticeSender;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.components.infoview.persistent.InfoViewGroup;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.components.infoview.persistent.InfoViews;
import com.calbedor.components.metadata.service.MetaDataDefServiceProvider;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.DocReply;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.presentation.right.PluginAdminAuth;
import com.calbedor.service.IInfoViewService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Service facade for custom forms. Most calls pass straight to the two managers held in the
 * fields. The methods that do more add argument checks, a permission check on single deletes,
 * batch result reporting and XML parsing of submitted form content.
 */
public class InfoViewService implements IInfoViewService {

	/**
	 * Form manager from DreamFactory. It handles saving, deleting, rendering for fill-out, XSLT
	 * rebuilding, titles and serials.
	 */
	private InfoViewMgr m_oInfoViewMgr = null;
	/**
	 * Usage manager from DreamFactory. It records and looks up which CMS objects use which forms,
	 * and it is queried before a batch delete.
	 */
	private InfoViewEmployMgr m_oIVEmployMgr = null;

	/**
	 * Both managers are resolved once by factory ID here, so each instance of the service reuses
	 * them for all its calls.
	 */
	public InfoViewService() {

		// 1.获取表单管理器
		m_oInfoViewMgr = ((InfoViewMgr) DreamFactory.createObjectById("InfoViewMgr"));

		// 2.获取表单使用管理器
		m_oIVEmployMgr = ((InfoViewEmployMgr) DreamFactory.createObjectById("InfoViewEmployMgr"));

	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Deletes one form after a null check and a permission check. Manager failures are rewrapped:
	 * a WCMException becomes code 1100, and any other exception becomes code 0, with the original
	 * kept as the cause.
	 */
	@Override
	public void delete(InfoView _oInfoView) throws WCMException {
		// 1.做一些必要的检查
		if (_oInfoView == null) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label1", "无效的表单[null],无法删除!"));
		}

		User loginUser = this.getLoginUser();

		// Deletion is allowed for an administrator, for a user with plugin admin rights, or for
		// the user whose name equals the form's creator name. Anyone else gets code 1002.
		if (!loginUser.isAdministrator() && !PluginAdminAuth.hasRight(loginUser) && !loginUser.getName().equals(_oInfoView.getCrUserName())) {
			throw new WCMException(1002, "对不起,您没有删除该表单的权限!");
		}

		try {
			// 2.删除表单
			m_oInfoViewMgr.delete(_oInfoView);

		} catch (WCMException ex) {
			throw new WCMException(1100, I18NMessage.get(InfoViewService.class, "InfoViewService.label2", "删除表单出错!"), ex);
		} catch (Exception ex) {
			throw new WCMException(0, I18NMessage.get(InfoViewService.class, "InfoViewService.label2", "删除表单出错!"), ex);
		}
	}

	/**
	 * Deletes each form in the collection. It does not stop at the first problem: every outcome
	 * goes into the returned Reports. Only a null collection throws.
	 */
	@Override
	public Reports delete(InfoViews _oInfoViews) throws WCMException {
		// 1.做一些必要的检查
		if (_oInfoViews == null) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label3", "无效的表单集合,无法删除!"));
		}

		// 2.循环删除
		Reports reports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class, "InfoViewService.label14", "删除多个自定义表单"));
		for (int i = 0; i < _oInfoViews.size(); i++) {
			InfoView infoview = (InfoView) _oInfoViews.getAt(i);
			// Null entries are skipped and add no report at all.
			if (infoview != null)
				try {
					// 删除之前需要判断是否被表单栏目使用?。
					if (!testCanDeleteView(infoview)) {
						// The same message text is used both for the report entry and for the
						// exception attached to it.
						String sTip = CMyString.format(I18NMessage.get(InfoViewService.class, "InfoViewService.label4", "不能删除自定义表单[{0}],因为该自定义表单被表单栏目使用"), new String[] { infoview.getDesc() });
						reports.addFailedReport(sTip, new WCMException(sTip));
					} else {
						// Calls the single-form delete, so the permission check runs for each
						// form. A denial is caught below and recorded as a failed report instead
						// of being thrown.
						delete(infoview);
						reports
								.addSucessedReport(I18NMessage.get(InfoViewService.class, "InfoViewService.label15", "删除多个自定义表单[") + infoview.getName() + "]["
										+ infoview.getName() + I18NMessage.get(InfoViewService.class, "InfoViewService.label5", "]成功！"));
					}
				} catch (Exception e) {
					reports.addFailedReport(I18NMessage.get(InfoViewService.class, "InfoViewService.label15", "删除多个视图[") + infoview.getName() + "]["
							+ infoview.getName() + I18NMessage.get(InfoViewService.class, "InfoViewService.label6", "]失败！"), e);
				}
		}
		return reports;
	}

	/**
	 * Looks up the form by ID and deletes it. findById throws for IDs of 0 or less; an ID that
	 * finds no form is ignored silently.
	 */
	@Override
	public void delete(int _iInfoViewID) throws WCMException {
		// 1.查找表单
		InfoView oInfoView = this.findById(_iInfoViewID);

		// 2.删除表单
		if (oInfoView != null) {
			this.delete(oInfoView);
		}
	}

	/**
	 * Resolves a string of IDs to forms visible to the current user, then hands them to the batch
	 * delete. Per-form failures end up in the Reports built by that overload, which this method
	 * does not return.
	 */
	@Override
	public void delete(String _sInfoViewIDs) throws WCMException {
		// 1.做一些必要的检查
		if ((_sInfoViewIDs == null) || (_sInfoViewIDs.length() == 0)) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label4", "无效的表单ID序列,无法继续操作!"));
		}

		// 2.转化为表单集合
		User loginUser = this.getLoginUser();
		// Only the forms this lookup finds for the login user are deleted.
		InfoViews infoViews = InfoViews.findByIds(loginUser, _sInfoViewIDs);

		// 3.删除表单集合
		this.delete(infoViews);
	}

	/**
	 * 判断该表单是否可以删除。
	 */
	public boolean testCanDeleteView(InfoView oInfoView) {
		// If the usage lookup throws, the exception is printed and the form is reported as not
		// deletable.
		InfoViewEmployMgr infoEmployMgr = ((InfoViewEmployMgr) DreamFactory.createObjectById("InfoViewEmployMgr"));
		// A form counts as deletable only when the usage lookup succeeds and returns null or an
		// empty list. One or more users of the form means false.
		List list = null;
		try {
			// This uses a newly created usage manager rather than the field.
			list = infoEmployMgr.getInfoViewEmployers(oInfoView);
		} catch (WCMException e) {
			e.printStackTrace();
			return false;
		}
		if ((list == null) || (list.size() == 0)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 缺省实现,无需重载
	 */
	@Override
	public InfoView findById(int _iInfoViewID) throws WCMException {
		// IDs must be positive. For example, 0 or -3 is rejected with code 10 before any lookup
		// happens.
		if (_iInfoViewID <= 0) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label5", "无效的InfoViewId[") + _iInfoViewID
					+ I18NMessage.get(InfoViewService.class, "InfoViewService.label6", "],Id应该大于0"));
		}
		// May return null when no form has this ID; the callers here check for that.
		return InfoView.findById(_iInfoViewID);
	}

	@Override
	public InfoViewView findViewById(int _iViewID) throws WCMException {
		// Same positive-ID rule as findById, applied to view IDs.
		if (_iViewID <= 0) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label7", "无效的视图ID[") + _iViewID
					+ I18NMessage.get(InfoViewService.class, "InfoViewService.label8", "],视图ID应该大于0"));
		}
		return InfoViewView.findById(_iViewID);
	}

	@Override
	public String forFillOut(InfoView _oInfoView, InfoViewView _oView) throws WCMException {
		return m_oInfoViewMgr.forFillOut(_oInfoView, _oView);
	}

	@Override
	public String forFillOutInner(InfoView _oInfoView, InfoViewView _oView) throws WCMException {
		// Fill-out rendering outside a workflow, with the new-document-in-flow flag set to false.
		return this.forFillOutInner(_oInfoView, _oView, false);
	}

	@Override
	public String forFillOutInner(InfoView _oInfoView, InfoViewView _oView, boolean _bNewDocInFlow) throws WCMException {
		return m_oInfoViewMgr.forFillOutInner(_oInfoView, _oView, _bNewDocInFlow);
	}

	@Override
	public String forFillOutInFlow(InfoView _oInfoView, InfoViewView _oView, int _flowDocId) throws WCMException, Throwable {
		return m_oInfoViewMgr.forFillOutInFlow(_oInfoView, _oView, _flowDocId);
	}

	@Override
	public String filterContentInFlow(InfoView _oInfoView, String _sXmlContent, int nFlowDocId) throws WCMException, Throwable {
		return m_oInfoViewMgr.filterContentInFlow(_oInfoView, _sXmlContent, nFlowDocId);
	}

	/**
	 * 缺省实现，无需重载
	 */
	@Override
	public InfoViews getInfoViews(WCMFilter _filter) throws WCMException {
		return m_oInfoViewMgr.getInfoViews(_filter);
	}

	@Override
	public List getInfoViewEmployers(InfoView _employed) throws WCMException {
		// Rejects null with code 10 before asking the usage manager.
		if (_employed == null) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label9", "无效的表单[null],无法获取其使用位置!"));
		}

		return this.m_oIVEmployMgr.getInfoViewEmployers(_employed);
	}

	@Override
	public List getInfoViewEmployers(int _iInfoViewID) throws WCMException {
		// Non-positive IDs already throw inside findById. A positive ID that matches no form is
		// turned into a code 10 error below.
		InfoView oInfoView = findById(_iInfoViewID);
		if (oInfoView == null) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label10", "指定的表单不存，ID=[") + _iInfoViewID + "]");
		}

		return this.getInfoViewEmployers(oInfoView);
	}

	/**
	 * 缺省实现，无需重载
	 */
	@Override
	public List getEmployedInfoViews(CMSObj _employer) throws WCMException {
		return this.m_oIVEmployMgr.getEmployedInfoViews(_employer);
	}

	/**
	 * 缺省实现,无需重载
	 */
	@Override
	public List getEmployedInfoViews(int _iEmployerType, int _iEmployerId) throws WCMException {
		return this.m_oIVEmployMgr.getEmployedInfoViews(_iEmployerType, _iEmployerId);
	}

	/**
	 * 缺省实现
	 */
	@Override
	public void save(InfoView _oInfoView) throws WCMException {

		// 1.做一些必要的检查
		if (_oInfoView == null) {
			// Null is rejected with code 10. Manager errors are wrapped the same way as in delete:
			// code 1100 for a WCMException, code 0 for anything else.
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label1", "无效的表单[null],无法删除!"));
		}

		// 2.保存表单
		try {
			m_oInfoViewMgr.save(_oInfoView);
		} catch (WCMException ex) {
			throw new WCMException(1100, I18NMessage.get(InfoViewService.class, "InfoViewService.label11", "修改表单出错!"), ex);
		} catch (Exception ex) {
			throw new WCMException(0, I18NMessage.get(InfoViewService.class, "InfoViewService.label11", "修改表单出错!"), ex);
		}
	}

	/**
	 * 缺省实现,无需重载
	 */
	@Override
	public void rebuildXSLT(InfoView _oInfoView) throws WCMException {
		this.m_oInfoViewMgr.rebuildXSLT(_oInfoView);
	}

	@Override
	public void rebuildXSLTByFields(InfoView _oInfoView, List _lstFields) throws WCMException {
		this.m_oInfoViewMgr.rebuildXSLTByFields(_oInfoView, _lstFields);
	}

	/**
	 * 根据全部字段信息自动生成视图，缺省实现
	 */
	@Override
	public void saveViewByFields(InfoView _oInfoView, List _lstFields) throws WCMException {
		this.m_oInfoViewMgr.saveViewByFields(_oInfoView, _lstFields);
	}

	/**
	 * 缺省实现
	 */
	@Override
	public void save(InfoViewField _oField) throws WCMException {
		this.m_oInfoViewMgr.save(_oField);
	}

	/**
	 * 缺省实现
	 */
	@Override
	public void save(InfoViewGroup _oGroup) throws WCMException {
		this.m_oInfoViewMgr.save(_oGroup);
	}

	@Override
	public void save(InfoViewView _oView) throws WCMException {
		this.m_oInfoViewMgr.save(_oView);
	}

	@Override
	public void setEmployedInfoView(CMSObj _employer, InfoView _oInfoView) throws WCMException {
		// Both arguments must be non-null. Only the form's ID is passed to the usage manager.
		if (_employer == null) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label12", "频道对象为[null]!"));
		}
		if (_oInfoView == null) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label13", "表单对象为[null]!"));
		}

		this.m_oIVEmployMgr.setEmployedInfoView(_employer, _oInfoView.getId());
	}

	@Override
	public void setEmployedInfoViews(CMSObj _employer, String _sInfoViewIDs) throws WCMException {

		// 1.做一些必要的检查
		if (_employer == null) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label12", "频道对象为[null]!"));
		}
		// The ID list is trimmed before the emptiness check, so a string of only spaces is
		// rejected as empty.
		if (_sInfoViewIDs == null) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label14", "表单ID列表为[null]!"));
		} else if ((_sInfoViewIDs = _sInfoViewIDs.trim()).length() == 0) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label15", "表单ID列表为空!"));
		}

		// Splits on commas. If no integer comes out of the list, the call fails with code 10
		// instead of clearing the usage.
		int[] aInfoViewIDs = CMyString.splitToInt(_sInfoViewIDs, ",");
		if (aInfoViewIDs.length < 1) {
			throw new WCMException(10, I18NMessage.get(InfoViewService.class, "InfoViewService.label16", "表单ID列表中没有有效的ID!"));
		}

		this.m_oIVEmployMgr.setEmployedInfoViews(_employer, aInfoViewIDs);
	}

	/**
	 * Collects attachment descriptors from the attributes marking inline files (flag 10), inline
	 * images (flag 20) and linked images (flag 40). The result lists files first, then inline
	 * images, then linked images. The document is changed, because each marker attribute it finds
	 * is removed.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public List getAppendixList(Document dom4jDocument) throws WCMException {
		// 1.内嵌文件
		List fileNodes = dom4jDocument.selectNodes("//@trs_is_inline_file");
		// Files are processed before the image XPaths run. Each marker is detached as soon as it
		// is read, so calling this again on the same document finds no markers.
		List fileAppendixes = processAppendix(fileNodes, 10);

		// 2.内嵌图片
		List picNodes = dom4jDocument.selectNodes("//@trs_is_inline_image");
		List picAppendixes = processAppendix(picNodes, 20);

		// 3.关联图片
		List linkNodes = dom4jDocument.selectNodes("//@trs_is_linked_image");
		List linkAppendixes = processAppendix(linkNodes, 40);

		// 4.将fileAppendixes,picAppendixes和linkAppendixes合并并返回之
		List result = new ArrayList();
		result.addAll(fileAppendixes);
		result.addAll(picAppendixes);
		result.addAll(linkAppendixes);
		return result;
	}

	/**
	 * 根据已经选取的list打成一个包
	 */
	@SuppressWarnings("rawtypes")
	private List processAppendix(List nodes, int nFlag) throws WCMException {
		// Sized to the node count, since each selected node produces exactly one Appendix.
		List appendixes = new ArrayList(nodes.size());
		Node tempNode = null;
		String srcfile = null;
		Appendix appendix = null;
		for (int i = 0; i < nodes.size(); i++) {
			tempNode = (Node) nodes.get(i);
			// The selected node is an attribute, so its parent is the marked element. The
			// element's trimmed text is taken as the file name.
			srcfile = tempNode.getParent().getTextTrim();
			// Detaching the attribute after reading it keeps the same marker from being collected
			// twice.
			tempNode.detach(); // 信任本逻辑，检索出该节点后立即删除，保证不重复
			appendix = new Appendix();
			appendix.setFlag(nFlag);
			appendix.setSrcFile(srcfile);
			// The source file and the file start with the same value; nothing here renames or
			// copies the file.
			appendix.setFile(srcfile);
			appendixes.add(appendix);
		}
		return appendixes;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List getAppendixList(String xmlContent) throws WCMException {
		try {
			// Parses with the reader that has external entities turned off. Parse and reader-setup
			// errors both become code 150.
			Document xmlDoc = createXmlReader().read(new StringReader(xmlContent));
			return this.getAppendixList(xmlDoc);

		} catch (DocumentException | SAXException e) {
			throw new WCMException(150, I18NMessage.get(InfoViewService.class, "InfoViewService.label17", "解释XML字符失败!"), e);
		}
	}

	@Override
	public String getDocumentTitle(InfoView _oInfoView, Document dom4jDocument) throws WCMException {
		return m_oInfoViewMgr.getDocumentTitle(_oInfoView, dom4jDocument);
	}

	@Override
	public String getDocumentTitle(InfoView _oInfoView, String xmlContent) throws WCMException {
		// Parses the XML first, so malformed content fails in getDOM4JDocument before the manager
		// is asked for a title.
		return getDocumentTitle(_oInfoView, this.getDOM4JDocument(xmlContent));
	}

	@Override
	public String getDocumentTitle(InfoView _oInfoView, Document dom4jDocument, String sPostUserName) throws WCMException {
		return m_oInfoViewMgr.getDocumentTitle(_oInfoView, dom4jDocument, sPostUserName);
	}

	public String getDocumentTitle(InfoView _oInfoView, String xmlContent, String sPostUserName) throws WCMException {
		// Same as the two-argument string overload, with the poster's user name passed on to the
		// manager.
		return getDocumentTitle(_oInfoView, this.getDOM4JDocument(xmlContent), sPostUserName);
	}

	@Override
	public Document getDOM4JDocument(String xmlContent) throws WCMException {
		// Any failure, including an unsupported reader feature, is wrapped in a WCMException with
		// no explicit code.
		try {
			StringReader reader = new StringReader(xmlContent);
			SAXReader xmlReader = createXmlReader();
			// 2.解释内容
			return xmlReader.read(reader);

		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(InfoViewService.class, "InfoViewService.label18", "构造DOM4J对象失败"), e);
		}
	}

	/**
	 * 创建不解析外部实体的XML读取器
	 */
	private SAXReader createXmlReader() throws SAXException {
		// Turns off external general entities, external parameter entities and external DTD
		// loading. Parsed content then cannot pull in outside resources. If the underlying parser
		// does not recognise one of these features, setFeature throws SAXException.
		SAXReader xmlReader = new SAXReader();
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return xmlReader;
	}

	@Override
	public String getInfoViewSerial(int _iInfoViewId) throws WCMException {
		return m_oInfoViewMgr.getInfoViewSerial(_iInfoViewId);
	}

	@Override
	public String getInfoViewSerial(InfoView _oInfoView) throws WCMException {
		return m_oInfoViewMgr.getInfoViewSerial(_oInfoView);
	}

	@Override
	public void sendReplyNotice(int _iInfoViewId, int _iDocumentId, int _iDocReplyId, boolean _zSendEmail, boolean _zSendMessage) throws WCMException {

		// Loads all three objects by ID without checking for null and passes them to the object
		// overload.
		InfoView infoView = InfoView.findById(_iInfoViewId);
		com.calbedor.components.wcm.content.persistent.Document document = com.calbedor.components.wcm.content.persistent.Document.findById(_iDocumentId);
		DocReply docReply = DocReply.findById(_iDocReplyId);

		sendReplyNotice(infoView, document, docReply, _zSendEmail, _zSendMessage);

	}

	@Override
	public void sendReplyNotice(InfoView _oInfoView, com.calbedor.components.wcm.content.persistent.Document _document, DocReply _docReply, boolean _zSendEmail, boolean _zSendMessage) throws WCMException {

		// The sender is built around the form, document and reply. The email and message flags
		// have to be set before sendNotice, because they decide which channels it uses.
		InfoViewReplyNoticeSender sender = new InfoViewReplyNoticeSender(_oInfoView, _document, _docReply);
		sender.setSendEmail(_zSendEmail);
		sender.setSendMessage(_zSendMessage);

		sender.sendNotice();

	}

	@Override
	public void setFieldsReadOnly(InfoView _oInfoView, InfoViewFields _oInfoViewFields, boolean _bReadonly) throws WCMException {
		// Passes the read-only flag for the given fields straight to the form manager.
		m_oInfoViewMgr.setFieldsReadOnly(_oInfoView, _oInfoViewFields, _bReadonly);
	}

}
