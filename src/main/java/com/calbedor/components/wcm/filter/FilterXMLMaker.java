/*
 * Builds the filter configuration XML string. A Filter root carries the filter's name, view name
 * and disabled options, with one optiongroup child per group ordered by FOrder. Each group holds
 * one option child per option, also ordered by FOrder. Groups are found by FILTERID equal to the
 * filter's id, and options by GROUPID equal to the group's id. While building options it records
 * their picture names in m_arFiles, which getRelateFiles returns after parseToXML.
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
 * 分类过滤设置
 * 
 * 
 */

public class FilterXMLMaker {
	/**
	 * Holds bare picture names, not mapped disk paths, and entries accumulate across parseToXML
	 * calls on the same instance.
	 */
	private List m_arFiles = new ArrayList();

	public List getRelateFiles() {
		return m_arFiles;
	}

	public String parseToXML(Filter manageObj) throws WCMException {
		/**
		 * 生成配置xml的格式如下： <Filter name="分类过滤器"
		 * viewName="fenleiguodangqi"> <optiongroup id="1" name="地域"
		 * columnCount="5"> <option "id=1" seq="1" name="北京" uirelation="0"
		 * pic1="111.gif" pic2="222.gif" pic3="333.gif" query =""></option>
		 * <option "id=2" seq="2" name="天津"></option> </optiongroup >
		 * </Filter>
		 */

		Element root = DocumentHelper.createElement("Filter");
		root.addAttribute("name", manageObj.getFilterName());

		// 视图名称
		root.addAttribute("viewName", manageObj.getViewName());

		// 禁用选项控制
		root.addAttribute("disabledoptions", manageObj
				.getPropertyAsString("disabledoptions"));

		// 查找所有的选项组
		WCMFilter filter = new WCMFilter("", "FILTERID=?", "FOrder");
		// The filter's id binds the single ? in FILTERID=?, and the groups come back sorted by
		// FOrder.
		filter.addSearchValues(manageObj.getId());
		FilterOptionGroups optionGroups = FilterOptionGroups
				.openWCMObjs(null, filter);
		int N = optionGroups.size();
		for (int i = 0; i < N; i++) {
			FilterOptionGroup optionGroup = (FilterOptionGroup) optionGroups
					.getAt(i);
			Element el = makeXMLElement(optionGroup);
			root.add(el);
		}

		return root.asXML();
	}

	private Element makeXMLElement(FilterOptionGroup optionGroup)
			throws WCMException {
		Element el = DocumentHelper.createElement("optiongroup");
		el.addAttribute("id", String.valueOf(optionGroup.getId()));
		el.addAttribute("name", optionGroup.getOptionGroupName());
		el.addAttribute("minValue", optionGroup.getPropertyAsString("minValue"));
		el.addAttribute("max_Value", optionGroup
				.getPropertyAsString("max_Value"));
		el.addAttribute("columnCount", optionGroup
				.getPropertyAsString("columnCount"));
		el.addAttribute("optGroupType", optionGroup
				.getPropertyAsString("OPTGROUPTYPE"));
		// 搜索控件名称
		el.addAttribute("inputName", optionGroup.getOptionGroupDesc());
		// 查找此选项组下的所有选项
		WCMFilter filter = new WCMFilter("", "GROUPID=?", "FOrder");
		filter.addSearchValues(optionGroup.getId());

		FilterOptions options = FilterOptions.openWCMObjs(null, filter);
		int N = options.size();
		for (int i = 0; i < N; i++) {
			FilterOption option = (FilterOption) options.getAt(i);
			// The overload is chosen by the static type FilterOption, which builds the leaf
			// element.
			Element optionEl = makeXMLElement(option);
			el.add(optionEl);
		}
		return el;
	}

	private Element makeXMLElement(FilterOption option) throws WCMException {
		Element el = DocumentHelper.createElement("option");

		// 收集附件信息

		String pic1 = option.getFirstPic();
		// Empty picture names are not recorded, but the attributes below still receive whatever
		// value the getters return.
		if (!CMyString.isEmpty(pic1)) {
			m_arFiles.add(pic1);
		}
		String pic2 = option.getSecondPic();
		if (!CMyString.isEmpty(pic2)) {
			m_arFiles.add(pic2);
		}
		String pic3 = option.getThirdPic();
		if (!CMyString.isEmpty(pic3)) {
			m_arFiles.add(pic3);
		}

		el.addAttribute("id", String.valueOf(option.getId()));
		el.addAttribute("seq", String.valueOf(option.getOrder()));
		el.addAttribute("name", option.getOptionName());
		// uirelation carries the NotAllowedSelectOptions value, and query carries the
		// SearchCondition value.
		el.addAttribute("uirelation", option.getNotAllowedSelectOptions());
		el.addAttribute("pic1", pic1);
		el.addAttribute("pic2", pic2);
		el.addAttribute("pic3", pic3);
		el.addAttribute("query", option.getSearchCondition());

		return el;
	}
}
