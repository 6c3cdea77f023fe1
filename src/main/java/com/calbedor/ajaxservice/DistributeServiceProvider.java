package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.distribute.PublishDistributionMgr;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistributions;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * Ajax后台异步服务支持Provider.
 * 
 * <p>
 * <b>支持方法调用接口如下:</b>
 * 
 * <pre>
 * 		操作单个对象		/distribute/findById.ajaxservice
 * 		操作一组对象		/distribute/findByIds.ajaxservice
 * 		保存对象			/distribute/save.ajaxservice
 * 		删除一组对象		/distribute/delete.ajaxservice
 * 		启用/禁用对象 		/distribute/updateStatus.ajaxservice
 * 		查询分发信息		/distribute/query.ajaxservice
 * 		分发目标类型		/distribute/queryTargetTypes.ajaxservice
 * </pre>
 * 
 * <b>公共参数：</b>
 * 
 * <pre>
 *  <li> FilterType 为了查询的方便，本Provider支持如下基本查询 </li>
 * 		</br>
 * 		<b>0 - 默认</b>
 * 		</br>
 * 		<b>1 - 可用</b>
 *   	</br>
 *   	<b>2 - 禁用</b>
 * 		</br>
 * 		</br>
 * 
 *   <li> ExcludeDisabled - 在查询时是否排除无效（禁用）的分发服务.默认为false</li>
 * 		</br>
 * 		<b>true - 排除禁用状态下的分发信息</b>
 *   	</br>
 *   	<b>false - 不排除</b>
 * 		</br>
 * 		</br>
 * </pre>
 * 
 * <b>查询分发信息 - query</b>
 * 
 * <pre>
 * 	查询时支持如下参数：
 * 		(1) FolderType - 发布到的栏目类型
 *			</br>
 *		(2) FolderId - 发布到的栏目ID
 *			</br>
 *		(3) 通用过滤器，如NamedFilter, where, orderby, PageSize, PageNo等参数
 *
 * 	返回结果：
 * 		与执行的过滤器对应的根据查询的分发信息（PublishDistributions）。若查询参数错误，将会抛出异常
 * </pre>
 * 
 * <b>分发目标类型 - queryTargetTypes</b>
 * 
 * <pre>
 * 	查询时支持的参数: 无
 * 
 * 	返回结果：返回所有分发目标类型描述信息组成的数组
 * </pre>
 * 
 * <b>分发信息 - save/findById</b>
 * 
 * <pre>
 * 	查询时支持如下参数：
 * 	（1）当前含有ObjectID值，则根据ID查询，则执行findById操作，即查询某个对象的详细信息，此时请求路径：
 * 		 /distribute/findById.ajaxservice?ObjectId=xxx
 * 		其中，ObjectId为分发信息的ID值
 *  （2）若不含有ObjectID值，则执行保存操作，即保存当前分发信息，此时请求路径为：
 *  	/distribute/save.ajaxservice?FolderType=xxx&FolderId=xxx&xxx
 *   			&xxxx=xxxx
 *   			&....
 *   	其中，FolderType为栏目类型，FolderId为栏目ID
 * 
 * 	返回结果：
 * 		与执行的过滤器对应的PublishDistribution。若查询参数错误，将会抛出异常
 * </pre>
 * 
 * <b>更新启用备案状态 - updateStatus/updateStatusAll</b>
 * 
 * <pre>
 * 	注意:本操作即更新发分发目标的启用、禁用操作
 * 	 注意： 这里涉及到一个安全性的问题，即如果单独给某些分发目标更改状态违反了原子操作的规定，如果某个分发目标更改失败，
 * 			则后续的操作将不会进行，这样可能会导致某种操作只要部分有权限的成功了，而部分无权限的失败了
 *   <li> updateStatus - 根据指定数据更新分发状态 </li>
 *   	(1) 参数设置：
 *   		<li> Enable - 启用当前数据或禁用当前数据, true-启用 / false-禁用 </li>
 *   		<li> ObjectIds - 指定进行启用或禁用操作的数据ID列表 </li>
 *   	(2) 返回结果: 当前为空,无任何数据返回
 * 	<li> updateStatusAll - 根据过滤器更新所有指定数据的发布状态 </li>
 *   	(1) 参数设置：
 *   		<li> Enable - 启用当前数据或禁用当前数据, true-启用 / false-禁用 </li>
 * 			<li> NamedFilter, OrderBy, Where, ExcludeDisabled 等参数控制操作对象（PublishDistribution） </li>
 *   	(2) 返回结果: 当前为空,无任何数据返回
 *   </pre>
 * 
 * <b>删除分发信息 - delete</b>
 * 
 * <pre>
 * 	参数设置: 
 * 		ObjectIds - 根据指定的分发信息ID列表进行删除分发信息操作
 * 					 若只存在唯一一个分发信息，则可使用 ObjectId= value 这样的形式接收参数
 *  	不同的ID值之间采用英文逗号“,”分隔，形如ObjectIds = ID1,ID2,ID2,...
 * 	注意：事物原子性，删除一组对象其中某个失败将影响后续操作
 * 
 * </pre>
 * 
 */
public class DistributeServiceProvider implements IGlueServiceProvider {
	/**
	 * 发布分发区服务管理
	 */
	private PublishDistributionMgr m_oPublishDistributionMgr = null;

	/**
	 * 构造函数
	 */
	public DistributeServiceProvider() {
		// One manager is obtained per provider instance by the ID PublishDistributionMgr. Every
		// save and delete in this class goes through it.
		m_oPublishDistributionMgr = (PublishDistributionMgr)DreamFactory
				.createObjectById("PublishDistributionMgr");
	}

	/**
	 * 删除分发信息. 支持记录批量删除. Ajax调用: /distribute/delete.ajaxservice
	 * 
	 * @param context
	 *            - <p>
	 *            指定要删除的分发信息、这里不支持分发目标的批量指定，即将某个对象理解为一个原子操作
	 *            若要删除多个分发信息，注意原子性可能带来的不同影响
	 * 
	 * @see com.calbedor.webframework.provider.IGlueServiceProvider#delete(com.calbedor.webframework.context.MethodContext)
	 */
	@SuppressWarnings("unchecked")
	public void delete(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		PublishDistributions oDistributions = PublishDistributions.findByIds(loginUser, context.getObjectIds());
		int iCount = oDistributions.size();
		for (int i = 0; i < iCount; i++) {
			PublishDistribution oDistribution = (PublishDistribution) oDistributions.getAt(i);
			// Null entries from findByIds are skipped, not reported.
			if (oDistribution == null) {
				continue;
			}

			// Administrators skip the folder right check. For any other user, the first folder
			// without the right stops the loop, and items already deleted stay deleted.
			if (loginUser.isAdministrator() == false) {
				CMSObj oFolder = oDistribution.getFolder().getSubstance();
				validateRight(loginUser, oFolder, I18NMessage.get(
						DistributeServiceProvider.class, "DistributeServiceProvider.label1", "删除分发信息"));
			}
			m_oPublishDistributionMgr.delete(oDistribution);
		}
	}

	/**
	 * 根据特定的过滤器（NamedFilter，Where，OrderBy等）查询发布系统的分发信息.
	 * 
	 * @param context - 通用调用参数
	 * @return PublishDistributions - 根据特定的条件查询出来的发布区分发信息
	 * @throws Throwable
	 *             - 当用户无任何分发信息查询权限，或指定的对象不存在时抛出
	 * @see com.calbedor.webframework.provider.IGlueServiceProvider#query(com.calbedor.webframework.context.MethodContext)
	 */
	public Object query(MethodContext context) throws Throwable {
		// 检测登录用户合法性
		User loginUser = getLoginUser();

		// 获取栏目信息并检测权限设置
		IPublishFolder oFolder = findFolder(context);
		// Rights are checked against the folder's substance object, a channel or a site, not the
		// publish folder wrapper.
		CMSObj oFolderObj = oFolder.getSubstance();
		validateRight(loginUser, oFolderObj, I18NMessage.get(
				DistributeServiceProvider.class, "DistributeServiceProvider.label2", "获取"));

		// 操作参数配置
		boolean bExcludeInvalid = context.getValue("ExcludeDisabled", false);
		WCMFilter oFilter = new WCMFilter();

		// 查询条件设置，即数据过滤
		int iFilterType = context.getValue("FilterType", 0);
		// FilterType 1 keeps rows with Enabled=1 and 2 keeps rows with Enabled=0, bound as search
		// value 0. Any other value adds no status condition, and ExcludeDisabled still applies
		// separately.
		switch (iFilterType) {
		case 1: {
			oFilter.setWhere("Enabled=?");
			oFilter.addSearchValues(0, 1); // 查询状态为可用的分发信息
			break;
		}
		case 2: {
			oFilter.setWhere("Enabled=?");
			oFilter.addSearchValues(0, 0); // 查询状态为禁用的分发信息
			break;
		}
		default:
			break;
		}

		// 融合其它查询条件
		oFilter.mergeWith(context.getExtraWCMFilter());

		// 进行分发信息的查询
		return m_oPublishDistributionMgr.getDistributionsOf(oFolder,
				bExcludeInvalid, oFilter);
	}

	/**
	 * 保存分发信息，保存成功将会返回值信息ID.
	 * 
	 * @param context
	 *            - 保存分发信息信息需要的参数
	 * @return int 保存后分发信息的ID
	 * @throws Throwable
	 *             - 当用户无保存分发信息权限、操作的分发信息不存在或保存时其它异常时将会抛出错误
	 * 
	 * @see com.calbedor.webframework.provider.IGlueServiceProvider#save(com.calbedor.webframework.context.MethodContext)
	 */
	public int save(MethodContext context) throws Throwable {
		// 参数定义，并初始化登录用户信息
		User userLogin = getLoginUser();
		PublishDistribution oDistribution = null;
		IPublishFolder oFolder = null;
		int iObjectId = context.getObjectId();

		// ObjectId 0 means create, with the folder taken from FolderType and FolderId in the
		// request. Otherwise the folder comes from the stored record, so request parameters cannot
		// move an existing distribution.
		if (iObjectId == 0) { // 新建分发服务
			oFolder = findFolder(context); // 获取发布栏目

			// 权限验证
			CMSObj oFolderObj = oFolder.getSubstance();
			validateRight(userLogin, oFolderObj, I18NMessage.get(
					DistributeServiceProvider.class, "DistributeServiceProvider.label3", "保存"));
			// 创建分发地并设置目标栏目(即发布到的远程栏目)
			oDistribution = PublishDistribution.createNewInstance();
			// This is the only place the folder is set. FolderType and FolderId are excluded from
			// the property copy below, so the copy cannot overwrite it.
			oDistribution.setFolder(oFolder);
		} else { // 修改分发域 （不允许修改分发目标所属栏目等信息）
			// 查找对象，看用户是否可以修改该对象
			oDistribution = findById(iObjectId);
			CMSObj oFolderObj = oDistribution.getFolder().getSubstance();
			validateRight(userLogin, oFolderObj, I18NMessage.get(
					DistributeServiceProvider.class, "DistributeServiceProvider.label3", "保存"));
			// The right check comes first, so a user without the right gets the right error and no
			// lock is taken.
			oDistribution.validCanEditAndLock(userLogin); // 验证是否允许用户修改指定对象
		}

		// 把需要修改的属性加以保存，FolderType,FolderId不允许修改
		WCMAJAXServiceHelper.setWCMObjectProperties(userLogin, context,
				oDistribution, new String[] { "FolderType", "FolderId" });
		m_oPublishDistributionMgr.save(oDistribution); // 保存目标栏目信息
		// Read after save, so a new distribution returns the ID it was stored under.
		return oDistribution.getId();
	}

	/**
	 * 根据指定的ID，查找分发信息，若找不到则抛出错误信息
	 * 
	 * @param iObjectId
	 *            - 分发信息ID
	 * @return PublishDistribution - 当前分发信息
	 * @throws WCMException
	 *             - 指定的分发信息不存在时抛出
	 */
	private PublishDistribution findById(int iObjectId) throws WCMException {
		PublishDistribution oTarget = PublishDistribution.findById(iObjectId);
		if (oTarget == null) {
			// 200006 is raised with the not-found message carrying the requested ID and the
			// lower-case object type name. A null lookup result never reaches the caller.
			throw new WCMException(200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(iObjectId),
							WCMTypes.getLowerObjName(PublishDistribution.OBJ_TYPE) }));
		}
		return oTarget;
	}

	/**
	 * 根据指定的分发信息ID查看该分发信息的具体信息，即执行了该分发信息内容的构建操作.
	 * 
	 * @param context
	 *            - 特定的上下文参数
	 * @return PublishDistribution - 根据指定的过来条件查询出来的分发信息
	 * @throws Throwable
	 *             - 当用户无任何分发信息查询权限，或指定的对象不存在时抛出
	 * @see com.calbedor.webframework.provider.IGlueServiceProvider#findById(com.calbedor.webframework.context.MethodContext)
	 */
	public Object findById(MethodContext context) throws Throwable {
		// 检测登录用户权限，初始化登录用户
		User userLogin = getLoginUser();
		IPublishFolder oFolder = null;
		PublishDistribution oDistribution = null;

		// With no ObjectId, an unsaved distribution bound to the requested folder is returned.
		// Nothing is written.
		if (context.getObjectId() == 0) { // 新建分发服务
			oFolder = findFolder(context); // 获取发布栏目

			// 权限验证
			CMSObj oFolderObj = oFolder.getSubstance();
			validateRight(userLogin, oFolderObj, I18NMessage.get(
					DistributeServiceProvider.class, "DistributeServiceProvider.label5", "查看具体的分发信息"));

			// 创建对象并赋值所属栏目
			oDistribution = new PublishDistribution();
			oDistribution.setFolder(oFolder);
		} else {
			// 查找分发信息并验证权限
			oDistribution = findById(context.getObjectId());
			CMSObj oFolderObj = oDistribution.getFolder().getSubstance();
			validateRight(userLogin, oFolderObj, I18NMessage.get(
					DistributeServiceProvider.class, "DistributeServiceProvider.label5", "查看具体的分发信息"));
		}
		return oDistribution;
	}

	/**
	 * 根据指定的分发信息ID获取特定的一组分发信息. Ajax调用:
	 * /distribute/findByIds.ajaxservice
	 * 
	 * <p>
	 * <b>当前ID列表信息样例:</b>ObjectIds = 1,2,3,4,5
	 * </p>
	 * 
	 * @param context
	 *            - 指定的分发信息ID
	 * 
	 * @return PublishDistributions - 对应的大分发信息集合
	 * @throws Throwable
	 *             - 当用户无任何分发信息查询权限，或指定的对象不存在时抛出
	 * @see com.calbedor.webframework.provider.IGlueServiceProvider#findByIds(com.calbedor.webframework.context.MethodContext)
	 */
	public Object findByIds(MethodContext context) throws Throwable {
		// 验证用户信息
		User loginUser = getLoginUser();

		// 查找多个分发信息
		PublishDistributions oDistributions = PublishDistributions.findByIds(loginUser, context.getObjectIds());

		// 用户权限检查
		if (loginUser.isAdministrator()) { // 系统管理员合法
			// Administrators get the list as found, with no per-folder check.
			return oDistributions;
		}

		// 针对其它用户，分别检查查询出的分发信息是否可被其操作
		int iCount = oDistributions.size();
		// For non-administrators, one item in a folder without the right makes the whole call
		// throw. No partial list is returned.
		for (int i = 0; i < iCount; i++) {
			PublishDistribution oDistribution = (PublishDistribution) oDistributions.getAt(i);
			if (oDistribution == null) {
				continue;
			}

			CMSObj oFolder = oDistribution.getFolder().getSubstance();
			validateRight(loginUser, oFolder, I18NMessage.get(
					DistributeServiceProvider.class, "DistributeServiceProvider.label5", "查看具体的分发信息"));
		}
		return oDistributions;
	}

	/**
	 * 根据指定的分发信息的ID，更新分发信息的状态，即启用或禁用指定的分发信息
	 * 
	 * <p>
	 * 只包含一个请求参数：
	 * <ul>
	 * <li>Enable - 启用当前分发信息或禁用当前分发信息</li>
	 * <ul>
	 * 
	 * @param context
	 *            - 特定的执行参数（即更新状态操作是启用还是禁用）
	 * @throws Throwable
	 *             - 当用户无任何分发信息查询权限，或指定的对象不存在时抛出
	 */
	public void updateStatus(MethodContext context) throws Throwable {
		// 验证用户信息
		User loginUser = getLoginUser();

		// 查找分发信息列表，调用内部进行状态的更新
		updateStatus(PublishDistributions.findByIds(loginUser, context.getObjectIds()),
				context.getValue("Enable", false), loginUser);
	}

	/**
	 * 根据特定的查询条件，更新所有当前查询出的分发信息，即启用和禁用指定的分发信息
	 * 
	 * <p>
	 * 该请求参数中除了包含查询时的普通条件(where,OrderBy,NamedFilter等条件)，还需要携带下列条件：
	 * <ul>
	 * <li>Enable - 启用当前分发信息或禁用当前分发信息</li>
	 * <ul>
	 * 
	 * @param context
	 *            - 特定的执行上下文参数
	 * @throws Throwable
	 *             - 当用户无任何分发信息查询权限，或指定的对象不存在时抛出
	 */
	public void updateStatusAll(MethodContext context) throws Throwable {
		// 验证用户信息
		User loginUser = getLoginUser();

		// 执行查询操作(不分页)
		context.setValue("PageSize", -1);
		// query() applies the folder right check, FilterType and ExcludeDisabled, so
		// updateStatusAll acts on exactly what query would list. PageSize -1, set just above,
		// makes it return every match instead of one page. The cast relies on query returning what
		// getDistributionsOf gives back.
		PublishDistributions oDistribution = (PublishDistributions) query(context);

		// 调用内部进行状态的更新
		updateStatus(oDistribution, context.getValue("Enable", false),
				loginUser);
	}

	/**
	 * 内部私有方法，供updateStatus和updateStatusAll使用.
	 * 
	 * @param oDistributions
	 *            - 当前所有的分发信息集合
	 * @param enable
	 *            - true为启用，false为禁用
	 * @param loginUser
	 *            - 当前用户
	 * @throws Throwable
	 *             - 当用户无任何分发信息查询权限，或指定的对象不存在时抛出
	 */
	@SuppressWarnings("unchecked")
	private void updateStatus(PublishDistributions oDistributions, boolean enable,
			User loginUser) throws Throwable {
		int iCount = oDistributions.size();
		for (int i = 0; i < iCount; i++) {
			PublishDistribution oDistribution = (PublishDistribution) oDistributions.getAt(i);
			if (oDistribution == null) {
				continue;
			}

			// 状态没有变化则忽略
			if (oDistribution.isEnabled() == enable) {
				// Unchanged items are skipped before the right check and the lock, so an item
				// already in the wanted state is never locked, saved or refused.
				continue;
			}

			// Administrators skip the folder right check. Any other user needs the right on the
			// folder of every item whose state actually changes.
			if (loginUser.isAdministrator() == false) {
				CMSObj oFolder = oDistribution.getFolder().getSubstance();
				validateRight(loginUser, oFolder, I18NMessage.get(
						DistributeServiceProvider.class, "DistributeServiceProvider.label6", "更新分发服务状态"));
			}
			// The lock check runs after the right check and before setEnabled. A refused item
			// throws with nothing changed on it. Items earlier in the list stay saved and later
			// items are not touched.
			oDistribution.validCanEditAndLock(loginUser); // 验证是否允许用户修改指定对象

			// 设置状态并保存
			oDistribution.setEnabled(enable);
			m_oPublishDistributionMgr.save(oDistribution); // 保存修改的状态信息
		}
	}

	/**
	 * 获取当前所有合法的分发信息类型
	 * 
	 * <p>
	 * 该方法没有任何参数
	 * </p>
	 * 
	 * @return Object[] - 当前的WCM所支持的分发信息类型
	 * @throws Throwable
	 *             - 读取配置出错时抛出
	 */
	public Object[] queryTargetTypes() throws Throwable {
		// 直接从当前的配置中获取，无需进行权限检测
		return PublishServerConfigMapper.getDistributionTargetTypes().values().toArray();
	}

	// ******************************** 以下为私有方法 ********************************/

	/**
	 * 获取当前登录用户
	 * 
	 * @return User - 当前用户对象
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 验证发布权限，若用户没有相应的操作权限则会抛出相应的错误
	 * 
	 * @param userLogin
	 *            - 待验证的用户
	 * @param substance
	 *            - 权限验证依赖的栏目（或站点）对象
	 * @param method
	 *            - 当前的操作动作
	 * @throws Throwable
	 *             - 当用户无对应权限或查询参数不合法时抛出
	 */
	private void validateRight(User userLogin, CMSObj substance, String method) throws Throwable {
		// 栏目设置检查操作权限
		int iRight = 0;
		// The right value passed to AuthServer depends on the substance type. A channel uses 0xd,
		// a site uses 0x1, and any other type keeps 0.
		switch (substance.getWCMType()) {
		case Channel.OBJ_TYPE:
			iRight = 0xd;
			break;
		case WebSite.OBJ_TYPE: // 即为站点对象
			iRight = 0x1;
			break;
		default:
			break;
		}

		// The message is built from localized pieces around the user name, the action text and the
		// substance, so each caller passes its own action label.
		if (!AuthServer.hasRight(userLogin, substance, iRight)) {
			throw new WCMException(
					I18NMessage	.get(
								DistributeServiceProvider.class,
								"DistributeServiceProvider.label7",
								"您[")
							+ userLogin.getName()
							+ I18NMessage.get(DistributeServiceProvider.class,
											  "DistributeServiceProvider.label8",
											  "]没有权限") + method + " " + substance
							+ I18NMessage.get(DistributeServiceProvider.class,
											  "DistributeServiceProvider.label9",
											  " 的分发设置"));
		}
	}

	/**
	 * 根据页面送出的参数FolderType, FolderId，查找对应栏目
	 * 
	 * @param context
	 *            - 请求的上下文信息
	 * @return IPublishFolder - 分发服务依赖的栏目
	 * @throws WCMException
	 *             - 指定的Channel/Site不存在时抛出错误
	 */
	private IPublishFolder findFolder(MethodContext context)
			throws WCMException {
		// Missing FolderType or FolderId default to 0 and are passed to lookupElement as is. A
		// null result raises a WCMException naming both values, e.g. Type=0, Id=0.
		int iFolderType = context.getValue("FolderType", 0);
		int iFolderId = context.getValue("FolderId", 0);

		IPublishFolder oFolder = (IPublishFolder) PublishElementFactory
				.lookupElement(iFolderType, iFolderId);
		if (oFolder == null) {
			throw new WCMException(
					I18NMessage	.get(
						DistributeServiceProvider.class,
					   "DistributeServiceProvider.label10",
					   "指定的栏目[Type=")
						+ iFolderType + ", Id=" + iFolderId + I18NMessage.get(
									   								DistributeServiceProvider.class,
																   "DistributeServiceProvider.label11",
																   "]不存在！"));
		}
		return oFolder;
	}
}
