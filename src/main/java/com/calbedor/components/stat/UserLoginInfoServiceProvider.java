/*
 * Serves login-record requests from the web layer by delegating to the manager that DreamFactory
 * supplies under IUserLoginInfoMgr. query narrows the request's extra filter by user name or group
 * name, then by who is asking: administrators see all records, group administrators see records of
 * users in their offspring groups, and anyone else sees only their own. save stores the current
 * login user's login time and IP as a new record; delete, findById and findByIds do nothing.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.UserMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class UserLoginInfoServiceProvider implements IGlueServiceProvider {

	private IUserLoginInfoMgr m_oUserLoginInfoMgr = null;

	public UserLoginInfoServiceProvider() {
		this.m_oUserLoginInfoMgr = (IUserLoginInfoMgr) DreamFactory
				.createObjectById("IUserLoginInfoMgr");
	}

	/**
	 * 查询结果集合（通过多种条件筛选、包含模糊查询）
	 * 
	 * @param oMethodContext
	 *            方法环境
	 * @return 返回结果集
	 * @throws Throwable
	 *             查询出现异常的异常
	 */
	public Object query(MethodContext oMethodContext) throws Throwable {
		// 获取当前用户对象
		User oLoginUser = getLoginUser();

		// 获取查询条件，以便添加查询条件
		WCMFilter oExtraWCMFilter = oMethodContext.getExtraWCMFilter();

		// 定义一个查询条件对象
		WCMFilter oFilter = null;

		// 添加查询条件
		if (!CMyString.isEmpty(oMethodContext
				.getValue("userName"))) {
			// userName wins when both are given; groupName is used only when userName is empty.
			oFilter = this.m_oUserLoginInfoMgr.getSearchUserName(oMethodContext
					.getValue("userName"));
		} else if (!CMyString.isEmpty(oMethodContext
				.getValue("groupName"))) {
			oFilter = this.m_oUserLoginInfoMgr.getSearchGroupName(oMethodContext
					.getValue("groupName"));
		}

		// With neither name given, oFilter is still null at this merge.
		oExtraWCMFilter.mergeWith(oFilter);

		// 判断是否是管理员
		if (oLoginUser.isAdministrator()) {
			return this.m_oUserLoginInfoMgr.query(oLoginUser, oExtraWCMFilter);
		}else{
			UserMgr oUserMgr = (UserMgr) DreamFactory.createObjectById("UserMgr");
			if (oUserMgr.isAdminOfGroup(oLoginUser)) {
				// 获取该用户所在组的所有该组内用户信息
				oFilter = this.m_oUserLoginInfoMgr.getUsersForGrpAdmin(oLoginUser);

				oExtraWCMFilter.mergeWith(oFilter);

				return  this.m_oUserLoginInfoMgr.query(oLoginUser, oExtraWCMFilter);
			}else{
				oFilter = this.m_oUserLoginInfoMgr.getCurrUser(oLoginUser);

				oExtraWCMFilter.mergeWith(oFilter);
				// 否则就查询自己的登录记录信息
				return  this.m_oUserLoginInfoMgr.query(oLoginUser, oExtraWCMFilter);
			}
		}
	}

	/**
	 * 根据方法上下文对象保存结果对象
	 * 
	 * @param oMethodContext
	 *            方法上下文
	 * @return 返回新保存记录的Id
	 * @throws Throwable
	 *             保存内容时出现的异常
	 */
	public int save(MethodContext oMethodContext) throws Throwable {
		// 获取当前用户对象
		User oLoginUser = getLoginUser();
		// 创建一个日志记录对象
		UserLoginInfo oUserLoginInfo = UserLoginInfo.createNewInstance();

		// 给新创建的日志记录设置属性
		oUserLoginInfo.setUserId(oLoginUser.getId());
		// Time and IP come from the login user object, not from the request, so the record
		// reflects that user's own login.
		oUserLoginInfo.setLoginTime(oLoginUser.getLoginTime());
		oUserLoginInfo.setIpAddress(oLoginUser.getLoginIP());

		// 保存日志记录对象
		this.m_oUserLoginInfoMgr.save(oUserLoginInfo, oLoginUser);

		// The id is read after saving, so it is the one the record received when it was stored.
		return oUserLoginInfo.getId();
	}

	/**
	 * 删除一个结果对象（不支持，不做任何操作）
	 * 
	 * @param oMethodContext
	 *            方法上下文
	 * @throws Throwable
	 *             删除内容时出现的异常
	 */
	public void delete(MethodContext oMethodContext) throws Throwable {
		// 不支持删除
	}

	/**
	 * 根据Id获取ResultObj对象（未实现）
	 * 
	 * @param oMethodContext
	 *            方法上下文
	 * @return 始终返回null
	 * @throws Throwable
	 *             获取结果对象时发生异常
	 */
	public Object findById(MethodContext oMethodContext) throws Throwable {
		return null;
	}

	/**
	 * 根据形如“圆点分隔符”Id而获得对应的ResultObj的集合对象（未实现）
	 * 
	 * @param oMethodContext
	 *            方法上下文
	 * @return 始终返回null
	 * @throws Throwable
	 *             获取结集合对象出现的异常
	 */
	public Object findByIds(MethodContext oMethodContext) throws Throwable {
		return null;
	}

	/**
	 * 获得当前登录的用户对象
	 * 
	 * @return User
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

}
