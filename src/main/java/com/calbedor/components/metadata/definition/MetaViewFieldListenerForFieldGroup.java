/*
 * Listens for view field events so that each field added as type 14, or changed to type 14, is
 * placed in a top-level field group named after the field's another name. The before-add hook
 * handles new fields and the modify hook handles a FIELDTYPE change. Both call
 * setGroupForRelationDocField, which finds or creates the group and puts its id on the field.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnBeforeAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

/**
 * 监听视图字段的新增、修改事件
 */
public class MetaViewFieldListenerForFieldGroup implements
		IObjectLCListenerOnBeforeAdd, IObjectLCListenerOnModify {

	private static Logger logger = Logger
			.getLogger(MetaViewFieldListenerForFieldGroup.class);

	public void notifyOnBeforeAddObj(BaseObj oBaseObj) throws WCMException {
		// Any other object type is logged as an error and ignored, not thrown.
		if (!(oBaseObj instanceof MetaViewField)) {
			logger.error("Listener[" + this.getClass() + "]不能监听对象[" + oBaseObj.getClass() + "]的新增！");
			return;
		}
		MetaViewField oViewField = (MetaViewField) oBaseObj;
		int nFieldType = oViewField.getType();
		if (nFieldType != 14) {
			return;
		}
		// 为相关文档字段设置分组
		setGroupForRelationDocField(oViewField);
	}

	public void notifyOnModifyObj(BaseObj oBaseObj, int nEventType) throws WCMException {
		if (!(oBaseObj instanceof MetaViewField)) {
			logger.error("Listener[" + this.getClass() + "]不能监听对象[" + oBaseObj.getClass() + "]的修改！");
			return;
		}
		MetaViewField oViewField = (MetaViewField) oBaseObj;
		// A field that was already type 14 and stays so is left alone; only a change of FIELDTYPE
		// to 14 triggers grouping.
		if (oViewField.isChangeProperty("FIELDTYPE")
				&& oViewField.getNewPropertyAsInt("FIELDTYPE", 0) == 14) {
			// 如果为相关文档字段，直接设置分组
			setGroupForRelationDocField(oViewField);
			return;
		}
	}

	/**
	 * 设置相关文档字段的分组
	 */
	private void setGroupForRelationDocField(MetaViewField oViewField)
			throws WCMException {
		String sGroupname = oViewField.getAnotherName();
		// 如果分组不存在，就在这里创建。
		IMetaViewFieldGroupMgr oMetaViewFieldGroupMgr = (IMetaViewFieldGroupMgr) DreamFactory
				.createObjectById("IMetaViewFieldGroupMgr");
		int iViewId = oViewField.getViewId();
		// findGroup searches only groups with parent 0, so a nested group with the same name is
		// never reused.
		MetaViewFieldGroup oMetaViewFieldGroup = oMetaViewFieldGroupMgr
				.findGroup(MetaView.findById(iViewId), sGroupname);
		if (oMetaViewFieldGroup == null) {
			// 新建分组
			oMetaViewFieldGroup = MetaViewFieldGroup.createNewInstance();
			oMetaViewFieldGroup.setMetaViewId(iViewId);
			oMetaViewFieldGroup.setGroupName(sGroupname);
			oMetaViewFieldGroup.setParentId(0);
			// Order -1 makes the group's validation append it after the view's highest order, for
			// example 4 when the max is 3.
			oMetaViewFieldGroup.setOrder(-1);
			oMetaViewFieldGroup.save();
		}
		// The group id is only set on the field object here; this listener never saves the field.
		oViewField.setFieldGroupId(oMetaViewFieldGroup.getId());
	}

}
