/*
 * Saves the rights set on one right host and passes chosen changes down to every descendant host.
 * save() checks that the login user may set rights on the top host. For each requested impart mode
 * it turns the current rights list into operator/value triples and walks the host tree
 * depth-first, applying add, modify, delete or full sync to each child and collecting failures in
 * a Reports object. Only after all modes have run are the top host's own rights replaced, and any
 * collected failure is thrown as one WCMException. The current mode is shared through a field, so
 * save must set it before makeImpartRights and saveRightOfChildNode read it. inheritRights
 * separately copies a parent's rights onto a host.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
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

/**
 *  权限设置
 *
 */
public class NewRightSet {
	private Logger logger = Logger.getLogger(this.getClass());
	/**
	 * Impart modes: NODE passes nothing down; ADD, MODIFY and DELETE pass only that kind of
	 * change; ALL makes each child's rights match the passed list.
	 */
	public static final int IMPART_MODE_NODE = 0;

	public static final int IMPART_MODE_ADD = 1;

	public static final int IMPART_MODE_MODIFY = 2;

	public static final int IMPART_MODE_DELETE = 3;

	public static final int IMPART_MODE_ALL = 4;

	/**
	 * Mode being processed now; save sets it on each pass, and makeImpartRights and
	 * saveRightOfChildNode branch on it.
	 */
	private int m_nImpartMode = IMPART_MODE_NODE;

	/**
	 * Modes to apply in order; a null array means no propagation, only the top host is saved.
	 */
	private int[] m_pImpartMode = null;

	private User m_currLoginUser = null;

	private IRightHost m_oTopRightHost = null;

	/**
	 * Right objects edited for the top host; new ones are in add mode, stored ones may carry a
	 * pending RIGHTVALUE.
	 */
	private List m_arCurrRightsList = null;

	public NewRightSet(User currLoginUser, IRightHost targetRightHost,
			List arCurrRightsList, int[] pImpartMode) {
		this.m_currLoginUser = currLoginUser;
		this.m_oTopRightHost = targetRightHost;
		this.m_arCurrRightsList = arCurrRightsList;
		this.m_pImpartMode = pImpartMode;
	}

	public boolean save() throws WCMException {
		this.m_oTopRightHost.validateCanDoSetRight(this.m_currLoginUser);
		Reports reports = new Reports(
				I18NMessage.get(NewRightSet.class, "NewRightSet.label1", "设置权限"));
		// Each mode builds its own triple list and makes a full tree walk, so with {ADD, MODIFY}
		// the tree is visited twice.
		for (int i = 0; m_pImpartMode != null && i < m_pImpartMode.length; i++) {
			m_nImpartMode = m_pImpartMode[i];
			if (m_nImpartMode == IMPART_MODE_NODE) {
				continue;
			}
			// 制作需要传递的权限，添加，修改，删除独立执行
			ArrayList alImpartRights = this.makeImpartRights();
			// 递归保存子节点设置
			impartRights(this.m_oTopRightHost, alImpartRights, reports);
		}
		// 保存当前节点
		this.saveRightsOfTopHost();
		// Children are handled before the top host is saved. DELETE must read the top host's
		// soon-to-be-removed rights, and MODIFY reads pending property changes on the Right
		// objects.
		if (reports.getFailedReporter() != null
				&& !reports.getFailedReporter().isEmpty()) {
			throw new WCMException(
					I18NMessage.get(NewRightSet.class, "NewRightSet.label2", "同步设置子栏目权限失败！\n")
							+ reports.toString());
		}
		return true;
	}

	private void impartRights(IRightHost topRightHost, ArrayList alImpartRights,
			Reports reports) throws WCMException {
		IRightHost[] children = topRightHost.getChildren();
		if (children == null || children.length == 0)
			return;
		for (IRightHost currRightHost : children) {
			if (currRightHost != null) {
				saveRightOfChildNode(alImpartRights, currRightHost, reports);
			}
		}
	}

	private ArrayList makeImpartRights() throws WCMException {
		// Each entry is long[]{operatorType, operatorId, rightValue}. An unlisted mode matches no
		// case and yields an empty list.
		ArrayList alImpartRights = new ArrayList(this.m_arCurrRightsList.size());
		switch (m_nImpartMode) {
		case IMPART_MODE_MODIFY: {
			int size = this.m_arCurrRightsList.size();
			for (int i = 0; i < size; i++) {
				Right r = (Right) m_arCurrRightsList.get(i);
				// Only stored rights whose RIGHTVALUE was edited count as modifications, and the
				// value passed is the pending new one.
				if (r != null && (!r.isAddMode())
						&& r.isChangeProperty("RIGHTVALUE")) {
					long rightValue = ((Number) (r.isAddMode() ? r
							.getValueAsLong() : r
							.getNewProperty("RIGHTVALUE")))
							.longValue();
					alImpartRights.add(new long[] {
							r.getOperatorType(),
							r.getOperatorId(),
							rightValue });
				}
			}
			break;
		}
		// 复制新增的权限
		case IMPART_MODE_ADD: {
			int size = this.m_arCurrRightsList.size();
			for (int i = 0; i < size; i++) {
				Right r = (Right) m_arCurrRightsList.get(i);
				if (r != null && r.isAddMode()) {
					alImpartRights.add(new long[] {
							r.getOperatorType(),
							r.getOperatorId(),
							r.getValueAsLong() });
				}
			}
			break;
		}
		// 删除时不需要权限值了
		case IMPART_MODE_DELETE: {
			// Rights on the top host whose IDs are not in the current list are the ones being
			// removed, so their operators are passed with a value of 0.
			Rights rsDeletes = this.getDeleteRightsOfHost(
					this.m_currLoginUser, this.m_oTopRightHost.getSubstance(),
					WCMObjHelper.toIdsString(this.m_arCurrRightsList));
			int size = rsDeletes.size();
			for (int i = 0; i < size; i++) {
				Right right = (Right) rsDeletes.getAt(i);
				if (right != null) {
					alImpartRights.add(new long[] { right.getOperatorType(),
							right.getOperatorId(), 0 });
				}
			}
			break;
		}
		// 删除不在传递列表当中的权限
		case IMPART_MODE_ALL: {
			int size = this.m_arCurrRightsList.size();
			for (int i = 0; i < size; i++) {
				Right r = (Right) m_arCurrRightsList.get(i);
				if (r != null) {
					// A new right, or a stored one whose value is unchanged, supplies its value
					// directly. A changed one uses the pending RIGHTVALUE.
					long rightValue = ((Number) (r.isAddMode() || !r.isChangeProperty("RIGHTVALUE") ? r
							.getValueAsLong() : r
							.getNewProperty("RIGHTVALUE")))
							.longValue();
					alImpartRights.add(new long[] {
							r.getOperatorType(),
							r.getOperatorId(),
							rightValue });
				}
			}
			break;
		}
		}
		// Logs each triple as "index.position:value", e.g. "0.2:15" for the value of the first
		// entry.
		if (logger.isDebugEnabled()) {
			if (alImpartRights != null) {
				int size = alImpartRights.size();
				for (int i = 0; i < size; i++) {
					long[] arItem = (long[]) alImpartRights.get(i);
					for (int j = 0; j < arItem.length; j++) {
						logger.debug(i + "." + j + ":" + arItem[j]);
					}
				}
			}
		}
		return alImpartRights;
	}

	private boolean saveRightsOfTopHost() throws WCMException {
		// Removes every stored right of the top host whose ID is not in the current list. With an
		// empty ID string no exclusion is applied, so all of them are selected.
		this.deleteRights(m_currLoginUser,
				this.m_oTopRightHost.getSubstance(),
				WCMObjHelper.toIdsString(m_arCurrRightsList));
		if (m_arCurrRightsList == null || m_arCurrRightsList.isEmpty())
			return true;
		
		for (int i = 0; i < m_arCurrRightsList.size(); i++) {
			// 当前保存的单个权限对象r
			Right r = (Right) m_arCurrRightsList.get(i);
			if (r == null) {
				logger.error(I18NMessage.get(NewRightSet.class,
						"NewRightSet.label3", "从权限集合列表中取得单独的权限为空！"));
				continue;
			}
			// A right not yet bound to an object or never stored is attached to the top host
			// before saving.
			if (r.getObjType() == 0 || r.getId() <= 0) {
				r.setObject(m_oTopRightHost.getSubstance());
			}
			r.save(m_currLoginUser);
			if (logger.isDebugEnabled()) {
				logger.debug(I18NMessage.get(NewRightSet.class,
						"NewRightSet.label4",
						"保存[")
						+ this.m_oTopRightHost.getSubstance() + "]right[" + i
						+ "]！<BR>");
			}
		}
		return true;
	}

	private boolean saveRightOfChildNode(ArrayList alImpartRights, IRightHost oChildInfo,
			Reports reports) throws WCMException {
		if (logger.isDebugEnabled()) {
			logger.debug(oChildInfo.getInfo() + " impart right...");
		}
		int nHostType, nHostID;
		// A child the user may not set rights on is reported and skipped, and because it returns
		// before recursing, its descendants are not touched either.
		try {
			oChildInfo.validateCanDoSetRight(m_currLoginUser);
		} catch (Exception ex) {
			reports.addFailedReport(CMyString.format(
					I18NMessage.get(NewRightSet.class, "NewRightSet.label9",
							"没有权限给{0}传递权限设置."),
					new String[] { oChildInfo.getInfo() }), null);
			return false;
		}

		switch (m_nImpartMode) {
		case IMPART_MODE_MODIFY:
		case IMPART_MODE_ADD:
		case IMPART_MODE_DELETE:
			// Nothing to pass in these modes, so the child and its subtree are left alone.
			if (alImpartRights == null || alImpartRights.isEmpty())
				return true;
			break;
		case IMPART_MODE_ALL:
			// Full sync with an empty list: every right of the child is deleted, then the same is
			// done further down.
			if (alImpartRights == null || alImpartRights.isEmpty()) {
				int[] needKeepRightIds = new int[0];
				Rights rsDeletingRights = this.getDeleteRightsOfHost(
						this.m_currLoginUser, oChildInfo.getSubstance(),
						needKeepRightIds);
				rsDeletingRights.removeAll(true);
				impartRights(oChildInfo, alImpartRights, reports);
				return true;
			}
			break;
		default:
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(oChildInfo.getInfo() + " impart right for!");
		}
		// Collects IDs of the child's rights to keep in ALL mode. Slots left at 0 are ignored by
		// the delete filter.
		int[] arNeedKeepRightIDs = new int[alImpartRights.size()];
		for (int i = 0; i < alImpartRights.size(); i++) {
			long[] arItem = (long[]) alImpartRights.get(i);
			nHostType = oChildInfo.getType();
			nHostID = oChildInfo.getId();
			int nOprType = (int) arItem[0];
			int nOprID = (int) arItem[1];
			long nRightValue = arItem[2];
			// Looks up the child's existing right for the same operator, if any.
			Right r = Right.findBy(nHostType, nHostID, nOprType, nOprID);
			try {
				switch (m_nImpartMode) {
				case IMPART_MODE_ALL:
				case IMPART_MODE_ADD: {
					boolean objectNew = (r == null);
					if (objectNew) {
						r = Right.createNewInstance();
						r.setObject(nHostType, nHostID);
						r.setOperator(nOprType, nOprID);
					} else {
						// The existing right is kept even when it is skipped below, so the ALL
						// cleanup does not delete it.
						arNeedKeepRightIDs[i] = r.getId();
						if (r.canEdit(m_currLoginUser)) {
							if (r.getValueAsLong() == nRightValue) {
								// A continue inside try still runs the finally block below.
								continue;
							}
						} else {
							reports.addFailedReport(
									I18NMessage.get(NewRightSet.class, 
											"NewRightSet.label7", 
											"权限被锁定，不能修改！[ObjType=")
									+ nHostType + ", ObjId=" + nHostID
									+ ", OprType=" + nOprType + ", OprId="
									+ nOprID + "] ", null);
							continue;
						}
					}
					// In ADD mode an existing editable right with a different value is overwritten
					// too.
					r.setValue(nRightValue);
					logger.debug(oChildInfo.getInfo()
							+ " impart right save right!" + r.isAddMode());
					r.save(m_currLoginUser);
					logger.debug(oChildInfo.getInfo()
							+ " impart right save right!" + r.getId());
					// 保存新增的权限，防止后续删除时误删
					if (objectNew) {
						arNeedKeepRightIDs[i] = r.getId();
					}
					break;
				}
				case IMPART_MODE_MODIFY: {
					logger.debug("modify right:" + r);
					// MODIFY never creates rights; a child lacking the operator's right is left
					// unchanged.
					if (r != null && (r.getValueAsLong() != nRightValue)) {
						logger.debug("modify right.value:" + nRightValue);
						if (r.canEdit(m_currLoginUser)) {
							r.setValue(nRightValue);
							r.save(m_currLoginUser);
							logger.debug("modify right success!");
						} else {
							reports.addFailedReport(I18NMessage.get(NewRightSet.class, "NewRightSet.label7",
									"权限被锁定，不能修改！[ObjType=")
									+ nHostType
											+ ", ObjId=" + nHostID
											+ ", OprType=" + nOprType + ", OprId="
											+ nOprID + "] ", null);
						}
					}
					break;
				}
				case IMPART_MODE_DELETE: {
					if (r == null) // 子节点没有相关的权限设置了
						break;
					if (r.canEdit(m_currLoginUser)) {
						r.delete(m_currLoginUser);
					} else {
						reports.addFailedReport(
								I18NMessage.get(NewRightSet.class, 
										"NewRightSet.label7", 
										"权限被锁定，不能修改！[ObjType=")
							+ nHostType + ", ObjId=" + nHostID + ", OprType="
							+ nOprType + ", OprId=" + nOprID + "] ", null);
					}
					break;
				}
				}
			} finally {
				// Runs on every exit from the try, including continue and exceptions, releasing a
				// lock only when it is held under the current user's name.
				if (r != null && r.isLocked()
						&& r.getLockerUserName().equalsIgnoreCase(
								this.m_currLoginUser.getName())) {
					r.unlock();
				}
			}
		}
		// 删除除保留权限外的所有权限
		if (m_nImpartMode == IMPART_MODE_ALL) {
			// Example: keep IDs {12, 0, 35} delete every right of the child except 12 and 35.
			Rights rsDeletingRights = this.getDeleteRightsOfHost(
					this.m_currLoginUser, oChildInfo.getSubstance(),
					arNeedKeepRightIDs);
			logger.debug(oChildInfo.getInfo() + " impart right delete right!"
					+ rsDeletingRights.getIdListAsString());
			rsDeletingRights.removeAll(true);
		}
		// Recursion uses the same triple list, so each level below receives the same settings.
		impartRights(oChildInfo, alImpartRights, reports);
		return true;
	}

	private boolean deleteRights(User loginUser, CMSObj host,
			String needKeepRights) throws WCMException {
		if (host == null) {
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(I18NMessage.get(NewRightSet.class, "NewRightSet.label8", "删除[")
					+ host + "][" + needKeepRights + "]rights...\n<BR>\n");
		}
		Rights rightsList = this.getDeleteRightsOfHost(loginUser, host,
				needKeepRights);
		rightsList.removeAll(true);
		return true;
	}

	private Rights getDeleteRightsOfHost(User loginUser, CMSObj host,
			String needKeepRights) throws WCMException {
		// 需要保留的权限ID列表（不删除）
		int[] arNeedKeepRights = null;
		// An empty string leaves the array null, so no rights are kept.
		if (!CMyString.isEmpty(needKeepRights)) {
			arNeedKeepRights = CMyString.splitToInt(needKeepRights, ",");
		}
		return this.getDeleteRightsOfHost(loginUser, host, arNeedKeepRights);
	}

	private Rights getDeleteRightsOfHost(User loginUser, CMSObj host,
			int[] arNeedKeepRights) throws WCMException {
		WCMFilter filter = new WCMFilter("", "", "");
		String strWhere = "OBJTYPE=? and OBJID=?";
		filter.addSearchValues(host.getWCMType());
		filter.addSearchValues(host.getId());
		// Only positive IDs become placeholders, each paired with one added search value, so the
		// parameter count always matches. Example: {7, 0, 9} gives " and RIGHTID not in (?,?)";
		// {0} adds no clause and selects all of the host's rights.
		if (arNeedKeepRights != null && arNeedKeepRights.length > 0) {
			StringBuffer sb = new StringBuffer(arNeedKeepRights.length * 3);
			sb.append(" and RIGHTID not in (");
			int nValidIDCount = 0;
			for (int i = 0; i < arNeedKeepRights.length; i++) {
				if (arNeedKeepRights[i] > 0) {
					if (nValidIDCount > 0)
						sb.append(",");
					sb.append("?");
					filter.addSearchValues(arNeedKeepRights[i]);
					nValidIDCount++;
				}
			}
			sb.append(")");
			if (nValidIDCount > 0) {
				strWhere += sb;
			}
		}
		filter.setWhere(strWhere);
		logger.debug("delete filter:" + filter);
		return Rights.openWCMObjs(loginUser, filter);
	}

	/**
	 * 从父信息源继承权限
	 * @param loginUser
	 * @param host
	 * @param ignoreOldRights 忽略原有权限
	 * @throws WCMException
	 */
	public void inheritRights(User loginUser, IRightHost host, boolean ignoreOldRights) throws WCMException {
		if (host == null) {
			return;
		}
		IRightHost parentHost = host.getParent();
		// A host with no parent has nothing to inherit.
		if (parentHost == null) {
			return;
		}
		IRightMgr rightMan = (IRightMgr) DreamFactory.createObjectById("IRightMgr");
		// Without this step, parent rights are inserted alongside the host's existing ones.
		if (ignoreOldRights) {
			// 删除原有权限
			Rights ownRights = rightMan.getRights(host.getSubstance());
			ownRights.removeAll(true);
		}
		Rights parentRights = rightMan.getRights(parentHost.getSubstance());
		// 全部复制父节点的权限
		for (int i = 0, size = parentRights.size(); i < size; i++) {
			Right right = (Right)parentRights.getAt(i);
			if (right != null) {
				// 修改所属对象后作为新记录保存
				Right newRight = (Right) right.cloneToNewObj();
				newRight.setObject(host.getSubstance());
				newRight.insert(loginUser);
			}
		}
	}
}
