/*
 * Holds a collection of access-controlled objects together with the user acting on them, and sends
 * saves, cancels and deletions through that user so each element's lock checks apply. The
 * inherited currMode tracks the collection state: 1 means a new object is pending in objNew, 2
 * means the current element is being edited, and 0 is the only mode canEdit may start from.
 * canEdit moves the mode from 0 to 2, and the cancel methods reset it to 0. Static factories build
 * an empty subclass instance by reflection through its User constructor, then either open it with
 * a filter or fill it from a comma-separated id list.
 */
package com.calbedor.cms.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 支持访问控制的对象的集合基类
 */
public abstract class CMSBaseObjs extends BaseObjs {
	private static Logger s_logger = Logger.getLogger(CMSBaseObjs.class);

	/**
	 * 构造函数
	 */
	public CMSBaseObjs() {
		// Without a given user, the collection acts as the system user.
		currUser = User.getSystem();
	}

	/**
	 * 构造函数(指定用户)
	 */
	public CMSBaseObjs(User currUser) {
		this.currUser = currUser;
	}

	/**
	 * 构造函数(指定用户)
	 */
	public CMSBaseObjs(User currUser, int initialCapacity,
			int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
		this.currUser = currUser;
	}

	/**
	 * 当前操作的用户对象
	 */
	protected User currUser = null;

	/**
	 * 取得当前的用户对象
	 * 
	 * @return 当前用户
	 */
	public User getCurrUser() {
		return currUser;
	}

	/**
	 * 设置当前的用户对象
	 * 
	 * @param currUser
	 *            传入的用户对象
	 */
	public void setCurrUser(User currUser) {
		this.currUser = currUser;
	}

	/**
	 * 保存当前元素对象
	 */
	protected void updateElement(BaseObj element) throws WCMException {
		// Null is rejected with error 1100 before the cast, and any element must be a CMSObj. The
		// save goes through CMSObj.update with currUser, which refuses another user's lock and
		// releases currUser's lock afterwards.
		if (element == null) {
			throw new WCMException(1100,
					I18NMessage.get(CMSBaseObjs.class, "CMSBaseObjs.label1", "指定更新的元素为空(")
							+ getClass().getName() + ".updateElement)");
		}

		((CMSObj) element).update(currUser);
	}

	/**
	 * 判断是否可以编辑所有元素
	 */
	public boolean canEditAll() {
		// An empty collection counts as not editable.
		if (isEmpty()) {
			return false;
		}

		CMSObj cmsobj = null;
		// Each non-null element is checked with canEdit, which also locks a free element for
		// currUser. Null slots are skipped.
		for (int i = 0; i < size(); i++) {
			cmsobj = (CMSObj) getAt(i);
			if (cmsobj == null) {
				continue;
			}

			if (!cmsobj.canEdit(currUser)) {
				// On the first refusal, the locks taken on earlier elements are cancelled so that
				// a failed check leaves none behind. For example, a refusal at index 2 cancels
				// indices 0 and 1.
				for (int j = 0; j < i; j++) {
					cmsobj = (CMSObj) getAt(j);
					if (cmsobj == null) {
						continue;
					}
					cmsobj.cancelUpdate(currUser);
				}
				return false;
			}
		}

		// Every non-null element is now locked by currUser.
		return true;
	}

	/**
	 * 是否可以修改当前元素
	 * 
	 * @return 可以修改时返回true，否则false
	 */
	public boolean canEdit() throws WCMException {
		// Only allowed from mode 0, so calling it twice without a cancel between the calls throws
		// error 1100.
		if (currMode != 0) {
			throw new WCMException(1100, I18NMessage.get(
					CMSBaseObjs.class, "CMSBaseObjs.label2", "当前模式下不允许修改元素(")
					+ getClass().getName() + ".canEdit)");
		}

		CMSObj current = (CMSObj) getCurrent();
		// With no current element it returns false and the mode stays 0.
		if (current == null) {
			return false;
		}
		boolean canEdit = current.canEdit(currUser);
		// A successful check has also locked the element, so the mode switches to 2 and
		// cancelUpdate knows to release it.
		if (canEdit) {
			currMode = 2;
		}
		return canEdit;
	}

	/**
	 * 是否可以修改当前元素
	 * 
	 * @return 可以修改时返回true，否则false
	 */
	public boolean canEdit(int lockTimeout) throws WCMException {
		// Same rules as canEdit(), but a free element is locked with the given timeout.
		if (currMode != 0) {
			throw new WCMException(1100, I18NMessage.get(
					CMSBaseObjs.class, "CMSBaseObjs.label2", "当前模式下不允许修改元素(")
					+ getClass().getName() + ".canEdit)");
		}

		CMSObj current = (CMSObj) getCurrent();
		if (current == null) {
			return false;
		}
		boolean canEdit = current.canEdit(currUser, lockTimeout);
		if (canEdit) {
			currMode = 2;
		}
		return canEdit;
	}

	/**
	 * 取消所有修改(将解除可能曾经存在的锁定)
	 * 
	 * @param iDepth
	 *            取消前几个
	 */
	public void cancelUpdateAll(int iDepth) {
		// A non-positive depth returns without touching the mode.
		if (iDepth <= 0) {
			return;
		}

		switch (currMode) {
		// Nothing was locked in add mode, so the pending new object is simply dropped.
		case 1: // 新增模式
			objNew = null;
			currMode = 0;
			break;
		case 2: // 修改模式
			// Releases at most the first iDepth elements; for example depth 5 on 3 elements
			// releases 3. currMode is then reset to 0, as in cancelUpdate().
			int iSize = (size() > iDepth) ? iDepth : size();
			for (int i = 0; i < iSize; i++) {
				// A failure on one element, including a null slot, is swallowed so the remaining
				// elements are still released.
				try {
					((CMSObj) getAt(i)).cancelUpdate(currUser);
				} catch (java.lang.Exception e) {
				}
			}
			currMode = 0;
			break;
		// Mode 0 has nothing to cancel.
		default:
			break;
		}
	}

	/**
	 * 取消所有修改(将解除可能曾经存在的锁定)
	 */
	public void cancelUpdateAll() {
		// Covers every element. On an empty collection the depth is 0, so the call returns at once
		// and even a pending add is left in place.
		cancelUpdateAll(size());
	}

	/**
	 * 取消当前对象的修改(将解除可能曾经存在的锁定)
	 */
	public void cancelUpdate() {
		switch (currMode) {
		case 1:
			// 新增模式下当前对象并未放入容器，不应该调用getCurrent去cancel
			objNew = null;
			currMode = 0;
			break;

		case 2:
			// Release failures are ignored, and the mode is reset to 0 regardless.
			try {
				CMSObj cmsobj = (CMSObj) getCurrent();
				if (cmsobj != null) {
					cmsobj.cancelUpdate(currUser);
				}
			} catch (Exception e) {

			}
			currMode = 0;
			break;
		default:
			// Do nothing
		}
	}

	/**
	 * 创建集合对象实例
	 * 
	 * @param currUser
	 *            当前用户对象,将在创建后的实例中保存下来
	 * @param sElementClass
	 *            集合对象的类型
	 * @return 创建后的空集合对象实例
	 */
	public static CMSBaseObjs createInstance(User currUser, String sElementClass)
			throws WCMException {
		// Only an unknown class name is wrapped here, as error 1351. Instantiation failures come
		// from the Class overload.
		try {
			return createInstance(currUser,
					Class.forName(sElementClass));
		} catch (ClassNotFoundException ex) {
			s_logger.error("failed to create new instance of "
					+ sElementClass, ex);
			throw new WCMException(
					1351,
					I18NMessage.get(CMSBaseObjs.class,
							"CMSBaseObjs.label3", "创建对象[")
							+ sElementClass
							+ I18NMessage.get(CMSBaseObjs.class,
									"CMSBaseObjs.label4", "]实例失败!"), ex);
		}
	}

	/**
	 * 创建集合对象实例
	 * 
	 * @param currUser
	 *            当前用户对象,将在创建后的实例中保存下来
	 * @param elementClass
	 *            集合对象的类型
	 * @return 创建后的空集合对象实例
	 */
	@SuppressWarnings("unchecked")
    public static CMSBaseObjs createInstance(User currUser, Class elementClass)
			throws WCMException {
		try {
    		// The class must declare a constructor taking a single User. Any reflection failure,
    		// or a class that is not a CMSBaseObjs, is logged and rethrown as error 1351.
    		java.lang.reflect.Constructor c = elementClass.getDeclaredConstructor(new Class[]{User.class});
      		CMSBaseObjs objs = (CMSBaseObjs) c.newInstance(new Object[]{currUser});
      		return objs;
		} catch (java.lang.Exception ex) {
			s_logger.error("faile to create new instance of CMSBaseObjs:",
					ex);
			throw new WCMException(
					1351,
					I18NMessage.get(CMSBaseObjs.class,
							"CMSBaseObjs.label3", "创建对象[")
							+ elementClass.getName()
							+ I18NMessage.get(CMSBaseObjs.class,
									"CMSBaseObjs.label4", "]实例失败!"), ex);
		}
	}

	/**
	 * 查询对象集合
	 * 
	 * @param currUser
	 *            当前用户对象,将在创建后的实例中保存下来
	 * @param elementClass
	 *            集合对象的类型
	 * @param filter
	 *            筛选器
	 * @return 查询后的对象集合
	 */
	public static CMSBaseObjs openWCMObjs(User currUser, Class elementClass,
			WCMFilter filter) throws WCMException {
		// The instance carries currUser before open loads it with the filter.
		CMSBaseObjs objs = createInstance(currUser, elementClass);
		objs.open(filter);

		return objs;
	}

	/**
	 * 查询对象集合
	 * 
	 * @param currUser
	 *            当前用户对象,将在创建后的实例中保存下来
	 * @param sElementClass
	 *            集合对象的类型
	 * @param filter
	 *            筛选器
	 * @return 查询后的对象集合
	 */
	public static CMSBaseObjs openWCMObjs(User currUser,
			String sElementClass, WCMFilter filter) throws WCMException {
		try {
			// An unknown class name becomes error 1100, and its message includes the filter's
			// string form.
			return openWCMObjs(currUser, Class.forName(sElementClass),
					filter);
		} catch (ClassNotFoundException ex) {
			s_logger.error("failed to find objs:", ex);
			throw new WCMException(
					1100,
					I18NMessage.get(CMSBaseObjs.class,
							"CMSBaseObjs.label5", "查询指定对象集合[")
							+ sElementClass
							+ "]["
							+ filter
							+ I18NMessage.get(CMSBaseObjs.class,
									"CMSBaseObjs.label6", "]失败!"), ex);
		}
	}

	/**
	 * 根据逗号分割的id序列查询对象
	 * 
	 * @param currUser
	 *            访问该对象的安全控制
	 * @param elementClass
	 *            集合的类型
	 * @param sIds
	 *            表示对象实例的id列表,以逗号分隔
	 * @return 找到后的对象实例
	 */
	public static CMSBaseObjs findWCMObjsByIds(User currUser,
			Class elementClass, String sIds) throws WCMException {
		// A null or empty id list and a null class are rejected with error 10 before any instance
		// is made.
		if ((sIds == null) || (sIds.length() == 0)) {
			throw new WCMException(10, I18NMessage
					.get(CMSBaseObjs.class, "CMSBaseObjs.label7",
							"指定的ID序列无效！"));
		}

		if (elementClass == null) {
			throw new WCMException(10, I18NMessage
					.get(CMSBaseObjs.class, "CMSBaseObjs.label8",
							"指定的集合Class无效！"));
		}

		// do find
		CMSBaseObjs cmsobjs = createInstance(currUser,
				elementClass);
		// Splits on commas only and skips empty tokens, so "1,,2" yields 1 and 2. Spaces are not
		// trimmed, so "3, 5" fails on " 5".
		StringTokenizer tokens = new StringTokenizer(sIds, ",");

		CMSObj obj = null;
		int curr_id = 0;
		String currId = null;
		while (tokens.hasMoreTokens()) {
			currId = tokens.nextToken();
			try {
				// One non-numeric token aborts the whole lookup: the elements added so far are
				// cleared, and error 10 names the token.
				curr_id = Integer.parseInt(currId);
			} catch (java.lang.Exception ex) {
				cmsobjs.clear();
				cmsobjs = null;

				throw new WCMException(
						10, I18NMessage.get(
								CMSBaseObjs.class, "CMSBaseObjs.label9",
								"指定的ID序列有误[")
								+ sIds
								+ I18NMessage.get(CMSBaseObjs.class,
										"CMSBaseObjs.label10",
										"]！包含非数字类型[")
								+ currId + "]!");
			}

			// Each id is loaded with the collection's element class. Ids that find nothing are
			// skipped, so the result can be shorter than the list or even empty.
			obj = (CMSObj) BaseObj.findById(
					cmsobjs.getElementClass(), curr_id);

			if (obj == null) {
				continue;
			}

			cmsobjs.addElement(obj);
		}

		return cmsobjs;
	}

	/**
	 * 根据逗号分割的id序列查询对象
	 * 
	 * @param currUser
	 *            访问该对象的安全控制
	 * @param sElementClass
	 *            集合的类型
	 * @param sIds
	 *            表示对象实例的id列表,以逗号分隔
	 * @return 找到后的对象实例
	 */
	public static CMSBaseObjs findWCMObjsByIds(User currUser,
			String sElementClass, String sIds) throws WCMException {
		try {
			// An unknown class name becomes error 1100 that includes the id list.
			return findWCMObjsByIds(currUser, Class
					.forName(sElementClass), sIds);
		} catch (ClassNotFoundException ex) {
			s_logger.error("failed to find objs:", ex);
			throw new WCMException(
					1100,
					I18NMessage
							.get(CMSBaseObjs.class,
									"CMSBaseObjs.label11",
									"查询指定对象[")
							+ sElementClass
							+ "]["
							+ sIds
							+ I18NMessage.get(CMSBaseObjs.class,
									"CMSBaseObjs.label12", "]集合失败!"), ex);
		}
	}

	/**
	 * 删除指定元素（可选择是否同时删除对象本身)
	 * 
	 * @param element
	 *            被删除的元素
	 * @param iIndex
	 *            删除元素的下标
	 * @param bOutDated
	 *            是否同时删除对象
	 * @see #delete
	 */
	protected boolean removeElement(BaseObj element, int iIndex,
			boolean bOutDated) throws WCMException {
		try {
			// With bOutDated the object is deleted first through CMSObj.delete, which refuses when
			// another user holds its lock.
			if (bOutDated) {
				((CMSObj) element).delete(currUser);
				// An uncached element must also be found in the objects buffer. If removing its
				// key finds nothing, false is returned and its id stays in the list.
				if ((!element.isCached())
						&& (getObjsBuffer()
								.remove(element.getKey()) == null)) {
					return false;
				}
			}

			// After removal the current index keeps its position, now pointing at the next
			// element, or becomes -3 when the last one was removed. For example, removing index 2
			// of 3 leaves size 2, so the index becomes -3.
			vIdList.removeElementAt(iIndex);
			currIndex = (iIndex >= size()) ? -3
					: iIndex;

			return true;
		} catch (java.lang.Exception ex) {
			// Any failure, including a delete refusal, is rewrapped as error 1100 with the
			// original exception as cause.
			throw new WCMException(
					1100,
					I18NMessage.get(CMSBaseObjs.class,
							"CMSBaseObjs.label13",
							"从集合中删除元素时失败（")
							+ getClass().getName()
							+ ".removeElement).", ex);
		}
	}
}
