/*
 * Exposes metadata-definition operations as service methods that each take a MethodContext of
 * request parameters. They cover saving, querying and deleting table structures, their fields,
 * views and view fields, binding views to channels, field sync rules, view import and export, and
 * a background build of classifications, groups and sites. Most public methods read the login
 * user, load or create the target object and check rights through the validateRight overloads.
 * Those overloads resolve an object's owner with findOwner and map its owner type to a rule. The
 * methods then hand persistence to the two managers created in the constructor.
 * buildAllFromTextFile passes its work to an inner thread that reports back only through session
 * attributes.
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
import com.calbedor.infra.util.database.FieldInfo;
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
 * Holds no per-request state: the instance fields are only the two managers, so every request
 * value arrives through the MethodContext argument.
 */
public class MetaDataDefServiceProvider implements ISelfDefinedServiceProvider
{
	/**
	 * Offset added to the target field's order by changeViewFieldOrder, and the default when
	 * Position is absent; a target order of 5 gives the moved field order 6.
	 */
	public static final int POSITION_BEFORE = 1;

	/**
	 * Offset of zero: the moved field takes the target field's own order value.
	 */
	public static final int POSITION_AFTER = 0;

	/**
	 * Created once in the constructor from its factory id and shared by every request this
	 * instance serves; it performs the saves, deletes and relation generation.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;

	/**
	 * Keeps the binding between channels and the view each one uses; read for lookups and changed
	 * through setEmployer and clearEmployer.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;

	/**
	 * Used only to record precompilation failures in createViewRelation, which are kept out of its
	 * report.
	 */
	private static Logger m_oLogger = Logger.getLogger(MetaDataDefServiceProvider.class);

	public MetaDataDefServiceProvider()
	{
		// Both managers are looked up by string id and cast, so a factory id mapped to another
		// type fails here with a ClassCastException when the provider is built.
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
	}

	/**
	 * 变更DBTable并存(变更/新建)
	 * */
	public MetaDBTable saveDBTableInfo(MethodContext _methodContext) throws Throwable
	{
		// Without parameters the owner defaults to type 1 with id 1; findOwner turns type 1 into a
		// system object with no database lookup, and validateRight then admits only
		// administrators.
		User loginUser = getLoginUser();
		int nOwnerType = _methodContext.getValue("OwnerType", 1);
		int nOwnerId = _methodContext.getValue("OwnerId", 1);

		MetaDBTable oDBTableInfo = null;
		int nObjectId = _methodContext.getObjectId();
		// Object id 0 means create; the owner is set only on new tables, so OwnerType, OwnerId and
		// ChannelId have no effect when editing an existing one.
		if (nObjectId == 0)
		{
			oDBTableInfo = MetaDBTable.createNewInstance();
			// 如果是办公应用，则修改Owner
			int nChannelId = _methodContext.getValue("ChannelId", 0);
			// A positive ChannelId replaces the owner with type 101 and the channel id, e.g.
			// ChannelId=12 gives owner (101, 12), which validateRight checks against right index
			// 13 on that channel.
			if (nChannelId > 0)
			{
				nOwnerType = 101;
				nOwnerId = nChannelId;
			}

			// 校验Owner的存在性与权限
			CMSObj owner = findOwner(nOwnerType, nOwnerId);
			validateRight(loginUser, owner);

			// 设置结构拥有者
			oDBTableInfo.setOwner(nOwnerType, nOwnerId);
		}
		else
		{
			// Editing checks rights before validCanEditAndLock, so a user without rights is
			// rejected before any lock is taken.
			oDBTableInfo = findDBTableInfo(nObjectId);
			validateRight(loginUser, oDBTableInfo);
			
			//判断是否可编辑
			oDBTableInfo.validCanEditAndLock(loginUser);
			
		}

		String[] pLogicFields = new String[] { "ObjectId" };
		// Request values are copied onto the loaded or new table before saving, so the save sees
		// both the stored state and the incoming changes.
		oDBTableInfo = (MetaDBTable) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, oDBTableInfo, pLogicFields);

		return m_oMetaDataDefMgr.save(loginUser, oDBTableInfo);
	}

	/**
	 * 变更DBField
	 * */
	public MetaDBField saveDBFieldInfo(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		MetaDBTable oDBTableInfo = null;
		MetaDBField oDBFieldInfo = null;
		int nObjectId = _methodContext.getObjectId();
		// A new field is attached to the table named by TableInfoId, while an existing field stays
		// with the table recorded on it; TableInfoId is not read when editing.
		if (nObjectId == 0)
		{
			oDBTableInfo = findDBTableInfo(_methodContext.getValue("TableInfoId", 0));
			oDBFieldInfo = MetaDBField.createNewInstance();
		}
		else
		{
			oDBFieldInfo = MetaDBField.findById(nObjectId);
			if (oDBFieldInfo == null) { throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label1", "没有找到指定的元数据字段！[Id=")+nObjectId + "]"); }
			oDBTableInfo = findDBTableInfo(oDBFieldInfo.getTableId());
			
			//判断是否可编辑
			oDBFieldInfo.validCanEditAndLock(loginUser);
		}

		// Rights are judged on the owning table, not the field, and for existing fields this comes
		// after the edit lock has been taken.
		validateRight(loginUser, oDBTableInfo);

		// 应AJAXServiceHelper的API调用，所有AJAX的设置将直接修改目标对象
		String[] pLogicFields = new String[] { "ObjectId" };
		oDBFieldInfo = (MetaDBField) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, oDBFieldInfo, pLogicFields);

		return m_oMetaDataDefMgr.save(loginUser, oDBTableInfo, oDBFieldInfo);
	}

	/**
	 * 查询DBTable
	 * 
	 * @param viewId
	 *            : 视图ID
	 * @param channelId
	 *            : 栏目ID
	 * */
	public MetaDBTables queryDBTableInfos(MethodContext _oMethodContext) throws WCMException
	{
		User loginUser = getLoginUser();
		int iViewId = _oMethodContext.getValue("viewId", 0); // 视图ID
		int iChannelId = _oMethodContext.getValue("channelId", 0);// 栏目ID
		MetaView oMetaView = null;
		// viewId takes precedence over channelId; with both 0 no view is resolved and the
		// request's extra filter is applied to all table structures instead.
		if (iViewId != 0)
		{
			oMetaView = MetaView.findById(iViewId);
		}
		else if (iChannelId != 0)
		{
			oMetaView = m_oMetaViewEmployerMgr.getViewOfEmployer(Channel.findById(iChannelId));
		}
		if (oMetaView != null)
		{
			// The returned list holds the view's other tables first and its main table last.
			MetaDBTables oMetaDBTables = oMetaView.getOtherTables(loginUser, null);
			oMetaDBTables.addElement(oMetaView.getMainTable());
			return oMetaDBTables;
		}
		else
		{
			WCMFilter filter = _oMethodContext.getExtraWCMFilter();
			return MetaDBTables.openWCMObjs(loginUser, filter);
		}
	}

	/**
	 * 查询DBField
	 * */
	public MetaDBFields queryDBFieldInfos(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		// TableInfoId is required in effect: an id that matches no table throws the not-found
		// exception from findDBTableInfo.
		MetaDBTable oDBTableInfo = findDBTableInfo(_methodContext.getValue("TableInfoId", 0));

		return m_oMetaDataDefMgr.getDFieldInfos(loginUser, oDBTableInfo, _methodContext.getExtraWCMFilter());
	}

	/**
	 * 查询ViewField,可以根据视图ID与栏目ID查询
	 * 
	 * @param viewId
	 *            : 视图ID
	 * @param channelId
	 *            : 栏目ID
	 * */
	public MetaViewFields queryViewFieldInfos(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		int nViewId = _methodContext.getValue("ViewId", 0);
		int nChannelId = _methodContext.getValue("ChannelId", 0);
		MetaView view = null;
		// ViewId wins over ChannelId; an unknown ViewId throws, while a channel with no bound view
		// returns null rather than an empty list.
		if (nViewId > 0)
		{
			view = findViewById(nViewId);
		}
		else if (nChannelId > 0)
		{
			view = m_oMetaViewEmployerMgr.getViewOfEmployer(findChannelById(nChannelId));

			if (view == null) { return null; }
		}
		// The resolved view, null when neither id is given, is stored in the context under View
		// next to the returned fields.
		_methodContext.setValue("View", view);
		return m_oMetaDataDefMgr.getViewFields(loginUser, view, _methodContext.getExtraWCMFilter());
	}

	public MetaView getViewFromChannel(MethodContext _methodContext) throws Throwable
	{
		// Unlike findViewByChannel, an unknown channel id throws here; a channel with no view
		// still gives whatever the employer manager returns, which may be null.
		int nChannelId = _methodContext.getValue("channelId", 0);

		MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(findChannelById(nChannelId));
		return view;
	}

	/**
	 * 查询视图
	 * */
	public MetaViews queryViews(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		return MetaViews.openWCMObjs(loginUser, _methodContext.getExtraWCMFilter());
	}

	/**
	 * 查询使用指定法定分类的视图
	 * */
	public MetaViews queryViewsUsingClassInfo(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		ClassInfo oClassInfo = null;
		// ClassInfoId 0 passes a null class to the manager instead of throwing.
		int nClassInfoId = _methodContext.getValue("ClassInfoId", 0);
		if (nClassInfoId != 0)
		{
			oClassInfo = ClassInfo.findById(nClassInfoId);
		}

		return m_oMetaDataDefMgr.getMetaViewsUsingClassInfo(loginUser, oClassInfo);
	}

	/**
	 * 查询视图中使用的法定分类
	 * */
	public ClassInfos queryClassInfosUsingMetaView(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		MetaView oMetaView = null;
		// ViewId 0 likewise hands a null view to the manager.
		int nViewId = _methodContext.getValue("ViewId", 0);
		if (nViewId != 0)
		{
			oMetaView = MetaView.findById(nViewId);
		}

		return m_oMetaDataDefMgr.getClassInfosUsingMetaView(loginUser, oMetaView);
	}

	/**
	 * 查询使用指定结构的视图
	 * */
	public MetaViews queryViewsUsintTable(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();
		// Only administrators may list the views built on a table; the check precedes the table
		// lookup, so non-administrators get no answer about the id.
		if (!loginUser.isAdministrator())
			throw new WCMException(1002, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label2", "您不是管理员，没有权限新建元数据结构！"));

		MetaDBTable oDBTableInfo = findDBTableInfo(_methodContext.getValue("TableInfoId", 0));

		return m_oMetaDataDefMgr.getViewsUsingTable(oDBTableInfo);
	}

	/**
	 * 测试用于检测DBTable是否允许删除
	 * 
	 * @return true : 允许删除; false ： 不允许删除
	 * */
	public boolean testCanDeleteDBTable(MetaDBTable dbTable) throws WCMException
	{
		// 查询表单中是否存在数据
		String sTableName = MetaDataConstants.makeTrueTableName(dbTable.getName());
		// Counts rows in the physical table whose name makeTrueTableName derives from the
		// structure's name; the structure counts as deletable only when that count is zero.
		String sTestSQL = "select count(MetaDataId) from " + sTableName;

		int nCount = DBManager.getDBManager().sqlExecuteIntQuery(sTestSQL);

		return (nCount <= 0);
	}

	/**
	 * 删除DBTable
	 * */
	public Reports deleteDBTableInfo(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		// The ids arrive as one string and are resolved in a single query; entries that come back
		// null are skipped.
		String sDeletedIds = _methodContext.getObjectIds();

		MetaDBTables oDBTableInfos = MetaDBTables.findByIds(loginUser, sDeletedIds);

		Reports reports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label3", "删除元数据结构"));

		for (int i = 0, nSize = oDBTableInfos.size(); i < nSize; i++)
		{
			MetaDBTable oDBTableInfo = (MetaDBTable) oDBTableInfos.getAt(i);
			if (oDBTableInfo != null)
			{
				// The rights check sits outside the try, so one table the user may not manage
				// throws out of the whole batch, leaving tables deleted earlier in the loop
				// deleted and returning no report.
				validateRight(loginUser, oDBTableInfo);
				try
				{
					// A table that still holds rows gets a failed report with a created exception
					// and is kept; only empty tables reach the manager's delete.
					if (!testCanDeleteDBTable(oDBTableInfo))
					{
						String sTip = CMyString.format(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label4", "不能删除元数据[{0}],因为该结构下数据不为空"), new String[] { oDBTableInfo.getAnotherName() });
						reports.addFailedReport(sTip, new WCMException(sTip));
					}
					else
					{
						m_oMetaDataDefMgr.delete(loginUser, oDBTableInfo);
						reports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label4", "删除元数据结构[") + oDBTableInfo.getName() + "][" + oDBTableInfo.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label5", "]成功！"));
					}
				}
				catch (Exception e)
				{
					// Any exception from the row count or the delete becomes a failed report for
					// this table, and the loop continues with the next one.
					reports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label4", "删除元数据结构[") + oDBTableInfo.getName() + "][" + oDBTableInfo.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label6", "]失败！"), e);
				}
			}
		}

		return reports;
	}

	/**
	 * 批量删除MetaDBField
	 * */
	public Reports deleteDBFieldInfo(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();
		// Deleting fields requires an administrator up front, whereas table deletion relies on
		// per-owner rights.
		if (!loginUser.isAdministrator())
			throw new WCMException(1002, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label7", "您不是管理员，没有权限删除元数据字段！"));

		String sDeletedIds = _methodContext.getObjectIds();

		MetaDBFields oDBFieldInfos = MetaDBFields.findByIds(loginUser, sDeletedIds);

		Reports reports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label8", "删除元数据字段"));

		for (int i = 0, nSize = oDBFieldInfos.size(); i < nSize; i++)
		{
			MetaDBField oDBFieldInfo = (MetaDBField) oDBFieldInfos.getAt(i);
			if (oDBFieldInfo != null)
			{
				// The owning table must still exist; findDBTableInfo throws otherwise, and like
				// the rights check this escapes the batch instead of being reported.
				MetaDBTable oDBTable = findDBTableInfo(oDBFieldInfo.getTableId());
				validateRight(loginUser, oDBTable);

				try
				{
					m_oMetaDataDefMgr.delete(loginUser, oDBFieldInfo);
					reports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label9", "删除元数据字段[") + oDBFieldInfo.getName() + "][" + oDBFieldInfo.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label5", "]成功！"));
				}
				catch (Exception e)
				{
					reports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label9", "删除元数据字段[") + oDBFieldInfo.getName() + "][" + oDBFieldInfo.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label6", "]失败！"), e);
				}
			}
		}

		return reports;
	}

	/**
	 * 通过MetaDBField的ID获取MetaDBField对象，ID为0时返回新建的字段对象
	 * */
	public MetaDBField findDBFieldInfoById(MethodContext _methodContext) throws Throwable
	{
		getLoginUser();

		int nObjectId = _methodContext.getObjectId();
		MetaDBField dbFieldInfo = null;
		// Id 0 yields an unsaved new instance for callers that need defaults; a non-zero id that
		// matches nothing throws with code 200006.
		if (nObjectId == 0)
		{
			dbFieldInfo = MetaDBField.createNewInstance();
		}
		else
		{
			dbFieldInfo = MetaDBField.findById(nObjectId);
			if (dbFieldInfo == null)
				throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label10", "指定的元数据对象没有找到！[ID=") + nObjectId + "]");
		}

		return dbFieldInfo;
	}

	/**
	 * 通过MetaDBTable的ID获取MetaDBTable对象，ID为0时返回新建的表对象
	 * */
	public MetaDBTable findDBTableInfoById(MethodContext _methodContext) throws Throwable
	{
		// Same contract as findDBFieldInfoById but for table structures, and it does not read the
		// login user.
		int nObjectId = _methodContext.getObjectId();
		MetaDBTable oDBTableInfo = null;
		if (nObjectId == 0)
		{
			oDBTableInfo = MetaDBTable.createNewInstance();
		}
		else
		{
			oDBTableInfo = MetaDBTable.findById(nObjectId);
			if (oDBTableInfo == null)
				throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label11", "指定的元数据结构对象没有找到！[ID=") + nObjectId + "]");
		}

		return oDBTableInfo;
	}

	/**
	 * Loads several table structures by the request's object ids, for administrators only.
	 */
	public MetaDBTables findDBTableInfosByIds(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();
		if (!loginUser.isAdministrator())
			throw new WCMException(1002, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label12", "您不是管理员，没有权限新建元数据结构结构！"));

		return MetaDBTables.findByIds(loginUser, _methodContext.getObjectIds());
	}

	// ----视图--------------------------------------------------------------------------------------------

	/**
	 * 新增/修改视图
	 * */
	public MetaView saveView(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		MetaView view = null;
		int nViewId = _methodContext.getObjectId();
		// ChannelId is read for creation and editing alike: on creation it replaces the owner, and
		// in both cases a positive value binds the saved view to that channel afterwards.
		int nChannelId = _methodContext.getValue("ChannelId", 0);
		if (nViewId == 0)
		{
			int nOwnerType = _methodContext.getValue("OwnerType", 1);
			int nOwnerId = _methodContext.getValue("OwnerId", 1);
			// 如果是办公应用，则修改Owner
			if (nChannelId > 0)
			{
				nOwnerType = 101;
				nOwnerId = nChannelId;
			}

			// 校验Owner的存在性与权限
			CMSObj owner = findOwner(nOwnerType, nOwnerId);
			validateRight(loginUser, owner);

			int nMainTableId = _methodContext.getValue("MainTableId", 0);
			String sViewName = _methodContext.getValue("ViewDesc");

			MetaDBTable dbMainTable = null;
			// MainTableId 0 creates a main table named by TableName, with ViewDesc as its other
			// name and the view's owner; it is saved first so its generated id exists before the
			// view references it.
			if (nMainTableId == 0)
			{
				// 没有指定主表，则新建主表
				String sTableName = _methodContext.getValue("TableName");
				dbMainTable = MetaDBTable.createNewInstance();
				dbMainTable.setAnotherName(sViewName);
				dbMainTable.setName(sTableName);

				// 设置结构拥有者
				dbMainTable.setOwner(nOwnerType, nOwnerId);

				dbMainTable = m_oMetaDataDefMgr.save(loginUser, dbMainTable);

				nMainTableId = dbMainTable.getId();
			}
			else
			{
				dbMainTable = findDBTableInfo(nMainTableId);
			}

			view = MetaView.createNewInstance();
			view.setMainTable(dbMainTable);
			// On creation the optional parameters reach the setters whether present or not, so
			// OtherTableIds and TemplatePath take whatever getValue yields for an absent key.
			view.setOtherTableIds(_methodContext.getValue("OtherTableIds"));
			view.setDesc(sViewName);
			view.setOwner(nOwnerType, nOwnerId);
			view.setTemplatePath(_methodContext.getValue("TemplatePath"));
		}
		else
		{
			// 如果有ID值，则是修改，则findById
			view = findViewById(nViewId);
			validateRight(loginUser, view);

			// 如果有MainTableId，则findMainTableById
			if (_methodContext.containsParameter("MainTableId"))
			{
				MetaDBTable dbMainTable = findDBTableInfo(_methodContext.getValue("MainTableId", 0));
				view.setMainTable(dbMainTable);
			}
			if (_methodContext.containsParameter("OtherTableIds"))
			{
				view.setOtherTableIds(_methodContext.getValue("OtherTableIds"));
			}
			if (_methodContext.containsParameter("ViewDesc"))
			{
				view.setDesc(_methodContext.getValue("ViewDesc"));
			}
			if (_methodContext.containsParameter("TemplatePath"))
			{
				view.setTemplatePath(_methodContext.getValue("TemplatePath"));
			}
		}
		// The view is saved before the channel binding so the employer record and the relations
		// refer to a persisted view.
		view = m_oMetaDataDefMgr.save(loginUser, view);
		// 指定了栏目时，一键应用视图
		if (nChannelId > 0)
		{
			Channel channel = findChannelById(nChannelId);
			m_oMetaViewEmployerMgr.setEmployer(loginUser, channel, view);
			// saveView passes true here and saveViewField passes false; the other callers in this
			// provider use the two-argument form.
			m_oMetaDataDefMgr.createViewRelations(loginUser, view, true);
		}
		return view;
	}

	public MetaViewField saveViewField(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		MetaViewField oMetaViewField = null;
		int nObjectId = _methodContext.getObjectId();
		int nViewId = 0;
		// A new field belongs to the view given by ViewId; an existing field keeps its own view
		// and is locked before the rights check, as in saveDBFieldInfo.
		if (nObjectId == 0)
		{
			oMetaViewField = MetaViewField.createNewInstance();
			nViewId = _methodContext.getValue("ViewId", 0);
		}
		else
		{
			oMetaViewField = findViewFieldById(nObjectId);
			//判断是否可编辑
			oMetaViewField.validCanEditAndLock(loginUser);
			nViewId = oMetaViewField.getViewId();
		}

		// An unknown view id throws here, before any request property is copied onto the field.
		MetaView view = findViewById(nViewId);

		validateRight(loginUser, view);

		// 应AJAXServiceHelper的API调用，所有AJAX的设置将直接修改目标对象
		String[] pLogicFields = new String[] { "ObjectId" };
		oMetaViewField = (MetaViewField) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, oMetaViewField, pLogicFields);

		MetaViewField viewField = m_oMetaDataDefMgr.save(loginUser, view, oMetaViewField);
		m_oMetaDataDefMgr.createViewRelations(loginUser, view, false);

		return viewField;
	}
	
	/**
	 * Private lookup that turns a missing view field into a not-found exception, so callers never
	 * receive null.
	 */
	private MetaViewField findViewFieldById(int _nObjectId) throws WCMException
	{
		MetaViewField oMetaViewField = MetaViewField.findById(_nObjectId);
		if (oMetaViewField == null)
			throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label13", "没有找到指定的视图字段！[Id=")+_nObjectId + "]");
		return oMetaViewField;
	}

	/**
	 * 查找视图字段分组
	 * 
	 */
	private MetaViewFieldGroup findViewFieldGroupById(int _nObjectId) throws WCMException
	{
		// Group counterpart of findViewFieldById: a missing group throws instead of returning
		// null.
		MetaViewFieldGroup oMetaViewFieldGroup = MetaViewFieldGroup.findById(_nObjectId);
		if (oMetaViewFieldGroup == null)
			throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label100", "没有找到指定的视图字段分组！[Id=")+_nObjectId + "]");
		return oMetaViewFieldGroup;
	}
	
	

	/**
	 * 测试该视图是否允许删除
	 * */
	public boolean testCanDeleteView( MetaView oView ) throws WCMException
	{
		// The view's key is bound as a query parameter and compared with each document's Dockind;
		// any matching document blocks deletion.
		List parameters = new ArrayList();
		parameters.add(oView.getKey());

		// 查询是否还有使用该视图的文档
		String sTestSQL = "select count(DocId) from WCMDocument where Dockind=?";
		int nCount = DBManager.getDBManager().sqlExecuteIntQuery(sTestSQL, parameters);

		return (nCount <= 0);
	}

	/**
	 * 删除视图
	 * */
	public Reports deleteView(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		String sDeletedIds = _methodContext.getObjectIds();

		MetaViews oMetaViews = MetaViews.findByIds(loginUser, sDeletedIds);

		Reports reports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label14", "删除多个视图"));

		for (int i = 0, nSize = oMetaViews.size(); i < nSize; i++)
		{
			MetaView oMetaView = (MetaView) oMetaViews.getAt(i);
			if (oMetaView != null)
			{
				// As with tables, the rights check is outside the try and aborts the remaining
				// views if it fails.
				validateRight(loginUser, oMetaView);

				try
				{
					// Views still used by documents are reported as failed and left in place.
					if (!testCanDeleteView(oMetaView))
					{
						String sTip = CMyString.format(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label4", "不能删除视图[{0}],因为该视图下数据不为空"), new String[] { oMetaView.getDesc() });
						reports.addFailedReport(sTip, new WCMException(sTip));
					}
					else
					{
						m_oMetaDataDefMgr.delete(loginUser, oMetaView);
						reports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label15", "删除多个视图[") + oMetaView.getName() + "][" + oMetaView.getName() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label5", "]成功！"));
					}
				}
				catch (Exception e)
				{
					reports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label15", "删除多个视图[") + oMetaView.getName() + "][" + oMetaView.getName() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label6", "]失败！"), e);
				}
			}
		}

		return reports;
	}

	/**
	 * 删除视图字段
	 * */
	public Reports deleteViewField(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		String sDeletedIds = _methodContext.getObjectIds();

		MetaViewFields oMetaViewFields = MetaViewFields.findByIds(loginUser, sDeletedIds);

		Reports reports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label16", "删除视图字段信息"));

		for (int i = 0, nSize = oMetaViewFields.size(); i < nSize; i++)
		{
			MetaViewField oMetaViewField = (MetaViewField) oMetaViewFields.getAt(i);
			if (oMetaViewField != null)
			{
				// Rights are judged on the field's view, loaded again for every field; a field
				// whose view no longer exists throws and stops the batch.
				validateRight(loginUser, findViewById(oMetaViewField.getViewId()));
				try
				{
					m_oMetaDataDefMgr.delete(loginUser, oMetaViewField);

					reports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label17", "删除视图字段信息[") + oMetaViewField.getName() + "][" + oMetaViewField.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label5", "]成功！"));
				}
				catch (Exception e)
				{
					reports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label17", "删除视图字段信息[") + oMetaViewField.getName() + "][" + oMetaViewField.getAnotherName() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label6", "]失败！"), e);
				}
			}
		}

		return reports;
	}

	/**
	 * Private lookup by id that throws with code 200006 when no view matches; most view-based
	 * methods here use it rather than MetaView.findById directly.
	 */
	private MetaView findViewById(int _nViewId) throws WCMException
	{
		MetaView view = MetaView.findById(_nViewId);
		if (view == null)
			throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label18", "指定的视图不存在！[Id=")+_nViewId + "]");

		return view;
	}

	/**
	 * 从XML导入视图定义
	 */
	public MetaView importViewFromXML(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		// 0.0 因为存在修改的情况，如果是修改则必须要判断其归属权，如果是新建，则应该不需要
		int nViewId = _methodContext.getValue("ViewId", 0);
		MetaView view = null;
		// A positive ViewId makes the XML apply to that existing view; otherwise null is handed to
		// the importer.
		if (nViewId > 0)
		{
			view = findViewById(nViewId);
		}

		// 0.1 判断操作权，如果是需要创建，则没有创建前无法校验，如果是指定了视图的，则需要判断
		// 需要从前台传入ChannelId
		int nChannelId = _methodContext.getValue("ChannelId", 0);
		Channel channel = null;
		// Rights depend on which ids are given: a channel needs channel rights plus rights on the
		// view if one exists, a view alone needs view rights, and with neither only an
		// administrator may import.
		if (nChannelId > 0)
		{
			channel = findChannelById(nChannelId);

			validateRight(loginUser, channel);
			if (view != null) validateRight(loginUser, view);
		}
		else if (nViewId > 0)
		{
			validateRight(loginUser, view);
		}
		else
		{
			if (!loginUser.isAdministrator()) throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label19", "您不是管理员，不能进行操作！"));
		}

		String sDataXML = _methodContext.getValue("DataXML");
		MetaViewImporter importer = new MetaViewImporter(loginUser, view);
		view = importer.importFromXML(sDataXML);

		// 0.2针对一键应用，需要补充业务逻辑
		if (channel != null)
		{
			// Only a view imported without ViewId is reassigned: it is locked, given the channel
			// as owner and saved, while an existing view keeps its owner and is still bound to the
			// channel below.
			if (nViewId == 0)
			{
				view.validCanDeleteAndLock(loginUser);
				// 一键生成的视图的归属权跟随栏目
				view.setOwner(channel.getWCMType(), channel.getId());
				view.save(loginUser);
			}

			m_oMetaViewEmployerMgr.setEmployer(loginUser, channel, view);
		}
		return view;
	}

	/**
	 * Throws without an error code when the channel is missing, unlike the other not-found
	 * lookups, which pass 200006.
	 */
	private Channel findChannelById(int _nChannelId) throws WCMException
	{
		Channel channel = Channel.findById(_nChannelId);
		if (channel == null) throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label20", "指定的栏目没有找到！[Id=")+_nChannelId + "]");

		return channel;
	}

	/**
	 * 查找元数据视图
	 * */
	public MetaView findViewById(MethodContext _methodContext) throws Throwable
	{
		// Public overload called with a request: id 0 returns an unsaved new view rather than
		// throwing, and no rights are checked.
		int nObjectId = _methodContext.getObjectId();
		MetaView oView = null;
		if (nObjectId == 0)
		{
			oView = MetaView.createNewInstance();
		}
		else
		{
			oView = MetaView.findById(nObjectId);
			if (oView == null)
				throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label21", "指定的视图对象没有找到！[ID=")+nObjectId + "]");
		}

		return oView;
	}

	/**
	 * 查找元数据视图字段
	 * */
	public MetaViewField findViewFieldById(MethodContext _methodContext) throws Throwable
	{
		// Same contract for view fields; it shares its not-found message with the private
		// findViewFieldById.
		int nObjectId = _methodContext.getObjectId();
		MetaViewField oMetaViewField = null;
		if (nObjectId == 0)
		{
			oMetaViewField = MetaViewField.createNewInstance();
		}
		else
		{
			oMetaViewField = MetaViewField.findById(nObjectId);
			if (oMetaViewField == null)
			{
				throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label13", "没有找到指定的视图字段！[Id=")+nObjectId + "]");
			}
		}

		return oMetaViewField;
	}

	/**
	 * 设定视图字段<br>
	 * 
	 * 提供该服务主要是因为如果在新建一个视图的时候，希望通过新增字段的方法一个个补字段的方式太啰嗦<br>
	 * 
	 * 主要注意的问题是，该功能只是用于新建一个新视图的时候之用，如果是用于修改或者编辑，则此方法不是一个好的方法，因为它会导致当前视图上的视图字段全部丢失
	 * */
	public void setViewFields(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		// The view and the field list are loaded before the rights check, so an unknown ViewId
		// fails as not found rather than as a rights error.
		MetaView view = findViewById(_methodContext.getValue("ViewId", 0));
		MetaDBFields dbFields = MetaDBFields.findByIds(loginUser, _methodContext.getValue("DBFieldIds"));

		validateRight(loginUser, view);

		m_oMetaDataDefMgr.setViewFields(loginUser, view, dbFields);

		// Relation generation runs before precompileViewApplication, which then checks the
		// application directory named after this view's id.
		m_oMetaDataDefMgr.createViewRelations(loginUser, view);

		// 编译生成业务应用
		precompileViewApplication(_methodContext, view);
	}

	/**
	 * 设置视图字段的属性
	 * 
	 * @param objectIds
	 *            : 需要设置的视图字段ID列表，用英文逗号分隔
	 * @param propertyName
	 *            : 需要设置的视图字段的属性名
	 * @param propertyValue
	 *            : 属性值
	 */
	public void setViewFieldsInfo(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		// 获取属性名与属性值
		String sPropertyName = _methodContext.getValue("propertyName");
		String sPropertyValue = _methodContext.getValue("propertyValue");

		String objectIds = _methodContext.getValue("objectIds");

		MetaView view = null;
		MetaViewFields viewFields = MetaViewFields.findByIds(loginUser, objectIds);
		// Each field is locked for editing and then given the same property by name and string
		// value; a field that cannot be edited throws, and fields saved before it stay saved.
		for (int i = 0, nSize = viewFields.size(); i < nSize; i++)
		{
			MetaViewField viewField = (MetaViewField) viewFields.getAt(i);
			if (viewField != null)
			{
				//判断是否可编辑
				viewField.validCanEditAndLock(loginUser);
				// The view is reloaded and rights are rechecked only when the view id changes
				// between consecutive fields, e.g. fields of views 2, 2, 3 load view 2 once and
				// view 3 once.
				if (view == null || view.getId() != viewField.getViewId())
				{
					int nViewId = viewField.getViewId();
					view = findViewById(nViewId);

					validateRight(loginUser, view);
				}
				viewField.setPropertyWithString(sPropertyName, sPropertyValue);
				viewField.save();
			}
		}

		// Relations are regenerated once, after the loop, for the view of the last field
		// processed.
		m_oMetaDataDefMgr.createViewRelations(loginUser, view);
	}

	/**
	 * 
	 * 移动视图字段位置
	 * 
	 * @param FromId
	 *            源视图字段ID
	 * @param ToId
	 *            目的视图字段ID
	 * @param Positon
	 *            视图字段移动与目的 视图字段位置:0(后)，1(前)
	 */
	public void changeViewFieldOrder(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		// Both fields must exist; only the source field's view is rights-checked, and the target's
		// order is only read.
		MetaViewField fromViewField = findViewFieldById(_methodContext.getValue("FromId", 0));
		MetaViewField toViewField = findViewFieldById(_methodContext.getValue("ToId", 0));
		int nPosition = _methodContext.getValue("Position", POSITION_BEFORE);

		MetaView view = findViewById(fromViewField.getViewId());

		validateRight(loginUser, view);

		// 将排序序号设置成为目的视图字段序号的前一个或者后一个
		// 如果前后位置没影响，则直接退出
		if (fromViewField.getOrder() == toViewField.getOrder() + nPosition) { return; }

		// Example: a target order of 5 with Position 1 gives 6 and with Position 0 gives 5; if the
		// source already has that value the method returned before locking. No other field is
		// renumbered.
		fromViewField.validCanDeleteAndLock(loginUser);
		fromViewField.setOrder(toViewField.getOrder() + nPosition);

		fromViewField.save(loginUser);
		
	}

	/**
	 * 移动视图字段分组的位置
	 * 
	 * @param MetaViewFieldGroupId
	 *            源视图字段分组ID
	 * @param GroupOrder
	 *            目的视图字段分组NewOrder
	 */
	public void changeViewFieldGroupOrder(MethodContext _methodContext) throws Throwable
	{

		User loginUser = getLoginUser();

		MetaViewFieldGroup currViewFieldGroup = findViewFieldGroupById(_methodContext.getValue("MetaViewFieldGroupId", 0));

		int nNewOrder = _methodContext.getValue("GroupOrder", 0);
		// The new order is set in memory before the rights and lock checks; if either throws, the
		// change is never saved. GroupOrder defaults to 0.
		currViewFieldGroup.setOrder(nNewOrder);
		// 先获得原分组所在视图
		MetaView view = findViewById(currViewFieldGroup.getMetaViewId());
		
		//权限判断
		validateRight(loginUser, view);
		
		//判断是否可编辑
		currViewFieldGroup.validCanEditAndLock(loginUser);

		currViewFieldGroup.save(loginUser);
	}

	// ----------------------------------------------
	// private 私有方法
	// ----------------------------------------------

	/**
	 * 校验View与权限
	 * */
	private void validateRight(User _loginUser, MetaView _view) throws WCMException
	{
		// 如果是管理员，则不判断任何权限
		if (_loginUser.isAdministrator()) return;

		// Administrators return before this owner lookup, so a view whose owner record is gone
		// fails only for non-administrators.
		CMSObj owner = findOwner(_view.getOwnerType(), _view.getOwnerId());

		validateRight(_loginUser, owner);
	}

	/**
	 * Maps the owner's type to a rule: type 1 is administrator-only, type 101 needs right index 13
	 * on that owner through AuthServer, and any other type throws. Administrators pass before the
	 * type is examined.
	 */
	private void validateRight(User _loginUser, CMSObj _owner) throws WCMException
	{
		// 如果是管理员，则不判断任何权限
		if (_loginUser.isAdministrator()) return;

		int nRightIndex = -1;
		switch (_owner.getWCMType())
		{
		case 1:
			nRightIndex = -1; // 系统对象，仅管理员可操作
			break;
		case 101:
			nRightIndex = 13;
			break;
		default:
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label22", "未知的Owner Type！[Type=") + _owner.getWCMType() + "]");
		}

		if (nRightIndex >= 0)
		{
			if (!AuthServer.hasRight(_loginUser, _owner, nRightIndex))
			{
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label23", "您无权进行当前操作！"));
			}
		}
		else
		{
			if (!_loginUser.isAdministrator())
			{
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label24", "您不是管理员，无权进行当前操作！"));
			}
		}
	}

	/**
	 * Same mapping as validateRight, but answers false instead of throwing when a right is
	 * missing; an unknown owner type still throws.
	 */
	private boolean hasRight(User _loginUser, CMSObj _owner) throws WCMException
	{
		// 如果是管理员，则不判断任何权限
		if (_loginUser.isAdministrator()) return true;

		int nRightIndex = -1;
		switch (_owner.getWCMType())
		{
		case 1:
			nRightIndex = -1; // 系统对象，仅管理员可操作
			break;
		case 101:
			nRightIndex = 13;
			break;
		default:
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label22", "未知的Owner Type！[Type=") + _owner.getWCMType() + "]");
		}

		if (nRightIndex >= 0)
		{
			if (!AuthServer.hasRight(_loginUser, _owner, nRightIndex))
			{
				return false;
			}
		}
		else
		{
			if (!_loginUser.isAdministrator()) { return false; }
		}
		return true;
	}

	public void setViewEmployerByChannel(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		Channel channel = findChannelById(_methodContext.getValue("ChannelId", 0));
		int nViewId = _methodContext.getValue("ViewId", 0);
		MetaView view = null;
		// ViewId 0 leaves view null; the children executor then receives true as its third
		// argument, and the single-channel path calls clearEmployer.
		if (nViewId > 0)
		{
			view = findViewById(nViewId);
		}

		// With ContainsChildren the work, including any rights checking, is left to the children
		// executor; without it right index 13 on the channel is required before binding or
		// clearing.
		if (_methodContext.getValue("ContainsChildren", false))
		{
			SynChildrenExecutorForViewEmploy childrenExecutorForViewEmploy =new SynChildrenExecutorForViewEmploy(channel,view,	(nViewId <= 0));
			childrenExecutorForViewEmploy.execute(loginUser);
		}
		else
		{
			if (!AuthServer.hasRight(loginUser, channel, 13)) throw new WCMException(1002, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label25", "对不起，您没有权限维护当前栏目使用的视图！"));

			if (nViewId > 0)
				m_oMetaViewEmployerMgr.setEmployer(loginUser, channel, view);
			else
				m_oMetaViewEmployerMgr.clearEmployer(loginUser, channel);
		}
	}

	/**
	 * 获取指定的栏目的视图
	 * 
	 * @param _methodContext
	 * @return MetaView : 查询到的视图,如果没有视图，则为null
	 * @exception WCMException
	 * **/
	public MetaView findViewByChannel(MethodContext _methodContext) throws WCMException
	{
		// An unknown channel yields null here instead of the exception getViewFromChannel throws.
		int nChannelId = _methodContext.getValue("channelId", 0);

		Channel channel = Channel.findById(nChannelId);
		if (channel == null) { return null; }

		MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(channel);

		return view;
	}

	/**
	 * 一键应用
	 * 
	 * @return Reports
	 * */
	public Reports createViewRelation(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		String sViewIds = _methodContext.getValue("ViewIds");

		WCMFilter filter = null;
		// An empty ViewIds leaves the filter null, so every view is processed. Because the ids are
		// concatenated into the where clause, the pattern admits only digits separated by commas
		// with optional spaces: "3, 5,7" passes, "3;5" is rejected.
		if (!CMyString.isEmpty(sViewIds))
		{
			// 视图ID列表直接拼入SQL，只允许逗号分隔的数字
			if (!sViewIds.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)*"))
				throw new WCMException("参数ViewIds不正确！[ViewIds=" + sViewIds + "]");
			filter = new WCMFilter("", "ViewInfoId in(" + sViewIds + ")", "");
		}

		MetaViews views = MetaViews.openWCMObjs(loginUser, filter);

		Reports reports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label26", "给指定视图产生应用！"));

		for (int i = 0, nSize = views.size(); i < nSize; i++)
		{
			MetaView view = (MetaView) views.getAt(i);
			if (view != null)
			{
				// Rights and relation generation share one try, so a rights failure is reported
				// for that view and the loop continues, unlike the delete methods.
				try
				{
					// 校验权限
					validateRight(loginUser, view);

					// 调用视图端生成应用的接口，产生新视图的应用
					m_oMetaDataDefMgr.createViewRelations(loginUser, view);

					reports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label27", "给视图[") + view.getDesc() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label28", "]生成应用成功！"));
				}
				catch (Exception e)
				{
					reports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label27", "给视图[") + view.getDesc() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label29", "]生成应用失败！"), e);

					continue;
				}

				// Precompilation runs only after relations succeeded; its failures go to the log
				// and leave the report unchanged.
				try
				{
					// 编译产生的应用，并添加至日志
					precompileViewApplication(_methodContext, view);
				}
				catch (Exception e)
				{
					m_oLogger.error(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label30", "编译视图[") + view.getDesc() + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label101", "]产生应用失败！"), e);
				}
			}
		}

		return reports;
	}

	/**
	 * Skipped when the context has no HTTP request, since host, port and context path come from it
	 * unless METADATA_PRECOMPILE_HOST and METADATA_PRECOMPILE_PORT override them. Example: context
	 * path "/wcm", the default app path name and view 42 give application name "wcm" and
	 * subdirectory WCMV6/metadata/application/42 on a slash-separated system, under WCM_PATH. A
	 * non-numeric port setting makes Integer.parseInt throw.
	 */
	private void precompileViewApplication(MethodContext _methodContext, MetaView _view) throws Exception
	{
		if (_methodContext.getServiceContext().getRequest() == null) { return; }

		String sApplicationPath = CMyString.setStrEndWith(ConfigServer.getServer().getInitProperty("WCM_PATH"), File.separatorChar);
		String sDefaultHost = _methodContext.getServiceContext().getRequest().getServerName();
		int nDefaultPort = _methodContext.getServiceContext().getRequest().getServerPort();
		String sHost = ConfigServer.getServer().getSysConfigValue("METADATA_PRECOMPILE_HOST", sDefaultHost);
		String sPort = ConfigServer.getServer().getSysConfigValue("METADATA_PRECOMPILE_PORT", String.valueOf(nDefaultPort));

		String sApplicationName = _methodContext.getServiceContext().getRequest().getContextPath();
		// 去掉Context路径开头的"/"
		if (!CMyString.isEmpty(sApplicationName) && sApplicationName.charAt(0) == '/')
			sApplicationName = sApplicationName.substring(1);

		// /$(APP_PATH_NAME)/metadata/application/ViewId
		String sSubDir = ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME", "WCMV6") + "\\metadata\\application\\";
		// The path is written with backslashes and then converted to the platform separator, so
		// one literal serves every system.
		sSubDir = sSubDir.replace('\\', File.separatorChar);

		WCMJSPChecker checker = new WCMJSPChecker(sApplicationPath, sSubDir + _view.getId(), sHost, Integer.parseInt(sPort), sApplicationName);
		checker.run();
	}

	/**
	 * 获取当前登录用户
	 * 
	 * @return User 当前登录用户
	 */
	private User getLoginUser()
	{
		// 获得当前登录用户对象
		User loginUser = ContextHelper.getLoginUser();
		// The user comes from ContextHelper's current context; SystemBuilder sets that context
		// itself with initContext on its own thread.
		return loginUser;
	}

	/**
	 * Private table lookup that throws with code 200006 on a missing id; used wherever a request
	 * names a table.
	 */
	private MetaDBTable findDBTableInfo(int _nObjectId) throws WCMException
	{
		MetaDBTable oDBTableInfo = MetaDBTable.findById(_nObjectId);
		if (oDBTableInfo == null)
			throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label31", "没有找到指定的表！[Id=")+_nObjectId + "]");
		return oDBTableInfo;
	}

	public void saveSynRule(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();
		// 将字段映射关系保存到channel或视图中
		String sMetaSynField = _methodContext.getValue("metaSynField");

		// metaSynField is a list of name=value pairs joined by &, e.g. "docTitle=a&docContent=b";
		// each name before the first = must be a column of WCMDOCUMENT, or the whole call throws
		// before anything is saved. Empty segments are skipped.
		String[] item = CMyString.split(sMetaSynField, "&");
		DBManager dbManager = DBManager.getDBManager();
		// 检查映射规则是否设置为相应表的字段
		for (int i = 0; i < item.length; i++)
		{
			if (CMyString.isEmpty(item[i]))
				continue;
			String fieldName = item[i].split("=")[0];
			FieldInfo fieldInfo = dbManager.getFieldInfo("WCMDOCUMENT", fieldName);
			if (fieldInfo == null)
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label51", "字段名 ") + fieldName + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label52", "在WCMDOCUMENT表中不存在"));
		}

		int iSynType = _methodContext.getValue("synType", 0);
		// synType 3 stores the rule on the view as property MetaSynFields; other values store it
		// on the channel and, depending on the range constant, on other channels bound to the same
		// view.
		if (iSynType == 3)// 视图设置
		{
			MetaView oView = findViewById(_methodContext.getValue("viewId", 0));

			validateRight(loginUser, oView);
			if (sMetaSynField != null)
			{
				oView.setPropertyWithString("MetaSynFields", sMetaSynField);

				// 保存视图
				oView.save();
			}
		}
		else
		// 栏目设置
		{	
			int nChannelId = _methodContext.getValue("channelId", 0);
			// The starting channel is saved only if hasRight passes; a missing right skips it
			// silently instead of throwing.
			Channel oChannel = Channel.findById(nChannelId);
			if (oChannel == null)
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label32", "没有找到指定的栏目[id：") + nChannelId + "]");
			// 判断权限
			if (hasRight(loginUser, oChannel))
				saveSynRule(oChannel, sMetaSynField);
			
			// 只应用于当前栏目，则返回
			if (iSynType == ViewRangeConstants.ONLY_SELF)
				return;
			// 获取使用相同视图的栏目

			MetaView oView = m_oMetaViewEmployerMgr.getViewOfEmployer(oChannel);
			// The candidates are all channels bound to the starting channel's view.
			Channels channels = m_oMetaViewEmployerMgr.getEmployers(oView, null);
			Channels children = null;

			// 只应用于使用了相同元数据视图的子栏目，则只保存子栏目
			if (iSynType == ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN)
			{
				// For the contain-children range the candidates are narrowed to the channels the
				// maker collects under the starting channel; for other ranges beyond the channel
				// itself, every channel using the view is updated.
				WCMFilterMakerForContainsChildren maker = new WCMFilterMakerForContainsChildren(oChannel);
				maker.execute(loginUser);
				children = maker.getCurrChannels();
			}
			for (int i = channels.size() - 1; i >= 0; i--)
			{
				Channel channel = (Channel) channels.getAt(i);
				if (channel == null)
					continue;
				
				// 如果栏目不在子栏目列表中则跳过
				if (children != null && children.getById(channel.getId()) == null)
					continue;
				
				// Channels without the right are skipped rather than aborting the rest of the
				// loop.
				if (hasRight(loginUser, channel))
				{
					saveSynRule(channel, sMetaSynField);
				}
			}
		}
	}

	/**
	 * A null rule leaves the stored value unchanged, but the channel is still saved.
	 */
	private void saveSynRule(Channel _channel, String _metaSynField) throws WCMException
	{
		if (_channel == null)
			return;
		if (_metaSynField!=null){
			_channel.setMetaSynFields(_metaSynField);
		}
		_channel.save();
	}

	/**
	 * synRuleSetFrom picks the source, channel or metaView, ignoring case; any other value parses
	 * the empty string. A view without the property falls back to docTitle=&docContent=, two keys
	 * with empty values.
	 */
	public String findSynRule(MethodContext _methodContext) throws Throwable{

		User loginUser = getLoginUser();
		String sMetaSynFields = "";
		String synRuleSetFrom = _methodContext.getValue("synRuleSetFrom");
		if (synRuleSetFrom.equalsIgnoreCase("channel")){
			int nChannelId = _methodContext.getValue("channelId", 0);
			Channel oChannel = Channel.findById(nChannelId);
			if (oChannel == null)
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label32", "没有找到指定的栏目[id：") + nChannelId + "]");
			validateRight(loginUser, oChannel);
			sMetaSynFields = oChannel.getMetaSynFields();
		}else if (synRuleSetFrom.equalsIgnoreCase("metaView")){
			MetaView oView = findViewById(_methodContext.getValue("viewId", 0));
			validateRight(loginUser, oView);
			sMetaSynFields = oView.getPropertyAsString("MetaSynFields", "docTitle=&docContent=");
		}		
		HashMap synRuleMap = new HashMap();
		synRuleMap = new AttributesString(sMetaSynFields).getAttributesMap();
		_methodContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(synRuleMap,0);
	}

	/**
	 * Type 1 builds a WCMSystemObject from the id with no lookup, so it cannot fail; any other
	 * type is loaded generically by type and id and cast to CMSObj, throwing when nothing is
	 * found.
	 */
	private CMSObj findOwner(int _nOwnerType, int _nOwnerId) throws WCMException
	{
		switch (_nOwnerType)
		{
		case 1:
			return new WCMSystemObject(_nOwnerId);
		default:
		{
			CMSObj result = (CMSObj)BaseObj.findById(_nOwnerType, _nOwnerId);
			if (result == null)
			{
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label33", "没有找到指定对象！[Type=")+_nOwnerType + ", Id=" + _nOwnerId + "]");
			}
			return result;
		}
		}
	}

	/**
	 * Table counterpart of the view check: administrators pass, and everyone else is judged on the
	 * table's owner.
	 */
	private void validateRight(User _loginUser, MetaDBTable _oDBTable) throws WCMException
	{
		// 如果是管理员，则不判断任何权限
		if (_loginUser.isAdministrator()) return;

		CMSObj owner = findOwner(_oDBTable.getOwnerType(), _oDBTable.getOwnerId());
		validateRight(_loginUser, owner);
	}

	/**
	 * 重新创建指定的表结构
	 */
	public void recreateAllOfDBTableInfo(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		String sIds = _methodContext.getObjectIds();
		MetaDBTables oDBTableInfos = MetaDBTables.findByIds(loginUser, sIds);
		// All tables are rights-checked before recreateAll is called, so one refusal stops the
		// request before any table is recreated.
		for (int i = 0, nSize = oDBTableInfos.size(); i < nSize; i++)
		{
			MetaDBTable oDBTableInfo = (MetaDBTable) oDBTableInfos.getAt(i);
			if (oDBTableInfo != null)
				validateRight(loginUser, oDBTableInfo);
		}

		m_oMetaDataDefMgr.recreateAll(loginUser, oDBTableInfos);
	}

	/**
	 * 调用文本配置文件一键生成系统
	 * */
	public String buildAllFromTextFile(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		if (!loginUser.isAdministrator()) {throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label34", "您没有权限执行政府信息公开服务系统的创建！"));}

		// The builder reads the request and session in its constructor, on the request thread; the
		// work runs on a new thread, and this method returns null at once, leaving results in
		// session attributes UserInfo or ErrorInfo. CreateMainSite defaults to true.
		SystemBuilder sb = new SystemBuilder(loginUser, _methodContext);
		sb.m_bCreateMainSite = _methodContext.getValue("CreateMainSite", true);

		sb.start();

		return null;
	}

	/**
	 * Background thread that imports workflows and classifications, binds them to view fields, and
	 * can create groups and sites; it keeps the caller's user, session and root domain because the
	 * request may be over when run executes.
	 */
	private class SystemBuilder extends Thread
	{
		private MethodContext methodContext = null;

		private User loginUser = null;

		/**
		 * Captured while the request is live; run writes its outcome here.
		 */
		private HttpSession m_oSession = null;

		private String m_sRootDomain = null;

		/**
		 * Set by the caller after construction and before start; false switches the root
		 * classification names to the subordinate variants and skips workflow import.
		 */
		private boolean m_bCreateMainSite = true;

		public SystemBuilder(User _currUser, MethodContext _methodContext)
		{
			this.methodContext = _methodContext;
			this.loginUser = _currUser;

			HttpServletRequest oRequest = methodContext.getServiceContext().getRequest();
			m_oSession = oRequest.getSession();

			// 构建根目录信息
			m_sRootDomain = makeRootDomain(oRequest);
		}

		/**
		 * Builds scheme, host and port, the port omitted only when the request reports -1,
		 * followed by /pub/; a null request gives a fixed placeholder.
		 */
		private String makeRootDomain(HttpServletRequest _oRequest)
		{
			if (_oRequest == null) { return "http://not.set/"; }

			String sRootDomain = _oRequest.getScheme() + "://" + _oRequest.getServerName();
			int nPort = _oRequest.getServerPort();
			if (nPort != -1)
				sRootDomain = sRootDomain + ":" + nPort;

			// 访问域名为固定格式 <服务器名称><:端口?>/pub/
			sRootDomain = sRootDomain + "/pub/";

			return sRootDomain;
		}

		@Override
		public void run()
		{
			try
			{
				// Binds the user to this thread's context so code that reads the login user works
				// off the request thread; the finally block clears it even after an error.
				ContextHelper.initContext(loginUser);

				String sOrgancatRootName = (m_bCreateMainSite ? I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label35", "机构分类") : I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label36", "下级单位机构分类"));
				String sSubcatRootName = (m_bCreateMainSite ? I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label37", "主题分类") : I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label38", "下级单位主题分类"));
				String sThemecatRootName = (m_bCreateMainSite ? I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label39", "体裁分类") : I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label40", "下级单位体裁分类"));

				// 1.0 创建必要的工作流
				if (m_bCreateMainSite)
				{
					this.createFlows("workflow.xml");
					this.createFlows("workflow2.xml");
				}

				// 2.0 创建法规分类，视图ID由前台传入
				MetaView oView = findViewById(methodContext.getValue("viewId", 0));

				boolean bContainCode = methodContext.getValue("ContainCode", false);
				String sFileName = methodContext.getValue("FileName");
				// An empty FileName, or a root class that cannot be found by name, makes run stop
				// without writing UserInfo; the subject and genre imports are optional and merely
				// skip their binding.
				ClassInfo deptClassInfo = this.importClassInfo(sFileName, sOrgancatRootName, bContainCode);
				if (deptClassInfo == null)
					return;

				// 2.1 将法规分类绑定
				this.setClassInfoOfViewField(oView, "organcat", deptClassInfo);

				// 2.2 创建主题分类
				ClassInfo subcatClassInfo = this.importClassInfo(methodContext.getValue("SubCatFileName"), sSubcatRootName, methodContext.getValue("SubCatContainCode", false));
				if (subcatClassInfo != null)
				{
					// 2.3 绑定字段
					this.setClassInfoOfViewField(oView, "subcat", subcatClassInfo);
				}

				// 2.4 创建体裁分类
				ClassInfo themecatClassInfo = this.importClassInfo(methodContext.getValue("ThemeCatFileName"), sThemecatRootName, methodContext.getValue("ThemeCatContainCode", false));
				if (themecatClassInfo != null)
				{
					// 2.5 绑定字段
					this.setClassInfoOfViewField(oView, "themecat", themecatClassInfo);
				}

				// 3.0 创建栏目机构
				int nLevel = methodContext.getValue("level", 1);

				StringBuffer sbResult = new StringBuffer();
				// Groups are created from the department classification starting at the root
				// department group with level 0, and the new user details are passed through
				// transDisplay into the result.
				if (methodContext.getValue("AutoCreateGroup", false))
				{
					IDepartmentMgr departmentMgr = (IDepartmentMgr) DreamFactory.createObjectById("IDepartmentMgr");
					ClassInfoToGroupCreator classInfoToGroupCreator = new ClassInfoToGroupCreator();
					classInfoToGroupCreator.createGroups(deptClassInfo, departmentMgr.getRootDepartmentGroup(), 0);

					// 3.1 保存产生的用户信息
					sbResult.append(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label41", "新产生的用户信息:<BR><BR>"));
					sbResult.append(CMyString.transDisplay(classInfoToGroupCreator.getNewUserInfos()));
				}

				if (methodContext.getValue("AutoCreateChannel", false))
				{
					// Sites are built from the same department classification and view, down to
					// the requested level, using the root domain computed on the request thread.
					ClassInfoToChannelHelper.createSites(deptClassInfo, oView, nLevel, m_sRootDomain);
				}

				m_oSession.setAttribute("UserInfo", sbResult.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Errors are not rethrown: the message goes to ErrorInfo and UserInfo stays unset
				// for this run.
				m_oSession.setAttribute("ErrorInfo", e.getMessage());

				return;
			}
			finally
			{
				ContextHelper.clear();
			}
		}

		/**
		 * Looks the field up by name through the definition cache, binds it to the root class id
		 * and sets type 10, then saves through a freshly created manager.
		 */
		private void setClassInfoOfViewField(MetaView _oView, String _sFieldName, ClassInfo _oRootClassInfo) throws WCMException
		{
			IMetaDataDefCacheMgr defCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
			MetaViewField viewField = defCacheMgr.getMetaViewField(_oView.getId(), _sFieldName);
			viewField.setClassId(_oRootClassInfo.getId());
			viewField.setType(10);
			IMetaDataDefMgr metaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
			metaDataDefMgr.save(loginUser, _oView, viewField);
		}

		/**
		 * @return 导入后的根分类，文件名为空时返回null
		 * */
		private ClassInfo importClassInfo(String _sFileName, String _sClassInfoName, boolean _bContainCode) throws Exception
		{
			// Imports under the given root name; a false result becomes an exception, and the root
			// is then found again by name among top-level classes.
			if (CMyString.isEmpty(_sFileName)) { return null; }
			ClassInfoUtil util = new ClassInfoUtil();
			boolean bResult = util.importClassInfos(_sClassInfoName, _sFileName, _bContainCode, 1, 0);

			if (!bResult){ throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label42", "创建分类法失败！"));}

			// Query and return rootclassinfo
			ClassInfo deptClassInfo = findRootClassInfoByName(_sClassInfoName);

			return deptClassInfo;
		}

		/**
		 * The source file is copied to workflow_temp.xml in the same data directory and the copy
		 * is imported, so both workflow files pass through that temporary name in turn; a missing
		 * source returns silently. The directory is WCM_PATH, then APP_PATH_NAME_4GOVINFO (default
		 * WCMV6), then gkml/data.
		 */
		private void createFlows(String _sWorkFlowFileName) throws WCMException
		{
			String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
			sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);

			String sGovDataPath = sWCMPath + ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME_4GOVINFO", "WCMV6") + File.separatorChar + "gkml" + File.separatorChar + "data" + File.separator;
			// 使用拷贝的文件来进行导入

			String sImportFile = sGovDataPath + _sWorkFlowFileName;
			try
			{
				String sSrcFile = sImportFile;
				sImportFile = sGovDataPath + "workflow_temp.xml";

				if (!CMyFile.fileExists(sSrcFile)) { return; }
				CMyFile.copyFile(sSrcFile, sImportFile);
			}
			catch (Exception e)
			{
				throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label43", "拷贝文件失败"), e);
			}

			// Imported flows are owned by the system object findOwner builds for type 1 with id 4.
			CMSObj owner = findOwner(1, 4);
			FlowImporter importer = new FlowImporter(loginUser, 1);
			importer.setImportWithInfoviewId(false);
			importer.setOwner(owner);
			importer.importFromFile(sImportFile, null);
		}
	}

	/**
	 * 查找根ClassInfo
	 * 
	 * @param _sRootClassName
	 *            :根ClassInfo的名称
	 * @return 找到的根分类，没有则为null
	 * */
	private ClassInfo findRootClassInfoByName(String _sRootClassName) throws WCMException
	{
		// Top-level classes have ParentId 0; the name is bound as a parameter, the query runs with
		// a null user, and when several match the first row returned is used.
		WCMFilter filterForQueryDeptClass = new WCMFilter("", "ParentId=0 and CName=?", "");
		filterForQueryDeptClass.addSearchValues(_sRootClassName);
		ClassInfos classInfos = ClassInfos.openWCMObjs(null, filterForQueryDeptClass);
		if (classInfos.isEmpty())
			return null;
		ClassInfo deptClassInfo = (ClassInfo) classInfos.getAt(0);
		return deptClassInfo;
	}

	/**
	 * 导出视图定义
	 * */
	public String exportViews(MethodContext _oMethodContext) throws WCMException
	{
		// Administrator only; an empty ViewIds exports every view, otherwise only the listed ones,
		// as the exporter's string.
		User loginUser = getLoginUser();

		if (!loginUser.isAdministrator()) { throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label53", "您不是管理员，没有权限导出系统的结构！"));}

		String sViewIds = _oMethodContext.getValue("ViewIds");

		MetaViews views = null;

		if (CMyString.isEmpty(sViewIds))
		{
			views = MetaViews.openWCMObjs(loginUser, null);
		}
		else
		{
			views = MetaViews.findByIds(loginUser, sViewIds);
		}

		MetaViewExporter exporter = new MetaViewExporter();

		return exporter.export(views);
	}

	/**
	 * 批量导入视图定义
	 * */
	public Reports importViewsFromXML(MethodContext _oMethodContext) throws WCMException
	{
		// Problems are reported, never thrown: a file without an extension is rejected before the
		// login user is read, a non-administrator gets a failed report, and importer exceptions
		// are appended after any reports the importer already added. importType defaults to 0.
		String sImportFile = _oMethodContext.getValue("importFile");

		Reports oReports = new Reports(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label44", "从文件[") + sImportFile + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label45", "]导入视图!"));

		// 校验文件后缀名
		String sFileExt = CMyFile.extractFileExt(sImportFile);
		if ((sFileExt == null) || ((sFileExt = sFileExt.trim()).length() == 0))
		{
			oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label46", "参数[ImportFile=") + sImportFile + I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label47", "]不正确！没有后缀名"), null);
			return oReports;
		}

		User loginUser = getLoginUser();
		if (!loginUser.isAdministrator())
		{
			oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label48", "您不是管理员，没有权限导入视图！"), null);
			return oReports;
		}

		// 导入类型
		int importType = _oMethodContext.getValue("importType", 0);

		try
		{
			MetaDataDDLImporter importer = new MetaDataDDLImporter(loginUser);
			importer.importFromXML(sImportFile, importType, oReports);
		}
		catch (Exception ex)
		{
			oReports.addFailedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label49", "导入视图失败!"), ex);
		}

		return oReports;
	}

	/**
	 * 根据视图获取所有与之相关联的其他定制视图
	 * 
	 * @param _oMethodContext
	 * @return
	 * @throws WCMException
	 */
	public MetaViews queryViewsRelatingToCurrView(MethodContext _oMethodContext) throws WCMException
	{
		// 获取当前视图的ID
		int nCurrViewId = _oMethodContext.getValue("MetaViewId", 0);
		// MetaViewId is required and 0 throws. The subquery selects views having at least one
		// field of type 14 whose RELATIONVIEWID is the current view, and the request's extra
		// filter is merged in.
		if (nCurrViewId == 0) 
		{
			throw new WCMException(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label60", "必须的参数MetaViewId未传入！"));
		}
		WCMFilter filter = new WCMFilter("", "", "");
		
		String sWhere = "VIEWINFOID in (select distinct VIEWID from XWCMVIEWFIELDINFO where FIELDTYPE=? AND RELATIONVIEWID=?)";
		filter.setWhere(sWhere);
		filter.addSearchValues(14);
		filter.addSearchValues(nCurrViewId);
		filter = filter.mergeWith(_oMethodContext.getExtraWCMFilter());
		MetaViews views = MetaViews.openWCMObjs(null, filter);
		return views;
	}
	
	/**
	 * 根据元数据视图获取使用该视图的所有栏目
	 * @param _methodContext
	 * @return
	 * @throws WCMException
	 */
	public Channels getChannelsUseingMetaView(MethodContext _methodContext) throws WCMException
	{
		int nObjectId = _methodContext.getObjectId();
		// findViewById already throws on a missing view, so the result is the employer channel
		// list of an existing view.
		MetaView oMetaView = findViewById(nObjectId);
		if (oMetaView == null)
			throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label18", "指定的视图不存在！[Id=")+nObjectId + "]");
		return m_oMetaViewEmployerMgr.getEmployers(oMetaView, null);
	}
	
	/**
	 * Makes the set of channels bound to the view match the request's ids. Example: current
	 * employers 3 and 5 with ObjectIds "5,7": channel 3 is cleared, 5 is matched and its id
	 * zeroed, and 7 is bound. Each channel changed needs right index 13, and a refusal throws
	 * partway, after earlier channels were already changed.
	 */
	public void setChannelEmployersOfMetaView(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();

		int nViewId = _methodContext.getValue("ViewId", 0);
		MetaView view = null;
		if (nViewId > 0)
		{
			view = findViewById(nViewId);
			// 1、获取该元数据视图的使用者（栏目）
			
			Channels oChannels = m_oMetaViewEmployerMgr.getEmployers(view, null);
			int[] sChnlIds = CMyString.splitToInt(_methodContext.getObjectIds(), ",");
			// 2、将新的和原先的栏目列表中共有的栏目除去
			for (int i = oChannels.size() - 1; i >= 0; i--)
			{
				Channel channel = (Channel) oChannels.getAt(i);
				if (channel == null)
					continue;
				// 判断是否存在于该选择后的栏目数组中，并将找到的栏目对象的id置为0
				boolean bFound = false;
				for (int j = 0; j < sChnlIds.length; j++)
				{
					if (channel.getId() == sChnlIds[j])
					{
						// Zeroing marks the id as already bound, so the second loop skips it.
						sChnlIds[j] = 0;
						bFound = true;
						break;
					}
				}
				//如果选择后的栏目数组没有包含该栏目，则说明该栏目已经不在
				//使用该视图的栏目列表中了，所以需要清除该栏目使用的视图
				if (!bFound)
				{
					if (!AuthServer.hasRight(loginUser, channel, 13)) throw new WCMException(1002, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label25", "对不起，您没有权限维护当前栏目使用的视图！"));
						
					m_oMetaViewEmployerMgr.clearEmployer(loginUser, channel);
				}
			}
			// 3、将新的栏目数组中值不等于0的栏目的使用视图设置为当前视图
			for (int i = 0; i < sChnlIds.length; i++)
			{
				// Ids of channels that no longer exist are skipped without error.
				if(sChnlIds[i] == 0 || Channel.findById(sChnlIds[i]) == null)
				{
					continue;
				}
				Channel channel = Channel.findById(sChnlIds[i]);
				// 判断权限
				if (!AuthServer.hasRight(loginUser, channel, 13)) throw new WCMException(1002, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label25", "对不起，您没有权限维护当前栏目使用的视图！"));
				
				m_oMetaViewEmployerMgr.setEmployer(loginUser, channel, view);
			}
		} 
		else
		{
			// A ViewId of 0 or less throws the not-found error without touching any channel.
			throw new WCMException(200006, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDefServiceProvider.label18", "指定的视图不存在！[Id=")+nViewId + "]");			
		}
	}
}
