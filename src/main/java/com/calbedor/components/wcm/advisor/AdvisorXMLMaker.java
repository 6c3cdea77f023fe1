/*
 * Renders an advisor tree as an XML string with a "consultant" root, "step" children,
 * "optiongroup" elements under each step and "option" elements under each group. Each level is
 * loaded by querying children through the parent id, ordered by AOrder, and each child is passed
 * to the matching makeXMLElement overload. While options are rendered, their picture file names
 * are added to m_arFiles, which callers read through getRelateFiles after parseToXML. The list is
 * never cleared, so repeated calls on one instance add to it.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AdvisorXMLMaker {
	/**
	 * Holds the picture file names gathered while building the XML, one entry per option with a
	 * non-empty picture; duplicates are kept.
	 */
	private List m_arFiles;

	public AdvisorXMLMaker() {
		m_arFiles = new ArrayList();
	}

	public List getRelateFiles() {
		return m_arFiles;
	}

	public String parseToXML(Advisor p_oAdvisor) throws WCMException {
		Element el = DocumentHelper.createElement("consultant");
		// 设置该顾问对象的一些属性
		el.addAttribute("name", p_oAdvisor.getAdvisorName());
		el.addAttribute("viewName", p_oAdvisor.getViewName());

		// 查询该顾问对象的所有子级元素
		WCMFilter filter = new WCMFilter("", "ADVISORID=?", "AOrder");
		filter.addSearchValues(p_oAdvisor.getId());
		// The query passes no user, and each step found becomes one child element in AOrder
		// sequence.
		Steps ss = Steps.openWCMObjs(null, filter);

		// 在该顾问对象的元素中开始添加节点
		for (int i = 0, count = ss.size(); i < count; i++) {
			Step step = (Step) ss.getAt(i);
			el.add(makeXMLElement(step));
		}// end for
		return el.asXML();
	}

	@SuppressWarnings("unchecked")
	private Element makeXMLElement(Step p_oStep) throws WCMException {
		Element stepElement = DocumentHelper.createElement("step");
		// 设置步骤元素的属性
		stepElement.addAttribute("id", String.valueOf(p_oStep.getId()));
		stepElement.addAttribute("name", p_oStep.getStepName());
		stepElement.addAttribute("seq", String.valueOf(p_oStep.getOrder()));
		// The type attribute comes from Step.getSelectTypeInfo applied to the ISMULTISELECT
		// property, which counts as 0 when it is absent.
		stepElement.addAttribute("type", String.valueOf(Step
				.getSelectTypeInfo(p_oStep.getPropertyAsInt(
						"ISMULTISELECT", 0))));

		// 查询步骤对象下的所有的选项组
		WCMFilter filter = new WCMFilter("", "STEPID=?", "AOrder");
		filter.addSearchValues(p_oStep.getId());
		OptionGroups ogs = OptionGroups.openWCMObjs(null, filter);

		// 在步元素中开始添加子节点
		for (int i = 0, count = ogs.size(); i < count; i++) {
			OptionGroup group = (OptionGroup) ogs.getAt(i);
			stepElement.add(makeXMLElement(group));
		}
		return stepElement;
	}

	@SuppressWarnings("unchecked")
	private Element makeXMLElement(OptionGroup p_oOptionGroup)
			throws WCMException {
		Element groupElement = DocumentHelper.createElement("optiongroup");
		// 设置选项组元素的属性
		groupElement.addAttribute("id", String.valueOf(p_oOptionGroup.getId()));
		groupElement.addAttribute("name", p_oOptionGroup.getOptionGroupName());
		// The last-options list is written exactly as stored, with no remapping.
		groupElement.addAttribute("previousproblem", p_oOptionGroup
				.getLastOptions());
		groupElement.addAttribute("inputName", p_oOptionGroup
				.getOptionGroupDesc());

		// 查询组下的所有选项
		WCMFilter filter = new WCMFilter("", "GROUPID=?", "AOrder");
		filter.addSearchValues(p_oOptionGroup.getId());
		Options ops = Options.openWCMObjs(null, filter);

		// 在选项组元素下开始添加所有的元素
		for (int i = 0, count = ops.size(); i < count; i++) {
			Option option = (Option) ops.getAt(i);
			groupElement.add(makeXMLElement(option));
		}// end for.

		return groupElement;
	}

	@SuppressWarnings("unchecked")
	private Element makeXMLElement(Option p_oOption) throws WCMException {
		Element optionElement = DocumentHelper.createElement("option");

		// 处理图片文件.
		String strPicFileName = p_oOption.getPicFileName();
		if (!CMyString.isEmpty(strPicFileName)) {
			// The picture is recorded before the attributes are set, so the file list and the
			// "pic" attribute carry the same name.
			m_arFiles.add(strPicFileName);
		}

		// 设置选项元素的属性
		optionElement.addAttribute("id", String.valueOf(p_oOption.getId()));
		optionElement.addAttribute("seq", String.valueOf(p_oOption.getOrder()));
		optionElement.addAttribute("desc", p_oOption.getOptionName());
		optionElement.addAttribute("pic", p_oOption.getPicFileName());
		optionElement.addAttribute("query", p_oOption.getSearchCondition());
		optionElement.addAttribute("previousproblem", p_oOption
				.getLastOptions());
		optionElement.addAttribute("uirelation", p_oOption
				.getNotAllowedSelectOptions());
		// srcstep is the option's own step id as returned by getStepId.
		optionElement.addAttribute("srcstep", String.valueOf(p_oOption
				.getStepId()));

		return optionElement;
	}

}
