/*
 * Exports government information as a nested XML tree: one ClassInfo node per year in the
 * configured span, each holding the configured categories, their child categories recursively, and
 * under each category that year's records attached to it. toXML first resolves the MetaView and
 * the category manager into static fields. For each year, storeWCMFilter then replaces the shared
 * year filter, which getMetaDatasFilter merges into every category query. The finished tree is
 * written to a fixed file and returned. All settings and working state are static, so setters
 * affect every later export and parallel exports would share them.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyMemory;
import com.calbedor.infra.util.CMyString;

import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GovInfoToXML {
	/**
	 * 导出的年份范围，默认是2003到2008年
	 */
	private static int[] m_aYearSpan = {2003,2008};
	/**
	 * 导出的分类ID列表，默认是 366
	 */
	private static String m_sClassInfoIds = "366";
	/**
	 * “分类列表”节点名称
	 */
	private static String m_sClassInfosTagName = "ClassInfos";
	/**
	 * “分类”节点名称
	 */
	private static String m_sClassInfoTagName = "ClassInfo";
	/**
	 * “元数据列表”节点名称
	 */
	private static String m_sMetaDatasTagName = "MetaDatas";
	/**
	 * “元数据”节点名称
	 */
	private static String m_sMetaDataTagName = "MetaData";
	/**
	 * “属性列表”节点名称
	 */
	private static String m_sPropertiesTagName = "Properties";
	/**
	 * MetaView ID，默认39
	 */
	private static int m_nMetaViewId = 39;
	/**
	 * “文档数据”序号，用于日志追踪
	 */
	private static int m_nProcessIndex = 1;
	/**
	 * 用于查询当年数据的时间范围的WCMFilter
	 */
	private static WCMFilter m_oFilterOfYear = null;
	/**
	 * MetaView对象
	 */
	private static MetaView m_oMetaView = null;
	/**
	 * IClassInfoMgr对象
	 */
	private static IClassInfoMgr m_oClassInfoMgr = null;
	/**
	 * 是否开启调试模式
	 */
	private static boolean m_bDebug = true;
	/**
	 * 需要导出的政府信息字段列表
	 */
	private static String[] m_aFieldName = new String[]{"fileNum","idxID","acesmthd","svobjcat","Publisher","PubDate","Description","Relation","subcat"};
	/**
	 * "2005,2007" gives {2005,2007}, "2006" gives {2006,2006}, and values past the second are
	 * ignored; an empty string leaves the span unchanged.
	 */
	public static void setYearSpan(String sYearSpan){
		if(CMyString.isEmpty(sYearSpan)){
			return ;
		}
		int[] aTempYearSpan = CMyString.splitToInt(sYearSpan, ",");
		m_aYearSpan = new int[]{aTempYearSpan[0],aTempYearSpan.length>1?aTempYearSpan[1]:aTempYearSpan[0]};
	}
	
	public static void setClassInfoIds(String sClassInfoIds){
		m_sClassInfoIds = sClassInfoIds;
	}
	
	public static void setMetaViewId(int iMetaViewId){
		m_nMetaViewId = iMetaViewId;
	}
	
	/**
	 * Though an instance method, it changes the static flag for every use of the class.
	 */
	public void setDebug(boolean isDebug){
		m_bDebug = isDebug;
	}
	
	public static Element toXML() throws Exception{
		// Reloaded on each call; the private helpers rely on these fields, so they only work after
		// this point.
		m_oMetaView = MetaView.findById(m_nMetaViewId);
		m_oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
		Element rootElement = DocumentHelper.createElement(m_sClassInfosTagName);
		
		// Both ends are inclusive; a start year after the end year produces an empty root.
		for(int nYear=m_aYearSpan[0];nYear<=m_aYearSpan[1];nYear++){
			appendClassInfoOfYear(nYear, rootElement);
		}
		
		if(m_bDebug){
			System.out.println(CMyMemory.toMemoryInfo());
		}
		
		// The whole tree is built before it is serialised to this fixed local path.
		FileWriter fw = new FileWriter("e:/GovInfo.xml");
		rootElement.write(fw);
		fw.close();
		
		return rootElement;
	}
	
	private static void appendClassInfoOfYear(int nYear, Element oNode) throws Exception{
		// 设置查询的基本条件
		storeWCMFilter(nYear);
		//build classinfo...
		Element oClassInfoNode = oNode.addElement(m_sClassInfoTagName);
		Element oProperties = oClassInfoNode.addElement(m_sPropertiesTagName);
		oProperties.addElement("CName").addCDATA(int2StrOfYear(nYear)+"年");
		// The configured categories are reloaded for every year, so each year node repeats the
		// full category tree with only that year's records.
		ClassInfos oClassInfos = ClassInfos.findByIds(null,m_sClassInfoIds);
		// do appending classinfos and metadatas
		appendClassInfos(oClassInfoNode,oClassInfos);
	}
	
	private static void storeWCMFilter(int nYear) throws Exception{
		WCMFilter filter = new WCMFilter();
		filter.setOrder("PubDate asc");
		// The half-open range from 1 January to 1 January of the next year still includes every
		// time on 31 December.
		filter.setWhere("PubDate >= ? and PubDate < ?");
		// 筛选出所有本年度文件列表
		CMyDateTime dtStart = new CMyDateTime();
		dtStart.setDateTimeWithString(nYear + "-1-1 00:00:00");
		filter.addSearchValues(dtStart);
		CMyDateTime dtEnd = new CMyDateTime();
		dtEnd.setDateTimeWithString((nYear+1) + "-1-1 00:00:00");
		filter.addSearchValues(dtEnd);
		// Stored statically for getMetaDatasFilter, so it must be set before that year's
		// categories are walked.
		m_oFilterOfYear = filter;
	}
	
	private static void appendClassInfo(Element oNode,ClassInfo _oClassInfo) throws Exception{
		if(_oClassInfo == null){
			return ;
		}
		// build classinfo...
		Element oClassInfoNode = oNode.addElement(m_sClassInfoTagName);
		// append its properties
		appendProperties(oClassInfoNode,_oClassInfo);
		// append its metadatas
		appendMetaDatas(oClassInfoNode,_oClassInfo);
		// append its children
		ClassInfos oClassInfos = m_oClassInfoMgr.queryChildren(null,_oClassInfo,null);
		// Children are handled depth-first through appendClassInfo, each with its own records and
		// children.
		appendClassInfos(oClassInfoNode,oClassInfos);
	}
	
	private static void appendProperties(Element oNode,ClassInfo _oClassInfo){
		if(_oClassInfo == null){
			return ;
		}
		// build classInfo properties
		Element oProperties = oNode.addElement(m_sPropertiesTagName);
		oProperties.addElement("CName").addCDATA(_oClassInfo.getName());
	}
	
	private static void appendMetaDatas(Element oNode,ClassInfo _oClassInfo) throws Exception{
		if(_oClassInfo == null){
			return;
		}
		// load classInfo metadata...
		MetaViewDatas oMetaDatas = new MetaViewDatas(m_oMetaView);
		oMetaDatas.open(getMetaDatasFilter(_oClassInfo));
		// A category with no records for the year gets no MetaDatas element.
		if(oMetaDatas == null || oMetaDatas.size() <= 0){
			return ;
		}
		
		Element oMetaDatasNode = oNode.addElement(m_sMetaDatasTagName);
		int nSize = oMetaDatas.size();
		MetaViewData oMetaData = null;
		for(int i=0;i<nSize;i++){
			oMetaData = (MetaViewData) oMetaDatas.getAt(i);
			if(oMetaData != null){
				appendMetaData(oMetaDatasNode,oMetaData,_oClassInfo);
			}
		}// end for(i)
	}
	
	public static WCMFilter getMetaDatasFilter(ClassInfo _oClassInfo){
		// check params
		if(_oClassInfo == null){
			return null;
		}
		// build WCMFilter object
		WCMFilter filter = new WCMFilter("","","PubDate asc");
		StringBuffer sbWhere = new StringBuffer(300);
		sbWhere.append("exists(");
		sbWhere.append("select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ClassInfoId = ?");
		filter.addSearchValues(_oClassInfo.getId());
		// The subquery names WCMMetaTableGovInfo, so the outer query must select from that table.
		sbWhere.append(" and XWCMClassInfoView.MetaDataId=WCMMetaTableGovInfo.MetaDataId)");
		filter.setWhere(sbWhere.toString());
		// Adds the current year's range from storeWCMFilter to the category condition.
		filter.mergeWith(m_oFilterOfYear);
		return filter;
	}
	
	@SuppressWarnings("unchecked")
	private static void appendMetaData(Element _oNode,MetaViewData _oMetaData,ClassInfo _oClassInfo) throws Exception{
		if(_oMetaData == null)
			return;
		// collect field values
		Hashtable propertis = new Hashtable();
		String sValue = null;
		for(int i=0;i<m_aFieldName.length;i++){
			// get real value each field
			sValue = _oMetaData.getRealProperty(m_aFieldName[i]);
			// make sure not null
			if(sValue==null || sValue.trim().equalsIgnoreCase("null")){
				sValue = "";
			}
			// put <key, value> to propertis
			propertis.put(m_aFieldName[i].toUpperCase(),sValue);
		}// end for(i)
		// 追加分类代码
		propertis.put("CCODE",CMyString.showNull(_oClassInfo.getCode(),""));
		// 处理开放日期为空的情况，用信息发布日期作为开放日期
		CMyDateTime dtEefect = _oMetaData.getPropertyAsDateTime("efectdate");
		if(dtEefect == null || dtEefect.isNull()){
			// EFECTDATE is added only here, as a copy of PUBDATE when the record's efectdate is
			// empty.
			propertis.put("efectdate".toUpperCase(),propertis.get("PubDate".toUpperCase()));
		}
		// build properties node...
		Element eProperties = _oNode.addElement(m_sMetaDataTagName).addElement(m_sPropertiesTagName);
		// Hashtable enumeration order is unspecified, so the order of elements inside Properties
		// is not fixed.
		Enumeration keys = propertis.keys();
		String sKey = null;
		while(keys.hasMoreElements()){
			sKey = (String) keys.nextElement();
			sValue = (String) propertis.get(sKey);
			eProperties.addElement(sKey).addCDATA(sValue);
		}
		if(m_bDebug){
			// The counter is static and keeps counting across toXML calls.
			System.out.println("已生成第"+(m_nProcessIndex++)+"条记录");
		}
	}

	private static void appendClassInfos(Element oNode,ClassInfos _oClassInfos) throws Exception{
		if(_oClassInfos == null || _oClassInfos.size()<=0){
			return ;
		}
		// build classinfos node...
		Element oClassInfosNode = oNode.addElement(m_sClassInfosTagName);
		// do appending every classinfo
		int nSize = _oClassInfos.size();
		ClassInfo oClassInfo = null;
		for(int i=0;i<nSize;i++){
			oClassInfo = (ClassInfo) _oClassInfos.getAt(i);
			if(oClassInfo != null){
				appendClassInfo(oClassInfosNode,oClassInfo);
			}
		}// end for(i)
	}
	
	private static String int2StrOfYear(int nYear){
		// Maps each decimal digit to one character, for example 2008 to "二○○八".
		final String[] aYearDesc = {"○","一","二","三","四","五","六","七","八","九"};
		StringBuffer sb = new StringBuffer(4);
		String sYear = String.valueOf(nYear);
		int length = sYear.length();
		for(int i=0;i<length;i++){
			sb.append(aYearDesc[Integer.parseInt(sYear.substring(i,i+1))]);
		}
		return sb.toString();
	}
}
