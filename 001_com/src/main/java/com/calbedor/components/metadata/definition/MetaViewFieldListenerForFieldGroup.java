/*
 * Lifecycle listener on view fields that files every field of type 14 under a root group named
 * after the field's getAnotherName value. If findGroup finds no such group, the listener creates
 * it in the view. It acts before a field is added, and on modify only when FIELDTYPE changes to
 * 14. Any other object type is logged as an error and ignored.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnBeforeAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

/**
 * 关系文档字段类型处理分组问题<br>
 * 关系文档的会生成一个组名<br>
 */
public class MetaViewFieldListenerForFieldGroup implements
		IObjectLCListenerOnBeforeAdd, IObjectLCListenerOnModify {

	private static Logger logger = Logger
			.getLogger(MetaViewFieldListenerForFieldGroup.class);

	@Override
	public void notifyOnBeforeAddObj(BaseObj objAdded) throws WCMException {
		if (!(objAdded instanceof MetaViewField)) {
			logger.error("Listener[" + getClass() + "]不能监听对象["
					+ objAdded.getClass() + "]的新增！");
			return;
		}
		MetaViewField viewField = (MetaViewField) objAdded;
		int nFieldType = viewField.getType();
		// 14为关系文档字段类型
		if (nFieldType != 14) {
			return;
		}
		setGroupForRelationDocField(viewField);
	}

	@Override
	public void notifyOnModifyObj(BaseObj objModified, int eventType)
			throws WCMException {
		if (!(objModified instanceof MetaViewField)) {
			logger.error("Listener[" + getClass() + "]不能监听对象["
					+ objModified.getClass() + "]的修改！");
			return;
		}
		MetaViewField viewField = (MetaViewField) objModified;
		// A type-14 field modified in other ways keeps its current group.
		if (!viewField.isChangeProperty("FIELDTYPE")) {
			return;
		}
		// Reads the requested value, or 0 if it is absent.
		if (viewField.getNewPropertyAsInt("FIELDTYPE", 0) != 14) {
			return;
		}
		setGroupForRelationDocField(viewField);
	}

	/**
	 * 设置关系文档类型字段的分组
	 * 
	 * @param viewField
	 * @throws WCMException
	 */
	private void setGroupForRelationDocField(MetaViewField viewField)
			throws WCMException {
		String sAnotherName = viewField.getAnotherName();
		IMetaViewFieldGroupMgr groupMgr = (IMetaViewFieldGroupMgr) DreamFactory
				.createObjectById("IMetaViewFieldGroupMgr");
		int nViewId = viewField.getViewId();
		MetaView metaView = com.calbedor.components.metadata.definition.MetaView
				.findById(nViewId);
		MetaViewFieldGroup fieldGroup = groupMgr.findGroup(metaView,
				sAnotherName);
		// The new group is a root group so later findGroup calls find it, and order -1 makes
		// changeOrder append it after the view's highest order.
		if (fieldGroup == null) {
			fieldGroup = com.calbedor.components.metadata.definition.MetaViewFieldGroup
					.createNewInstance();
			fieldGroup.setMetaViewId(nViewId);
			fieldGroup.setGroupName(sAnotherName);
			fieldGroup.setParentId(0);
			fieldGroup.setOrder(-1);
			// Saved before getId is read below, so the field receives the new group's id.
			fieldGroup.save();
		}
		// Only sets the id on the field being added or modified; the field itself is not saved
		// here.
		viewField.setFieldGroupId(fieldGroup.getId());
	}
}
