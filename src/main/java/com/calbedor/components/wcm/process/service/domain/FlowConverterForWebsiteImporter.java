/*
 * Registers the tables that a website import may contain and maps each of them to the persistent
 * workflow, user or group class that the XML-to-object converter should build for its rows.
 */
package com.calbedor.components.wcm.process.service.domain;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.definition.FlowCondition;
import com.calbedor.cms.process.definition.FlowEmploy;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.cms.process.definition.FlowNodeField;
import com.calbedor.cms.process.definition.FlowRule;
import com.calbedor.components.wcm.content.domain.IChannelImporterConverter;
import com.calbedor.infra.persistent.XmlToObjConverter;

/**
 * 站点导入时工作流相关对象的转换器<br>
 * 注册导入数据中的表名与对应的持久化类
 */

public class FlowConverterForWebsiteImporter implements IChannelImporterConverter
{

    public FlowConverterForWebsiteImporter()
    {

    }

    public void registerConverter(Object coObject)
    {
        // The importer passes its converter as a plain Object; anything other than an
        // XmlToObjConverter fails this cast with a ClassCastException.
        XmlToObjConverter coConverter = (XmlToObjConverter) coObject;

        // The flow, branch, node, user and group tables use the WCM prefix.
        coConverter.registPersistentObj("WCMFLOW", Flow.class);
        coConverter.registPersistentObj("WCMFLOWBRANCH", FlowNodeBranch.class);
        coConverter.registPersistentObj("WCMFLOWNODE", FlowNode.class);
        coConverter.registPersistentObj("WCMUSER", User.class);
        coConverter.registPersistentObj("WCMGROUP", Group.class);

        // The rule, node field, condition and action tables use the XWCM prefix, and the employ
        // table that assigns flows is registered after them.
        coConverter.registPersistentObj("XWCMFLOWRULE", FlowRule.class);
        coConverter.registPersistentObj("XWCMFLOWNODEFIELD", FlowNodeField.class);
        coConverter.registPersistentObj("XWCMFLOWCONDITION", FlowCondition.class);
        coConverter.registPersistentObj("XWCMFLOWACTION", FlowAction.class);
        coConverter.registPersistentObj("WCMFLOWEMPLOY", FlowEmploy.class);

    }

}
