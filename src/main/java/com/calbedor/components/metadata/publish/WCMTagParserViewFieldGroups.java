/*
 * Lists the child field groups of a metadata view for a list tag. makeCurrView fixes the view, and
 * possibly a parent group, from the ViewId attribute or the upper host, and stores both in fields
 * so later calls on the same instance reuse them; isValidate and findObjects both call it.
 * findObjects takes the parent id from the upper group, ParentName or ParentId, queries the groups
 * with that ParentId and, with HIDEEMPTYGROUP, drops groups that hideTheGroup finds empty through
 * a direct SQL count.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaViewFieldGroupMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
import com.calbedor.components.metadata.definition.MetaViewFieldGroups;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 视图字段组列表置标解析器
 * 可指定参数 1: ParentId(父ID) 2: ParentName(父名称) 3: HIDEEMPTYGROUP
 * 是否隐藏空字段组 <br>
 * 上层发布对象为字段组时，以该字段组为父字段组
 * 
 */
public class WCMTagParserViewFieldGroups extends BaseTagParser4List {

	/**
	 * The group manager is obtained from the object factory once per parser instance.
	 */
	public WCMTagParserViewFieldGroups() {
		m_oFieldGroupMgr = ((IMetaViewFieldGroupMgr) DreamFactory
				.createObjectById("IMetaViewFieldGroupMgr"));
	}

	/**
	 * 获取有效的子字段组
	 */
	protected CMSBaseObjs findObjects(PublishTagContext context)
			throws WCMException {
		makeCurrView(context);
		// 获取parentId
		int iCurrParentId = 0;
		// A parent group taken from the upper host takes precedence over ParentName and ParentId.
		if (this.m_oViewFieldGroup == null) {
			String sCurrParentName = context.getAttributeTrim("ParentName");
			// ParentName, trimmed, is looked up within the current view; if no group matches, the
			// parent id stays 0 and groups whose ParentId is 0 are listed.
			if ((sCurrParentName != null) && (sCurrParentName.length() > 0)) {
				MetaViewFieldGroup oCurrParentGroup = this.m_oFieldGroupMgr
						.findGroup(this.m_oCurrView, sCurrParentName);

				if (oCurrParentGroup != null)
					iCurrParentId = oCurrParentGroup.getId();
			} else {
				// ParentId is read only when ParentName is absent or empty, and defaults to 0.
				iCurrParentId = context.getAttribute("ParentId", 0);
			}
		} else {
			iCurrParentId = this.m_oViewFieldGroup.getId();
		}

		// 找出当前父ID所属视图字段组的子视图字段组
		WCMFilter oFilter = new WCMFilter("", "ParentId=?", "");
		oFilter.addSearchValues(iCurrParentId);
		MetaViewFieldGroups groups = m_oFieldGroupMgr.queryGroupsForView(null,
				m_oCurrView, oFilter);

		// HIDEEMPTYGROUP为true时，移除没有字段的字段组
		boolean bHideEmptyGroup = context.getAttribute("HIDEEMPTYGROUP", false);
		if (bHideEmptyGroup && groups != null && !groups.isEmpty()) {
			// Iterates backward so removing an element does not shift indices still to be visited.
			for (int i = groups.size() - 1; i >= 0; i--) {
				MetaViewFieldGroup oFieldGroup = (MetaViewFieldGroup) groups
						.getAt(i);
				if (hideTheGroup(oFieldGroup)) {
					groups.remove(oFieldGroup, false);
				}
			}
		}
		return groups;
	}

	/**
	 * 字段组及其直接子字段组下没有任何字段时，隐藏该字段组
	 * 
	 * @param target
	 * @return 是否隐藏
	 */
	private boolean hideTheGroup(MetaViewFieldGroup target) {
		// A null group counts as empty and is hidden.
		if (target == null) {
			return true;
		}
		DBManager dbpm = DBManager.getDBManager();
		Connection dbc = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Counts fields of the group's view assigned to the group itself or to any group whose
		// PARENTID is this group; deeper descendants are not counted. Example: group 7 with no
		// fields of its own and a child group holding 2 fields counts 2, so it stays visible.
		String sql = "select count(VIEWFIELDINFOID) from XWCMVIEWFIELDINFO where VIEWID=? and (FIELDGROUPID=? or FIELDGROUPID in( select METAVIEWFIELDGROUPID from XWCMMETAVIEWFIELDGROUP where PARENTID = ?))";
		boolean bHide = false;
		try {
			dbc = dbpm.getConnection();
			pstmt = dbc.prepareStatement(sql);
			pstmt.setInt(1, target.getMetaViewId());
			pstmt.setInt(2, target.getId());
			pstmt.setInt(3, target.getId());
			rs = pstmt.executeQuery();
			// 如果一个字段都不包括
			if (rs.next()) {
				if (rs.getInt(1) == 0) {
					bHide = true;
				}
			}
		} catch (Exception e) {
			// Any exception returns false, so the group is shown; the finally block still releases
			// resources.
			return bHide;
		} finally {
			// Each resource is closed separately and close errors are ignored; the connection is
			// handed back to the manager rather than closed.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			}
			if (dbc != null) {
				dbpm.freeConnection(dbc);
			}
		}
		return bHide;
	}

	@Override
	protected boolean isValidate(PublishTagContext context) throws WCMException {
		makeCurrView(context);
		return true;
	}

	/**
	 * 确定当前发布的视图
	 * 
	 * @param context
	 * @throws WCMException
	 */
	private void makeCurrView(PublishTagContext context) throws WCMException {
		// Once a view is set, later calls on this instance reuse it.
		if (null != this.m_oCurrView) {
			return;
		}
		// A positive ViewId overrides the upper host and must name an existing view.
		int iViewId = context.getAttribute("ViewId", 0);
		if (iViewId > 0) {
			this.m_oCurrView = MetaView.findById(iViewId);
			if (m_oCurrView == null) {
				throw new WCMException(I18NMessage.get(WCMTagParserViewFieldGroups.class,"WCMTagParserViewFieldGroups.label1","指定的视图不存在！Id=") + iViewId); //$NON-NLS-1$
			}
			return;
		}

		// Upper hosts of any kind not checked below leave the view null without an error.
		CMSObj oObj;
		oObj = context.getUpperHost().getSubstance();
		if (oObj instanceof Channel) {
			this.m_oCurrView = ((IMetaViewEmployerMgr) DreamFactory
					.createObjectById("IMetaViewEmployerMgr"))
					.getViewOfEmployer((Channel) oObj);
			if (this.m_oCurrView == null)
				throw new WCMException(
						CMyString
								.format(
										I18NMessage.get(WCMTagParserViewFieldGroups.class,"WCMTagParserViewFieldGroups.label2","当前发布栏目[{0}]上没有配置视图"),
										new Object[] { oObj }));
		} else if (oObj instanceof MetaView) {
			this.m_oCurrView = ((MetaView) oObj);
			return;
		} else if (oObj instanceof MetaViewFieldGroup) {
			this.m_oViewFieldGroup = ((MetaViewFieldGroup) oObj);
			this.m_oCurrView = MetaView
					.findById(this.m_oViewFieldGroup.getMetaViewId());
			return;
		} else if (oObj instanceof MetaViewData) {
			this.m_oCurrView = ((MetaViewData) oObj).getMetaView();
			return;
		} else if (oObj instanceof Document) {
			// A document's DocKind property is used as the view id, 0 when absent.
			this.m_oCurrView = MetaView.findById(((Document) oObj).getPropertyAsInt(
					"DocKind", 0));
			return;
		}
	}

	private MetaView m_oCurrView = null;
	private MetaViewFieldGroup m_oViewFieldGroup = null;
	private IMetaViewFieldGroupMgr m_oFieldGroupMgr = null;
}
