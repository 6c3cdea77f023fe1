/*
 * Exports and imports the workflows owned by a site and the workflow assignments of a channel, as
 * a porter visitor for WebSite and Channel objects. Export queries the database, converts the rows
 * to XML elements and appends them under the parent element passed in objParam. Import of a site
 * creates its flows and records each old FlowId against the new one in an instance map. Import of
 * a channel then uses that map to rewrite its assignment, so it only restores one if the same
 * instance already imported the site's flows.
 */
package com.calbedor.components.wcm.process.service.flowexporter;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmploy;
import com.calbedor.cms.process.definition.FlowEmploys;
import com.calbedor.cms.process.definition.Flows;
import com.calbedor.cms.process.xml.FlowImporter;
import com.calbedor.cms.process.xml.FlowXmlConverter;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.service.portervisitors.IPorterVisitor;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;

import java.util.HashMap;

import org.dom4j.Element;

/**
 * @Description: 实现站点属性的导入导出之流程的导出的处理
 */
public class SiteExporterForFlow implements IPorterVisitor {

	/**
	 * Keys are old FlowIds and values new FlowIds, both as decimal strings; importFlowsOfSite
	 * fills it, importFlowsEmploysOfChannel reads it, and nothing clears it, so entries build up
	 * over every import this instance handles.
	 */
	private HashMap m_hHashMapFlowId = new HashMap();
	
	public void doExport(BaseObj obj, Object objParam) throws Exception {
		// Any other object type is ignored without error.
		if (!(obj instanceof WebSite) && !(obj instanceof Channel)) {
			return;
		}
		if(obj instanceof WebSite){
			exportFlowsOfSite((WebSite)obj, objParam);
		}else{
			exportFlowEmployOfChannel((Channel)obj, objParam);
		}
	}

	public void doImport(BaseObj obj, XmlObject xmlObject, Object objParam)
			throws Exception {
		if (!(obj instanceof WebSite) && !(obj instanceof Channel)) {
			return ;
		}

		if(obj instanceof WebSite){
			importFlowsOfSite((WebSite)obj, xmlObject);
		}
		if(obj instanceof Channel){
			importFlowsEmploysOfChannel((Channel)obj, xmlObject);
		}
	}
	
	/**
	 * These class names must match the two types that doExport and doImport act on.
	 */
	public String[] registerTargetClassName() {
		return new String[] { WebSite.class.getName(), Channel.class.getName() };
	}
	
	
	/**
	 * 导出流程（包含流程配置）
	 * @param webSite
	 * @param objParam
	 * @throws WCMException 
	 */
	public void exportFlowsOfSite(WebSite webSite, Object objParam) throws WCMException
	{
		// This empty collection is replaced by the query result below.
		Flows wcmFlows = new Flows(null);
		
		WCMFilter wcmFilter = new WCMFilter();
		StringBuffer sbWhere = new StringBuffer(500);
		sbWhere.append("(OwnerId=? and OwnerType=?)");
		// 多个列创建参数位
		wcmFilter.addSearchValues(0, webSite.getId() );
		// Search values bind to the placeholders by index, so index 0 is OwnerId and index 1 is
		// OwnerType, matching the where clause.
		wcmFilter.addSearchValues(1, webSite.getWCMType());
		wcmFilter.setWhere(sbWhere.toString());
		
		wcmFlows = Flows.openWCMObjs(null, wcmFilter);
		
		// With no flows owned by the site, nothing is appended to the site element.
		if(wcmFlows == null || wcmFlows.size() <= 0){
			return;
		}
		FlowXmlConverter converter = new FlowXmlConverter();

		// A one-element array, because addChildElements takes an array of children.
		Element[] xmlElems = new Element[1];
		xmlElems[0] = converter.toXmlElement(wcmFlows, null);

		// 参数：p[0] 为转换器，p[1] 为站点元素
		Object[] p = (Object[])objParam;
		// objParam must be an Object[] holding the converter at 0 and the parent element at 1, or
		// these casts throw ClassCastException.
		BaseObjToXmlConverter porterConverter = (BaseObjToXmlConverter)p[0];

		Element porterElementWebSite = (Element)p[1];
		porterConverter.addChildElements(porterElementWebSite, xmlElems);
		
	}
	
	/**
	 *  导出栏目下的流程配置
	 * @param channel
	 * @param objParam
	 * @throws WCMException 
	 */
	private void exportFlowEmployOfChannel(Channel channel,Object objParam) throws WCMException{
		FlowEmploys flowEmploys = new FlowEmploys(null);
	
		WCMFilter wcmFilter = new WCMFilter();
		StringBuffer sbWhere = new StringBuffer(500);
		// The placeholder order here is type then id, the reverse of the site query, so the search
		// values below follow that order.
		sbWhere.append("(EmployerType=? and EmployerId=?)");
		// 多个列创建参数位
		wcmFilter.addSearchValues(0, channel.getWCMType());
		wcmFilter.addSearchValues(1, channel.getId());
		
		wcmFilter.setWhere(sbWhere.toString());
		
		// There is no empty check here, so whatever the converter produces for this result is
		// appended.
		flowEmploys = FlowEmploys.openWCMObjs(null, wcmFilter);
		ObjToXmlConverter flowEmploysConverter = new ObjToXmlConverter();
		
		Element[] xmlElems = new Element[1];
		xmlElems[0] = flowEmploysConverter.toXmlElement(flowEmploys, null);
		// 参数：p[0] 为转换器，p[1] 为父元素
		Object[] p = (Object[])objParam;
		BaseObjToXmlConverter porterConverter = (BaseObjToXmlConverter)p[0];
		Element porterElementWebSite = (Element)p[1];
		porterConverter.addChildElements(porterElementWebSite, xmlElems);
	}
	
	/**
	 * 导入站点流程配置
	 * @param webSite
	 * @param xmlSite
	 * @throws WCMException
	 */
	private void importFlowsOfSite(WebSite webSite, XmlObject xmlSite) throws WCMException{
		//		1.得到的到站点的流程 
		//		2.为每个流程生成id映射表
		XmlObject[] xmlFlows = null;
		// Each WCMFLOWS child is cast to a Flow through its current object.
		xmlFlows = xmlSite.getChild("WCMFLOWS");
		if (xmlFlows== null || xmlFlows.length <= 0) return;
		int nFlowCount = xmlFlows.length;
		FlowImporter flowImporter = new FlowImporter(ContextHelper.getLoginUser(), 1);// 普通流程
		flowImporter.setImportWithInfoviewId(false);
		// Imported flows are owned by the target site.
		flowImporter.setOwner(webSite);
		for(int i=0;i<nFlowCount;i++){
			Flow flowFromXmlObj = null;
			flowFromXmlObj = (Flow)xmlFlows[i].getCurrentObj();
			// The old id is read before the import, which may give the flow a new id; a missing
			// FlowId reads as 0.
			int nFlowId = flowFromXmlObj.getPropertyAsInt("FlowId", 0);
			// 导入的时候数据库中存在生成新的流程id
			flowImporter.importFromXMLObj(xmlFlows[i]);
			// The importer exposes the new id in a field that the next call overwrites, so it is
			// read straight after each import; old 12 imported as 57 stores "12" -> "57".
			int nNewFlowId = flowImporter.m_nCurrFlowId;
			m_hHashMapFlowId.put(String.valueOf(nFlowId), String.valueOf(nNewFlowId));
		}
	}
	
	/**
	 * 导入栏目的流程起点
	 * @param channel
	 * @param xmlChannel
	 * @throws WCMException
	 */
	private void importFlowsEmploysOfChannel(Channel channel, XmlObject xmlChannel) throws WCMException{
		// 对于栏目流程是恢复流程起点问题
		XmlObject[] xmlFlowEmploys = null;
		xmlFlowEmploys = xmlChannel.getChild("WCMFLOWEMPLOYS");
		if(xmlFlowEmploys == null || xmlFlowEmploys.length <= 0) return;
		FlowEmploy newFlowEmloy = null; // 不是FlowEmploys
		// Only the first WCMFLOWEMPLOYS child is restored; any further ones are ignored.
		newFlowEmloy = (FlowEmploy)xmlFlowEmploys[0].getCurrentObj();
		int nOldFlowId = newFlowEmloy.getPropertyAsInt("FLOWID", 0);
		newFlowEmloy.setProperty("EMPLOYERID", channel.getId());
		// An old flow id with no mapping means its flow was not imported by this instance, so
		// nothing is saved.
		if(m_hHashMapFlowId.get(String.valueOf(nOldFlowId)) == null) return;
		
		// The mapped value is stored as a string and parsed back to an int; with "12" -> "57" the
		// record gets FLOWID 57.
		newFlowEmloy.setProperty("FLOWID",Integer.parseInt(m_hHashMapFlowId.get(String.valueOf(nOldFlowId)).toString()));
		newFlowEmloy.setProperty("EMPLOYERTYPE", channel.getWCMType());
		newFlowEmloy.save();
	}
}
