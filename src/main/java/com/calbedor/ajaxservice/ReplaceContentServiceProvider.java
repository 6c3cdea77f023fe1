/*
 * Exposes replacement-content operations to the AJAX service layer: delete, list, save, fetch one
 * or many, and a duplicate-name check. Each public method takes the login user from ContextHelper
 * and resolves the channel or Replace records from the MethodContext. It then runs a validateRight
 * overload with right value 13 before reading or changing anything. Persistence goes through the
 * one ReplaceMgr created in the constructor, except the name check, which queries DBManager
 * directly. Missing channels and replaces raise WCMException from the private lookup helpers.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.ReplaceMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Replace;
import com.calbedor.components.wcm.content.persistent.Replaces;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * Function: 替换内容服务供应商 <br>
 */
public class ReplaceContentServiceProvider implements IGlueServiceProvider {

	/** 替换管理对象* */
	private ReplaceMgr m_oReplaceMgr = null;

	/**
	 * 构造方法:
	 */
	public ReplaceContentServiceProvider() {
		// The manager is looked up by the id ReplaceMgr once per provider instance and shared by
		// delete, query and save.
		this.m_oReplaceMgr = (ReplaceMgr) DreamFactory
				.createObjectById("ReplaceMgr");
	}

	/**
	 * 删除指定的替换内容
	 * 
	 * @param context
	 *            方法上下文
	 */
	public void delete(MethodContext context) throws Throwable {
		// Each public method fetches a localized action label first; it is used only inside the
		// permission-denied message, with the Chinese text as the fallback.
		String sLabelName = I18NMessage.get(
				ReplaceContentServiceProvider.class,
				"ReplaceContentServiceProvider.label1", "删除");
		User loginUser = this.getLoginUser();
		// 参数必须为替换内容ID
		Replaces removedObjects = Replaces.findByIds(loginUser, context
				.getObjectIds());
		// 权限检查
		validateRight(loginUser, removedObjects, sLabelName, 13);
		
		// validateRight has already removed null entries and throws on the first denied item
		// before this loop starts, so either every found item is deleted or none is; the null
		// check is a second guard.
		for (int i = 0, len = removedObjects.size(); i < len; i++) {
			Replace removedObject = (Replace)removedObjects.getAt(i);
			if (removedObject != null) {
				this.m_oReplaceMgr.delete(removedObject);
			}
		}
	}

	/**
	 * 查询符合指定条件的替换内容信息
	 * 
	 * @param context
	 *            方法上下文
	 * @return Object 符合要求的替换内容集合
	 */
	public Object query(MethodContext context) throws Throwable {
		String sLabelName = I18NMessage.get(
				ReplaceContentServiceProvider.class,
				"ReplaceContentServiceProvider.label2", "进入替换内容列表");

		User loginUser = this.getLoginUser();
		// A missing ChannelId defaults to 0, which findChannelById rejects unless
		// Channel.findById(0) returns a channel.
		int nChannelId = context.getValue("ChannelId", 0);
		Channel channel = findChannelById(nChannelId);
		// 权限检查
		validateRight(loginUser, channel, sLabelName, 13);

		// The filter supplied with the request is passed unchanged to the manager.
		WCMFilter filter = context.getExtraWCMFilter();
		return this.m_oReplaceMgr.getReplaces(channel, filter);
	}

	/**
	 * 新建或保存替换内容信息
	 * 
	 * @param context
	 *            方法上下文
	 * @return int 替换内容ID
	 */
	public int save(MethodContext context) throws Throwable {
		String sLabelName = I18NMessage.get(
				ReplaceContentServiceProvider.class,
				"ReplaceContentServiceProvider.label3", "设置替换内容");

		User loginUser = this.getLoginUser();
		Replace replace = null;
		int nChannelId = 0;
		// An object id of 0 or less means create, and the channel comes from the ChannelId
		// parameter; otherwise the stored Replace is loaded and the channel is taken from that
		// record.
		int nReplaceId = context.getObjectId();
		// 新建
		if (nReplaceId <= 0) {
			replace = new Replace();
			nChannelId = context.getValue("ChannelId", 0);
			replace.setChnlId(nChannelId);
		}
		// 编辑
		else {
			replace = findReplaceById(nReplaceId);
			nChannelId = replace.getChnlId();
		}
		Channel channel = findChannelById(nChannelId);
		// 权限检查
		validateRight(loginUser, channel, sLabelName, 13);
		// For an edit, validCanEditAndLock runs before any property is written. The finally block
		// calls cancelUpdate whenever the id is positive, so it runs even when the lock check, the
		// property copy or the save throws.
		try {
			// 如果是编辑进行锁定验证
			if (nReplaceId > 0)
				replace.validCanEditAndLock(loginUser);
			// 设置对象属性
			WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context,
					replace, new String[] { "ChannelId", "ObjectId" });
			this.m_oReplaceMgr.save(replace);
			return replace.getId();
		} finally {
			if (nReplaceId > 0)
				replace.cancelUpdate(loginUser);
		}
	}

	/**
	 * 查询替换内容信息
	 * 
	 * @param context
	 *            方法上下文
	 * @return Replace 指定的替换内容
	 */
	public Object findById(MethodContext context) throws Throwable {
		String sLabelName = I18NMessage.get(
				ReplaceContentServiceProvider.class,
				"ReplaceContentServiceProvider.label4", "获取指定的替换内容信息");

		User loginUser = this.getLoginUser();
		Replace replace = null;
		int nChannelId = 0;
		// Mirrors save: with id 0 or less it returns a fresh, unsaved Replace carrying only the
		// channel id. For example, ObjectId 0 and ChannelId 5 yield a blank object for channel 5
		// once channel 5 passes the right check.
		int nReplaceId = context.getObjectId();
		// 新建
		if (nReplaceId <= 0) {
			replace = new Replace();
			nChannelId = context.getValue("ChannelId", 0);
			replace.setChnlId(nChannelId);
		}
		// 编辑
		else {
			replace = findReplaceById(nReplaceId);
			nChannelId = replace.getChnlId();
		}
		Channel channel = findChannelById(nChannelId);
		// 权限检查
		validateRight(loginUser, channel, sLabelName, 13);

		return replace;
	}
	/**
	 * Unlike findById, null entries in the loaded collection are removed by validateRight instead
	 * of raising an error.
	 */
	public Object findByIds(MethodContext context) throws Throwable {
		String sLabelName = I18NMessage.get(
				ReplaceContentServiceProvider.class,
				"ReplaceContentServiceProvider.label4", "获取指定的替换内容信息");
		User loginUser = this.getLoginUser();
		Replaces replaces = Replaces.findByIds(loginUser, context
				.getObjectIds());
		// 权限检查
		validateRight(loginUser, replaces, sLabelName, 13);
		
		return replaces;
	}

	/**
	 * 查询指定栏目下面是否存在同名的替换内容
	 * 
	 * @param context
	 *            方法上下文
	 * @return boolean 在栏目下面是否存在相同的替换内容名称
	 */
	public boolean existsSimilarName(MethodContext context) throws Throwable {
		String sLabelName = I18NMessage.get(
				ReplaceContentServiceProvider.class,
				"ReplaceContentServiceProvider.label5", "查询相似替换内容名称");

		User loginUser = this.getLoginUser();
		int nChannelId = context.getValue("ChannelId", 0);
		Channel channel = findChannelById(nChannelId);
		// 权限检查
		validateRight(loginUser, channel, sLabelName, 13);
		// The filter matches rows in the same channel with the same name but a different
		// ReplaceId. For a new object the id is 0 or less, so every same-named row in the channel
		// matches; when editing, the object's own row is excluded.
		WCMFilter filter = new WCMFilter("WCMREPLACE",
				"ChnlId=? and ReplaceName=? and ReplaceId<>?", "", "ReplaceId");
		filter.addSearchValues(0, nChannelId);
		filter.addSearchValues(1, context.getValue("ReplaceName"));
		filter.addSearchValues(2, context.getObjectId());
		// A positive result from the integer query is read as a name clash.
		return DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0;
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 验证用户是否有操作的权限, 并移除集合中不存在的对象.
	 */
	private void validateRight(User user, Replaces objs, String str, int nRight)
			throws WCMException {
		Replace replace;
		// Walks from the end so that removeAt does not shift the indices still to be visited; the
		// first denied item throws and stops the walk.
		for (int i = objs.size() - 1; i >= 0; i--) {
			if ((replace = (Replace) objs.getAt(i)) == null) {
				objs.removeAt(i, false);
				continue;
			}
			validateRight(user, replace, str, nRight);
		}
	}

	/**
	 * 验证用户是否有操作的权限.
	 */
	private void validateRight(User user, Replace replace, String str,
			int nRight) throws WCMException {
		// The right is checked on the channel that owns the replace, and the error message adds
		// the replace id.
		Channel channel = replace.getChannel();
		if (!AuthServer.hasRight(user, channel, nRight)) {
			throw new WCMException(
					I18NMessage.get(
							ReplaceContentServiceProvider.class,
							"ReplaceContentServiceProvider.label6", "对不起,您对于[")
							+ channel
							+ I18NMessage.get(
									ReplaceContentServiceProvider.class,
									"ReplaceContentServiceProvider.label7",
									"]没有修改权限,所以不能")
							+ str
							+ I18NMessage.get(
									ReplaceContentServiceProvider.class,
									"ReplaceContentServiceProvider.label8",
									"替换内容![Id=") + replace.getId() + "]");
		}
	}

	/**
	 * Same check for a channel alone; the message ends without an id.
	 */
	private void validateRight(User user, Channel channel, String str,
			int nRight) throws WCMException {
		if (!AuthServer.hasRight(user, channel, nRight)) {
			throw new WCMException(
					I18NMessage.get(
							ReplaceContentServiceProvider.class,
							"ReplaceContentServiceProvider.label6", "对不起,您对于[")
							+ channel
							+ I18NMessage.get(
									ReplaceContentServiceProvider.class,
									"ReplaceContentServiceProvider.label7",
									"]没有修改权限,所以不能")
							+ str
							+ I18NMessage.get(
									ReplaceContentServiceProvider.class,
									"ReplaceContentServiceProvider.label9",
									"替换内容!"));
		}
	}

	/**
	 * 根据指定的ID查询对象
	 */
	private Replace findReplaceById(int id) throws WCMException {
		// A missing replace becomes a not-found WCMException with code 200006, using the id and
		// the object type name as message arguments.
		Replace replace = Replace.findById(id);
		if (replace == null)
			throw new WCMException(200006, I18NMessage
					.makeObjectNotFound(new String[] { String.valueOf(id),
							WCMTypes.getLowerObjName(Replace.OBJ_TYPE) }));
		return replace;
	}

	/**
	 * 根据指定栏目的ID查询对象
	 */
	private Channel findChannelById(int id) throws WCMException {
		// A missing channel raises error code 1100, with the requested id in the message.
		Channel channel = Channel.findById(id);
		if (channel == null) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(
									ReplaceContentServiceProvider.class,
									"ReplaceContentServiceProvider.label12",
									"指定的栏目[ID=")
							+ id
							+ I18NMessage
									.get(
											ReplaceContentServiceProvider.class,
											"ReplaceContentServiceProvider.label11",
											"]不存在!"));
		}
		return channel;
	}

}
