/*
 * Replaces the rights stored on a right host and can push the same rights down its whole child
 * tree, or copies a parent's rights onto a child. The public setRights creates a Reports collector
 * and hands it to the private recursive setRights. Each node is permission-checked, then
 * deleteRights removes its old rights, and each given Right is saved against it. The recursion
 * then repeats on every child with fresh copies from makeNewRightList. Denials are gathered in the
 * collector, not thrown, and the public method turns them into one WCMException at the end.
 * inheritRights clones the parent's stored rights onto the child and marks them inherited.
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
import com.calbedor.infra.util.Reports;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: 权限设置和传递的辅助类
 * </p>
 */
public class RightSet {
	private Logger logger = Logger.getLogger(getClass());
	/***
	 * <p>
	 * Title: 设置权限
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 用给定的权限列表替换对象上原有的权限，可选地传递给所有子对象；
	 * 任一对象设置失败时抛出异常。
	 * 
	 * @param user
	 *            操作者
	 * @param h
	 *            被设置权限的对象
	 * @param rights
	 *            权限列表，元素为Right对象
	 * @param bIgnoreIfNoRight
	 *            为true时递归设置子节点
	 * @return boolean
	 * 
	 */
	public boolean setRights(User user, IRightHost h, java.util.List rights,
			boolean bIgnoreIfNoRight) throws WCMException {
		
		Reports reports = new Reports(I18NMessage.get(RightSet.class,
				"RightSet.label1", "设置权限"));
		// Every node is visited before anything is thrown, so one denied child does not stop its
		// siblings from being updated, but rights already saved on other nodes stay in place when
		// the exception below is raised.
		setRights(user, h, rights, bIgnoreIfNoRight, reports);
		if (reports.getFailedReporter() != null
				&& !reports.getFailedReporter().isEmpty()) {
			throw new WCMException(I18NMessage.get(RightSet.class,
					"RightSet.label2", "同步设置子栏目权限失败！\n")
					+ reports.toString());
		}
		return true;
	}
	private boolean setRights(User user, IRightHost h, java.util.List rights,
			boolean bIgnoreIfNoRight, Reports reports) throws WCMException {

		if (h == null)
			throw new WCMException(20,
					I18NMessage.get(RightSet.class, "RightSet.label3",
							"对象为空，无法设置权限！"));
		// --------------- 检查是不是有这种权限 开始
		try {
			// A denial is recorded as a failure report and returns false before any delete or
			// save, so this node and its whole subtree are left unchanged.
			h.validateCanDoSetRight(user);
		} catch (Exception ex) {
			reports
					.addFailedReport(I18NMessage.get(RightSet.class,
							"RightSet.label4", "没有权限给 ")
							+ h.getInfo()
							+ I18NMessage.get(RightSet.class,
									"RightSet.label5", " 传递权限设置"), null);
			return false;
		}
		// --------------- 检查是不是有这种权限 结束


		// 1. 将原来的权限清空
		deleteRights(user, h.getSubstance(), WCMObjHelper
				.toIdsString(rights));

		// 2. 添加新的权限
		if (rights != null) {
			Right newRight = null;
			for (int i = 0; i < rights.size(); i++) {
				newRight = (Right) rights.get(i);
				if (newRight == null) {
					// 当前为空，跳过继续
					logger.error(I18NMessage.get(RightSet.class,
							"RightSet.label6", "从权限集合列表中取得单独的权限为空！"));
					continue;
				}
				
				// A right with no object type, or with no saved id, is bound to this host before
				// saving. A right that already has both keeps its own host.
				if (newRight.getObjType() == 0 || newRight.getId() <= 0) {
					// 设置权限的宿主，对于树型结构下面的子栏目设置权限，开始时是没有id时，设置此id非常必要的
						newRight.setObject(h.getSubstance());
				}
				
				newRight.save(user);
				
				if (logger.isDebugEnabled()) {
					logger.debug(I18NMessage.get(RightSet.class,
							"RightSet.label7", "保存[")
							+ h.getSubstance() + "]right["
							+ i + "]！<BR>");
				}
				
			}
		}

		// 3. 是否处理当前栏目的孩子节点
		if (!bIgnoreIfNoRight)
			return true;
		// Only reached when bIgnoreIfNoRight is true. Passing true again below makes the recursion
		// cover every level of the subtree, not just the direct children.
		IRightHost[] children = h.getChildren();
		if (children == null || children.length == 0)
			return true;// 退出
		for (IRightHost child : children) {
			if (child == null) {
				continue;
			}
			// Each child gets a new list of new Right objects. The originals have just been saved
			// against this node and must not be re-saved onto the child.
			setRights(user, child, makeNewRightList(rights), 
					true, reports);
		}
		return true;
	}

	/**
	 * Deletes the rights stored on parent whose RIGHTID is not listed in sPrivRights. Rights that
	 * are being saved again by id survive, and every other old right is removed. A null parent is
	 * a no-op.
	 */
	private boolean deleteRights(User user, CMSObj parent,
			String sPrivRights) throws WCMException {
		if (parent == null)
			return true;
		if (logger.isDebugEnabled()) {
			logger.debug(I18NMessage.get(RightSet.class,
					"RightSet.label8", "删除[")
					+ parent + "][" + sPrivRights + "]rights...\n<BR>\n");
		}

		// 删除该对象上不在新权限列表中的原有权限
		String sWhere = "OBJTYPE=? and OBJID=?";
		// An empty id string adds no exclusion, so every right on the object is deleted. For
		// example, "5,8" keeps rights 5 and 8 and deletes the rest.
		if (sPrivRights.length() > 0)
			sWhere += (" and RIGHTID not in (" + sPrivRights + ")");
		WCMFilter filter = new WCMFilter("", sWhere, "");
		// Positions 0 and 1 fill the two placeholders, OBJTYPE and OBJID, in that order.
		filter.addSearchValues(0, parent.getWCMType());
		filter.addSearchValues(1, parent.getId());

		Rights deleteRights = Rights.openWCMObjs(user, filter);
		deleteRights.removeAll(true);
		return true;
	}

	/**
	 * 用于为赋予子对象权限时创建其临时对象集合。
	 * 
	 * @param oldRights 原权限列表
	 * @return 新建的权限列表，原列表为null时返回null
	 * @throws WCMException
	 */
	private static java.util.List makeNewRightList(java.util.List oldRights)
			throws WCMException {
		// Copies only the value and the operator. Null entries are dropped, so the result can be
		// shorter than the input.
		if (oldRights == null)
			return null;
		java.util.List daReturn = new java.util.ArrayList(oldRights.size());
		for (int i = 0; i < oldRights.size(); i++) {
			Right oldRight = (Right) oldRights.get(i);
			if (oldRight == null)
				continue;
			Right newRight = new Right();
			newRight.setValue(oldRight.getValue());
			newRight.setOperator(oldRight.getOperatorType(), oldRight.getOperatorId());
			daReturn.add(newRight);
		}
		return daReturn;
	}
	
	/**
	 * <p>
	 * Title: 继承权限
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 继承权限；将父对象的权限复制给当前子对象
	 * 
	 * @param user
	 * @param h
	 *            被继承的子对象
	 * @param bIsRecursive
	 *            是否先删除子对象原有的权限
	 * @throws WCMException
	 *
	 */
	public void inheritRights(User user, IRightHost h, boolean bIsRecursive)
			throws WCMException {
		if (h == null)
			return;

		IRightHost parent = h.getParent();
		if (parent == null)
			return;

		IRightMgr theRightMgr = (IRightMgr) DreamFactory
				.createObjectById("IRightMgr");
		// When true, the child's current rights are deleted first. When false, the inherited
		// rights are added next to the child's existing ones.
		if (bIsRecursive) {
			Rights rs = theRightMgr.getRights(h.getSubstance());
			rs.removeAll(true);// 删除原来的权限
		}

		// 继承权限
		Rights rights = theRightMgr.getRights(parent.getSubstance());
		int nCount = rights.size();
		for (int i = 0; i < nCount; i++) {
			Right p = (Right) rights.getAt(i);
			if (p != null) {
				// Each clone is a new object bound to the child and flagged ISINHERIT, then
				// inserted, so the parent's own rows are untouched.
				Right right = (Right)p.cloneToNewObj();
				
				// 继承权限
				right.setObject(h.getSubstance());
				right.setAttribute("ISINHERIT", "true");
				right.insert(user);
			}
		}
	}

}
