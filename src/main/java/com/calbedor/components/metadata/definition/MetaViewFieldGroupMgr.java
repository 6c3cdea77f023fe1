/*
 * Provides queries and a delete for view field groups. It lists top-level groups as parent
 * candidates, lists all groups of a view in GroupOrder order, lists the fields of one group, finds
 * a top-level group by name, and lists direct children. Each query builds a WCMFilter whose values
 * must be added in the same order as its ? placeholders. Deleting a group moves its fields to
 * group id 0.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class MetaViewFieldGroupMgr implements	IMetaViewFieldGroupMgr {

	/**
	 * Used only by delete, to read every field of the group's view.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;
	
	/**
	 * Parent id that marks a top-level group.
	 */
	public static final int GROUPID_NUM = 0;
	public MetaViewFieldGroupMgr(){
		
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
	}
	/**
	 * 查询某个视图的字段按照分组分组后的结果,用于编辑时,选择父分组的下拉列表
	* @param cuser 当前用户
	* @param nViewId 视图ID
	* @param oGroup 与其有关系的分组节点(如果是修改,则不能选择自己)
	* @return 
	 */
	public MetaViewFieldGroups queryGroupsForSelectParent(User cuser,MetaViewFieldGroup oGroup,int nViewId)throws WCMException{
		
		int nGroupId = 0;
		if(oGroup!=null)
			nGroupId = oGroup.getId();
		
		WCMFilter filter = new WCMFilter("","","GroupOrder ASC");
		String sWhere = "PARENTID="+GROUPID_NUM +" AND METAVIEWID=?";
		filter.addSearchValues(nViewId);			
		// A group with a positive id is excluded, so it cannot be chosen as its own parent; a null
		// group excludes nothing.
		if(nGroupId>0){
			sWhere += " AND METAVIEWFIELDGROUPID !=?";
			filter.addSearchValues(nGroupId);
		}
		filter.setWhere(sWhere);
		MetaViewFieldGroups groups = MetaViewFieldGroups.openWCMObjs(cuser, filter);
		return groups;
	}


	public MetaViewFieldGroups queryGroupsForView(User cuser,MetaView view,
			WCMFilter filter) throws WCMException {
		if (view == null)
			throw new WCMException(I18NMessage.get(
					MetaViewFieldGroupMgr.class,"MetaViewFieldGroupMgr.label1","视图对象为空，无法获取其分组！"));

		int nViewId = view.getId();
		WCMFilter wcmFilter = new WCMFilter("", "METAVIEWID=?",
				"GroupOrder ASC");
		wcmFilter.addSearchValues(nViewId);
		// The caller's filter is merged onto the view condition, so results always stay within
		// this view.
		if (filter != null)
			wcmFilter.mergeWith(filter);

		MetaViewFieldGroups groups = MetaViewFieldGroups.openWCMObjs(cuser,
				wcmFilter);
		return groups;
	}
	
	public MetaViewFields queryViewFieldsByViewAndGroup(User cuser, MetaView view, MetaViewFieldGroup group)throws WCMException{
		if (view == null)
			throw new WCMException(I18NMessage.get(
					MetaViewFieldGroupMgr.class,"MetaViewFieldGroupMgr.label2","视图对象为空，无法获取其字段集合！"));
		
		if(group == null)
			throw new WCMException(I18NMessage.get(MetaViewFieldGroupMgr.class,"MetaViewFieldGroupMgr.label3","字段分组对象为空，无法获取其下的字段集合！"));
		
		// Fields come back with the highest FIELDORDER first.
		WCMFilter filter = new WCMFilter("","VIEWID=? AND FIELDGROUPID=?","FIELDORDER desc");
		filter.addSearchValues(view.getId());
		filter.addSearchValues(group.getId());
		MetaViewFields fields = MetaViewFields.openWCMObjs(cuser, filter);
		return fields;
	}

	
	/**
	 * oMetaView must be non-null, because its id is read without a check.
	 */
	public MetaViewFieldGroup findGroup(MetaView oMetaView,String sGroupName)throws WCMException{
		/*
		 * 仅仅判断ParentId是0的group
		 */
		WCMFilter filter = new WCMFilter("","ParentId=0 and MetaViewId=? and GroupName=?","");
		filter.addSearchValues(oMetaView.getId());
		filter.addSearchValues(sGroupName);
		MetaViewFieldGroups fieldGroups = MetaViewFieldGroups.openWCMObjs(null, filter);
		// When several top-level groups share the name, only the first one opened is returned.
		if(fieldGroups.isEmpty())
			return null;
		else
			return (MetaViewFieldGroup)fieldGroups.getAt(0);
	}
	
	public MetaViewFieldGroups queryChildGroups(MetaView oMetaView,
			MetaViewFieldGroup oGroup) throws WCMException {
		// Returns only direct children, and the filter sets no sort order.
		WCMFilter filter = new WCMFilter("","MetaViewId=? and ParentId=?","");
		filter.addSearchValues(oMetaView.getId());
		filter.addSearchValues(oGroup.getId());
		MetaViewFieldGroups fieldGroups = MetaViewFieldGroups.openWCMObjs(null, filter);
		return fieldGroups;
	}
	
	public void delete(User cuser, MetaViewFieldGroup oGroup) throws WCMException {
		// The group id and the view's full field list are both read before the group row is
		// deleted.
		int nGroupId = oGroup.getId();
		MetaView oMetaView = MetaView.findById(oGroup.getMetaViewId());
		MetaViewFields oViewFields = m_oMetaDataDefMgr.getViewFields(cuser, oMetaView, null);
		oGroup.delete(cuser);
		int nSize = oViewFields.size();
		for(int i=0;i<nSize;i++){
			MetaViewField oViewField = (MetaViewField)oViewFields.getAt(i);
			// Null entries in the field collection are skipped.
			if(oViewField==null)continue;
			int nFieldGroupId = oViewField.getPropertyAsInt("FIELDGROUPID", 0);
			// Each field pointing at the deleted group is set to group 0 and saved on its own with
			// the given user.
			if(nFieldGroupId==nGroupId){
				oViewField.setProperty("FIELDGROUPID", 0L);
				oViewField.save(cuser);
			}
		}
	}

}
