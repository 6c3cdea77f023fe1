/*
 * Serves the metadata definition screens. Each public method reads request values from a
 * MethodContext and takes the logged-in user from ContextHelper. It then finds or creates tables,
 * fields, views, view fields and channel bindings, and hands persistence to the two managers
 * fetched in the constructor. Rights go through the private validateRight overloads:
 * administrators pass at once, and other users are checked against the owner that findOwner
 * resolves. Batch deletes and relation rebuilds record each item's result in a Reports object.
 * View changes can end in precompileViewApplication, and buildAllFromTextFile runs a long import
 * on a SystemBuilder thread that reports back through session attributes.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.JSONHelper;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.cms.process.xml.FlowImporter;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfoUtil;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBField;
import com.calbedor.components.metadata.definition.MetaDBFields;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaDBTables;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.metadata.definition.xml.MetaDataDDLImporter;
import com.calbedor.components.metadata.definition.xml.MetaViewExporter;
import com.calbedor.components.metadata.service.util.WCMJSPChecker;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 元数据定义的服务接口提供者，主要服务于对表和字段属性的操作和维护
 */

public class MetaDataDefServiceProvider implements ISelfDefinedServiceProvider {
	/**
	 * Offsets added to a target field's order in changeViewFieldOrder. BEFORE is 1 and AFTER works
	 * out to 0, so with a target at order 5 the moved field gets 6 or 5.
	 */
	public static final int POSITION_BEFORE = 1;											// 位置前移
	public static final int POSITION_AFTER = POSITION_BEFORE - 1;							// 位置后推
	/**
	 * Shared by every save, delete, lookup and relation rebuild below. It is set once in the
	 * constructor and not reassigned afterwards.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;										// 元数据定义管理器
	/**
	 * Holds the channel-to-view bindings. getViewOfEmployer, getEmployers, setEmployer and
	 * clearEmployer all go through this reference.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;								// 元数据视图使用管理器
	/**
	 * Used only in createViewRelation, where a failed template precompile is logged instead of
	 * being added to the report.
	 */
	private static Logger m_oLogger = Logger.getLogger(MetaDataDefServiceProvider.class);	// 日志打印

	/**
	 * 构造函数
	 */
	public MetaDataDefServiceProvider() {		
		// Both managers are looked up from the factory by id string and cast to their interfaces.
		// If the factory returns some other type, the cast throws ClassCastException while the
		// provider is being constructed.
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
	} // public MetaDataDefServiceProvider()

	/**
	 * 保存元数据视图表定义信息，包括新建和修改。<br>
	 * 当ObjectId=0时，表示新增表定义；当ObjectId!=0时，表示修改表定义记录。
	 * 新建表定义时参数为<br>
	 * <ul>
	 * 	<li>OwnerType，所属类型</li>
	 * 	<li>OwnerId，所属对象ID</li>
	 * 	<li>ChannelId，栏目ID，若给出，则忽略给出的其他所属参数</li>
	 * 	<li>TableName，表名</li>
	 * 	<li>AnotherName，表别名</li>
	 * 	<li>Remark，备注</li>
	 * </ul>
	 * 返回成功保存后的结果
	 * @param methodContext 方法环境
	 * @return 返回表定义记录[MetaDBTable]，当执行修改表定义记录时，只返回表定义属性，不包括字段信息
	 * @throws Throwable 当执行期间出现任何错误时
	 */
	public MetaDBTable saveDBTableInfo(MethodContext methodContext) throws Throwable {
		// The same user object is reused for every rights and lock check in this method. New and
		// existing tables take different rights paths below.
		User oUser = this.getLoginUser();
		// When these parameters are absent, a new table is owned by type 1 with id 1. findOwner
		// turns that into a system object, and validateRight then admits only administrators.
		int nOwnerType = methodContext.getValue("OwnerType", 1);
		int nOwnerId = methodContext.getValue("OwnerId", 1);
		MetaDBTable oTableInfo = null;
		int nObjectId = methodContext.getObjectId();

		// ObjectId 0 means create. Any other value loads the stored definition, which must pass
		// the owner rights check and validCanEditAndLock before request values are applied.
		if (nObjectId == 0) {
			// 新建，指定Owner
			oTableInfo = MetaDBTable.createNewInstance();

			// 判断是否根据栏目指定，若指定，修改为栏目方式的Owner
			int nChannelId = methodContext.getValue("ChannelId", 0);
			// A positive ChannelId replaces both owner values. For example, ChannelId=42 gives
			// owner (Channel.OBJ_TYPE, 42), and the rights check then needs right 13 on that
			// channel.
			if (nChannelId > 0) {
				nOwnerType = Channel.OBJ_TYPE;
				nOwnerId = nChannelId;
			}

			// 验证权限
			this.validateRight(oUser, findOwner(nOwnerType, nOwnerId));
			// Only new tables take the resolved owner. On the edit path the stored owner is left
			// as it is.
			oTableInfo.setOwner(nOwnerType, nOwnerId);
		} else {
			// Throws when no table has this id, so the edit path never reaches the rights check
			// with a null table.
			oTableInfo = this.findDBTableInfo(nObjectId);
			
			// 验证权限
			this.validateRight(oUser, oTableInfo);
			// The rights check uses the table's stored owner and comes before the lock. A refused
			// user therefore never triggers validCanEditAndLock.
			oTableInfo.validCanEditAndLock(oUser);
		}

		// 默认设置属性
		oTableInfo = (MetaDBTable) WCMAJAXServiceHelper.setWCMObjectProperties(oUser, methodContext, oTableInfo, new String[] { "ObjectId" });

		// 保存到数据库
		return m_oMetaDataDefMgr.save(oUser, oTableInfo);
	} // public MetaDBTable saveDBTableInfo(MethodContext methodContext)

	/**
	 * 保存元数据字段信息，包括新建和修改。<br>
	 * 当ObjectId=0时，表示新建数据字段；当ObjectId!=0时，表示修改数据字段记录。<br>
	 * methodContext中参数包括：<br>
	 * <ul>
	 * 	<li>TableInfoId，表定义ID</li>
	 * 	<li>ObjectId，Method ObjectId，若为0则新建数据字段，否则修改</li>
	 * 	<li>Name，列/字段名</li>
	 * 	<li>AnotherName，字段别名</li>
	 * 	<li>Type，数据类型，如MetaDBField.DATATYPE_STRING(字符串类型)，详细见MetaDBField</li>
	 * 	<li>Status，字段状态</li>
	 * 	<li>Length，字段长度</li>
	 * 	<li>Remark，备注</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 返回成功后的字段定义对象
	 * @throws Throwable
	 */
	public MetaDBField saveDBFieldInfo(MethodContext methodContext) throws Throwable {
		// The owning table is resolved on both paths, so rights are checked against the table's
		// owner rather than against the field.
		User oUser = this.getLoginUser();
		MetaDBTable oTableInfo = null;
		MetaDBField oFieldInfo = null;
		// ObjectId 0 creates a field inside the table given by TableInfoId. Any other value edits
		// the stored field with that id.
		int nObjectId = methodContext.getObjectId();
		
		if (nObjectId == 0) {
			// 新建，获取表定义，新建字段定义对象
			oTableInfo = this.findDBTableInfo(methodContext.getValue("TableInfoId", 0));
			oFieldInfo = MetaDBField.createNewInstance();
		} else {
			// 修改，获取字段定义，根据定义获取表定义
			oFieldInfo = MetaDBField.findById(nObjectId);
			// A failed lookup becomes error 200006, with the id appended to the localised text,
			// for example "...[Id=15]".
			if (oFieldInfo == null) {
				throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label1", "没有找到指定的元数据字段！[Id=")
						+ nObjectId + "]");
			}

			// On edits the table comes from the field's stored table id, so a TableInfoId in the
			// request has no effect.
			oTableInfo = this.findDBTableInfo(oFieldInfo.getTableId());
			// The edit lock is taken here, before the table rights check that follows the branch.
			oFieldInfo.validCanEditAndLock(oUser);
		}

		// 验证权限
		this.validateRight(oUser, oTableInfo);

		// 设置属性
		oFieldInfo = (MetaDBField) WCMAJAXServiceHelper.setWCMObjectProperties(oUser, methodContext, oFieldInfo, new String[] { "ObjectId" });

		// 保存字段定义
		return m_oMetaDataDefMgr.save(oUser, oTableInfo, oFieldInfo);
	} // public MetaDBField saveDBFieldInfo(MethodContext methodContext)

	/**
	 * 获取多个数据表的定义列表。methodContext中参数包括：<br>
	 * <ul>
	 * 	<li>viewId，视图ID，给出时返回该视图的主表和从表</li>
	 * 	<li>channelId，栏目ID，未给出viewId时，返回栏目使用视图的主表和从表</li>
	 * </ul>
	 * 若未找到视图，则按附加过滤条件返回数据表定义
	 * @param methodContext 方法环境
	 * @return 数据表的定义信息集合
	 * @throws WCMException
	 */
	public MetaDBTables queryDBTableInfos(MethodContext methodContext) throws WCMException {
		// The parameter names here are lower-case viewId and channelId. Most other methods use
		// capitalised names.
		User oUser = this.getLoginUser();
		int nViewId = methodContext.getValue("viewId", 0);
		int nChannelId = methodContext.getValue("channelId", 0);
		MetaView oView = null;
		
		// 获取所属
		if (nViewId != 0) {
			// 从视图找表
			oView = MetaView.findById(nViewId);
		} else if (nChannelId != 0) {
			// 从栏目找表
			oView = m_oMetaViewEmployerMgr.getViewOfEmployer(Channel.findById(nChannelId));
		}
		// When a view is found, the result is its other tables with the main table appended last.
		// For example, two other tables give three entries with the main table at index 2. If
		// neither id is set, or no view is found, every table matching the request's extra filter
		// is opened instead.
		if (oView != null) {
			MetaDBTables otherTables = oView.getOtherTables(oUser, null);
			otherTables.addElement(oView.getMainTable());
			return otherTables;
		} else {	
			return MetaDBTables.openWCMObjs(oUser, methodContext.getExtraWCMFilter());
		}
	} // public MetaDBTables queryDBTableInfos(MethodContext methodContext)

	/**
	 * 获取属于某一个表定义下的字段定义列表。methodContext中参数包括：<br>
	 * <ul>
	 * 	<li>TableInfoId，表定义ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 数据字段定义集合
	 * @throws WCMException 当表定义未指定、找不到表定义或获取集合期间出现任何错误时
	 */
	public MetaDBFields queryDBFieldInfos(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		// The table must exist. Its fields are then narrowed by the request's extra filter.
		MetaDBTable oTableInfo = this.findDBTableInfo(methodContext.getValue("TableInfoId", 0));
		return m_oMetaDataDefMgr.getDFieldInfos(oUser, oTableInfo, methodContext.getExtraWCMFilter());
	} // public MetaDBFields queryDBFieldInfos(MethodContext methodContext) throws Throwable

	/**
	 * 获取某一个元数据视图或栏目的视图字段定义信息列表。methodContext中参数包括：<br>
	 * <ul>
	 * 	<li>ViewId，视图ID</li>
	 * 	<li>ChannelId，栏目ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 视图定义包含的字段列表
	 * @throws Throwable
	 */
	public MetaViewFields queryViewFieldInfos(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		int nViewId = methodContext.getValue("ViewId", 0);
		int nChannelId = methodContext.getValue("ChannelId", 0);
		MetaView oView = null;
    	
		// ViewId takes precedence over ChannelId. An unknown view id throws, an unknown channel
		// throws from findChannelById, and a channel without a view returns null before any field
		// query.
		if (nViewId > 0) {
			oView = this.findViewById(nViewId);
		} else if (nChannelId > 0) {
			oView = m_oMetaViewEmployerMgr.getViewOfEmployer(findChannelById(nChannelId));
			if (oView == null) {
				// 指定的栏目没有指定元数据视图，直接返回null
				return null;
			}
		}
		// The resolved view is stored in the context under "View" next to the result. If neither
		// id is positive, null is stored and passed to getViewFields.
		methodContext.setValue("View", oView);
		return m_oMetaDataDefMgr.getViewFields(oUser, oView, methodContext.getExtraWCMFilter());
	} // public MetaViewFields queryViewFieldInfos(MethodContext methodContext) throws Throwable

	/**
	 * 根据栏目ID获取使用的元数据视图定义。methodContext中参数包括：<br>
	 * <ul>
	 * 	<li>channelId，栏目ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 若为null，表示栏目未使用元数据视图，否则返回元数据视图定义
	 * @throws Throwable
	 */
	public MetaView getViewFromChannel(MethodContext methodContext) throws Throwable {
		// An id of 0 or an unknown id throws instead of returning null. A null result therefore
		// only means the channel has no view.
		int nChannelId = methodContext.getValue("channelId", 0);
		return m_oMetaViewEmployerMgr.getViewOfEmployer(findChannelById(nChannelId));
	} // public MetaView getViewFromChannel(MethodContext methodContext) throws Throwable

	/**
	 * 通过用户证书或指定条件获取元数据视图列表
	 * @param methodContext 方法环境
	 * @return 元数据视图列表
	 * @throws Throwable 当任何错误出现
	 */
	public MetaViews queryViews(MethodContext methodContext) throws Throwable {
		// Only the user and the request's extra filter shape this list. No per-view rights check
		// is made here.
		return MetaViews.openWCMObjs(getLoginUser(), methodContext.getExtraWCMFilter());
	} // public MetaViews queryViews(MethodContext methodContext) throws Throwable

	/**
	 * 获取使用了指定基础类型的视图定义集合列表。methodContext包括：<br>
	 * <ul>
	 * 	<li>ClassInfoId，分类方案ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 使用了指定基础类型的视图定义集合
	 * @throws Throwable
	 */
	public MetaViews queryViewsUsingClassInfo(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		ClassInfo oClassInfo = null;
		int nObjectId = methodContext.getValue("ClassInfoId", 0);
		
		// ClassInfoId 0 leaves the class info null, and the manager receives that null unchanged.
		if (nObjectId != 0) {
			oClassInfo = ClassInfo.findById(nObjectId);
		}
		return m_oMetaDataDefMgr.getMetaViewsUsingClassInfo(oUser, oClassInfo);
	} // public MetaViews queryViewsUsingClassInfo(MethodContext methodContext) throws Throwable

	/**
	 * 获取某一个元数据视图使用了的指定基础类型的分类方案列表。methodContext包括：<br>
	 * <ul>
	 * 	<li>ViewId，视图ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 类型定义方案集合
	 * @throws Throwable
	 */
	public ClassInfos queryClassInfosUsingMetaView(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		MetaView oView = null;
		int nObjectId = methodContext.getValue("ViewId", 0);
		
		// ViewId 0 leaves the view null, and the manager receives that null unchanged.
		if (nObjectId != 0) {
			oView = MetaView.findById(nObjectId);
		}
		return m_oMetaDataDefMgr.getClassInfosUsingMetaView(oUser, oView);
	} // public ClassInfos queryClassInfosUsingMetaView(MethodContext methodContext) throws Throwable {

	/**
	 * 获取指定表对应的视图列表。methodContext包括：<br>
	 * <ul>
	 * 	<li>TableInfoId，数据表ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 元数据视图列表
	 * @throws WCMException 当用户不是管理员或未找到数据表时
	 */
	public MetaViews queryViewsUsintTable(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		// The administrator check comes before the table lookup. Non-administrators get error 1002
		// even for ids that do not exist.
		if (!oUser.isAdministrator()) {
			// 只有管理员能进行这些操作
			throw new WCMException(1002, I18NMessage.get(
					MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label2", "您不是管理员，没有权限新建元数据结构！"));
		}

		// 获取元数据表
		MetaDBTable oTable = this.findDBTableInfo(methodContext.getValue("TableInfoId", 0));

		// 根据表找视图
		return m_oMetaDataDefMgr.getViewsUsingTable(oTable);
	} // public MetaViews queryViewsUsintTable(MethodContext methodContext) throws Throwable

	/**
	 * 测试是否能删除表定义，若表中存在数据，则不能删除
	 * @param viewTable 表定义
	 * @return true=能删除，false=不能删除
	 * @throws WCMException 当测试过程出现任何错误
	 */
	public boolean testCanDeleteDBTable(MetaDBTable viewTable) throws WCMException {
		// The physical table name is derived from the definition's name. Any row in that table
		// blocks deletion: 3 rows give false, and an empty table gives true.
		String sTrueTableName = MetaDataConstants.makeTrueTableName(viewTable.getName());
		String sSql = "select count(MetaDataId) from " + sTrueTableName;
		DBManager oDB = DBManager.getDBManager();
		int nCount = oDB.sqlExecuteIntQuery(sSql);
		return nCount <= 0;
	} // public boolean testCanDeleteDBTable(MetaDBTable viewTable) throws WCMException

	/**
	 * 根据ID删除元数据视图表定义或根据IDs删除多个元数据视图表定义。methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectIds，元数据表定义ID，多个ID以逗号分割</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 操作报告
	 * @throws Throwable
	 */
	public Reports deleteDBTableInfo(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		// Definitions come from the comma-separated ObjectIds. Null entries in the result are
		// skipped.
		MetaDBTables oTables = MetaDBTables.findByIds(oUser, methodContext.getObjectIds());
		Reports oReports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class,
				"MetaDataDefServiceProvider.label3", "删除元数据结构"));
		MetaDBTable oTable = null;

		for (int i = 0, nSize = oTables.size(); i < nSize; i++) {
			oTable = (MetaDBTable) oTables.getAt(i);
			if (oTable == null) {
				continue;
			}

			// 验证权限
			this.validateRight(oUser, oTable);

			// validateRight runs before this try block. A refused table ends the loop with an
			// exception, and tables deleted in earlier iterations stay deleted. Only the data
			// check and delete failures become report entries.
			try {
				// 表中需要没有数据的限制才删除
				if (testCanDeleteDBTable(oTable) == false) {
					// A table that still has rows is reported as failed, with its alias filled
					// into the message, and is skipped without calling delete.
					String msgFormat = I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label4", "不能删除元数据[{0}],因为该结构下数据不为空");
					String msg = CMyString.format(msgFormat, new String[] {oTable.getAnotherName()});
					oReports.addFailedReport(msg, new WCMException(msg));
					continue;
				}

				// 进行删除操作
				m_oMetaDataDefMgr.delete(oUser, oTable);
				// The success text wraps the table's name and alias in localised brackets, for
				// example "...[t_news][News]...".
				oReports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label4", "删除元数据结构[")
						+ oTable.getName() + "][" + oTable.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label5", "]成功！"));
			} catch (Exception oEx) {
				// 删除内容信息中间出错，记录
				oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label4", "删除元数据结构[")
						+ oTable.getName() + "][" + oTable.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label6",
	           "]失败！"), oEx);
			}
		}
		return oReports;
	} // public Reports deleteDBTableInfo(MethodContext methodContext) throws Throwable {

	/**
	 * 根据ID删除元数据字段配置或根据IDs删除多个元数据字段配置。methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectIds，元数据字段定义ID，多个ID以逗号分割</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 操作报告
	 * @throws WCMException 当用户不是管理员或无权限时
	 */
	public Reports deleteDBFieldInfo(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		// Deleting fields is administrator-only. For administrators, the later validateRight
		// returns at once, but findDBTableInfo still runs for each field and throws if that
		// field's table no longer exists.
		if (!oUser.isAdministrator()) {
			// 只有管理员能进行这些操作
			throw new WCMException(1002, I18NMessage.get(
					MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label7", "您不是管理员，没有权限删除元数据字段！"));
		}

		MetaDBFields oFields = MetaDBFields.findByIds(oUser, methodContext.getObjectIds());
		Reports oReports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class,
				"MetaDataDefServiceProvider.label8", "删除元数据字段"));
		MetaDBField oField = null;

		for (int i = 0, nSize = oFields.size(); i < nSize; i++) {
			oField = (MetaDBField) oFields.getAt(i);
			if (oField == null) {
				continue;
			}

			// 验证权限
			this.validateRight(oUser, this.findDBTableInfo(oField.getTableId()));

			// Only the manager's delete is guarded. A failure there is added to the report and the
			// loop moves on to the next field.
			try {
				// 进行删除操作
				m_oMetaDataDefMgr.delete(oUser, oField);
				oReports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label9", "删除元数据字段[")
						+ oField.getName() + "][" + oField.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label5", "]成功！"));
			} catch (Exception oEx) {
				// 删除内容信息中间出错，记录
				oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label9", "删除元数据字段[")
						+ oField.getName() + "][" + oField.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label6",
	           "]失败！"), oEx);
			}
		}
		return oReports;
	} // public Reports deleteDBFieldInfo(MethodContext methodContext) throws Throwable {

	/**
	 * 根据表定义字段ID获取表字段定义对象，该方法一般用于创建和编辑表字段定义时使用。methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectId，元数据字段定义ID，0表示新建一个元数据字段定义对象</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 元数据字段定义
	 * @throws Throwable
	 */
	public MetaDBField findDBFieldInfoById(MethodContext methodContext) throws Throwable {
		this.getLoginUser();
		int nObjectId = methodContext.getObjectId();
		MetaDBField oField = null;

		// ObjectId 0 returns a new, unsaved field object. Any other id must exist, or error 200006
		// is raised.
		if (nObjectId == 0) {
			// 若是0，则为新建
			oField = MetaDBField.createNewInstance();
		} else {
			// 否则获取指定Id的元数据字段
			oField = MetaDBField.findById(nObjectId);
			if (oField == null) {
				throw new WCMException(200006, I18NMessage.get(
						MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label10", "指定的元数据对象没有找到！[ID=")
						+ nObjectId + "]");
			}
		}
		return oField;
	} // public MetaDBField findDBFieldInfoById(MethodContext methodContext) throws Throwable {

	/**
	 * 根据表定义ID获取表定义对象。methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectId，元数据表定义ID，0表示新建一个元数据表定义对象</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 元数据表定义
	 * @throws WCMException 当指定的ID没有找到元数据表定义时
	 */
	public MetaDBTable findDBTableInfoById(MethodContext methodContext) throws Throwable {
		// No login user is read and no rights check is made. ObjectId 0 returns a new, unsaved
		// table object.
		int nObjectId = methodContext.getObjectId();
		MetaDBTable oTable = null;

		if (nObjectId == 0) {
			// 若是0，则为新建
			oTable = MetaDBTable.createNewInstance();
		} else {
			oTable = MetaDBTable.findById(nObjectId);
			if (oTable == null) {
				throw new WCMException(200006, I18NMessage.get(
						MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label11", "指定的元数据结构对象没有找到！[ID=")
						+ nObjectId + "]");
			}
		}
		return oTable;
	} // public MetaDBTable findDBTableInfoById(MethodContext methodContext) throws Throwable {

	/**
	 * 根据ID查找多个元数据表定义信息，methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectIds，多个表定义ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 多条元数据表定义信息
	 * @throws Throwable
	 */
	public MetaDBTables findDBTableInfosByIds(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		// Only administrators may load several table definitions by id. Others get error 1002
		// before any lookup.
		if (!oUser.isAdministrator()) {
			// 只有管理员能进行这些操作
			throw new WCMException(1002, I18NMessage.get(
					MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label12", "您不是管理员，没有权限新建元数据结构结构！"));
		}		
		return MetaDBTables.findByIds(oUser, methodContext.getObjectIds());
	} // public MetaDBTables findDBTableInfosByIds(MethodContext methodContext) throws Throwable {

	/**
	 * 保存或修改视图定义信息。MethodContext中，参数包括：<br>
	 * <ul>
	 * 	<li>ObjectId，Method ObjectId，当该值为0时，表示新建；否则表示修改指定ID的视图定义</li>
	 * 	<li>ChannelId，栏目ID，当该参数大于0时，表示新建或修改栏目使用的视图定义</li>
	 * 	<li>MainTableId，元数据主表ID，当该参数大于0时，表示采用元数据主表信息为该视图定义的主表；若为0，表示新建一个主表</li>
	 * 	<li>OtherTableIds，其他元数据表ID，以逗号分割</li>
	 * 	<li>ViewDesc，视图名称，新建主表时同时作为主表别名</li>
	 * 	<li>TableName，新建主表时需要的，元数据主表名称（ID=0或MainTableId=0时有效）</li>
	 * 	<li>OwnerType，主表所属类型，不给出，默认为系统</li>
	 * 	<li>OwnerId，主表所属类型的ID</li>
	 * 	<li>TemplatePath，模板路径</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 视图定义信息
	 * @throws WCMException 当数据库存在错误或用户无权限保存视图时
	 */
	public MetaView saveView(MethodContext methodContext) throws Throwable {		
		User oUser = this.getLoginUser();
		MetaDBTable oMainTable = null;
		MetaView oView = null;
		int nObjectId = methodContext.getObjectId();
		// ChannelId is read before the branch because it is used twice: to choose the owner of a
		// new view, and, after saving a new or an existing view, to bind that view to the channel.
		int nChannelId = methodContext.getValue("ChannelId", 0);

		if (nObjectId == 0) {
			// 获取Owner信息
			int nOwnerType = methodContext.getValue("OwnerType", 1);
			int nOwnerId = methodContext.getValue("OwnerId", 1);

			// 判断是否根据栏目指定，若指定，修改为栏目方式的Owner
			if (nChannelId > 0) {
				nOwnerType = Channel.OBJ_TYPE;
				nOwnerId = nChannelId;
			}

			// 验证权限
			this.validateRight(oUser, findOwner(nOwnerType, nOwnerId));			
			
			// 获取主表
			int nMainTableId = methodContext.getValue("MainTableId", 0);
			// ViewDesc becomes the view description. When a main table is created here, it is also
			// used as that table's alias.
			String sViewDesc = methodContext.getValue("ViewDesc");

			// 若为0表示，要创建新的表
			if (nMainTableId == 0) {
				// 新创建元数据视图主表
				String sTableName = methodContext.getValue("TableName");
				// A new main table takes TableName as its name, ViewDesc as its alias and the same
				// owner as the view. It is saved before the view is built, so the view is given a
				// stored table.
				String sAnotherName = sViewDesc;	//另一个名称即为视图描述
				oMainTable = MetaDBTable.createNewInstance();
				
				// 设置表相关属性
				oMainTable.setAnotherName(sAnotherName);
				oMainTable.setName(sTableName);
				oMainTable.setOwner(nOwnerType, nOwnerId);

				// 保存到数据库
				oMainTable = m_oMetaDataDefMgr.save(oUser, oMainTable);
				nMainTableId = oMainTable.getId();
			} else {
				// 获取主表
				oMainTable = this.findDBTableInfo(nMainTableId);
			}
			
			// 新建视图
			oView = MetaView.createNewInstance();
			// OtherTableIds is passed through as the raw comma-separated string, and the view
			// keeps the owner resolved above.
			oView.setMainTable(oMainTable);
			oView.setOtherTableIds(methodContext.getValue("OtherTableIds"));
			oView.setDesc(sViewDesc);
			oView.setOwner(nOwnerType, nOwnerId);
			oView.setTemplatePath(methodContext.getValue("TemplatePath"));
		} else {
			// On edits, rights are checked against the view's stored owner. OwnerType, OwnerId and
			// TableName are not read on this path.
			oView =findViewById(nObjectId);
			this.validateRight(oUser, oView);
			
			// 指定了主表		
			if (methodContext.containsParameter("MainTableId")) {
				// Each property changes only when its parameter is present at all. An empty
				// OtherTableIds still replaces the list, while a missing one keeps the stored
				// list.
				oMainTable = this.findDBTableInfo(methodContext.getValue("MainTableId", 0));
				oView.setMainTable(oMainTable);
			}

			// 指定了从表
			if (methodContext.containsParameter("OtherTableIds")) {
				oView.setOtherTableIds(methodContext.getValue("OtherTableIds"));				
			}

			// 指定了描述
			if (methodContext.containsParameter("ViewDesc")) {
				oView.setDesc(methodContext.getValue("ViewDesc"));
			} // if (methodContext.containsParameter("ViewDesc")
			
			// 指定了模板属性
			if (methodContext.containsParameter("TemplatePath")) {
				oView.setTemplatePath(methodContext.getValue("TemplatePath"));
			} // if (methodContext.containsParameter("TemplatePath"))
		}

		// The view is saved before any channel binding, so a new view is stored when setEmployer
		// runs.
		oView = m_oMetaDataDefMgr.save(oUser, oView);

		// With a positive ChannelId, the channel (which must exist) becomes an employer of the
		// view, and relations are rebuilt with the flag true. ChannelId 0 skips both steps.
		if (nChannelId > 0) {
			// 保存视图关系
			Channel oChannel = findChannelById(nChannelId);
			m_oMetaViewEmployerMgr.setEmployer(oUser, oChannel, oView);
			m_oMetaDataDefMgr.createViewRelations(oUser, oView, true);
		}
		return oView;
	} // public MetaView saveView(MethodContext methodContext) throws Throwable

	/**
	 * 保存视图字段定义信息，若ObjectId=0，则说明创建一个视图字段，若ObjectId!=0，则修改视图字段，
	 * 必须的参数包括：<br>
	 * <ul>
	 * 	<li>ViewId，视图ID</li>
	 * 	<li>ObjectId，视图字段定义ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 视图字段定义
	 * @throws WCMException 当数据库存在错误或用户无权限视图字段时
	 */
	public MetaViewField saveViewField(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		MetaViewField oViewField = null;
		int nObjectId = methodContext.getObjectId();
		int nViewId = 0;			

		// A new field takes its view from ViewId. An existing field is locked and takes its stored
		// view id, so ViewId is ignored on edits.
		if (nObjectId == 0) {
			oViewField = MetaViewField.createNewInstance();
			nViewId = methodContext.getValue("ViewId", 0);
		} else {
			oViewField = this.findViewFieldById(nObjectId);

			// 验证是否有修改权限
			oViewField.validCanEditAndLock(oUser);
			nViewId = oViewField.getViewId();
		} 

		// 验证视图权限
		MetaView oView = this.findViewById(nViewId);
		// The view lookup above throws for 0 or an unknown id, so a new field cannot be saved
		// without a valid ViewId. After the field is saved, relations are rebuilt with the flag
		// false.
		this.validateRight(oUser, oView);	

		// 设置对象属性并保存
		oViewField = (MetaViewField) WCMAJAXServiceHelper.setWCMObjectProperties(oUser, methodContext, oViewField, new String[] { "ObjectId" });

		// 保存字段
		oViewField = m_oMetaDataDefMgr.save(oUser, oView, oViewField);

		// 刷新视图字段关系
		m_oMetaDataDefMgr.createViewRelations(oUser, oView, false);
		return oViewField;
	} // public MetaViewField saveViewField(MethodContext methodContext) throws Throwable

	/**
	 * 根据ID找视图的字段定义信息
	 * @param nId 视图字段定义的ID
	 * @return 视图字段定义对象
	 * @throws WCMException 当视图字段定义对象不能找到时
	 */
	private MetaViewField findViewFieldById(int nId) throws WCMException {
		// Used by saveViewField, changeViewFieldOrder and the public overload. Any id without a
		// record raises error 200006.
		MetaViewField oViewField = MetaViewField.findById(nId);
		if (oViewField == null) {
			throw new WCMException(200006, I18NMessage.get(
					MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label13", "没有找到指定的视图字段！[Id=")
					+ nId + "]");
		}
		return oViewField;
	} // private MetaViewField findViewFieldById(int nId) throws WCMException

	/**
	 * 根据ID找视图对应的分组信息
	 * @param nId 元数据视图的分组的ID
	 * @return 元数据视图分组定义
	 * @throws WCMException
	 */
	private MetaViewFieldGroup findViewFieldGroupById(int nId) throws WCMException {
		// Used only by changeViewFieldGroupOrder. A missing group raises error 200006.
		MetaViewFieldGroup oViewFieldGroup = MetaViewFieldGroup.findById(nId);
		if (oViewFieldGroup == null) {
			throw new WCMException(200006, I18NMessage.get(
					MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label100", "没有找到指定的视图字段分组！[Id=")
					+ nId + "]");
		}
		return oViewFieldGroup;
	}

	/**
	 * 测试是否可以删除该视图，若视图下存在数据，则不可删除
	 * @param viewInfo 视图定义
	 * @return true=能删除，false=不能删除
	 * @throws WCMException 当执行期间出现任何错误时
	 */
	public boolean testCanDeleteView(MetaView viewInfo) throws WCMException {
		// The view's key is the only bound parameter, so the count covers documents whose Dockind
		// equals that key. Any such document blocks deletion: a count of 2 gives false.
		List<Object> listParams = new ArrayList<Object>();
		listParams.add(viewInfo.getKey());

		// 测试是否存在数据文章
		DBManager oDB = DBManager.getDBManager();
		String sSql = "select count(DocId) from WCMDocument where Dockind=?";
		int nCount = oDB.sqlExecuteIntQuery(sSql, listParams);
		return nCount <= 0;
	}

	/**
	 * 根据视图Id删除视图记录。methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectIds，视图定义ID，多个ID以逗号分割</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 删除操作报告
	 * @throws Throwable 当任何错误出现时
	 */
	public Reports deleteView(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		MetaViews oViews = MetaViews.findByIds(oUser, methodContext.getObjectIds());
		Reports oReports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class,
				"MetaDataDefServiceProvider.label14", "删除多个视图"));
		MetaView oView = null;

		// This follows the deleteDBTableInfo pattern. The rights check sits outside the try block,
		// so a refusal aborts the loop with an exception, and views already deleted stay deleted.
		for (int i = 0, nSize = oViews.size(); i < nSize; i++) {
			// 获取视图
			oView = (MetaView) oViews.getAt(i);
			if (oView == null) {
				continue;
			}

			// 验证权限
			this.validateRight(oUser, oView);

			try {
				// A view that still has documents is reported as failed, with its description
				// filled into the message, and is skipped without calling delete.
				if (!this.testCanDeleteView(oView)) {
					// 视图下存在数据，不可删除
					String msgFormat = I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label4", "不能删除视图[{0}],因为该视图下数据不为空");
					String msg = CMyString.format(msgFormat, new String[] {oView.getDesc()});
					oReports.addFailedReport(msg, new WCMException(msg));
					continue;
				}

				// 进行删除操作
				m_oMetaDataDefMgr.delete(oUser, oView);
				// Both bracket pairs in the success and failure text are filled with the view's
				// name.
				oReports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label15", "删除多个视图[")
						+ oView.getName() + "][" + oView.getName() + I18NMessage.get(MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label5", "]成功！"));
			} catch (Exception oEx) {
				// 删除内容信息中间出错，记录
				oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label15", "删除多个视图[")
							+ oView.getName() + "][" + oView.getName() + I18NMessage.get(MetaDataDefServiceProvider.class,
									"MetaDataDefServiceProvider.label6",
	           "]失败！"), oEx);
			}
		}
		return oReports;
	} // public Reports deleteView(MethodContext methodContext) throws Throwable

	/**
	 * 删除视图对应的字段信息，methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectIds，视图字段定义的ID列表，以逗号分割</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 删除操作报告
	 * @throws Throwable 当任何错误出现时
	 */
	public Reports deleteViewField(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		MetaViewFields oFields = MetaViewFields.findByIds(oUser, methodContext.getObjectIds());
		Reports oReports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class,
				"MetaDataDefServiceProvider.label16", "删除视图字段信息"));
		MetaViewField oField = null;

		// Each field is checked against the owner of its view. findViewById throws if that view is
		// gone, and that check is outside the try block, so the whole batch stops.
		for (int i = 0, nSize = oFields.size(); i < nSize; i++) {
			oField = (MetaViewField) oFields.getAt(i);
			if (oField == null) {
				continue;
			}

			// 验证权限
			this.validateRight(oUser, this.findViewById(oField.getViewId()));

			try {
				// 进行删除操作
				m_oMetaDataDefMgr.delete(oUser, oField);
				oReports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
       "MetaDataDefServiceProvider.label17", "删除视图字段信息[")
       + oField.getName() + "][" + oField.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class,
       "MetaDataDefServiceProvider.label5", "]成功！"));
			} catch (Exception oEx) {
				// 删除内容信息中间出错，记录
				oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
       "MetaDataDefServiceProvider.label17", "删除视图字段信息[") + oField.getName()
						+ "][" + oField.getAnotherName()
						+ I18NMessage.get(MetaDataDefServiceProvider.class,
					    "MetaDataDefServiceProvider.label6", "]失败！"), oEx);
			}
		}
		return oReports;
	} // public Reports deleteViewField(MethodContext methodContext) throws Throwable

	/**
	 * 根据视图ID获取视图定义对象
	 * @param nViewId 视图ID
	 * @throws WCMException 当指定的视图没有找到时
	 */
	private MetaView findViewById(int nViewId) throws WCMException {
		// Backs most view lookups here. An id of 0 or an unknown id raises error 200006 instead of
		// returning null.
		MetaView oView = MetaView.findById(nViewId);

		if (oView == null) {
			throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label18", "指定的视图不存在！[Id=")
					+ nViewId + "]");
		}

		return oView;
	} // private MetaView findViewById(int nViewId) throws WCMException

	/**
	 * 根据传递的XML内容导入视图定义。methodContext包括：<br>
	 * <ul>
	 * 	<li>ViewId，视图ID，大于0时导入到已有视图</li>
	 * 	<li>ChannelId，栏目ID，当导入到栏目时的参数，对新建的视图，采用栏目属主</li>
	 * 	<li>DataXML，XML内容字符串</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 生成的视图定义记录
	 * @throws WCMException 当用户无权限或导入出现错误时
	 */
	public MetaView importViewFromXML(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		int nViewId = methodContext.getValue("ViewId", 0);
		MetaView oView = null;
		
		// 获取视图定义
		if (nViewId > 0) {
			// A ViewId above 0 imports into that view, which must exist. Otherwise the importer is
			// constructed with a null view.
			oView = this.findViewById(nViewId);
		} 

		// 判断用户权限
		int nChannelId = methodContext.getValue("ChannelId", 0);
		Channel oChannel = null;

		// With a channel, the user needs rights on the channel and, when importing into an
		// existing view, on that view too. Without a channel, an existing view needs view rights.
		// Creating a new view with no channel is administrator-only.
		if (nChannelId > 0) {
			// 获取栏目对象
			oChannel = findChannelById(nChannelId);

			// 验证权限
			this.validateRight(oUser, oChannel);
			if (oView != null) this.validateRight(oUser, oView);
		} else if (nViewId > 0) {
			this.validateRight(oUser, oView);
		} else if (!oUser.isAdministrator()) {
			// 如果要新建视图，非管理员，无效
			// 只有管理员能进行这些操作
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label19", "您不是管理员，不能进行操作！"));
		}

		// The XML text is passed to the importer as a single string.
		String sDataXml = methodContext.getValue("DataXML");

		// 导入元数据视图
		MetaView oImportedView = new MetaViewImporter(oUser, oView).importFromXML(sDataXml);

		// A binding is made only when a channel was given. A newly imported view is first locked,
		// given the channel as owner and saved. In both cases the channel then employs the
		// imported view.
		if (oChannel != null) {
			// 保存视图关系
			if (nViewId == 0) {
				// 则为新建的视图，采用Channel属主，并保存视图
				oImportedView.validCanDeleteAndLock(oUser);
				oImportedView.setOwner(oChannel.getWCMType(), oChannel.getId());

				oImportedView.save(oUser);
			}
			m_oMetaViewEmployerMgr.setEmployer(oUser, oChannel, oImportedView);
		}
		return oImportedView;
	} // public MetaView importViewFromXML(MethodContext methodContext) throws Throwable

	/**
	 * 根据ID查找栏目对象
	 * @param nChannelId 栏目ID
	 * @return 栏目对象
	 * @throws WCMException 当指定的ID没有栏目时
	 */
	private Channel findChannelById(int nChannelId) throws WCMException {
		// Unlike most lookups here, a missing channel raises a WCMException without the 200006
		// code.
		Channel oChannel = Channel.findById(nChannelId);
		if (oChannel == null) {
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label20", "指定的栏目没有找到！[Id=")
					+ nChannelId + "]");
		}
		return oChannel;
	} // private Channel findChannelById(int nChannelId) throws WCMException

	/**
	 * 根据Id获取视图定义。methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectId，视图ID</li>
	 * </ul>
	 * 若ID为0，返回新建的视图定义，否则返回已存在的视图定义。
	 * @param methodContext 方法环境
	 * @return 视图定义
	 * @throws WCMException 当指定ID的视图不存在时
	 */
	public MetaView findViewById(MethodContext methodContext) throws Throwable {
		// ObjectId 0 returns a new, unsaved view. Any other id must exist, or error 200006 is
		// raised.
		int nObjectId = methodContext.getObjectId();
		MetaView oView = null;

		if (nObjectId == 0) {
			// 若是0，则为新建
			oView = MetaView.createNewInstance();
		} else {
			oView = MetaView.findById(nObjectId);
			if (oView == null) {
				throw new WCMException(200006, I18NMessage.get(
						MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label21", "指定的视图对象没有找到！[ID=")
						+ nObjectId + "]");
			}
		}
		return oView;
	} // public MetaView findViewById(MethodContext methodContext) throws Throwable

	/**
	 * 根据ID查找视图属性的字段定义信息，若指定的ID为0，则返回一个新建的视图字段定义对象，否则返回存在的对象。methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectId，视图字段ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 视图字段定义
	 * @throws Throwable 当指定的视图字段不存在时
	 */
	public MetaViewField findViewFieldById(MethodContext methodContext) throws Throwable {
		int nObjectId = methodContext.getObjectId();
		MetaViewField oViewField = null;

		// ObjectId 0 returns a new, unsaved view field. Otherwise the private overload throws
		// error 200006 for an unknown id.
		if (nObjectId == 0) {
			// 若是0，则为新建
			oViewField = MetaViewField.createNewInstance();
		} else {
			// 否则取得指定的视图字段
			oViewField = findViewFieldById(nObjectId);
		}
		return oViewField;
	} // public MetaViewField findViewFieldById(MethodContext methodContext) throws Throwable

	/**
	 * 设置元数据视图定义的字段，之后重建视图字段关系，
	 * 最后调用预编译模板命令生成视图模板。methodContext包括：<br>
	 * <ul>
	 * 	<li>ViewId，视图ID</li>
	 * 	<li>DBFieldIds，指定字段，以逗号分隔</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @throws Throwable 当设置字段期间出现任何错误时
	 */
	public void setViewFields(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		// The view must exist, and the fields come from the comma-separated DBFieldIds. After the
		// rights check, the steps run in this order: replace the view's fields, rebuild relations,
		// then precompile. A precompile failure propagates to the caller here, unlike in
		// createViewRelation.
		MetaView oView = findViewById(methodContext.getValue("ViewId", 0));
		MetaDBFields oFields = MetaDBFields.findByIds(oUser, methodContext.getValue("DBFieldIds"));

		// 验证权限
		this.validateRight(oUser, oView);

		// 设置新字段
		m_oMetaDataDefMgr.setViewFields(oUser, oView, oFields);

		// 刷新视图字段关系
		m_oMetaDataDefMgr.createViewRelations(oUser, oView);
		
		// 渲染视图模板
		precompileViewApplication(methodContext, oView);
	} // public void setViewFields(MethodContext methodContext) throws Throwable 

	/**
	 * 设置视图字段属性，Methodcontext包括三个参数：<br>
	 * <ul>
	 * 	<li>propertyName，属性名称</li>
	 * 	<li>propertyValue，属性值</li>
	 * 	<li>objectIds，多个视图字段ID以逗号分割</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @throws Throwable 当设置期间出现任何错误时
	 */
	public void setViewFieldsInfo(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		String propertyName = methodContext.getValue("propertyName");
		String propertyValue = methodContext.getValue("propertyValue");
		String objectIds = methodContext.getValue("objectIds");
		MetaView oView = null;
		// The ids come from lower-case objectIds. Relations are rebuilt once after the loop, and
		// only for the view of the last field processed.
		MetaViewFields oFields = MetaViewFields.findByIds(oUser, objectIds);

		for (int i = 0, nSize = oFields.size(); i < nSize; i++) {
			MetaViewField oViewField = (MetaViewField) oFields.getAt(i);
			if (oViewField == null) {
				continue;
			}
			// Each field is locked before its view's rights are checked.
			oViewField.validCanEditAndLock(oUser);

			// 获取视图定义
			if (oView == null || oView.getId() != oViewField.getViewId()) {
				// The view is looked up and checked again only when the view id differs from the
				// previous field's. Fields in views 3, 3 and 4 cause two lookups and two checks.
				// Each field then gets the named property from its string value and is saved on
				// its own.
				oView = findViewById(oViewField.getViewId());

				// 验证权限
				this.validateRight(oUser, oView);
			}

			// 设置属性
			oViewField.setPropertyWithString(propertyName, propertyValue);

			// 保存字段定义
			oViewField.save();
		}

		// 刷新视图字段关系
		m_oMetaDataDefMgr.createViewRelations(oUser, oView); 
	}

	/**
	 * 改变视图定义中，字段的位置。methodContext包括以下参数：<br>
	 * <ul>
	 * 	<li>Position，位置偏移，新次序为目标字段次序加该值，默认为1</li>
	 * 	<li>FromId，原始的视图字段ID</li>
     * 	<li>ToId，目标视图字段ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @throws WCMException 当指定的视图字段不存在时
	 */
	public void changeViewFieldOrder(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		// Both fields must exist, so a FromId or ToId of 0 or an unknown id throws.
		MetaViewField oFromField = findViewFieldById(methodContext.getValue("FromId", 0));
		MetaViewField oToField = findViewFieldById(methodContext.getValue("ToId", 0));
		int nNewOrder = 1;
		// Position defaults to POSITION_BEFORE (1). The new order is the target's order plus
		// Position: a target at 4 gives 5 with Position 1 and 4 with POSITION_AFTER (0).
		int nPosition = methodContext.getValue("Position", MetaDataDefServiceProvider.POSITION_BEFORE);

		// 验证权限
		this.validateRight(oUser, this.findViewById(oFromField.getViewId()));

		// 若字段已处于目标次序则不动
		if (oFromField.getOrder() == oToField.getOrder() + nPosition) {
			// When the moved field already has the target order, nothing is locked or saved.
			return;
		}

		// 测试是否可操作
		oFromField.validCanDeleteAndLock(oUser);

		// 计算并设置移动字段的新次序
		nNewOrder = oToField.getOrder() + nPosition;
		// Only the moved field's order changes. No other field in the view is renumbered here.
		oFromField.setOrder(nNewOrder);

		// 保存
		oFromField.save(oUser);
	} // public void changeViewFieldOrder(MethodContext methodContext) throws Throwable 

	/**
	 * 改变视图字段分组排序。methodContext包括：<br>
	 * <ul>
	 * 	<li>MetaViewFieldGroupId，分组ID</li>
	 * 	<li>GroupOrder，新的顺序值</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @throws Throwable 当设置期间出现任何错误时
	 */
	public void changeViewFieldGroupOrder(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		MetaViewFieldGroup oViewFieldGroup = findViewFieldGroupById(methodContext.getValue("MetaViewFieldGroupId", 0));
		// The new order, defaulting to 0, is set on the loaded group before the rights and lock
		// checks. If either check throws, save is never reached.
		oViewFieldGroup.setOrder(methodContext.getValue("GroupOrder", 0));

		// 验证权限
		this.validateRight(oUser, this.findViewById(oViewFieldGroup.getMetaViewId()));

		oViewFieldGroup.validCanEditAndLock(oUser);
		oViewFieldGroup.save(oUser);
	}

	/**
	 * 验证用户是否具有操作视图的权限，非管理员通过视图的Owner是否可编辑来验证，若无权，
	 * 则抛出异常，否则验证通过
	 *
	 * @param oUser 要验证的用户对象
	 * @param oView 视图
	 * @throws WCMException 当验证过程出现任何问题或用户无权限时
	 */
	private void validateRight(User oUser, MetaView oView) throws WCMException {
		// Administrators return before any owner lookup. For other users the view's stored owner
		// type and id are resolved through findOwner, which throws for a missing owner.
		if (oUser.isAdministrator()) {
			/**
			 * 管理员，直接放行该操作			 */
			return;
		} // if (oUser.isAdministrator()

		// The check is delegated to the CMSObj overload, so the rules for a view's owner are the
		// same as for a table's owner.
		this.validateRight(oUser, this.findOwner(oView.getOwnerType(), oView.getOwnerId()));
	} // private void validateRight(User oUser, MetaView oView) throws WCMException

	/**
	 * 验证用户对于Owner的操作权限，若Owner为栏目，则验证当前用户对于该栏目有无权限配置元数据视图信息
	 *
	 * @see validateRight(User, MetaView)
	 * @param oUser 当前用户
	 * @param oOwner 物化表或视图的属主对象
	 * @throws WCMException 当验证中出现任何错误或用户无权限时
	 */
	private void validateRight(User oUser, CMSObj oOwner) throws WCMException {
		if (oUser.isAdministrator()) {
			/**
			 * 管理员，直接放行该操作			 */
			return;
		} // if (oUser.isAdministrator()

		// -1 means that no right flag applies. Only a non-negative value leads to
		// AuthServer.hasRight.
		int nRightType = -1;
		int nOwnerType = oOwner.getWCMType();

		// Owner type 1 maps to -1, and channels map to right 13. Any other owner type throws.
		// Because administrators have already returned above, a system owner always ends in the
		// not-administrator exception.
		switch (nOwnerType) {
		// 根据属主类型确定需要检测的权限
		case 1:
			nRightType = -1;		/**
			 * 系统类型不指定权限标识			 */
			break;
		case Channel.OBJ_TYPE:
			// 栏目，检测设置视图使用的权限
			nRightType = 13;
			break;
		default:
			// 抛出异常，表示未知的，并且不支持的Owner
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label22", "未知的Owner Type！[Type=")
					+ nOwnerType + "]");
		}

		// For a channel, a user without right 13 gets an exception. No boolean result is returned.
		if (nRightType >= 0) {
			/**
			 * 有指明权限信息，则进行权限判断			 */
			if (!AuthServer.hasRight(oUser, oOwner, nRightType)) {
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label23", "您无权进行当前操作！"));
			}
		} else if (!oUser.isAdministrator()) {
			/**
			 * 如果没有指明权限，则验证管理员身份			 */
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label24", "您不是管理员，无权进行当前操作！"));
		} // if (nRightType >= 0) ... else if...
	} // private void validateRight(User oUser, CMSObj oOwner) throws WCMException {

	/**
	 * 判断用户证书是否具有指定Owner的权限
	 * @param oUser 用户证书
	 * @param oOwner 所属类型，参见validateRight(User oUser, CMSObj oOwner)
	 * @return true=有权限，false=无权限
	 * @throws WCMException 当Owner类型未知时
	 */
	private boolean hasRight(User oUser, CMSObj oOwner) throws WCMException {
		// Uses the same mapping as validateRight, but returns false instead of throwing for a
		// refused right or a system owner. An unknown owner type still throws.
		if (oUser.isAdministrator()) {
			/**
			 * 管理员，直接放行该操作			 */
			return true;
		}

		int nRightType = -1;
		int nOwnerType = oOwner.getWCMType();

		switch (nOwnerType) {
		// 根据属主类型确定需要检测的权限
		case 1:
			nRightType = -1;		/**
			 * 系统类型不指定权限标识			 */
			break;
		case Channel.OBJ_TYPE:
			// 栏目，检测设置视图使用的权限
			nRightType = 13;
			break;
		default:
			// 抛出异常，表示未知的，并且不支持的Owner
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label22", "未知的Owner Type！[Type=")
					+ nOwnerType + "]");
		}

		if (nRightType >= 0) {
			/**
			 * 有指明权限信息，则进行权限判断			 */
			if (!AuthServer.hasRight(oUser, oOwner, nRightType)) {
				return false;
			}
		} else if (!oUser.isAdministrator()) {
			/**
			 * 如果没有指明权限，则验证管理员身份			 */
			return false;
		} // if (nRightType >= 0) ... else if...
		return true;
	} // private boolean hasRight(User oUser, CMSObj oOwner) throws WCMException


	/**
	 * 设置栏目使用的元数据视图，methodContext包括：<br>
	 * <ul>
	 * 	<li>ChannelId，栏目ID，不能为0</li>
	 * 	<li>ViewId，视图ID，为0时，表示不使用任何视图</li>
	 * 	<li>ContainsChildren，Boolean类型，表示是否批量操作子孙栏目</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @throws Throwable
	 */
	public void setViewEmployerByChannel(MethodContext methodContext) throws Throwable {
		// ChannelId must name an existing channel, or findChannelById throws before the view is
		// read.
		User oUser = this.getLoginUser();

		// 获取栏目对象
		Channel oChannel = findChannelById(methodContext.getValue("ChannelId", 0));		

		// 获取视图对象
		int nViewId = methodContext.getValue("ViewId", 0);
		MetaView oView = null;
		// A positive ViewId must exist. A ViewId of 0 or less leaves the view null, which means
		// unbind.
		if (nViewId > 0) {
			oView = this.findViewById(nViewId);
		}

		// 判断是批量还是单个操作
		boolean bContainsChild = methodContext.getValue("ContainsChildren", false);
		// With ContainsChildren, the work goes to SynChildrenExecutorForViewEmploy, whose third
		// argument tells it whether the view id is 0 or less. The right-13 check below runs only
		// on the single-channel path.
		if (bContainsChild) {
			// 批量情况
			SynChildrenExecutorForViewEmploy oExecutor = new SynChildrenExecutorForViewEmploy(oChannel, oView, nViewId <= 0);
			oExecutor.execute(oUser);
		} else {		
			// 验证权限
			if (!AuthServer.hasRight(oUser, oChannel, 13)) {
				throw new WCMException(1002, I18NMessage.get(
						MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label25", "对不起，您没有权限维护当前栏目使用的视图！"));
			}

			// A positive view id binds the channel to that view. Otherwise the channel's current
			// binding is cleared.
			if (nViewId > 0) {
				m_oMetaViewEmployerMgr.setEmployer(oUser, oChannel, oView);			
			} else {			
				m_oMetaViewEmployerMgr.clearEmployer(oUser, oChannel);
			} // if (nViewId > 0)
		}
	} // public void setViewEmployerByChannel(MethodContext methodContext) throws Throwable

	/**
	 * 根据栏目ID查找使用的视图定义，不进行权限验证。methodContext包括：<br>
	 * <ul>
	 * 	<li>channelId，栏目ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 视图定义，栏目不存在时返回null
	 * @throws WCMException 当执行过程出现任何错误时
	 */
	public MetaView findViewByChannel(MethodContext methodContext) throws WCMException {
		// No login or rights check is made, and the parameter is lower-case. A missing channel
		// returns null here, while getViewFromChannel throws.
		Channel oChannel = Channel.findById(methodContext.getValue("channelId", 0));
		return oChannel == null ? null : m_oMetaViewEmployerMgr.getViewOfEmployer(oChannel);
	} // public MetaView findViewByChannel(MethodContext methodContext) throws WCMException 

	/**
	 * 重新生成视图关系并生成视图模板。methodContext包括：<br>
	 * <ul>
	 * 	<li>ViewIds，多个视图ID，以逗号分割；若该参数为空，表示所有视图</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 生成后的操作报告
	 * @throws WCMException 当操作期间出现错误时
	 */
	public Reports createViewRelation(MethodContext methodContext) throws Throwable {
		User oUser = getLoginUser();
		String objectIds = methodContext.getValue("ViewIds");
		WCMFilter filter = null;
		// An absent or empty ViewIds leaves the filter null, so every view the user can open is
		// processed.
		if (!CMyString.isEmpty(objectIds)) {
			// 只接受逗号分隔的数字ID，防止拼接SQL时被注入
			if (!objectIds.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*")) {
				// The pattern accepts comma-separated integers, optionally negative, with
				// whitespace around them, such as " 3, 12 ,-1 ". Input like "3;4" or "3,abc"
				// throws before any filter is built.
				throw new WCMException("参数ViewIds不正确！[ViewIds=" + objectIds + "]");
			}
			// The checked list goes directly into the where clause, for example ViewInfoId in(3,
			// 12).
			filter = new WCMFilter("", "ViewInfoId in(" + objectIds + ")", "");
		}
		MetaViews oViews = MetaViews.openWCMObjs(oUser, filter);
		Reports oReports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class,
				"MetaDataDefServiceProvider.label26", "给指定视图产生应用！"));
		MetaView oView = null;

		for (int i = 0, nSize = oViews.size(); i < nSize; i++) {
			oView = (MetaView)oViews.getAt(i);
			if (oView == null) {
				continue;
			}

			// The rights check and the relation rebuild share one try block. A refusal is reported
			// for that view, and continue skips its precompile while the other views still run.
			try {
				// 验证权限
				this.validateRight(oUser, oView);

				// 处理视图关系
				m_oMetaDataDefMgr.createViewRelations(oUser, oView);
				oReports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label27", "给视图[")
						+ oView.getDesc() + I18NMessage.get(MetaDataDefServiceProvider.class,
	               "MetaDataDefServiceProvider.label28", "]生成应用成功！"));				
			} catch (Exception oEx) {
				// 创建视图应用错误
				oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label27", "给视图[")
						+ oView.getDesc() + I18NMessage.get(MetaDataDefServiceProvider.class,
	              "MetaDataDefServiceProvider.label29", "]生成应用失败！"), oEx);
				continue;
			} // try

			// 编译生成模板
			try {
					// Precompile errors are only logged. The view's success entry added above
					// stays in the report.
					this.precompileViewApplication(methodContext, oView);
			} catch(Exception oEx) {
				/**
				 * 编译生成模板失败只记录日志，不影响本次操作结果				 */				
				m_oLogger.error(I18NMessage.get(MetaDataDefServiceProvider.class,
				"MetaDataDefServiceProvider.label30", "编译视图[") + oView.getDesc()
				+ I18NMessage.get(MetaDataDefServiceProvider.class,
				"MetaDataDefServiceProvider.label101", "]产生应用失败！"), oEx);
			}
		}
		return oReports;
	} // public Reports createViewRelation(MethodContext methodContext) throws Throwable {

	/**
	 * 启动模板预编译检查命令，将视图元数据生成到应用的JSP中。
	 * @param methodContext 当前方法执行环境，必须要有环境才能取得访问路径的相关值
	 * @param oView 当前正处理的视图对象
	 * @throws Exception 当系统环境配置信息取不到或预编译失败时
	 */
	private void precompileViewApplication(MethodContext methodContext, MetaView oView) throws Exception {
		HttpServletRequest request = methodContext.getServiceContext().getRequest();
		
		// Without an HTTP request, nothing is compiled and no error is raised.
		if (request == null) {
			return;			
		}
		// WCM_PATH is forced to end with the platform separator, so the view folder can be
		// appended directly.
		String sWCMPath = CMyString.setStrEndWith(ConfigServer.getServer().getInitProperty("WCM_PATH"),
		File.separatorChar);
		String sHost = request.getServerName();		
		int nPort = request.getServerPort();
		// Host and port default to the current request's values. METADATA_PRECOMPILE_HOST and
		// METADATA_PRECOMPILE_PORT override them, and the port text must parse as an int or
		// Integer.parseInt throws.
		sHost = ConfigServer.getServer().getSysConfigValue("METADATA_PRECOMPILE_HOST", sHost);
		String sPort = ConfigServer.getServer().getSysConfigValue("METADATA_PRECOMPILE_PORT", String.valueOf(nPort));

		// 获取应用上下文路径
		String sStruts = request.getContextPath();
		// Only one leading slash is removed: "/wcm" becomes "wcm", and an empty context path stays
		// empty.
		if (sStruts.length() > 0 && sStruts.charAt(0) == '/') {
			sStruts = sStruts.substring(1);	// 去掉开头的斜线
		}
		// 生成视图页面		
		// 默认路径为WCMV6/metadata/application/
		String sAppName = ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME", "WCMV6") + "\\metadata\\application\\";
		// The folder is written with backslashes and then converted. With the default name and
		// view id 12, a server using '/' checks "WCMV6/metadata/application/12".
		sAppName = sAppName.replace('\\', File.separatorChar);
		WCMJSPChecker oChecker = new WCMJSPChecker(sWCMPath, sAppName + oView.getId(),
				sHost, Integer.parseInt(sPort), sStruts);
		// run() is called directly, so the check finishes on the calling thread before this method
		// returns.
		oChecker.run();
	} // private void precompileViewApplication(MethodContext methodContext, MetaView oView) throws Exception {

	/**
	 * 获取当前用户
	 * @return 当前登录用户
	 */
	private User getLoginUser() {
		// Reads the user bound to the current context. On the SystemBuilder thread, that binding
		// comes from ContextHelper.initContext in run().
		return ContextHelper.getLoginUser();
	} // private User getLoginUser() {

	/**
	 * 根据ID获取元数据表定义对象
	 * @param nId 表的ID
	 * @return 元数据表定义
	 * @throws WCMException 根据指定的ID未找到元数据表定义时
	 */
	private MetaDBTable findDBTableInfo(int nId) throws WCMException {
		// Callers rely on this throwing error 200006 instead of returning null, so they use the
		// result without a null check.
		MetaDBTable oTable = MetaDBTable.findById(nId);
		if (oTable == null) {
			throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label31", "没有找到指定的表！[Id=")
					+ nId + "]");
		}
		return oTable;
	} // private MetaDBTable findDBTableInfo(int nId) throws WCMException {	

	/**
	 * 保存同步规则设置，methodcontext参数包括：<br>
	 * <ul>
	 * 	<li>metaSynField，同步的字段值定义</li>
	 * 	<li>synType，同步方式，为3时保存到视图上，否则保存到栏目及使用相同视图的栏目上</li>
	 * 	<li>viewId，视图ID，在保存同步规则到视图上时，传递该参数</li>
	 * 	<li>channelId，栏目ID，在其他情况下必须传递该参数</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @throws Throwable 当权限设置上出现问题时
	 */
	public void saveSynRule(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();

		// 验证定义
		String sMetaSynField = methodContext.getValue("metaSynField");
		// metaSynField is an &-separated list of name=value pairs. For example,
		// "docTitle=a&docContent=" gives the names docTitle and docContent. Empty pieces are
		// skipped, and each name must be a column of WCMDOCUMENT, or the whole call is refused
		// before anything is written.
		String[] sMetaSynFields = CMyString.split(sMetaSynField, "&");
		DBManager oDBManager = DBManager.getDBManager();
		for (int i = 0; i < sMetaSynFields.length; i++) {
			if (CMyString.isEmpty(sMetaSynFields[i])) {
				continue;
			}
			String sName = sMetaSynFields[i].split("=")[0];
			
			if (oDBManager.getFieldInfo("WCMDOCUMENT", sName) == null) {
				throw new WCMException(I18NMessage.get(
						MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label51","字段名 ")
						+ sName + I18NMessage.get(
           MetaDataDefServiceProvider.class,
           "MetaDataDefServiceProvider.label52","在WCMDOCUMENT表中不存在")
		    );
			}
		}

		int nSynType = methodContext.getValue("synType", 0);
		// synType 3 stores the rule on the view named by viewId, after a rights check on the
		// view's owner. A null metaSynField leaves the view unsaved.
		if (nSynType == 3) {
			// 要设置为视图的元数据
			MetaView oMetaView = findViewById(methodContext.getValue("viewId", 0));
			// 验证权限
			this.validateRight(oUser, oMetaView);
			if (sMetaSynField != null) {
				oMetaView.setPropertyWithString("MetaSynFields", sMetaSynField);
				// 进行保存
				oMetaView.save();
			}
		} else {
			// 使用在栏目上的元数据
			// 获取栏目对象
			int nChannelId = methodContext.getValue("channelId", 0);
			// Every other synType starts from the channel named by channelId, which must exist.
			Channel oChannel = Channel.findById(nChannelId);			
			if (oChannel == null) {
				// 找不到栏目
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label32", "没有找到指定的栏目[id：")
						+ nChannelId + "]");			
			}
			// A user without rights on the starting channel is skipped here without an error, and
			// processing still continues to the related channels.
			if (this.hasRight(oUser, oChannel)) {
				saveSynRule(oChannel, sMetaSynField);
			}
			// 仅针对自身修改即可
			if (nSynType == ViewRangeConstants.ONLY_SELF) {
				// ONLY_SELF stops after the starting channel.
				return;
			}

			// The range covers every channel employing the same view as the starting channel. With
			// SAME_VIEW_CONTAIN_CHILDREN, it is narrowed to the channels returned by
			// getCurrChannels of a WCMFilterMakerForContainsChildren run for the starting channel.
			MetaView oView = m_oMetaViewEmployerMgr.getViewOfEmployer(oChannel);
			Channels oSiteList = m_oMetaViewEmployerMgr.getEmployers(oView, null);
			Channels oCurrSites = null;

			// 包括子孙栏目的情况
			if (nSynType == ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN) {
				WCMFilterMakerForContainsChildren oDocmaker = new WCMFilterMakerForContainsChildren(oChannel);
				oDocmaker.execute(oUser);
				oCurrSites = oDocmaker.getCurrChannels();
			}
		
			// 对栏目进行权限保存判断
			for (int i = oSiteList.size()-1; i >= 0; i--) {
				// The list is walked from last to first. Channels the user has no rights on are
				// skipped without an error, so the call can succeed after saving nothing.
				Channel oSite = (Channel) oSiteList.getAt(i);
				if (oSite == null) {
					continue;
				}

				// 若有处理范围，并且没有包括，则跳过
				if (oCurrSites != null && oCurrSites.getById(oSite.getId()) == null) {
					// oCurrSites is set only in the children case. In every other case no channel
					// is dropped by this check.
					continue;
				}

				// 验证权限
				if (hasRight(oUser, oSite)) {
					saveSynRule(oSite, sMetaSynField);
				}
			}
		}
	} // public void saveSynRule(MethodContext methodContext) throws Throwable {

	/**
	 * 将同步的字段保存到栏目信息里
	 * @param oChannel 要保存信息的栏目，为null时不处理
	 * @param sMetaSyn 同步的字段定义信息
	 * @throws WCMException 当保存栏目失败时
	 */
	private void saveSynRule(Channel oChannel, String sMetaSyn) throws WCMException {
		// A null channel is ignored. A null rule still saves the channel with its stored rule
		// unchanged.
		if (oChannel == null) {
			return;
		}
		if (sMetaSyn != null) {
			oChannel.setMetaSynFields(sMetaSyn);
		}
		// 直接保存
		oChannel.save();
	} // private void saveSynRule(Channel oChannel, String sMetaSyn) throws WCMException {

	/**
	 * 查找同步规则设置，MethodContext包括下列参数：<br>
	 * <ul>
	 * 	<li>synRuleSetFrom，表示是从栏目(channel)上使用的元数据还是从视图(metaView)上使用的</li>
	 * 	<li>channelId，若从栏目上使用的元数据，则需要该参数</li>
	 * 	<li>viewId，若从视图上使用的元数据，则需要该参数</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 同步规则的JSON字符串
	 * @throws Throwable 当获取属性失败时
	 */
	public String findSynRule(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		// 同步规则	
		String sMetaSynFields = "";
		// 来源
		String sMetaSynSetFrom = methodContext.getValue("synRuleSetFrom");

		// synRuleSetFrom is compared without regard to case against "channel" and "metaView". Any
		// other value leaves the rule as the empty string.
		if (sMetaSynSetFrom.equalsIgnoreCase("channel")) {
			// 获取栏目
			int nChannelId = methodContext.getValue("channelId", 0);
			Channel oChannel = Channel.findById(nChannelId);		
			if (oChannel == null) {
				// 找不到栏目
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label32", "没有找到指定的栏目[id：")
						+ nChannelId + "]");
			}

			// 验证权限
			this.validateRight(oUser, oChannel);
			// 获取栏目保存的同步规则
			sMetaSynFields = oChannel.getMetaSynFields();
		} else if (sMetaSynSetFrom.equalsIgnoreCase("metaView")) {
			// 从视图上获取，取视图
			MetaView oMetaView = findViewById(methodContext.getValue("viewId", 0));
			// A view with no stored rule yields the default "docTitle=&docContent=", which names
			// the two fields with empty values.
			this.validateRight(oUser, oMetaView);
			// 获取视图保存的同步规则
			sMetaSynFields = oMetaView.getPropertyAsString("MetaSynFields", "docTitle=&docContent=");
		}

		// 定义Map，用于保存同步属性
		HashMap<String, Object> oSynFieldsMap = new HashMap<String, Object>();
		// AttributesString parses the name=value text into a map. The map is returned as simple
		// JSON, and the context is flagged for a JSON response.
		AttributesString oAttrString = new AttributesString(sMetaSynFields);
		oSynFieldsMap = oAttrString.getAttributesMap();
		// 生成JSON返回
		methodContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(oSynFieldsMap, 0);
	} // public String findSynRule(MethodContext methodContext) throws Throwable {

	/**
	 * 根据所属类型和所属ID获取对象，若未找到，则抛出异常
	 * @param nOwnerType 所属类型
	 * @param nOwnerId 所属类型对应的ID
	 * @return 对应所属类型的对象
	 * @throws WCMException 当未找到对应的对象时
	 */
	private CMSObj findOwner(int nOwnerType, int nOwnerId) throws WCMException {
	    CMSObj oOwner = null;
	    
	    // Type 1 builds a WCMSystemObject for the id without a lookup. Any other type is loaded
	    // through BaseObj.findById and must exist. Only types 1 and Channel.OBJ_TYPE then pass the
	    // rights mapping.
	    switch(nOwnerType) {
		case 1:
			// 系统属主
			oOwner = new WCMSystemObject(nOwnerId);
			break;
		default: 
			oOwner = (CMSObj) BaseObj.findById(nOwnerType, nOwnerId);
			if (oOwner == null) {
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label33", "没有找到指定对象！[Type=")
				+ nOwnerType + ", Id=" + nOwnerId + "]");
			}
	    }
	    return oOwner;
	} // private CMSObj findOwner(int nOwnerType, int nOwnerId) throws WCMException {

	/**
	 * 根据元数据表属主验证用户是否具有操作权限，非管理员通过其属主来验证
	 * @param oUser 当前登录证书
	 * @param oTable 元数据数据表
	 * @throws WCMException 当用户无权限或执行过程出现任何错误时
	 */
	private void validateRight(User oUser, MetaDBTable oTable) throws WCMException {
		// Administrators return before any owner lookup. Other users are checked against the
		// table's stored owner, as in the view overload.
		if (oUser.isAdministrator()) {
			/**
			 * 管理员，直接放行该操作			 */
			return;
		} // if (oUser.isAdministrator()

		this.validateRight(oUser, findOwner(oTable.getOwnerType(), oTable.getOwnerId()));
	} // private void validateRight(User oUser, MetaDBTable

	/**
	 * 根据表定义ID重新创建物理表，methodContext包括：<br>
	 * <ul>
	 * 	<li>ObjectIds，表定义ID，多个以逗号分割</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @throws Throwable 当调用MetaDataDefMgr方法时出现任何错误时
	 */
	public void recreateAllOfDBTableInfo(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		MetaDBTables oTables = MetaDBTables.findByIds(oUser, methodContext.getObjectIds());
		// Every selected table's owner is checked before recreateAll is called, so one refused
		// owner stops the call before any table is rebuilt.
		for (int i = 0, nSize = oTables.size(); i < nSize; i++) {
			MetaDBTable oTable = (MetaDBTable) oTables.getAt(i);
			if (oTable != null)
				this.validateRight(oUser, findOwner(oTable.getOwnerType(), oTable.getOwnerId()));
		}
		m_oMetaDataDefMgr.recreateAll(oUser, oTables);
	} // public void recreateAllOfDBTableInfo(MethodContext methodContext) throws Throwable {

	/**
	 * 根据分类文件创建系统，创建工作在后台线程中执行，结果写入会话属性UserInfo或ErrorInfo。
	 * methodContext包括：<br>
	 * <ul>
	 * 	<li>CreateMainSite，是否创建主站点，默认为true</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 总是返回null
	 * @throws Throwable 当用户不是管理员时
	 */
	public String buildAllFromTextFile(MethodContext methodContext) throws Throwable {
		User oUser = this.getLoginUser();
		// Only administrators can start a build. Everyone else gets an exception before any thread
		// is created.
		if (!oUser.isAdministrator()) {
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label34", "您没有权限执行政府信息公开服务系统的创建！"));
		}
		SystemBuilder oBuilder = new SystemBuilder(oUser, methodContext);
		// The flag is set between construction and start(), so run() sees the request's value. It
		// defaults to true.
		oBuilder.m_bCreateMainSite = methodContext.getValue("CreateMainSite", true);
		// start() runs SystemBuilder.run on a new thread. This method returns null at once, and
		// the outcome appears later in the session as UserInfo or ErrorInfo.
		oBuilder.start();
		return null;
	} // public String buildAllFromTextFile(MethodContext methodContext) throws Throwable

	/**
	 * 构造一个线程类，专用于执行创建系统的工作，线程中需要设置用户上下文
	 */
	private class SystemBuilder extends Thread {
		/**
		 * The request's MethodContext is kept and read from the worker thread after this method
		 * has returned.
		 */
		private MethodContext methodContext = null;
		private User loginUser = null;
		/**
		 * Session and root domain are captured in the constructor on the calling thread. run()
		 * uses only these stored values for reporting and for channel creation.
		 */
		private HttpSession m_oSession = null;
		private String m_sRootDomain = null;
		/**
		 * buildAllFromTextFile overwrites this from CreateMainSite before the thread starts. It
		 * also decides which scheme names are used and whether flows are created.
		 */
		private boolean m_bCreateMainSite = true;

		/**
		 * 构造函数
		 * @param oLoginUser 当前登录的用户
		 * @param methodContext 方法环境
		 */
		public SystemBuilder(User oLoginUser, MethodContext methodContext) {
			this.methodContext = methodContext;
			this.loginUser = oLoginUser;

			// 保存属性
			HttpServletRequest request = methodContext.getServiceContext().getRequest();
			m_oSession = request.getSession();

			// 生成根域名
			this.m_sRootDomain = makeRootDomain(request);
		} // public SystemBuilder(User oLoginUser, MethodContext methodContext)

		/**
		 * 根据请求生成根域名，格式为<http://.../pub/>
		 * @param request Http请求
		 * @return 根域名
		 */
		private String makeRootDomain(HttpServletRequest request) {
			if (request == null) {
				return "http://not.set/";
			}
			String sRootDomain = request.getScheme() + "://" + request.getServerName();
			int nPort = request.getServerPort();
			if (nPort != -1) {
				sRootDomain += ":" + nPort;
			}
			sRootDomain += "/pub/";
			return sRootDomain;
		} // private String makeRootDomain(HttpServletRequest request) {

		@Override
		public void run() {
			try {
				// 设置线程上下文环境变量
				ContextHelper.initContext(loginUser);
				// The three scheme names switch to their subordinate-unit variants when no main
				// site is built. importClassInfo later finds each imported root by the same name.
				String sOrgName = m_bCreateMainSite ? I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label35", "机构分类") : I18NMessage.get(MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label36", "下级单位机构分类");
				String sSubName = m_bCreateMainSite ? I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label37", "主题分类") : I18NMessage.get(MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label38", "下级单位主题分类");
				String sThemeCatName = m_bCreateMainSite ? I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label39", "体裁分类") : I18NMessage.get(MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label40", "下级单位体裁分类");

				// 只有创建主站点，才创建流程
				if (m_bCreateMainSite) {
					// 创建流程
					createFlows("workflow.xml");
					// Flow files are imported only for a main site, one after the other. A missing
					// file is skipped without an error.
					createFlows("workflow2.xml");
				}

				// 获取元数据视图
				MetaView oMetaView = findViewById(methodContext.getValue("viewId", 0));

				// The organ scheme is required for the rest of the run. Without a FileName, run
				// returns here and neither UserInfo nor ErrorInfo is set.
				boolean bContainCode = methodContext.getValue("ContainCode", false);
				ClassInfo oClassInfo = importClassInfo(methodContext.getValue("FileName"), sOrgName, bContainCode);
				if (oClassInfo == null) {
					return;
				}
				// The view's "organcat" field is pointed at the imported scheme. The view must
				// exist, or findViewById has already thrown into the catch block.
				setClassInfoOfViewField(oMetaView, "organcat", oClassInfo);

				// The sub and theme schemes are optional. Each is imported and attached only when
				// its file name parameter is not empty.
				ClassInfo oSubClassInfo = importClassInfo(methodContext.getValue("SubCatFileName"), sSubName, methodContext.getValue("SubCatContainCode", false));
				if (oSubClassInfo != null) {
					setClassInfoOfViewField(oMetaView, "subcat", oSubClassInfo); 
				}

				ClassInfo oThemeClassInfo = importClassInfo(methodContext.getValue("ThemeCatFileName"), sThemeCatName, methodContext.getValue("ThemeCatContainCode", false));
				if (oThemeClassInfo != null) {
					setClassInfoOfViewField(oMetaView, "themecat", oThemeClassInfo);
				}

				// 若没有选择生成栏目的层数，则默认只生成第一级栏目
				int nLevel = methodContext.getValue("level", 1);
				// With no level parameter, only first-level channels are created. The buffer
				// collects the text stored as UserInfo.
				StringBuffer sb = new StringBuffer();

				// 创建组织
				if (methodContext.getValue("AutoCreateGroup", false)) {
					// Groups are built from the organ scheme under the root department group. The
					// new users' details are appended to the report after transDisplay.
					IDepartmentMgr oDepartmentMgr = (IDepartmentMgr) DreamFactory.createObjectById("IDepartmentMgr");
					ClassInfoToGroupCreator oUserCreator = new ClassInfoToGroupCreator();
					oUserCreator.createGroups(oClassInfo, oDepartmentMgr.getRootDepartmentGroup(), 0);
					sb.append(I18NMessage.get(MetaDataDefServiceProvider.class,
							"MetaDataDefServiceProvider.label41",
		      "新产生的用户信息:<BR><BR>"));
					sb.append(CMyString.transDisplay(oUserCreator.getNewUserInfos()));
				}

				// Channels are created from the organ scheme for the view, down to nLevel, with
				// the root domain captured from the original request.
				if (methodContext.getValue("AutoCreateChannel", false)) {
					ClassInfoToChannelHelper.createSites(oClassInfo, oMetaView, nLevel, m_sRootDomain);
				}
				// UserInfo receives the group report, or an empty string when no groups were
				// requested.
				m_oSession.setAttribute("UserInfo", sb.toString());
			} catch (Exception e) {
				// Any failure prints its stack trace and stores the exception message as
				// ErrorInfo. Earlier steps, such as imported schemes or flows, are not undone.
				e.printStackTrace();
				m_oSession.setAttribute("ErrorInfo", e.getMessage());
			} finally {
				// 清空环境变量
				ContextHelper.clear();
			}
		}

		/**
		 * 设置视图字段的分类方案
		 * @param oMetaView 视图对象
		 * @param sFieldName 字段名称
		 * @param oClassInfo 类型方案对象
		 * @throws WCMException 当处理过程出现任何错误时
		 */
		private void setClassInfoOfViewField(MetaView oMetaView, String sFieldName, ClassInfo oClassInfo) throws WCMException {
			// Both managers are fetched on each call. The field is found by view id and field name
			// through the cache manager, given the scheme's id and type 10, and saved as the
			// stored login user.
			IMetaDataDefCacheMgr oCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
			IMetaDataDefMgr oDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
			MetaViewField oViewField = oCacheMgr.getMetaViewField(oMetaView.getId(), sFieldName);
			oViewField.setClassId(oClassInfo.getId());
			oViewField.setType(10);
			oDefMgr.save(this.loginUser, oMetaView, oViewField);
		} // private void setClassInfoOfViewField(MetaView oMetaView, String sFieldName, ClassInfo oClassInfo) throws WCMException {

		/**
		 * 将指定的分类文件导入到指定的分类方案
		 * @param sImportFile 分类文件，为空时不导入
		 * @param sCName 分类方案名称
		 * @param bContainCode 分类文件是否包含编码
		 * @return 导入后的分类方案，未导入时返回null
		 * @throws Exception
		 */
		private ClassInfo importClassInfo(String sImportFile, String sCName, boolean bContainCode) throws Exception {
			// An empty file name means there is nothing to import, and null is returned. If the
			// import reports false, an exception is thrown.
			if (CMyString.isEmpty(sImportFile)) {
				return null;
			}
			ClassInfoUtil classUtil = new ClassInfoUtil();
			// The scheme is then found by root name. If several roots share that name, the first
			// one in the result is returned.
			if (classUtil.importClassInfos(sCName, sImportFile, bContainCode, 1, 0) == false) {
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label42", "创建分类法失败！"));
			}
			// 根据名称找到分类方案
			return findRootClassInfoByName(sCName);
		} // private ClassInfo importClassInfo(String sImportFile, String sCName, boolean bContainCode) throws Exception {

		/**
		 * 创建流程
		 * @param sStruFileName 流程定义文件名
		 * @throws WCMException
		 */
		private void createFlows(String sStruFileName) throws WCMException {
			// With WCM_PATH "/opt/wcm" and the default folder name, the file read is
			// "/opt/wcm/WCMV6/gkml/data/workflow.xml".
			String sXmlPath = CMyString.setStrEndWith(ConfigServer.getServer().getInitProperty("WCM_PATH"),
			File.separatorChar);
			sXmlPath += ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME_4GOVINFO", "WCMV6");
			sXmlPath += File.separatorChar;
			sXmlPath += "gkml" + File.separatorChar + "data" + File.separator;
			String xmlFileName = sXmlPath + sStruFileName;
			String xmlFileNameCopy = "";
			try {
				// An existing file is copied over workflow_temp.xml in the same folder, and the
				// copy is what gets imported. Both flow files pass through that one temporary name
				// in turn.
				xmlFileNameCopy = sXmlPath + "workflow_temp.xml";

				if (! CMyFile.fileExists(xmlFileName)){
					// 系统不存在该流程,则不创建流程
					return ;
				}
				CMyFile.copyFile(xmlFileName, xmlFileNameCopy);
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
						"MetaDataDefServiceProvider.label43", "拷贝文件失败"), e);
			}

			// The owner is built through findOwner's type-1 branch, which makes a system object
			// without any lookup.
			CMSObj oOwner = findOwner(1, 4);

			// 流程属主为编号4的系统对象
			FlowImporter flowImporter = new FlowImporter(loginUser, 1);
			// The import is told not to bind the flows to an info view id. The owner set below
			// applies to what importFromFile creates.
			flowImporter.setImportWithInfoviewId(false);
			flowImporter.setOwner(oOwner);
			flowImporter.importFromFile(xmlFileNameCopy, null);
		} // private void createFlows(String sStruFileName)  {
	} // private class SystemBuilder extends Thread {

	/**
	 * 根据分类方案根节点的名称获取类型定义方案
	 * @param sName 分类方案的名称
	 * @return 类型定义方案，可能为空
	 * @throws WCMException 当过滤器设置错误或查询集合期间出现任何错误时
	 */
	private ClassInfo findRootClassInfoByName(String sName) throws WCMException {
		// The name is bound as a parameter, and only rows with ParentId 0, the roots, match. The
		// query is opened with a null user.
		WCMFilter oFilter = new WCMFilter("", "ParentId=0 and CName=?", "");
		oFilter.addSearchValues(sName);
		ClassInfos oClassInfos = ClassInfos.openWCMObjs(null, oFilter);
		// Returns null when no root has that name.
		if (oClassInfos.isEmpty()) {
			return null;
		}
		return (ClassInfo)oClassInfos.getAt(0);
	} // private ClassInfo findRootClassInfoByName(String sName) throws WCMException {

	/**
	 * 导出视图到XML，methodContext包括：<br>
	 * <ul>
	 * 	<li>ViewIds，元数据视图的ID，多个以逗号分隔，若该参数未传递，表示导出所有</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 视图XML
	 * @throws WCMException 当用户不是管理员或导出出现错误时
	 */
	public String exportViews(MethodContext methodContext) throws WCMException {
		User oUser = this.getLoginUser();
		// Exporting is administrator-only, and others get an exception before any view is read.
		if (!oUser.isAdministrator()) {
			// 只有管理员能进行这些操作
			throw new WCMException(I18NMessage.get(
					MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label53", "您不是管理员，没有权限导出系统的结构！"));
		}

		String objectIds = methodContext.getValue("ViewIds");
		MetaViews oViews = null;
		// An absent or empty ViewIds exports every view the user can open. Otherwise the ids are
		// looked up as a comma-separated list.
		if (CMyString.isEmpty(objectIds)) {
			oViews = MetaViews.openWCMObjs(oUser, null);
		} else {
			oViews = MetaViews.findByIds(oUser, objectIds);
		}
		MetaViewExporter oToImport = new MetaViewExporter();
		return oToImport.export(oViews);
	} // public String exportViews(MethodContext methodContext) throws WCMException {

	/**
	 * 导入视图结构到系统，methodContext包括：<br>
	 * <ul>
	 * 	<li>importFile，结构导出文件</li>
	 * 	<li>importType，导入方式，默认为0</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 操作报告
	 * @throws WCMException
	 */
	public Reports importViewsFromXML(MethodContext methodContext) throws WCMException {
		String sImportFile = methodContext.getValue("importFile");
		Reports oReports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class,
		    "MetaDataDefServiceProvider.label44","从文件[") + sImportFile + I18NMessage.get(MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label45","]导入视图!"));

		// 验证导入文件是否正确
		String sFileExt = CMyFile.extractFileExt(sImportFile);
		// A null extension, or one that is blank after trimming, is reported as a failed entry and
		// returned without an exception. This check runs before the administrator check.
		if (sFileExt == null || ( sFileExt = sFileExt.trim()).length() == 0) {
			oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
			      "MetaDataDefServiceProvider.label46","参数[ImportFile=") + sImportFile
					+ I18NMessage.get(MetaDataDefServiceProvider.class,
					      "MetaDataDefServiceProvider.label47","]不正确！没有后缀名"), null);
			return oReports;
		} // if (sFileExt == null || (sFileExt = sFileExt.trim()).length() == 0)

		// 获取当前用户
		User oUser = getLoginUser();

		// 非管理员无权限操作
		if (!oUser.isAdministrator()) {
			// A non-administrator also gets a report with a failed entry instead of an exception.
			oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
			    "MetaDataDefServiceProvider.label48","您不是管理员，没有权限导入视图！"), null);
			return oReports;
		} // if (!oUser.isAdministrator())

		// importType defaults to 0. The importer receives the report, so its own entries and any
		// caught exception end up in the same Reports object.
		int importType = methodContext.getValue("importType", 0);
		try {
			MetaDataDDLImporter oImporter = new MetaDataDDLImporter(oUser);
			oImporter.importFromXML(sImportFile, importType, oReports);
		} catch (Exception e) {
			// 导入错误
			oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class,
			    "MetaDataDefServiceProvider.label49","导入视图失败!"), e);
		} // try

		return oReports;
	} // public Reports importViewsFromXML(MethodContext methodContext) throws WCMException {

	/**
	 * 获取引用当前视图元数据字段的其他视图列表，methodContext包括：<br>
	 * <ul>
	 * 	<li>MetaViewId，当前元数据视图的ID</li>
	 * </ul>
	 * @param methodContext 方法环境
	 * @return 引用当前视图元数据字段的其他视图列表
	 * @throws WCMException 当MetaViewId未传递时，或过滤器设置错误时；执行期间出现任何错误时
	 */
	public MetaViews queryViewsRelatingToCurrView(MethodContext methodContext) throws WCMException {
		int nMetaViewId = methodContext.getValue("MetaViewId", 0);
		// MetaViewId is required, and 0 throws before any query.
		if (nMetaViewId == 0) {
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label60", "必须的参数MetaViewId未传入！"));
		}

		WCMFilter oFilter = new WCMFilter("", "", "");
		// The subquery picks every view that owns a field of type 14 whose RELATIONVIEWID equals
		// this view. Both values are bound as parameters.
		oFilter.setWhere("VIEWINFOID in (select distinct VIEWID from "
				+ "XWCMVIEWFIELDINFO" + " where FIELDTYPE=? AND "
				+ "RELATIONVIEWID=?)");
		// 字段类型14为关联视图字段
		oFilter.addSearchValues(14);
		oFilter.addSearchValues(nMetaViewId);

		// The filter is merged with the request's extra filter and opened with a null user.
		return MetaViews.openWCMObjs(null, oFilter.mergeWith(methodContext.getExtraWCMFilter()));
	} // public MetaViews queryViewsRelatingToCurrView(MethodContext methodContext) throws WCMException {

	/**
	 * 根据视图获取使用了该视图的栏目
	 * @param methodContext ObjectId，视图ID
	 * @return 使用了视图的栏目
	 * @throws WCMException 当ObjectId为0或找不到指定ID的视图定义时，以及执行期间出现任何错误时
	 */
	public Channels getChannelsUseingMetaView(MethodContext methodContext) throws WCMException {
		// The view id comes from ObjectId. findViewById throws error 200006 for 0 or an unknown
		// id.
		int nViewId = methodContext.getObjectId();
		// 获取该视图
		MetaView oView = this.findViewById(nViewId);
		if (oView == null) {
			// 未找到该视图
			throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label18", "指定的视图不存在！[Id=")
					+ nViewId + "]");
		}
		
		// 根据该视图获取使用它的栏目
		return m_oMetaViewEmployerMgr.getEmployers(oView, null);
	} // public Channels getChannelsUseingMetaView(MethodContext methodContext) throws WCMException {

	/**
	 * 设置元数据视图使用的栏目关系，MethodContext包括<br>
	 * <ul>
	 * 	<li>ViewId，元数据视图的ID</li>
	 * 	<li>ObjectIds，使用视图的多个栏目ID，以逗号分隔</li>
	 * 	</ul>
	 * @param methodContext 方法环境
	 * @throws Throwable 当用户无权限时或执行过程出现任何错误时
	 */
	public void setChannelEmployersOfMetaView(MethodContext methodContext) throws Throwable {
		User oUser = getLoginUser();
		int nViewId = methodContext.getValue("ViewId", 0);
		MetaView oView = null;
		
		// A ViewId of 0 or less throws error 200006. Otherwise the view's bindings are made to
		// match ObjectIds exactly, with each removal or addition needing right 13 on that channel.
		if (nViewId > 0) {
			// 指定了视图ID，根据视图找栏目，原来存在的保持，不存在的删除，传入的新建或者设置
			oView = this.findViewById(nViewId);
			Channels oEmployers = m_oMetaViewEmployerMgr.getEmployers(oView, null);
			// Example: the view is employed by channels 5 and 7, and ObjectIds is "7,9". Channel 5
			// is unbound, the 7 in the array is zeroed because it is already bound, and channel 9
			// is bound in the second loop.
			int[] nStoredChannelIds = CMyString.splitToInt(methodContext.getObjectIds(), ",");
			// 从存在的栏目中去除在传递的ID中未存在的栏目ID
			for (int i = oEmployers.size()-1; i >= 0; i--) {
				Channel oChannel = (Channel) oEmployers.getAt(i);
				if (oChannel == null) {
					continue;
				}
				// 判断栏目是否在原来列表中，若在传入的ID中，则清空该ID
				boolean bContainsChannel = false;
				// Only the first matching entry is zeroed. A duplicate such as "7,7" leaves the
				// second 7 in place, so setEmployer runs for channel 7 again.
				for (int j = 0; j < nStoredChannelIds.length; j++) {
					if (oChannel.getId() == nStoredChannelIds[j]) {
						nStoredChannelIds[j] = 0;
						bContainsChannel = true;
						break;
					}
				}

				if (!bContainsChannel) {
					// 需要删除的
					// 验证栏目权限，无权删除
					if (!AuthServer.hasRight(oUser, oChannel, 13)) {
						throw new WCMException(1002, I18NMessage.get(
								MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label25",
		       "对不起，您没有权限维护当前栏目使用的视图！"));
					}
					m_oMetaViewEmployerMgr.clearEmployer(oUser, oChannel);
				}
			}
			// 新建栏目和视图的关系
			for (int i = 0; i < nStoredChannelIds.length; i++) {
				// Entries still non-zero are neither already bound nor zero. Ids with no existing
				// channel are skipped without an error.
				if (nStoredChannelIds[i] != 0 && Channel.findById(nStoredChannelIds[i]) != null) {
					// 去除已存在的和不存在的栏目
					Channel oChannel = Channel.findById(nStoredChannelIds[i]);
					
					// Each new channel needs right 13 before it is bound. A refusal stops the
					// call, and channels bound earlier in this loop stay bound.
					if (!AuthServer.hasRight(oUser, oChannel, 13)) {
						throw new WCMException(1002, I18NMessage.get(
								MetaDataDefServiceProvider.class,
								"MetaDataDefServiceProvider.label25",
          "对不起，您没有权限维护当前栏目使用的视图！"));
					}
					m_oMetaViewEmployerMgr.setEmployer(oUser, oChannel, oView);
				}
			}
		} else {
			// 未指定视图ID
			throw new WCMException(200006, I18NMessage.get(
					MetaDataDefServiceProvider.class,
					"MetaDataDefServiceProvider.label18", "指定的视图不存在！[Id=")
			+ nViewId + "]");
		} 
	}
}
