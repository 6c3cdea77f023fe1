/*
 * Builds a WCMFilter that narrows document-in-channel queries to what a non-administrator may see.
 * The filter depends on the user's right on each channel, on whether department filtering is
 * configured and the CRDEPT column exists, and on the channels' own department-filter flag. Search
 * values are appended in exactly the order their placeholders appear in the where text. The
 * private helpers scan the channel list and skip sites and null entries.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 文档权限设置帮助类
 * 
 * <p>
 * 辅助类，判断是否包含文档权限设置方面的帮助信息
 * </p>
 * 
 */
public class DocumentAuthHelper {
	/** 日志信息 */
	private static Logger logger = Logger.getLogger(DocumentAuthHelper.class);

	/**
	 * 根据相应的条件设置机构构造过滤条件.
	 * 
	 * <p>
	 * <b>配置对应设置：</b> WITH_DEPT_FILTER 是否启用机构过滤设置文档设置
	 * </p>
	 * 
	 * <pre>
	 * 1. 登录用户为系统管理员,则直接返回null
	 * 2. 若用户具有所有栏目的具体文档的Query或管理权限，则直接返回当前的Filter
	 * 3. 若用户具有所有栏目具体文档的编辑或管理权限，则认为用户能够管理或编辑所有栏目下的所有文章
	 * 4. 若配置含有WITH_DEPT_FILTER=true 配置项且WCMCHNLDOC表含有CRDEPT字段，则启用机构过滤
	 * 5. 判断用户对指定栏目的权限，若不具备对应权限，则只能查看和编辑自己创建的文章，并且添加机构过滤设置为XXX\\%
	 * </pre>
	 * 
	 * @param user - 当前用户
	 * @param objs - 文章所在的栏目列表
	 * @return WCMFilter - 具有相关权限控制的过滤器设置
	 * @throws WCMException
	 *             - 进行权限验证操作时若发生异常，则抛出
	 */
	public static WCMFilter makeFilterWithRight(User user, BaseObjs objs)
			throws WCMException {
		// [1]: 若当前登录用的是系统管理员，则不用对Where条件进行任何设置
		if (user.isAdministrator()) {
			// Administrators get null rather than an empty filter, so callers must accept a null
			// result.
			return null;
		}

		// [2]: 初始化机构Filter信息
		WCMFilter filter = new WCMFilter();
		// The same right value is tested on every channel in both the single-channel and the
		// multi-channel paths.
		int iRight = 34;

		// [3]: 判断是否启用机构过滤设置文档操作权限
		boolean b_WITH_DEPT_FILTER = ("true".equalsIgnoreCase(ConfigServer
				.getServer().getSysConfigValue("WITH_DEPT_FILTER", "false")));
		// Department filtering is turned off when WCMCHNLDOC has no CRDEPT column, even if the
		// config enables it.
		if (DBManager.getDBManager().getFieldInfo("WCMCHNLDOC",
				"CRDEPT") == null) {
			b_WITH_DEPT_FILTER = false;
		}

		// [4]: 初始化机构信息
		 
		boolean b_isDeptAdmin = false;
		String s_DeptInfo = null;
		if (b_WITH_DEPT_FILTER) {
			 
			IDepartmentMgr oDeptMgr = (IDepartmentMgr)DreamFactory.createObjectById("IDepartmentMgr");
			s_DeptInfo = oDeptMgr.getDepartmentInfo(user);
			b_isDeptAdmin = oDeptMgr.isDepartmentAdmin(user);
		}

		String s_DeptWhere_Like = null;
		String s_DeptWhere_Equal = null;
		// The department clauses are built only when department info exists. Otherwise they stay
		// null, and the later null checks skip department conditions.
		if (!CMyString.isEmpty(s_DeptInfo)) {
			// [3]: 如果用户对某栏目没有具体文档操作权限限制
			// > 在查询栏目下的文章列表仅能直接查询该用户自己所创建的机构
			// > 当返回值为true时，则上级机构的管理员可查询所有的下级机构所创建的数据
			s_DeptWhere_Equal = "WCMChnlDoc.CrDept = ?";
			s_DeptWhere_Like = "WCMChnlDoc.CrDept like ?";

			if (b_isDeptAdmin) {
				// For department admins the like clause becomes "equal or like". It then needs two
				// values, the department info followed by the like pattern, which is why each use
				// adds s_DeptInfo first when b_isDeptAdmin is true.
				s_DeptWhere_Like = "(" + s_DeptWhere_Equal + " or "
						+ s_DeptWhere_Like + ")";
			}
		}

		// [7]: 读取该用户能够操作的栏目的具体文章信息
		if (objs.size() == 1) {
			// With one channel and no right, the user sees only their own documents. A department
			// admin also sees documents whose CrDept equals their department.
			if (!AuthServer.hasRight(user, (BaseChannel) objs.getAt(0), iRight)) {
				if (b_isDeptAdmin) {
					// > A机构或其所属的下级机构创建了文档，则前部门管理员可以操作该文档
					filter.setWhere("(WCMCHNLDOC.cruser=? or "
							+ s_DeptWhere_Equal + ")");
					filter.addSearchValues(user.getName());
					filter.addSearchValues(s_DeptInfo);
				} else {
					filter.setWhere("WCMCHNLDOC.cruser=?");
					filter.addSearchValues(user.getName());
				}
			} else if (b_WITH_DEPT_FILTER && !CMyString.isEmpty(s_DeptInfo)) {
				// > A机构或者A机构的下级机构能够访问查看指定的文档
				filter.setWhere(s_DeptWhere_Like);
				// Order matters here: the equal placeholder comes first in the widened clause, so
				// its value must be added before the pattern.
				if (b_isDeptAdmin) {
					filter.addSearchValues(s_DeptInfo);
				}
				filter.addSearchValues(s_DeptInfo + "\\%"); // 对\的转义
			}
		}
		// 多栏目的情况
		else if (objs.size() > 1) {
			// The whole list is held in memory because the helpers below and the where loop each
			// walk it again by index.
			objs.setMaxBufferSize(objs.size()); // 文章列表中所有栏目信息都将被加载到内存中

			// 判断用户对所有选中的栏目是否具有相关文章操作权限
			boolean b_haveRightAll = hasRightOnAllChannels(user, objs, iRight);

			// > 判断是否存在启用机构过滤的栏目
			boolean b_hasDeptFilterChannels = existsDoDeptFilterChannel(objs);
			// Full rights and no department-filtered channel means an empty filter, i.e. no
			// restriction.
			if ((b_haveRightAll) && (!b_hasDeptFilterChannels)) {
				return filter;
			}

			// > 判断指定栏目的机构过滤模式，模式不一致时逐个栏目构造条件
			int iFilterMode = makeChannelFilterMode(objs);
			// With full rights and a uniform mode, one condition covers all channels. Mode 1 adds
			// the department clause, while mode 0, or -1 when only sites were listed, returns the
			// empty filter.
			if (b_haveRightAll && (iFilterMode != 2)) {
				if (iFilterMode == 1 && s_DeptWhere_Like != null) { // 管理机构及下级机构文档
					filter.setWhere(s_DeptWhere_Like);
					if (b_isDeptAdmin) {
						filter.addSearchValues(s_DeptInfo);
					}
					filter.addSearchValues(s_DeptInfo + "\\%");
				}
				return filter;
			}

			// 设置Where语句
			StringBuffer sWhere = new StringBuffer(); // 封装Where语句的信息，没有就为“”
			// Builds one parenthesised condition per channel joined with "or". Values are added
			// inside the loop, so they stay in placeholder order.
			for (int i = objs.size() - 1; i >= 0; i--) {
				BaseChannel oChannel = (BaseChannel) objs.getAt(i);
				if (oChannel == null || oChannel.isSite())
					continue;

				Channel oTargetChannel = (Channel) oChannel;
				if (sWhere.length() > 0) {
					sWhere.append(" or ");
				}

				// 如果用户对栏目没有操作权限，并且需要进行相应的机构过滤
				if ((!b_haveRightAll)
						&& (!AuthServer.hasRight(user, oChannel, iRight))) {
					sWhere.append("(");

					// 若采用与机构相关的操作权限 > 若为机构管理则可以访问同机构及其下级机构的文档
					if (oTargetChannel.isDoDeptFilter() && b_isDeptAdmin) {
						sWhere
								.append("(WCMCHNLDOC.docchannel=? and (WCMCHNLDOC.cruser=? or "
										+ s_DeptWhere_Equal + "))");
					} else {
						sWhere
								.append("(WCMCHNLDOC.docchannel=? and WCMCHNLDOC.cruser=?)");

					}
					filter.addSearchValues(oChannel.getId());
					filter.addSearchValues(user.getName());
					if (oTargetChannel.isDoDeptFilter() && b_isDeptAdmin) {
						filter.addSearchValues(s_DeptInfo);
					}
					sWhere.append(")");
				} else { // 仅单机构或上下级机构过滤时才进行相关机构设置过滤
					sWhere.append("(");
					sWhere.append("WCMCHNLDOC.docchannel=?");
					filter.addSearchValues(oChannel.getId());
					if (oTargetChannel.isDoDeptFilter() && s_DeptWhere_Like != null) {
						sWhere.append(" and ");
						sWhere.append(s_DeptWhere_Like);
						if (b_isDeptAdmin) {
							filter.addSearchValues(s_DeptInfo);
						}
						filter.addSearchValues(s_DeptInfo + "\\%"); // 对\的转义
					}
					sWhere.append(")");
				}
			}

			// If every entry was a site or null, no where text is set and the filter stays
			// unrestricted.
			if (sWhere.length() > 0) {
				filter.setWhere(sWhere.toString());
			}
		}

		// With debug logging enabled, this records the caller's stack and the resulting filter.
		if (logger.isDebugEnabled()) {
			logger.error("who call me!", new Exception());
			logger.debug("Filter with auth of [" + user.getName() + "]\n"
					+ filter.toString());
		}
		return filter;
	}

	/**
	 * 判断用户对文章列表中所有栏目的均具有相关文章操作权限
	 * 
	 * @param user
	 *            - 当前用户
	 * @param objs
	 *            - 文章列表中所包含的栏目列表(站点将被忽略)
	 * @param iRight
	 *            - 所要进行判断的文章权限
	 * @return boolean 当操作权限都存在时，则返回true，否则返回false
	 */
	private static boolean hasRightOnAllChannels(User user, BaseObjs objs,
			int iRight) throws WCMException {
		// Returns true when the list has no non-site channels, because nothing fails the check.
		boolean b_retValue = true;
		for (int i = objs.size() - 1; i >= 0; i--) {
			BaseChannel oChannel = (BaseChannel) objs.getAt(i);
			if ((oChannel == null) || oChannel.isSite())
				continue;

			if (!AuthServer.hasRight(user, oChannel, iRight)) {
				b_retValue = false;
				break;
			}
		}
		return b_retValue;
	}

	/**
	 * 判断指定的栏目列表中 是否包含对机构过滤进行了设置的栏目？
	 * 
	 * @param objs
	 *            - 待判断的栏目列表
	 * @return boolean 若存在至少一个这样的栏目，则返回true，否则返回false
	 */
	private static boolean existsDoDeptFilterChannel(BaseObjs objs) {
		for (int i = objs.size() - 1; i >= 0; i--) {
			BaseChannel oChannel = (BaseChannel) objs.getAt(i);
			if ((oChannel == null) || oChannel.isSite())
				continue;

			// Stops at the first channel with the department-filter flag set.
			if (((Channel) oChannel).isDoDeptFilter()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 创建机构过滤模式
	 * 
	 * <p>
	 * 前提条件：<code>objs</code>中必须至少包含一个栏目信息
	 * </p>
	 * 
	 * <pre>
	 * 1. 若所有的栏目均对机构过滤进行了设置 ,则返回1，表示机构及下级机构数据
	 * 2. 若所有的栏目均没有对机构过滤进行设置,则返回0，表示机构过滤未起作用
	 * 3. 若所有的栏目均同时存在对机构过滤进行了设置 ,以及没有对机构过滤进行设置，则返回2
	 * </pre>
	 * 
	 * @param objs
	 *            - 栏目列表（至少包含一个属性项）
	 * @return int
	 */
	private static int makeChannelFilterMode(BaseObjs objs) {
		// -1 is kept only when no non-site channel is seen. For example, flags [set, set] give 1,
		// [unset] gives 0, and [set, unset] returns 2 as soon as they differ.
		int iFilterMode = -1;
		for (int i = objs.size() - 1; i >= 0; i--) {
			BaseChannel oChannel = (BaseChannel) objs.getAt(i);
			if ((oChannel == null) || oChannel.isSite())
				continue;

			// 判断是否对机构过滤进行了设置
			if (((Channel) oChannel).isDoDeptFilter()) {
				if (iFilterMode == 0) {
					return 2;
				} else {
					iFilterMode = 1;
				}
			} else { // 不进行机构过滤
				if (iFilterMode == 1) {
					return 2;
				} else {
					iFilterMode = 0;
				}
			}
		}
		return iFilterMode;
	}
}
