/*
 * Typed collection of destroy-task records. It builds on CMSBaseObjs and overrides the BaseObjs
 * hooks to give the table name, the id column and DestroyTask as the element class. The static
 * factories bind a new instance to a user and then either add ids or open it with a filter.
 */
package com.calbedor.example.flow.destroytask;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p><code>撤销任务对象列表</code>
 */
public class DestroyTasks extends CMSBaseObjs {

	public DestroyTasks(User _currUser) {
		super(_currUser);
	}
	
	/**
	 * Both capacity values are passed unchanged to the base collection.
	 */
	public DestroyTasks(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.BaseObjs#getDbTableName()
	 */
	protected  String getDbTableName(){
		return	"XWCMDESTROYTASK";
	}
	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.BaseObjs#getIdFieldName()
	 */
	public String getIdFieldName() {
		return "DESTROYTASKID";
	}
	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.BaseObjs#getElementClass()
	 */
	public Class getElementClass() {
		return DestroyTask.class;
	}
	/**
	 * 根据主键Ids初始化WCMObjs对象
	 * @param _currUser 当前系统用户
	 * @param _sIds 主键Ids
	 */
	public static final DestroyTasks findByIds(User _currUser, String _sIds){
		// A null or empty id string returns the new collection with no elements. Otherwise the
		// whole string is handed to addElement in a single call.
		DestroyTasks currDestroyTasks = createNewInstance(_currUser);
		if (_sIds != null && _sIds.length() > 0) {
			currDestroyTasks.addElement(_sIds);

			return currDestroyTasks;
		}

		return currDestroyTasks;
	}

	/**
	 * 根据过滤器进行初始化
	 * @param _currUser 当前用户
	 * @param _filter 过滤器
	 * @return DestroyTasks对象
	 */
	public static final DestroyTasks openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		DestroyTasks currDestroyTasks = createNewInstance(_currUser);
		// Any WCMException from open propagates to the caller, so no half-opened collection is
		// returned.
		currDestroyTasks.open(_filter);
		
		return currDestroyTasks;
	}
	
	/**
	 * 实例化对象
	 */
	public static DestroyTasks createNewInstance(User _currUser) {
		return new DestroyTasks(_currUser);
	}
	/**
	 * 生成新的实例对象
	 */
	public BaseObjs newInstance() throws Exception {
		// The copy keeps this instance's currUser but uses the one-argument constructor, so custom
		// capacities are not carried over.
		return new DestroyTasks(currUser);
	}
}
