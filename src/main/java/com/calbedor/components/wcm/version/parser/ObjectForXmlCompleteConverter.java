/*
 * Builds a versioned XML snapshot of a CMS object together with its configured related objects,
 * and rebuilds objects from such a snapshot. parseObjData writes the main object's fields under a
 * root named after its table. For each entry from getSortRelations it queries related rows,
 * appends them under RELATION-OBJECTS, and returns the XML plus the fetched objects in an
 * ObjAndConfigHandler. A related query can depend on rows fetched for earlier entries, so the
 * order of getSortRelations matters. parseXmlData reverses this, restoring the root object and
 * each RELATION-OBJECT child through ObjectForElementConverter.
 */
package com.calbedor.components.wcm.version.parser;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.version.ObjAndConfigHandler;
import com.calbedor.components.wcm.version.config.ObjectVersionConfig;
import com.calbedor.components.wcm.version.config.RelationObjectVersionConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 对象Xml版本解析器
 * 完成XML对象与对象的相互转换
 */
public class ObjectForXmlCompleteConverter {

	
	/**
	 * 解释对象中的数据到封装好的xml格式的字符串
	 * 需要数据、配置表中的主对象配置信息以及相关对象配置信息
	 * 
	 * @param _CMSObj
	 * @return
	 * @throws WCMException
	 */
	public static ObjAndConfigHandler parseObjData(CMSObj _CMSObj,ObjectVersionConfig _oConfig) throws WCMException{
		
		//Handler，需要将主要对象的Xml数据与一些其它更详细的配置信息存入这个类
		ObjAndConfigHandler handler = new ObjAndConfigHandler();
		
		//xml文档对象
		Document document = DocumentHelper.createDocument();
		
		//设置根节点
		Element oRootElement = DocumentHelper.createElement(_CMSObj.getDbTableName());
		//TYPE记录对象类别，以用于还原
		oRootElement.addAttribute("TYPE",_CMSObj.getClass().getName());
		
		//解析当前对象
		ObjectForElementConverter.parseCMSObjToElement(oRootElement, _CMSObj,_oConfig.getExcludeFields());
		
		// 相关对象处理
		List<Map.Entry<String, Object>> hRelationObjConfig = _oConfig.getSortRelations();
		// With no relations, the XML holds only the main object's fields and no RELATION-OBJECTS
		// element.
		if(hRelationObjConfig==null||hRelationObjConfig.size()==0)
		{
			document.add(oRootElement);
			handler.setXmlData(document.asXML());
			return handler;
		}
		
		//相关对象节点集
		Element aRootElement=oRootElement.addElement("RELATION-OBJECTS");
		
		// Maps a relation config id to the rows fetched for it, so a later entry whose key names
		// that id in its second-to-last segment can filter by those rows.
		Map<String,CMSBaseObjs> hTempObjsCache=new HashMap<String,CMSBaseObjs>();
		
		Element eleTemp=null;
		for(int i=0;i<hRelationObjConfig.size();i++)
		{
			//获取配置中相关对象描述字符串，该字符串具体解释在RelationObjectConfig中描述
			String sKey=hRelationObjConfig.get(i).getKey();
			//获取对象的配置
			RelationObjectVersionConfig relationObjectConfig=(RelationObjectVersionConfig)hRelationObjConfig.get(i).getValue();
			
			// 对于没有定义相关对象不处理
			if(CMyString.isEmpty(sKey) || relationObjectConfig == null)
				continue;
			
			// The last segment is the property whose value feeds the filter; the segment before it
			// says whose property that is.
			String[] sKeys=sKey.split("\\.");
			
			//查询相关对象用的过滤条件
			WCMFilter afilter=null;
			
			// A single segment reads the main object, e.g. key "CHNLID" with relation key "chnlid"
			// and main CHNLID 12 gives "CHNLID=12".
			if(sKeys.length==1){//传入的为主对象的一个属性(没有其它"."),则该相关对象配置信息关联字段为当前对象的某个字段			
				afilter=new WCMFilter("",relationObjectConfig.getRelationkey().trim().toUpperCase()+"="+_CMSObj.getPropertyAsString(sKeys[0], ""),"");					
			}
			else if(sKeys.length>1){
//				以对象A例子"WCMWebPro.WCMChannel.WCMDocument.WCMTrsHtmlDoc"说明关联字段策略
//				1.如果sKeys.length>1并且sKeys[sKeys.length-2]等于父对象的ID，则以当前
//				对象的关联字段（从0开始）sKeys[sKeys.length-1]取得当前过滤字段。
//				如果父对象为"WCMWebPro",则这条规则即是以WCMWebPro的ChlIdFieldName作为
//				相关对象的过滤字段。
//
//				2.如果sKeys.length>1并且sKeys[sKeys.length-2]不等于父对象的ID，则以相关对象
//				的关联字段sKeys[sKeys.length-2]取得关联字段。
//				如果父对象为"WCMChannel"，则这条规则即是以最后一个WCMDocument的DocIdFieldName作为
//				相关对象的过滤字段。
//				此种情况其实是先获得了当前对象的最后一个对象为WCMDocument的对象，由于一个
//				WCMChannel可以在站点节点范围中对应多个WCMDocument，所以这里需要将相关对象的
//				过滤字段保持在一个or联合的过滤字符串中。同时各个WCMDocument的IDFieldName即
//				sKeys[sKeys.length-1]一定会保持一致。			
				
				//步骤1
				if(sKeys[sKeys.length-2].equals(_oConfig.getId())){
					// The previous segment equals the main config's id, so the property is read
					// from the main object itself.
					afilter=new WCMFilter("",relationObjectConfig.getRelationkey().trim().toUpperCase()+"="+_CMSObj.getPropertyAsString(sKeys[sKeys.length-1], ""),"");
				}
				//步骤2
				else{
					// Otherwise the previous segment must name an earlier cached relation. If that
					// relation is missing or fetched no rows, this entry adds no element and is
					// not cached.
					CMSBaseObjs aCMSBaseObjs=hTempObjsCache.get(sKeys[sKeys.length-2]);
					if(aCMSBaseObjs==null||aCMSBaseObjs.size()==0){
						continue;
					}

					CMSObj aCMSObj=null;
					String sWhere="";
					for(int j=0;j<aCMSBaseObjs.size();j++){
                        aCMSObj=(CMSObj)aCMSBaseObjs.getAt(j);
						if(j!=0){
							sWhere+=" or ";
						}
						// Builds one equality per cached row, joined by " or ", e.g. rows with
						// DOCID 5 and 7 and relation key RELDOCID give "RELDOCID=5 or RELDOCID=7".
						sWhere+=relationObjectConfig.getRelationkey().trim().toUpperCase()+"="+aCMSObj.getPropertyAsString(sKeys[sKeys.length-1], "");
					}
					afilter=new WCMFilter("",sWhere,"");
				}
			}
			
			//获取对象类名
			String sClassName = relationObjectConfig.getClassname();
			//获取相关对象记录
			CMSBaseObjs relationObjs = CMSBaseObjs.openWCMObjs(ContextHelper.getLoginUser(), sClassName, afilter);
			
			// With no matching rows, a placeholder RELATION-OBJECT is still written, typed by the
			// collection's element class and holding only its id field set to 0.
			if(relationObjs.size() == 0)  //如果为空
			{
			 Class sClass = CMSBaseObjs.createInstance(ContextHelper.getLoginUser(), sClassName).getElementClass();
			 eleTemp = aRootElement.addElement("RELATION-OBJECT");
			 eleTemp.addAttribute("TYPE", sClass.getName());	

			 //反射的方式获取该对象的主键字段名
			 String sIDFieldName = null;
			 try{
			  // The id field name comes from calling getIdFieldName by reflection on a new
			  // instance; any exception there is wrapped in a WCMException.
			  sIDFieldName = (String)sClass.getMethod("getIdFieldName", null).invoke(sClass.newInstance(), null);
			 }catch(Exception e){
			  throw new WCMException("获取关联对象的数据库ID出现异常",e);
			 }

			 ObjectForElementConverter.parseNULLObjPropertyToElement(eleTemp, sIDFieldName);
			}
			else
			{
			 //遍历该方式得到的所有对象
			 for(int k=0;k<relationObjs.size();k++)
			 {
			  eleTemp=aRootElement.addElement("RELATION-OBJECT");
			  CMSObj relationTempObj = (CMSObj)relationObjs.getAt(k);
			  // Each fetched row becomes its own RELATION-OBJECT, serialized with the relation's
			  // own exclusion list, and is also collected in the handler for the caller.
			  eleTemp.addAttribute("TYPE",relationTempObj.getClassName(true));
			  //解析相关对象，该配置信息通过外部传入的配置表对象而获得
			  ObjectForElementConverter.parseCMSObjToElement(eleTemp,relationTempObj, relationObjectConfig.getExcludeFields());
			  handler.getRelationObjs().add(relationTempObj);
			 }
			}
			
			// Rows are cached even when empty, so any later entry that depends on this one is
			// skipped.
			hTempObjsCache.put(relationObjectConfig.getId(), relationObjs);
		}
		
		document.add(oRootElement);
		handler.setXmlData(document.asXML());
		return handler;
	}
	
	/**
	 * 将传入的xml数据解析成对应的封装好的对象(由对象和相关对象构成的Map)
	 * 
	 * @param _sXml
	 * @return
	 * @throws WCMException
	 * @throws DocumentException
	 */
	public static Map<CMSObj,List<CMSObj>> parseXmlData(String _sXml) throws WCMException,DocumentException{
		List<CMSObj> cmsObjList = new ArrayList<CMSObj>();
		Map<CMSObj,List<CMSObj>> hMap = new HashMap<CMSObj,List<CMSObj>>();
		
		//获得XML数据
		Document document = DocumentHelper.parseText(_sXml);
		//根节点
		Element root=document.getRootElement();
		
		//解析类型
		String className = root.attributeValue("TYPE");
		
		//注意，这里通过类型得到对象应该使用CMSObj类的createNewInstance方法
		//通过TYPE取得对象。
		CMSObj cmsObj=(CMSObj)CMSObj.createNewInstance(className);
		//将根节点属性序列化到对象中
		ObjectForElementConverter.parseElementToCMSObj(root, cmsObj);
		
		// parseElementToCMSObj skipped RELATION-OBJECTS, so this loop reads it. Only children
		// named RELATION-OBJECT are restored; a placeholder from an empty query comes back as an
		// object whose id field is 0.
		Iterator it = root.elementIterator();
		while(it.hasNext()){
			Element eleItem = (Element)it.next();
			String sKey = eleItem.getName();
			//找到了相关对象根节点
			if(sKey.equals("RELATION-OBJECTS")){
				//遍历所有的相关对象
				Iterator tempIt = eleItem.elementIterator();
				//相关对象的临时节点
				Element tempEle = null;
				
				while(tempIt.hasNext()){
					tempEle = (Element)tempIt.next();
					if(tempEle.getName().equals("RELATION-OBJECT")){
						//获取相关对象的类型
						String relationObjName = tempEle.attributeValue("TYPE");
						
						CMSObj relationObj = (CMSObj)CMSObj.createNewInstance(relationObjName);
												
						ObjectForElementConverter.parseElementToCMSObj(tempEle, relationObj);
						
						cmsObjList.add(relationObj);
					}
				}
			}
		}
		
		// The result holds exactly one entry: the main object mapped to its related objects in
		// document order.
		hMap.put(cmsObj, cmsObjList);
		
		return hMap;
	}
}
