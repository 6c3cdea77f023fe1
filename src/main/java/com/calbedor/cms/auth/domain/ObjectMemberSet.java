/*
 * Saves the access-control entries set on a top right host and pushes them down the host's tree of
 * children by one or more propagation modes. save() checks that the user may set rights. For each
 * non-zero mode in the array it flattens the current entry list into int[]{memberType, memberId,
 * visible, doOperation} rows and applies them recursively to every descendant, collecting per-host
 * failures in a Reports. Only after all modes have run are the top host's own entries saved and
 * its dropped entries removed. The mode being run is kept in a field that both helpers branch on,
 * so they depend on the loop in save() having set it.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ObjectMemberSet {
	/** 导入模式，不传递 */
	public static final int IMPART_MODE_NODE = 0;
	/** 导入模式，新增 */
	public static final int IMPART_MODE_ADD = 1;
	/** 导入模式，替换 */
	public static final int IMPART_MODE_MODIFY = 2;
	/** 导入模式，删除 */
	public static final int IMPART_MODE_DELETE = 3;
	/** 导入模式，同步 */
	public static final int IMPART_MODE_ALL = 4;

	/** 继承标识 */
	private int m_nImpartMode = IMPART_MODE_NODE;
	/** 继承标识列表 */
	private int[] m_pImpartMode = null;

	/** 当前操作用户 */
	private User m_currLoginUser = null;

	/** 顶级访问控制宿主 */
	private IRightHost m_oTopRightHost = null;

	/** 基于顶级宿主和顶级宿主的单独权限集合列表的访问控制设置列表 */
	private List m_arCurrObjectMembersList = null;

	private Logger logger = Logger
			.getLogger(ObjectMemberSet.class);

	/**
	 * Keeps the given references as they are; nothing is validated or copied here.
	 */
	public ObjectMemberSet(User currLoginUser,
			IRightHost topRightHost, List currObjectMembersList, int[] ImpartModes) {
		super();

		this.m_currLoginUser = currLoginUser;

		this.m_oTopRightHost = topRightHost;
		this.m_arCurrObjectMembersList = currObjectMembersList;
		this.m_pImpartMode = ImpartModes;
	}

	/**
	 * 保存访问控制权限设置
	 * @return 是否成功 
	 */
	public boolean save() throws WCMException {
		// Throws when the user may not set rights on the top host, so nothing is propagated or
		// saved.
		m_oTopRightHost.validateCanDoSetRight(m_currLoginUser);

    Reports moReports = new Reports("访问控制设置");
		ArrayList impartObjectMembers = null;
		// Example: modes {1, 2} first add the new entries to all descendants, then apply changed
		// flags in a second pass over the same tree.
		for (int i = 0; i < m_pImpartMode.length; i++) {
			m_nImpartMode = m_pImpartMode[i];
			if (m_nImpartMode != IMPART_MODE_NODE) {
				impartObjectMembers = makeImpartObjectMembers();

				impartObjectMembers(m_oTopRightHost, impartObjectMembers,
						moReports);
			}
		}
		// Runs last because delete mode finds removed entries by reading the top host's stored
		// entries that are missing from the list; saving first would already have deleted them and
		// left no rows to propagate.
		saveObjectMembersOfTopHost();

		// Child failures do not stop the walk; they are reported together, and only after the top
		// host has been written.
		if (moReports.getFailedReporter() != null
				&& !moReports.getFailedReporter().isEmpty()) {
			throw new WCMException("同步设置子栏目访问控制失败！\n"
          + moReports.toString());
		}
		return true;
	}

	/**
	 * 继承权限
	 */
	private void impartObjectMembers(IRightHost currRightHost,
			ArrayList parentObjectMembers, Reports reports) throws WCMException {
		// Recursion happens through saveRightOfChildNode, which calls back here for each child
		// with the same rows taken from the top host.
		IRightHost[] oChildrenRoleObjs = currRightHost.getChildren();
		if (oChildrenRoleObjs == null || oChildrenRoleObjs.length == 0)
			return;
		for (IRightHost oChildrenRoleObj : oChildrenRoleObjs) {
			if (oChildrenRoleObj == null) {
				continue;
			}
			saveRightOfChildNode(parentObjectMembers, oChildrenRoleObj, reports);
		}
	}

	/**
	 * 保存子节点权限
	 * @return 是否成功 
	 */
	private boolean saveRightOfChildNode(ArrayList parentObjectMembers,
			IRightHost myCurrRightHost, Reports reports) throws WCMException {

		logger.debug(myCurrRightHost.getInfo() + " impart objectMembers...");

		// A child the user may not configure is reported and skipped, and its subtree is not
		// visited, because descending happens at the end of the method.
		try {
			// 验证是否有权限设置访问控制
			myCurrRightHost.validateCanDoSetRight(m_currLoginUser);
		} catch (Exception e) {
      reports.addFailedReport("没有权限给[" + myCurrRightHost.getInfo()
          + "]传递访问控制设置.",
          null);
			return false;
		}

		switch (m_nImpartMode) {
		// 新增、替换、删除
		case IMPART_MODE_ADD:
		case IMPART_MODE_MODIFY:
		case IMPART_MODE_DELETE:
			// With no rows there is nothing to add, change or delete, so this child and its
			// subtree are left untouched.
			if (parentObjectMembers == null || parentObjectMembers.isEmpty()) {
				return true;
			}
			break;
		// 同步
		case IMPART_MODE_ALL:
			// Sync with no rows clears the child: an empty id array excludes nothing, so every
			// entry on the child is removed, and the walk continues so the whole subtree is
			// cleared.
			if (parentObjectMembers == null || parentObjectMembers.isEmpty()) {
				ObjectMembers objectMembers = getDeleteObjectMembersOfHost(
						m_currLoginUser, myCurrRightHost.getSubstance(),
						new int[0]);
				objectMembers.removeAll(true);
				impartObjectMembers(myCurrRightHost, parentObjectMembers,
						reports);

				return true;
			}
			break;
		default:
			// An unknown mode changes neither the child nor its descendants.
			return false;
		}

		logger.debug(myCurrRightHost.getInfo() + " impart objectMember for!");

		// 保存目标对象的权限
		int nObjType = myCurrRightHost.getType();
		int nObjId = myCurrRightHost.getId();
		int nOprType; // 操作者类型
		int nOprId; // 操作者Id
		boolean bVisible; // 是否可见
		boolean bDoOperation; // 是否可操作

		// For sync, slot i gets the id of the child entry matched or created for row i; any id
		// left here is kept by the cleanup after the loop.
		int[] arMemberIds = new int[parentObjectMembers.size()];

		for (int i = 0; i < parentObjectMembers.size(); i++) {
			int[] parentObjectMember = (int[]) parentObjectMembers.get(i);

			nOprType = parentObjectMember[0];
			nOprId = parentObjectMember[1];
			// Rows carry flags as ints, and only the value 1 counts as true.
			bVisible = parentObjectMember[2] == 1;
			bDoOperation = parentObjectMember[3] == 1;

			ObjectMember childObjectMember = ObjectMember.findByMemberObj(
					nOprType, nOprId, nObjType, nObjId);
			boolean isNew = false;
			try {
				switch (m_nImpartMode) {
				// 新增、同步
				case IMPART_MODE_ALL:
				case IMPART_MODE_ADD:
					// Add and sync create a missing entry, or update an existing one whose flags
					// differ; locked entries are reported and left as they are.
					isNew = childObjectMember == null;
					if (childObjectMember == null) {
						childObjectMember = ObjectMember.createNewInstance();
						childObjectMember.setMember(nOprType, nOprId);
						childObjectMember.setObj(nObjType, nObjId);
					} else {
						// Recorded before the lock and no-change checks, so sync keeps locked and
						// unchanged entries instead of deleting them.
						arMemberIds[i] = childObjectMember.getId();
						// 锁定权限不能修改
						if (!childObjectMember.canEdit(m_currLoginUser)) {
              reports.addFailedReport(I18NMessage.get(NewRightSet.class,
                  "NewRightSet.label7",
                  "权限被锁定，不能修改！[ObjType=") + nObjType + ", ObjId=" + nObjId
                  + ", OprType=" + nOprType + ", OprId="
                  + nOprId + "] ",
                  null);
							break;
						}

						// 如果没变
						if (childObjectMember.isVisible() == bVisible
								&& childObjectMember.isDoOperation() == bDoOperation)
							break;
					}

					childObjectMember.setVisible(bVisible);
					childObjectMember.setDoOperation(bDoOperation);
					logger.debug(myCurrRightHost.getInfo()
							+ " impart right save right!"
							+ childObjectMember.isAddMode());
					childObjectMember.save(m_currLoginUser);
					logger.debug(myCurrRightHost.getInfo()
							+ " impart right save right!"
							+ childObjectMember.getId());
					// A new entry's id is known only after save(), so it is recorded here.
					if (isNew) {
						arMemberIds[i] = childObjectMember.getId();
					}
					break;
				// 替换
				case IMPART_MODE_MODIFY:
					logger.debug("modify right:" + childObjectMember);
					// 权限已经存在，可能需要改变属性
					if (childObjectMember != null
							&& (childObjectMember.isVisible() != bVisible || childObjectMember
									.isDoOperation() != bDoOperation)) {
						// 锁定权限不能修改
						if (!childObjectMember.canEdit(m_currLoginUser)) {
              reports.addFailedReport(I18NMessage.get(NewRightSet.class,
                  "NewRightSet.label7",
                  "权限被锁定，不能修改！[ObjType=") + nObjType + ", ObjId=" + nObjId
                  + ", OprType=" + nOprType + ", OprId="
                  + nOprId + "] ",
                  null);
							break;
						}
						childObjectMember.setVisible(bVisible);
						childObjectMember.setDoOperation(bDoOperation);
						childObjectMember.save(m_currLoginUser);
						logger.debug("modify right success!");
					}
					break;
				// 删除
				case IMPART_MODE_DELETE:
					// Delete ignores the row's flags and removes the member's entry on this child
					// if there is one.
					if (childObjectMember == null) {
						break;
					}
					// 锁定权限不能修改
					if (!childObjectMember.canEdit(m_currLoginUser)) {
            reports.addFailedReport(I18NMessage.get(NewRightSet.class,
                "NewRightSet.label7",
                "权限被锁定，不能修改！[ObjType=") + nObjType + ", ObjId=" + nObjId
                + ", OprType=" + nOprType + ", OprId="
                + nOprId + "] ",
                null);
						break;
					}
					childObjectMember.delete(m_currLoginUser);
					break;
				default:
					break;
				}
			} finally {
				// Runs even after a failure report or an exception from save(), releasing only a
				// lock held under the current user's name (compared ignoring case).
				if (childObjectMember != null
						&& childObjectMember.isLocked()
						&& childObjectMember.getLockerUserName()
								.equalsIgnoreCase(m_currLoginUser.getName())) {
					childObjectMember.unlock();
				}
			}
		}

		// Sync removes child entries not matched by any row: rows for members A and B, matched to
		// child ids 11 and 12, exclude 11 and 12, so an entry for member C on the child is
		// deleted.
		if (m_nImpartMode == IMPART_MODE_ALL) {
			ObjectMembers objectMembers = getDeleteObjectMembersOfHost(
					m_currLoginUser, myCurrRightHost.getSubstance(),
					arMemberIds);
			logger.debug(myCurrRightHost.getInfo()
					+ " impart right delete right!"
					+ objectMembers.getIdListAsString());
			objectMembers.removeAll(true);
		}

		// Descends with the parent's rows, so every level receives the top host's settings rather
		// than those of its own parent.
		impartObjectMembers(myCurrRightHost, parentObjectMembers, reports);
		return true;
	}

	/**
	 * 对 m_arCurrObjectMembersList进行纯化处理为数组列表
	 * 得到需要和子栏目同步的对象访问控制列表
	 * @exception WCMException
	 */
	private ArrayList makeImpartObjectMembers() throws WCMException {
		// Rows are int[4] {memberType, memberId, visible, doOperation}, with each flag 0 or 1.
		ArrayList impartObjectMembers = new ArrayList(
				m_arCurrObjectMembersList.size());

		int nObjectMembersCount = 0;
		ObjectMember currObjectMember = null;
		switch (m_nImpartMode) {
		// 新增访问控制
		case IMPART_MODE_ADD:
			nObjectMembersCount = m_arCurrObjectMembersList.size();
			for (int i = 0; i < nObjectMembersCount; i++) {
				currObjectMember = (ObjectMember) m_arCurrObjectMembersList
						.get(i);
				// Add mode propagates only new entries, using their current flag values.
				if (currObjectMember == null || !currObjectMember.isAddMode())
					continue;
				impartObjectMembers.add(new int[] {
						currObjectMember.getMemberType(),
						currObjectMember.getMemberId(),
						currObjectMember.getPropertyAsInt("VISIBLE", 0),
						currObjectMember.getPropertyAsInt("DOOPERATION", 0) });
			}
			break;
		// 替换访问控制
		case IMPART_MODE_MODIFY:
			nObjectMembersCount = m_arCurrObjectMembersList.size();
			for (int i = 0; i < nObjectMembersCount; i++) {
				currObjectMember = (ObjectMember) m_arCurrObjectMembersList
						.get(i);
				// Modify propagates only stored entries with a changed flag, taking the new value
				// for a changed flag and the stored value for the other. Example: VISIBLE changed
				// 0 to 1 with DOOPERATION stored as 1 gives {type, id, 1, 1}.
				if (currObjectMember == null || currObjectMember.isAddMode())
					continue;
				boolean bSetVisible = currObjectMember
						.isChangeProperty("VISIBLE");
				boolean bSetDoOperation = currObjectMember
						.isChangeProperty("DOOPERATION");
				if (bSetVisible || bSetDoOperation) {
					int nVisible = bSetVisible ? currObjectMember
							.getNewPropertyAsInt("VISIBLE", 0)
							: currObjectMember.getPropertyAsInt(
									"VISIBLE", 0);
					int nDoOperation = bSetDoOperation ? currObjectMember
							.getNewPropertyAsInt("DOOPERATION", 0)
							: currObjectMember.getPropertyAsInt(
									"DOOPERATION", 0);

					impartObjectMembers.add(new int[] {
							currObjectMember.getMemberType(),
							currObjectMember.getMemberId(), nVisible,
							nDoOperation });
				}
			}
			break;
		// 删除访问控制
		case IMPART_MODE_DELETE:
			// Delete rows are the top host's stored entries whose ids are not in the current list,
			// that is, entries the user removed; the flags are set to 0 and never read.
			ObjectMembers oDeletedObjectMembers = getDeleteObjectMembersOfHost(
					m_currLoginUser, m_oTopRightHost.getSubstance(),
					WCMObjHelper.toIdsString(m_arCurrObjectMembersList));
			for (int i = 0, nSize = oDeletedObjectMembers.size(); i < nSize; i++) {
				currObjectMember = (ObjectMember) oDeletedObjectMembers.getAt(i);
				if (currObjectMember == null)
					continue;
				impartObjectMembers.add(new int[] {
						currObjectMember.getMemberType(),
						currObjectMember.getMemberId(), 0, 0 });
			}
			break;
		// 同步访问控制
		case IMPART_MODE_ALL:
			// Sync propagates every non-null entry, new or stored, with pending values where a
			// flag changed.
			nObjectMembersCount = m_arCurrObjectMembersList.size();
			for (int i = 0; i < nObjectMembersCount; i++) {
				currObjectMember = (ObjectMember) m_arCurrObjectMembersList
						.get(i);
				if (currObjectMember == null)
					continue;
				boolean bSetVisible = currObjectMember
						.isChangeProperty("VISIBLE");
				boolean bSetDoOperation = currObjectMember
						.isChangeProperty("DOOPERATION");

				int nVisible = bSetVisible ? currObjectMember
						.getNewPropertyAsInt("VISIBLE", 0)
						: currObjectMember.getPropertyAsInt(
								"VISIBLE", 0);
				int nDoOperation = bSetDoOperation ? currObjectMember
						.getNewPropertyAsInt("DOOPERATION", 0)
						: currObjectMember.getPropertyAsInt(
								"DOOPERATION", 0);

				impartObjectMembers.add(new int[] {
						currObjectMember.getMemberType(),
						currObjectMember.getMemberId(), nVisible,
						nDoOperation });
			}
			break;
		default:
			break;
		}

		// The list is never null here; the check only guards debug logging.
		if (logger.isDebugEnabled() && impartObjectMembers != null) {
			int nSize = impartObjectMembers.size();
			for (int i = 0; i < nSize; i++) {
				int[] info = (int[]) impartObjectMembers.get(i);
				for (int j = 0; j < info.length; j++) {
					logger.debug(i + "." + j + ":" + info[j]);
				}
			}
		}

		return impartObjectMembers;
	}

	/**
	 * Splits comma-separated ids; an empty string leaves the array null, so no entry is excluded
	 * and every entry on the object is returned.
	 */
	private ObjectMembers getDeleteObjectMembersOfHost(User user,
			CMSObj DataObj, String strIds) throws WCMException {
		int[] arIds = null;
		if (!CMyString.isEmpty(strIds)) {
			arIds = CMyString.splitToInt(strIds, ",");
		}
		return getDeleteObjectMembersOfHost(user, DataObj, arIds);
	}

	/**
	 * 得到所有需要删除的ObjectMembers
	 */
	private ObjectMembers getDeleteObjectMembersOfHost(User user,
			CMSObj DataObj, int[] arMemberIds) throws WCMException {
		// Builds a parameterized query on the object's type and id, adding NOT IN with one
		// placeholder per positive id. Example: {11, 0, 12} gives " and OBJECTMEMBERID not in
		// (?,?)" with 11 and 12 bound.
		WCMFilter filter = new WCMFilter("", "", "");

		String where = "OBJTYPE=? and OBJID=?";
		filter.addSearchValues(DataObj.getWCMType());
		filter.addSearchValues(DataObj.getId());

		if (arMemberIds != null && arMemberIds.length > 0) {
			StringBuffer strIds = new StringBuffer(arMemberIds.length * 3);
			strIds.append(" and OBJECTMEMBERID not in (");
			int nIdsCount = 0;
			for (int i = 0; i < arMemberIds.length; i++) {
				// Non-positive ids are skipped; if none remain, the clause is dropped and every
				// entry of the object matches.
				if (arMemberIds[i] <= 0)
					continue;
				if (nIdsCount > 0) {
					strIds.append(",");
				}
				strIds.append("?");
				filter.addSearchValues(arMemberIds[i]);
				nIdsCount++;
			}
			strIds.append(")");
			if (nIdsCount > 0) {
				where += strIds;
			}
		}
		filter.setWhere(where);

		logger.debug("delete filter:" + filter);

		ObjectMembers oDeleteObjectMembers = ObjectMembers
				.openWCMObjs(user, filter);
		return oDeleteObjectMembers;
	}

	/**
	 * 保存顶级宿主身上的访问控制设置
	 */
	private boolean saveObjectMembersOfTopHost() throws WCMException {
		// Removes the top host's stored entries that are no longer in the list before saving the
		// list itself.
		deleteRights(m_currLoginUser, m_oTopRightHost.getSubstance(),
        WCMObjHelper.toIdsString(m_arCurrObjectMembersList));
		if (m_arCurrObjectMembersList == null
				|| m_arCurrObjectMembersList.isEmpty())
			return true;
		ObjectMember currObjectMember = null;
		for (int i = 0; i < m_arCurrObjectMembersList.size(); i++) {
			currObjectMember = (ObjectMember) m_arCurrObjectMembersList.get(i);
			if (currObjectMember == null) {
        logger.error(I18NMessage.get(NewRightSet.class,
            "NewRightSet.label3",
            "从权限集合列表中取得单独的权限为空！"));
				continue;
			}

			// Entries with no object type, or with a non-positive id, are bound to the top host
			// before saving.
			if (currObjectMember.getObjType() == 0
					|| currObjectMember.getId() <= 0) {
				currObjectMember.setObj(m_oTopRightHost.getType(),
						m_oTopRightHost.getId());
			}
			currObjectMember.save(m_currLoginUser);

			if (logger.isDebugEnabled()) {
        logger.debug("保存["
            + m_oTopRightHost.getSubstance()
            + "]objectMember["
            + i
            + "]！<BR>");
			}
		}
		return true;
	}

	/**
	 * 删除权限
	 */
	private boolean deleteRights(User currLoginUser, CMSObj DataObj,
			String arRightIds) throws WCMException {
		// With no data object there is nothing to delete, and it reports success.
		if (DataObj == null)
			return true;
		if (logger.isDebugEnabled()) {
      logger.debug(I18NMessage.get(NewRightSet.class,
          "NewRightSet.label8",
          "删除[")
          + DataObj + "][" + arRightIds + "]rights...\n<BR>\n");
		}

		ObjectMembers oDeleteObjectMembers = getDeleteObjectMembersOfHost(
				currLoginUser, DataObj, arRightIds);
		oDeleteObjectMembers.removeAll(true);

		return true;
	}
}
