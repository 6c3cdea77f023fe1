/*
 * Manager for field groups. Each query builds a WCMFilter whose ? marks are bound by
 * addSearchValues in call order, then opens a MetaViewFieldGroups or MetaViewFields collection.
 * Deleting a group also moves every view field that pointed at it back to group 0. It does this
 * using the view's field list from an IMetaDataDefMgr obtained from DreamFactory when the manager
 * is built.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class MetaViewFieldGroupMgr implements IMetaViewFieldGroupMgr {

	/**
	 * Used only by delete, to list the fields of the group's view.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;

	/**
	 * Default returned for a field that has no FIELDGROUPID value.
	 */
	public static final int GROUPID_NUM = 0;
	public MetaViewFieldGroupMgr() {
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory
				.createObjectById("IMetaDataDefMgr");
	}

	/**
	 * group为null则查询当前视图下所有的顶级分组，否则查询除了自己和子孙分组之外的所有顶级分组
	 */
	@Override
	public MetaViewFieldGroups queryGroupsForSelectParent(User _currUser,
			MetaViewFieldGroup group,int _nMetaviewId) throws WCMException {
		// Stays 0 when group is null, which skips the exclusion clause. Only the group itself is
		// left out, and PARENTID=0 keeps the results to top-level groups.
		int nCurrGroupId = 0;
		if (group != null) {
			nCurrGroupId = group.getId();
		}
		WCMFilter filter = new WCMFilter("", "", "GroupOrder ASC");
		String sWhere = "PARENTID=0 AND METAVIEWID=?";
		filter.addSearchValues(_nMetaviewId);
		if (nCurrGroupId > 0) {
			sWhere += " AND METAVIEWFIELDGROUPID !=?";
			filter.addSearchValues(nCurrGroupId);
		}
		filter.setWhere(sWhere);
		return MetaViewFieldGroups.openWCMObjs(_currUser, filter);
	}

	@Override
	public MetaViewFieldGroups queryGroupsForView(User user,
			MetaView metaView, WCMFilter _oFilter)
			throws WCMException {
		if (metaView == null) {
			throw new WCMException(I18NMessage.get(MetaViewFieldGroupMgr.class, "MetaViewFieldGroupMgr.label1", "视图对象为空，无法获取其分组！"));
		}
		int nMetaViewId = metaView.getId();
		WCMFilter filter = new WCMFilter("", "METAVIEWID=?", "GroupOrder ASC");
		filter.addSearchValues(nMetaViewId);
		// Caller conditions are merged into the base view filter; with null, all groups of the
		// view come back in GroupOrder order.
		if (_oFilter != null){
			filter.mergeWith(_oFilter);
		}
		return MetaViewFieldGroups.openWCMObjs(user, filter);
	}

	@Override
	public MetaViewFields queryViewFieldsByViewAndGroup(User user,
			MetaView metaView, MetaViewFieldGroup group)
			throws WCMException {
		if (metaView == null) {
			throw new WCMException(I18NMessage.get(MetaViewFieldGroupMgr.class, "MetaViewFieldGroupMgr.label2", "视图对象为空，无法获取其字段集合！"));
		}
		if (group == null) {
			throw new WCMException(I18NMessage.get(MetaViewFieldGroupMgr.class, "MetaViewFieldGroupMgr.label3", "字段分组对象为空，无法获取其下的字段集合！"));
		}
		// Fields are ordered by FIELDORDER descending, unlike groups, which are ascending.
		WCMFilter filter = new WCMFilter("", "VIEWID=? AND FIELDGROUPID=?", "FIELDORDER desc");
		filter.addSearchValues(metaView.getId());
		filter.addSearchValues(group.getId());
		MetaViewFields fields = MetaViewFields.openWCMObjs(user, filter);
		return fields;
	}

	/**
	 * 查找同一个视图下，满足指定名称的分组（根分组）
	 * @param _oView
	 * @param _sGroupName
	 * @return
	 * @throws WCMException
	 */
	@Override
	public MetaViewFieldGroup findGroup(MetaView _oView, String _sGroupName) throws WCMException {
		// Only root groups match; with no order clause, which of several same-named groups comes
		// first is left to the database.
		WCMFilter filter = new WCMFilter("", "ParentId=0 and MetaViewId=? and GroupName=?", "");
		filter.addSearchValues(_oView.getId());
		filter.addSearchValues(_sGroupName);
		MetaViewFieldGroups groups = MetaViewFieldGroups.openWCMObjs(null, filter);
		if(groups.isEmpty()){
			return null;
		}
		return (MetaViewFieldGroup) groups.getAt(0);
	}

	/**
	 * 查找子分组
	 * @param view
	 * @param _group
	 * @return
	 * @throws WCMException
	 */
	@Override
	public MetaViewFieldGroups queryChildGroups(MetaView view,
			MetaViewFieldGroup _group) throws WCMException {
		// Returns direct children only, one level deep, in no set order.
		WCMFilter filter = new WCMFilter("", "MetaViewId=? and ParentId=?", "");
		filter.addSearchValues(view.getId());
		filter.addSearchValues(_group.getId());
		MetaViewFieldGroups groups = MetaViewFieldGroups.openWCMObjs(null, filter);
		return groups;
	}

	@Override
	public void delete(User user, MetaViewFieldGroup metaViewFieldGroup) throws WCMException {
		int nGroupId = metaViewFieldGroup.getId();
		int nViewId = metaViewFieldGroup.getMetaViewId();
		MetaView oMetaView = MetaView.findById(nViewId);
		// The field list is read before the group is deleted; the loop then compares each field's
		// FIELDGROUPID with the id saved above.
		MetaViewFields oMetaViewFields = m_oMetaDataDefMgr.getViewFields(user, oMetaView, null);
		
		//删除自己
		metaViewFieldGroup.delete(user);
		
		int nSize = oMetaViewFields.size();
		for(int i = 0;i < nSize;i++){
			MetaViewField oMetaViewField = (MetaViewField)oMetaViewFields.getAt(i);
			if(oMetaViewField != null && oMetaViewField.getPropertyAsInt("FIELDGROUPID", GROUPID_NUM) == nGroupId){
				//将该字段的分组置为默认分组
				oMetaViewField.setProperty("FIELDGROUPID", 0L);
				oMetaViewField.save(user);
			}
		}
	}
}
