package com.calbedor.service;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewGroup;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.components.infoview.persistent.InfoViews;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import java.util.List;
import org.dom4j.Document;

/**
 * 表单（InfoView）相关的服务接口。由ServiceHelper.createInfoViewService()创建（实现类InfoViewService）
 */
public interface IInfoViewService {
	public void delete(InfoView oIView) throws WCMException;

	public void delete(InfoViews oInfoViews) throws WCMException;

	public void delete(int iInfoViewID) throws WCMException;

	/**
	 * The String overload takes sQueryID, while the int overload takes an InfoView id.
	 */
	public void delete(String sQueryID) throws WCMException;

	public InfoView findById(int iInfoViewID) throws WCMException;

	public InfoViewView findViewById(int iViewID) throws WCMException;

	public String forFillOut(InfoView oInfoView, InfoViewView oInfoViewView) throws WCMException;

	public InfoViews getInfoViews(WCMFilter oFilter) throws WCMException;

	public List getInfoViewEmployers(InfoView oInfoView) throws WCMException;

	public List getInfoViewEmployers(int iInfoViewID) throws WCMException;

	public List getEmployedInfoViews(CMSObj oChannel) throws WCMException;

	/**
	 * Same lookup as the CMSObj overload, with the object given by type and id.
	 */
	public List getEmployedInfoViews(int iCMSObjType, int iCMSObjID) throws WCMException;

	public void save(InfoView oInfoView) throws WCMException;

	public void rebuildXSLT(InfoView oInfoView) throws WCMException;

	public void rebuildXSLTByFields(InfoView oInfoView, List oFields) throws WCMException;

	public void save(InfoViewField oInfoViewField) throws WCMException;

	public void save(InfoViewGroup oInfoViewGroup) throws WCMException;

	public void save(InfoViewView oIPView) throws WCMException;

	public void setEmployedInfoView(CMSObj oChannel, InfoView oInfoView) throws WCMException;

	public void setEmployedInfoViews(CMSObj oChannel, String sIds) throws WCMException;

	/**
	 * Document in this interface is org.dom4j.Document, not the content Document used by the
	 * document service.
	 */
	public String getDocumentTitle(InfoView oInfoView, Document oXML) throws WCMException;

	/**
	 * Overloads take either a parsed DOM4J document or the raw XML text. The variants with an
	 * extra argument name the title field explicitly.
	 */
	public String getDocumentTitle(InfoView oInfoView, String sXMLContents) throws WCMException;

	public String getDocumentTitle(InfoView oInfoView, Document oXML, String sTitleField) throws WCMException;

	public String getDocumentTitle(InfoView oInfoView, String sXMLContents, String sTitleFieldName) throws WCMException;

	/**
	 * Parses the string into the DOM4J Document accepted by getDocumentTitle.
	 */
	public Document getDOM4JDocument(String sXMLStr) throws WCMException;

	/**
	 * One overload looks up the serial by an int flow id, the other by the InfoView itself.
	 */
	public String getInfoViewSerial(int iFlowId) throws WCMException;

	public String getInfoViewSerial(InfoView oInfoView) throws WCMException;
}
