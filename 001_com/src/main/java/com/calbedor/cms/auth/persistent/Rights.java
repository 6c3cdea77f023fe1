package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyBitsValue;

/**
 * 权限集合对象<br>
 * 主要用于在内存中保存权限对象集合<br>
 */
public class Rights extends CMSBaseObjs{
	/**
	 * 为指定用户创建权限对象集合。
	 * 
	 * @param _currUser
	 *            User
	 * @param _initialCapacity
	 *            int 内部集合初始容量
	 * @param _capacityIncrement
	 *            int 集合增长容量
	 */
	public Rights(User _currUser,int _initialCapacity, int _capacityIncrement) {
		super(_currUser,_initialCapacity,_capacityIncrement);
	}

	public Rights(User _currUser) {
		super(_currUser);
	}

	protected String getDbTableName() {
		return "WCMRIGHT";
	}

	public String getIdFieldName() {
		return "RIGHTID";
	}

	public Class getElementClass() {
		return Right.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new Rights(super.currUser);
	}

	/**
	 * 将集合中所有的权限值进行或运算并返回最终的结果。
	 * @return CMyBitsValue 权限位对象，集合中没有权限对象时返回null
	 */
	public CMyBitsValue orAll() {
		// Stays null for an empty collection or one holding only null elements, so callers must
		// check for null before use.
		CMyBitsValue myBitsValue = null;
		Right right = null;

		for (int i = 0; i < this.size(); i ++) {
			right = (Right)this.getAt(i);
			if (right != null) {
				if (myBitsValue == null) {
					// The first non-null right seeds a new object, so later ORs never touch any
					// Right's own value.
					myBitsValue = new CMyBitsValue(right.getValue());
				}
				else {
					myBitsValue.or(right.getValue());
				}
			}
		}

		return myBitsValue;
	}

	/**
	 * 获取指定操作者、操作对象在权限对象集合中的索引
	 * 
	 * @param _operator
	 *            CMSObj
	 * @param _obj
	 *            CMSObj
	 * @return int如果对象不存在则返回-1
	 */
	public int indexOf(CMSObj _operator, CMSObj _obj) {
		if (_operator == null || !_operator.isValidInstance()
				|| _obj == null || !_obj.isValidInstance())
			return -1;

		// Only operator and object identity are compared; the right value itself takes no part in
		// matching.
		return indexOf(_operator.getWCMType(), _operator.getId(), _obj
				.getWCMType(), _obj.getId());
	}

	/**
	 * 获取指定操作者、操作对象在权限对象集合中的索引
	 * 
	 * @param _operatorType
	 *            int
	 * @param _operatorId
	 *            int
	 * @param _objType
	 *            int
	 * @param _objId
	 *            int
	 * @return int如果对象不存在则返回-1
	 */
	public int indexOf(int _operatorType, int _operatorId, int _objType,
			int _objId) {
		Right right = null;

		for (int i = 0; i < this.size(); i ++) {
			right = (Right)this.getAt(i);
			// Returns the first match; if duplicates exist, later ones are never found by this
			// method.
			if (right != null && right.getOperatorType() == _operatorType
					&& right.getOperatorId() == _operatorId
					&& right.getObjType() == _objType
					&& right.getObjId() == _objId)
				return i;
		}

		return -1;
	}

	/**
	 * 获取权限对象集合
	 * 
	 * @param _currUser
	 *            User
	 * @param _sIds
	 *            String 权限对象ID序列
	 * @exception WCMException
	 *                异常 10：对象ID序列无效
	 * @return Rights 权限对象集合
	 */
	public static final Rights findByIds(User _currUser,
			String _sIds) throws WCMException {
		// A null _sIds throws NullPointerException here rather than WCMException 10.
		if (_sIds.length() <= 0)
			throw new WCMException(10,I18NMessage.get(Rights.class, "Rights.label1","指定对象ID序列无效！"));

		return (Rights)CMSBaseObjs.findWCMObjsByIds(_currUser,
				Rights.class, _sIds);
	}

    /**
     * 打开指定权限对象集合
     * @param _currUser User
     * @param _filter WCMFilter
     * @exception WCMException
     * @return Rights
     */
    public static final Rights openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		return (Rights)CMSBaseObjs.openWCMObjs(_currUser,
				Rights.class, _filter);
	}
	/**
	* 创建一个新的权限对象集合
	* @param _currUser User
	* @exception WCMException
	* @return Rights
	*/
	public static Rights createNewInstance(User _currUser)
	throws WCMException {
		return (Rights)CMSBaseObjs.createInstance(_currUser,Rights.class);
	}

}
