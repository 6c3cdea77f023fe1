/*
 * A service layer for forms and their views. The constructor fetches an InfoViewMgr and an
 * InfoViewEmployMgr from DreamFactory, and most methods pass straight through to one of them; the
 * employ manager tracks which channels or CMS objects use which form. The service adds null and id
 * checks, a creator-or-admin rule for deletes, and wrapping of manager failures in WCMException
 * with localized messages. Deletes by id string go through InfoViews.findByIds, then a per-form
 * permission filter, then the single-form delete. XML strings are parsed with dom4j, with external
 * entities turned off, to pull out attachment entries and document titles.
 */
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
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.DocReply;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.right.PluginAdminAuth;
import com.calbedor.service.IInfoViewService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class InfoViewService
implements IInfoViewService{
	
	/**
	 * Both managers are set once in the constructor and never reassigned. The casts throw
	 * ClassCastException at construction if DreamFactory returns an object of another type for
	 * either id.
	 */
	private InfoViewMgr m_oInfoViewMgr = null;
	private InfoViewEmployMgr m_oIVEmployMgr = null;
	public InfoViewService(){
		m_oInfoViewMgr = (InfoViewMgr) DreamFactory.createObjectById("InfoViewMgr");
		m_oIVEmployMgr = (InfoViewEmployMgr) DreamFactory.createObjectById("InfoViewEmployMgr");
	}
	
	/**
	 * The delete methods call getName and isAdministrator on this result without a null check.
	 */
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
	
	public void delete(InfoView oIView) throws WCMException
	{
		// A null form is rejected with code 10 before any permission check.
		if(oIView == null)
			throw new WCMException(10,
				I18NMessage.get(InfoViewService.class,"InfoViewService.label1","无效的表单[null],无法删除!"));

		User oLoginUser = getLoginUser();
		// Administrators and plugin admins may delete any form. Any other user may delete only
		// forms whose creator name equals their login name exactly (String.equals, so case
		// matters), and otherwise gets code 1002.
		if(!oLoginUser.isAdministrator() &&!PluginAdminAuth.hasRight(oLoginUser))
		{
			if(! oLoginUser.getName().equals(oIView.getCrUserName()))
			{
				throw new WCMException(1002,"对不起,您没有删除该表单的权限!");
			}
		}
		// A WCMException from the manager is rewrapped as code 1100, and any other exception as
		// code 0. The original is kept as the cause in both cases.
		try
		{
			m_oInfoViewMgr.delete(oIView);
		}
		catch (WCMException oExp) {
			throw new WCMException(1100, 
					I18NMessage.get(InfoViewService.class,"InfoViewService.label2","删除表单出错!"), oExp);
		}
		catch (Exception oExp) {
			throw new WCMException(0,
					I18NMessage.get(InfoViewService.class,"InfoViewService.label2","删除表单出错!"), oExp);
		}
	}

	public void delete(InfoViews oInfoViews) throws WCMException
	{
		if(oInfoViews == null)
			throw new WCMException(10,
				I18NMessage.get(InfoViewService.class,"InfoViewService.label3","无效的表单集合,无法删除!"));
		// Forms the user may not delete are skipped here without error, because the single delete
		// would throw 1002 for them. An exception from any other item propagates and stops the
		// loop, so later items are not attempted.
		for (int i=0; i<oInfoViews.size(); i++)
		{
			InfoView oIView = (InfoView) oInfoViews.getAt(i);
			// The login user is fetched again on every pass.
			User oLoginUser = getLoginUser();
			if(oLoginUser.isAdministrator() || PluginAdminAuth.hasRight(oLoginUser) || oLoginUser.getName().equals(oIView.getCrUserName()))
			{
					delete(oIView);
			}
		}
	}

	public void delete(int iInfoViewID) throws WCMException
	{
		// findById throws for ids of 0 or below. A lookup that yields null is ignored, so deleting
		// a missing form does nothing.
		InfoView oIView = findById(iInfoViewID);
		if(oIView != null)
			delete(oIView);
	}

	public void delete(String sQueryID) throws WCMException
	{
		// How the id sequence is split and which forms match is left to InfoViews.findByIds, which
		// is also given the login user.
		if(sQueryID == null || sQueryID.length() == 0)
			throw new WCMException(10,
				I18NMessage.get(InfoViewService.class,"InfoViewService.label4","无效的表单ID序列,无法继续操作!"));
		InfoViews oInfoViews = InfoViews.findByIds(getLoginUser(), sQueryID);
		delete(oInfoViews);
	}

	public InfoView findById(int iInfoViewID) throws WCMException
	{
		// The message is built from two localized parts around the id, so id -3 gives "...[-3]..."
		// with the second part after it.
		if(iInfoViewID <= 0)
			throw new WCMException(10,
				I18NMessage.get(InfoViewService.class,"InfoViewService.label5","无效的InfoViewId[")+iInfoViewID+
				I18NMessage.get(InfoViewService.class,"InfoViewService.label6","],Id应该大于0"));
		return InfoView.findById(iInfoViewID);
	}

	public InfoViewView findViewById(int iViewID) throws WCMException {
		// Same rule as findById: view ids must be positive.
		if(iViewID <= 0)
			throw new WCMException(10,
				I18NMessage.get(InfoViewService.class,"InfoViewService.label7","无效的视图ID[")+iViewID+
				I18NMessage.get(InfoViewService.class,"InfoViewService.label8","],视图ID应该大于0"));
		return InfoViewView.findById(iViewID);
	}

	public String forFillOut(InfoView oInfoView, InfoViewView oInfoViewView) throws WCMException
	{
		return m_oInfoViewMgr.forFillOut(oInfoView,oInfoViewView);
	}

	/**
	 * Defaults the layout flag to false.
	 */
	public String forFillOutInner(InfoView oInfoView, InfoViewView oInfoViewView) throws WCMException
	{
		return forFillOutInner(oInfoView, oInfoViewView, false);
	}

	public String forFillOutInner(InfoView oInfoView, InfoViewView oInfoViewView,boolean InfoViewLayoutFlag) throws WCMException
	{
		return m_oInfoViewMgr.forFillOutInner(oInfoView,oInfoViewView,InfoViewLayoutFlag);
	}

    /**
     * Both flow methods declare Throwable, so callers must catch or rethrow it.
     */
    public String forFillOutInFlow(InfoView oInfoView, InfoViewView oInfoViewView,int iOutId) throws WCMException, Throwable
    {
	    return m_oInfoViewMgr.forFillOutInFlow(oInfoView, oInfoViewView,iOutId);
    }

    public String filterContentInFlow(InfoView oInfoView, String sContent,int iOutId) throws WCMException, Throwable
    {
	    return m_oInfoViewMgr.filterContentInFlow(oInfoView, sContent,iOutId);
    }

	public InfoViews getInfoViews(WCMFilter oFilter) throws WCMException {
		return m_oInfoViewMgr.getInfoViews(oFilter);
	}

	public List getInfoViewEmployers(InfoView oInfoView) throws WCMException {
		// A null form is rejected with code 10 instead of being passed to the employ manager.
		if (oInfoView == null)
		throw new WCMException(10,
			I18NMessage.get(InfoViewService.class,"InfoViewService.label9","无效的表单[null],无法获取其使用位置!"));
		return m_oIVEmployMgr.getInfoViewEmployers(oInfoView);
	}

	public List getInfoViewEmployers(int iInfoViewID) throws WCMException {
		// Unlike delete(int), a missing form here is an error, code 10 with the id appended.
		InfoView oInfoView = findById(iInfoViewID);
		if (oInfoView == null)
		throw new WCMException(10,
			I18NMessage.get(InfoViewService.class,"InfoViewService.label10","指定的表单不存，ID=[")+iInfoViewID+"]");
		return getInfoViewEmployers(oInfoView);
	}

	public List getEmployedInfoViews(CMSObj oChannel) throws WCMException {
		return m_oIVEmployMgr.getEmployedInfoViews(oChannel);
	}

	public List getEmployedInfoViews(int iCMSObjType, int iCMSObjID) throws WCMException {
		return m_oIVEmployMgr.getEmployedInfoViews(iCMSObjType,iCMSObjID);
	}

	public void save(InfoView oInfoView) throws WCMException {
		// Null is rejected with code 10. Manager failures are wrapped as 1100 or 0, as in delete,
		// with the save message.
		if(oInfoView == null)
			throw new WCMException(10,
				I18NMessage.get(InfoViewService.class,"InfoViewService.label1","无效的表单[null],无法删除!"));
		try
		{
			m_oInfoViewMgr.save(oInfoView);
		}
		catch (WCMException oExp) {
			throw new WCMException(1100, 
					I18NMessage.get(InfoViewService.class,"InfoViewService.label11","修改表单出错!"), oExp);
		}
		catch (Exception oExp) {
			throw new WCMException(0,
					I18NMessage.get(InfoViewService.class,"InfoViewService.label11","修改表单出错!"), oExp);
		}
	}

	public void rebuildXSLT(InfoView oInfoView) throws WCMException {
		// The XSLT, field, group and view methods below pass through with no null checks and no
		// exception wrapping.
		m_oInfoViewMgr.rebuildXSLT(oInfoView);
	}

	public void rebuildXSLTByFields(InfoView oInfoView, List oFields) throws WCMException {
		m_oInfoViewMgr.rebuildXSLTByFields(oInfoView, oFields);
	}

	public void saveViewByFields(InfoView oInfoView, List oFields) throws WCMException 
	{
		m_oInfoViewMgr.saveViewByFields(oInfoView, oFields);
	}

	public void save(InfoViewField oInfoViewField) throws WCMException {
		m_oInfoViewMgr.save(oInfoViewField);
	}

	public void save(InfoViewGroup oInfoViewGroup) throws WCMException {
		m_oInfoViewMgr.save(oInfoViewGroup);
	}

	public void save(InfoViewView oIPView) throws WCMException {
		m_oInfoViewMgr.save(oIPView);
	}

	public void setEmployedInfoView(CMSObj oChannel, InfoView oInfoView) throws WCMException 
	{
		// Both arguments must be non-null. Only the form's id reaches the employ manager.
		if (oChannel == null)
		throw new WCMException(10,
			I18NMessage.get(InfoViewService.class,"InfoViewService.label12","频道对象为[null]!"));
		if (oInfoView == null)
		throw new WCMException(10,
			I18NMessage.get(InfoViewService.class,"InfoViewService.label13","表单对象为[null]!"));
		m_oIVEmployMgr.setEmployedInfoView(oChannel,oInfoView.getId());
	}

	public void setEmployedInfoViews(CMSObj oChannel, String sIds)
	throws WCMException
	{
		if (oChannel == null)
			throw new WCMException(10,
				I18NMessage.get(InfoViewService.class,"InfoViewService.label12","频道对象为[null]!"));
		if (sIds == null)
			throw new WCMException(10,
					I18NMessage.get(InfoViewService.class,"InfoViewService.label14","表单ID列表为[null]!"));
		// The list is trimmed before the empty check, so a string of only spaces fails with code
		// 10 like an empty one.
		sIds = sIds.trim();
		if (sIds.length() == 0)
			throw new WCMException(10,
					I18NMessage.get(InfoViewService.class,"InfoViewService.label15","表单ID列表为空!"));
		
		// If parsing yields no integers the call fails with code 10 before the employ manager is
		// reached.
		int[] iIds = CMyString.splitToInt(sIds, ",");
		if(iIds.length < 1)
			throw new WCMException(10,
					I18NMessage.get(InfoViewService.class,"InfoViewService.label16","表单ID列表中没有有效的ID!"));
		m_oIVEmployMgr.setEmployedInfoViews(oChannel,iIds);
	}

	public List getAppendixList(Document oXML) throws WCMException 
	{
		// Every attribute with one of the three marker names, anywhere in the document, becomes an
		// entry with flag 10, 20 or 40. The result lists them grouped in that order. The passed
		// document is changed, since each marker attribute is detached.
		List oDownloadFiles = processAppendix(oXML.selectNodes("//@trs_is_inline_file"), 10);
		List oEditorFiles = processAppendix(oXML.selectNodes("//@trs_is_inline_image"), 20);
		List oLinkedFiles = processAppendix(oXML.selectNodes("//@trs_is_linked_image"), 40);
		List oAll = new ArrayList();
		oAll.addAll(oDownloadFiles);
		oAll.addAll(oEditorFiles);
		oAll.addAll(oLinkedFiles);
		return oAll;
	}
	
	/**
	 * Each node is a marker attribute. The trimmed text of its owning element is the file path,
	 * used as both source file and file. For an element whose text is " a.gif " with the image
	 * marker, this gives an Appendix with path "a.gif" and flag 20.
	 */
	private List processAppendix(List oNodes, int iFlag) throws WCMException {
		List oNewList = new ArrayList(oNodes.size());
		Node oNodeItem = null;
		String sFilePath = null;
		Attribute oIsChanged = null;
		Appendix oAppendix = null;
		for(int i = 0; i < oNodes.size(); i++)
		{
			oNodeItem = (Node) oNodes.get(i);
			// The path is read before detach because detaching removes the attribute from its
			// element.
			sFilePath = oNodeItem.getParent().getTextTrim();
			oNodeItem.detach();
			oAppendix = new Appendix();
			oAppendix.setFlag(iFlag);
			oAppendix.setSrcFile(sFilePath);
			oAppendix.setFile(sFilePath);
			oNewList.add(oAppendix);
		}
		return oNewList;
	}
	public List getAppendixList(String sXMLString) throws WCMException
	{
		try 
		{
			SAXReader oReader = new SAXReader();
			// 禁止解析外部实体
			oReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			oReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return getAppendixList(oReader.read(new StringReader(sXMLString)));
		}
		catch (DocumentException oExp) 
		{
			throw new WCMException(150,
				I18NMessage.get(InfoViewService.class,"InfoViewService.label17","解释XML字符失败!"),oExp);
		}
		catch (SAXException oExp) 
		{
			throw new WCMException(150,
				I18NMessage.get(InfoViewService.class,"InfoViewService.label17","解释XML字符失败!"),oExp);
		}
	}

	public String getDocumentTitle(InfoView oInfoView, Document oXML) throws WCMException {
		return m_oInfoViewMgr.getDocumentTitle(oInfoView,oXML);
	}

	public String getDocumentTitle(InfoView oInfoView, String sXMLContents) throws WCMException {
		// Parse failures reach the caller as the WCMException thrown by getDOM4JDocument.
		return getDocumentTitle(oInfoView, getDOM4JDocument(sXMLContents));
	}

	public String getDocumentTitle(InfoView oInfoView, Document oXML, String sTitleField) throws WCMException {
		return m_oInfoViewMgr.getDocumentTitle(oInfoView, oXML, sTitleField);
	}

	public String getDocumentTitle(InfoView oInfoView, String sXMLContents, String sTitleFieldName) throws WCMException {
		return getDocumentTitle(oInfoView, getDOM4JDocument(sXMLContents), sTitleFieldName);
	}

	public Document getDOM4JDocument(String sXMLStr) throws WCMException {
		// Any exception, including a parse error, is wrapped with the message and cause only, with
		// no numeric code.
		try{
			StringReader reader = new StringReader(sXMLStr);
			SAXReader rd = new SAXReader();
			// 禁止解析外部实体
			rd.setFeature("http://xml.org/sax/features/external-general-entities", false);
			rd.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return rd.read(reader);
		}catch(Exception e){
			throw new WCMException(I18NMessage.get(InfoViewService.class,"InfoViewService.label18","构造DOM4J对象失败"),e);
		}
	}
	
	public String getInfoViewSerial(int iFlowId) throws WCMException {
		return m_oInfoViewMgr.getInfoViewSerial(iFlowId);
	}

	public String getInfoViewSerial(InfoView oInfoView) throws WCMException {
		return m_oInfoViewMgr.getInfoViewSerial(oInfoView);
	}

	public void sendReplyNotice(int iInfoViewId, int iDocId, int iIPId, boolean bSendEmails, boolean bSendMessage) throws WCMException {
		// The content Document is written with its full name because org.dom4j.Document is
		// imported. The three lookups are passed to the sender without null checks.
		InfoView oInfoView = InfoView.findById(iInfoViewId);
		com.calbedor.components.wcm.content.persistent.Document oDocument = com.calbedor.components.wcm.content.persistent.Document.findById(iDocId);
		DocReply oDocReply = DocReply.findById(iIPId);
		sendReplyNotice(oInfoView, oDocument, oDocReply, bSendEmails, bSendMessage);
	}

	public void sendReplyNotice(InfoView oInfoView, com.calbedor.components.wcm.content.persistent.Document oDocument, DocReply oDocReply, boolean bSendEmails, boolean bSendMessage) throws WCMException{
		InfoViewReplyNoticeSender oInfoView2Send = new InfoViewReplyNoticeSender(oInfoView, oDocument, oDocReply);
		// Both channel flags are set on the sender before sendNotice is called.
		oInfoView2Send.setSendEmail(bSendEmails);
		oInfoView2Send.setSendMessage(bSendMessage);
		oInfoView2Send.sendNotice();
	}

	public void setFieldsReadOnly(InfoView oInfoView,
			InfoViewFields oInfoViewFields, boolean bReadOnly)
			throws WCMException {
		m_oInfoViewMgr.setFieldsReadOnly(oInfoView, oInfoViewFields, bReadOnly);
	}
}
