/*
 * Detects cycles among templates that include each other through a nesting tag. checkNested parses
 * a template and reads the name from each nesting tag. It then recurses depth-first into the named
 * templates, keeping the current chain of names in the caller's list.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * 嵌套模板检查
 */
public class NestTemplateChecker {
	

	private String nestTemplateTagName = null;
	/**
	 * Default attribute of the nesting tag that holds the included template's name.
	 */
	private String nestAttrName = "TEMPNAME";

	public NestTemplateChecker(String nestTemplateTagName) {
		this.nestTemplateTagName = nestTemplateTagName;
	}

	public NestTemplateChecker(String nestTemplateTagName, String nestAttrName) {
		this.nestTemplateTagName = nestTemplateTagName;
		this.nestAttrName = nestAttrName;
	}

	/**
	 * 循环检查嵌套的模板，检查是否有死循环
	 * 
	 * @param nestedTemplate
	 *            当前嵌套在别人中的模板
	 * @param nestedTemplates
	 *            当前本身的嵌套链
	 * @param tcm
	 *            模板从何处找啊，
	 * @param folder
	 *            是为了tcm准备的参数
	 */
	public void checkNested(Template nestedTemplate, List nestedTemplates, TemplateCacheMgr tcm, IPublishFolder folder)
			throws Exception {
		// The name is pushed here and popped at the end, so the list holds only the path from the
		// root to this template. Sibling branches may therefore reuse a name without a false loop.
		nestedTemplates.add(nestedTemplate.getName());
		// 解析模板
		TemplateParseMgr mgr = (TemplateParseMgr)DreamFactory.createObjectById("TemplateParseMgr");
		TagDocument nestedTag = mgr.parse(nestedTemplate);

		// 找嵌套模板的标签
		TagItem nestedTemplateTag = null;
		String templateName = null;
		// Tag names are matched in upper case.
		Iterator it = nestedTag.findItems(nestTemplateTagName.toUpperCase());
		while (it.hasNext()) {
			nestedTemplateTag = (TagItem) it.next();

			// 取中模板名称.
			templateName = nestedTemplateTag.getAttribute(nestAttrName);

			// 检查当前要嵌套的模板，是否在前面的nestedTemplates中存在，如果存在则抛出异常
			if (nestedTemplates.indexOf(templateName) != -1) {
				// The repeated name is appended before throwing, so the list shows the whole
				// cycle, for example [A, B, A].
				nestedTemplates.add(templateName);
				throw new LoopException();
			}

			// 否则继续查找嵌套的子模板

			// 根据模板名称取得模板对象，并判断是否存在
			nestedTemplate = tcm.lookupByName(folder, templateName);
			// 如果存在则递归查找
			if (nestedTemplate != null)
				checkNested(nestedTemplate, nestedTemplates, tcm, folder);

		}
		// 删除当前模板名称, 以避免干扰下一层上的同级模板处理
		nestedTemplates.remove(nestedTemplates.size() - 1);

	}
}
