/*
 * Tag parser that lists the view fields of one view field group. findObjects takes the group from
 * the enclosing tag's host object, loads the view that the group belongs to, and asks the field
 * group manager for that view's fields within that group. isValidate accepts every context, so an
 * unsuitable host is rejected only when findObjects runs.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.metadata.definition.IMetaViewFieldGroupMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * <PRE>
 * 列出视图字段分组下的视图字段，只能在MetaViewFieldGroup的上下文中使用
 * </PRE>
 */
public class WCMTagParserViewFieldsForViewGroup extends BaseTagParser4List {

	/**
	 * Obtained from the object factory once per parser instance and used only by findObjects.
	 */
	private IMetaViewFieldGroupMgr m_oFieldGroupMgr = null;

	public WCMTagParserViewFieldsForViewGroup() {
		m_oFieldGroupMgr = (IMetaViewFieldGroupMgr) DreamFactory
				.createObjectById("IMetaViewFieldGroupMgr");
	}

	@Override
	protected boolean isValidate(PublishTagContext context) throws WCMException {
		return true;
	}

	@Override
	protected CMSBaseObjs findObjects(PublishTagContext context)
			throws WCMException {
		CMSObj obj = context.getUpperHost().getSubstance();
		if (!(obj instanceof MetaViewFieldGroup)) {
			throw new WCMException(I18NMessage.get(
					WCMTagParserViewFieldsForViewGroup.class,
					"WCMTagParserViewFieldsForViewGroup.label1",
					"使用场景正确，该置标只能在MetaViewFieldGroup的上下文环境中使用！"));
		}
		MetaViewFieldGroup oGroup = (MetaViewFieldGroup)obj;
		int nMetaViewId = oGroup.getMetaViewId();
		// The group stores only the view ID; an ID that no longer resolves raises an error naming
		// it instead of querying with a null view.
		MetaView oView = MetaView.findById(nMetaViewId);
		if (oView==null) {
			throw new WCMException(I18NMessage.get(
					WCMTagParserViewFieldsForViewGroup.class,
					"WCMTagParserViewFieldsForViewGroup.label2",
					"ID为【")+nMetaViewId+
					I18NMessage.get(
							WCMTagParserViewFieldsForViewGroup.class,
							"WCMTagParserViewFieldsForViewGroup.label3",
					"】的视图为空！"));
		}
		CMSBaseObjs oViewFields = m_oFieldGroupMgr
				.queryViewFieldsByViewAndGroup(null, oView, oGroup);
		return oViewFields;
	}
}
