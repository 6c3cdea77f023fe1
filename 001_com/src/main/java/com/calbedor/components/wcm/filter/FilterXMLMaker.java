/*
 * Builds the XML definition of a filter as a dom4j element tree. parseToXML writes the filter's
 * own attributes, then loads its option groups by FILTERID in FOrder order. For each group, the
 * private makeXMLElement overloads add an optiongroup element with one option child per option,
 * loaded by GROUPID. While options are rendered, their non-empty picture paths go into a list held
 * by the instance. getRelateFiles returns that list, so it is only filled after parseToXML has
 * run.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 关系Filter的XML生成器，根据用户指定的Filter生成一个xml定义文件。
 * 
 * <p>
 * <b>注意:</b>用户可以通过{@link FilterXMLMaker#getRelateFiles()}来获取其附属文件。
 * </p>
 * 
 */
public class FilterXMLMaker {
	/**
	 * 构造器
	 */
	public FilterXMLMaker(){
	}
	
	/**
	 * <p>
	 * 处理分类单元上关联的图片文件或者是其​​它文件
	 * </p>
	 */
	private List m_arFiles = new ArrayList();
	
	/**
	 * <p>
	 * 处理分类单元上关联的图片文件或者是其​​它文件
	 * </p>
	 * 
	 * @return 文件的相对路径列表
	 */	
	public List getRelateFiles(){
		// Returns the instance's own list, so callers hold the same object that later parseToXML
		// calls keep appending to.
		return m_arFiles;
	}
	
	/**
	 * 生成XML定义
	 * 
	 * @param _filter Filter的对象
	 * @return String
	 * @throws WCMException 对象生成异常时抛出
	 */	
	public String parseToXML(Filter _filter) throws WCMException{
		Element root = DocumentHelper.createElement("Filter");
		
		root.addAttribute("name",_filter.getFilterName());
		root.addAttribute("viewName",_filter.getViewName());
		// Filter attributes come straight from the Filter object, while option data is read from
		// the database below.
		root.addAttribute("disabledoptions",_filter.getPropertyAsString("disabledoptions"));
		
		// Option groups are selected by this filter's id and sorted by FOrder, which fixes the
		// order of optiongroup children in the output.
		WCMFilter oFilterOptions = new WCMFilter("","FILTERID=?","FOrder");	
		oFilterOptions.addSearchValues(_filter.getId());
		FilterOptionGroups optionGroups = FilterOptionGroups.openWCMObjs(null,oFilterOptions);
		FilterOptionGroup eachGroup = null;
		for(int i=0,j=optionGroups.size(); i<j;i++){
			eachGroup = (FilterOptionGroup)optionGroups.getAt(i);
			Element optionGroup = makeXMLElement(eachGroup);
			root.add(optionGroup);
		}
		
		// Only the root element is serialized, so the string holds the element tree without an XML
		// document declaration.
		return root.asXML();
	}
	
	//将FilterOptionGroup的一条记录生成XML定义
	private Element makeXMLElement(FilterOptionGroup _oOptionGroup) throws WCMException{
		Element optionGroup = DocumentHelper.createElement("optiongroup");							
		//构造optiongroup Element
		optionGroup.addAttribute("id",String.valueOf(_oOptionGroup.getId()));
		optionGroup.addAttribute("name",_oOptionGroup.getOptionGroupName());						
		optionGroup.addAttribute("minValue",_oOptionGroup.getPropertyAsString("minValue"));
		optionGroup.addAttribute("max_Value",_oOptionGroup.getPropertyAsString("max_Value"));
		optionGroup.addAttribute("columnCount",_oOptionGroup.getPropertyAsString("columnCount"));
		optionGroup.addAttribute("optGroupType",_oOptionGroup.getPropertyAsString("OPTGROUPTYPE"));
		optionGroup.addAttribute("inputName",_oOptionGroup.getOptionGroupDesc());
		
		//获取Group下的Option
		WCMFilter oFilter2 = new WCMFilter("","GROUPID=?","FOrder");
		// Same query pattern as the group lookup but keyed by GROUPID, so options keep their
		// FOrder order inside each group.
		oFilter2.addSearchValues(_oOptionGroup.getId());
		FilterOptions oFilterOptions = FilterOptions.openWCMObjs(null,oFilter2);					
		int nOptionSize = oFilterOptions.size();
		
		FilterOption oOption = null;
		for(int j=0;j<nOptionSize;j++){
			oOption = (FilterOption)oFilterOptions.getAt(j);
			Element option = makeXMLElement(oOption);
			optionGroup.add(option);
		}
		
		return optionGroup;
	}
	
	//将FilterOption的一条记录生成XML定义
	private Element makeXMLElement(FilterOption _option)throws WCMException{					
		Element option = DocumentHelper.createElement("option");	
		
		//放入附属文件
		String sFirstPicFile = _option.getFirstPic();
		// Only non-empty picture paths go into the related-file list; the pic1 to pic3 attributes
		// below are written with the raw values either way.
		if(!CMyString.isEmpty(sFirstPicFile)){
			// Nothing clears the list, so paths accumulate across every parseToXML call on the
			// same instance, and a path used by several options is added once per use.
			m_arFiles.add(sFirstPicFile);
		}
		String sSecondPicFile =  _option.getSecondPic();
		if(!CMyString.isEmpty(sSecondPicFile)){
			m_arFiles.add(sSecondPicFile);
		}
		String sThirdPicFile =  _option.getThirdPic();
		if(!CMyString.isEmpty(sThirdPicFile)){
			m_arFiles.add(sThirdPicFile);
		}		
		//构造option Element					
		option.addAttribute("id",String.valueOf(_option.getId()));
		option.addAttribute("seq",String.valueOf(_option.getOrder()));
		option.addAttribute("name",_option.getOptionName());	
		
		option.addAttribute("uirelation",_option.getNotAllowedSelectOptions());	
		option.addAttribute("pic1",sFirstPicFile);
		option.addAttribute("pic2",sSecondPicFile);
		option.addAttribute("pic3",sThirdPicFile);
		option.addAttribute("query",_option.getSearchCondition());
		
		return option;
		
	}
}
