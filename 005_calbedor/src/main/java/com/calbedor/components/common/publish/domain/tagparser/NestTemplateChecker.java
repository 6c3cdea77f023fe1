/*
 * Detects cyclic template nesting by walking the include tree depth first. The current template's
 * name goes onto the caller-owned path list, and the template is parsed for tags named
 * nestTemplateTagName, upper-cased. For each tag, the name in the nestAttrName attribute is looked
 * up on that path. If it is already there, a LoopException is thrown; otherwise the named template
 * is looked up in the folder's cache and checked recursively. On a normal return the name is
 * popped again, so the list always mirrors the current recursion path.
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
 * @Description: 用于检查是否有递归调用的
 * 
 */
public class NestTemplateChecker {

    /**
     * 模板包含的标签的名字的
     */
    private String nestTemplateTagName = null;

    /**
     * 标签依据名字找被包含模板用的属性
     */
    private String nestAttrName = "TEMPNAME";

    /**
     * @param nestTemplateTagName
     */
    public NestTemplateChecker(String nestTemplateTagName) {
        super();
        this.nestTemplateTagName = nestTemplateTagName;
    }

    /**
     * @param nestTemplateTagName
     * @param nestAttrName
     */
    public NestTemplateChecker(String nestTemplateTagName, String nestAttrName) {
        super();
        this.nestTemplateTagName = nestTemplateTagName;
        this.nestAttrName = nestAttrName;
    }

    public void checkNested(Template template, List nestTemplateNames, TemplateCacheMgr templateCacheMgr, IPublishFolder folder) throws Exception {
        nestTemplateNames.add(template.getName());
        Iterator templateParserMapIter = ((TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr")).parse(template)
                .findItems(nestTemplateTagName.toUpperCase());
        TagItem tagItem = null;
        String templateName = null;
        while (templateParserMapIter.hasNext()) {
            tagItem = (TagItem) templateParserMapIter.next();
            templateName = tagItem.getAttribute(nestAttrName);
            // A name already on the path means a cycle, e.g. path [A, B] and a tag in B naming A;
            // A is appended first, so the caller sees the full cycle [A, B, A].
            if (nestTemplateNames.indexOf(templateName) != -1) {
                nestTemplateNames.add(templateName);
                throw new LoopException();
            } else {
                Template tem = templateCacheMgr.lookupByName(folder,
                        templateName);
                // Names that resolve to no template in this folder are skipped rather than treated
                // as errors.
                if (tem != null) {
                    checkNested(tem, nestTemplateNames, templateCacheMgr,
                            folder);
                }
            }
        }

        // Removes this template's own entry, added at the start; this is reached only when no loop
        // was found below it.
        nestTemplateNames.remove(nestTemplateNames.size() - 1);
    }
}
