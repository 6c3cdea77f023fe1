/*
 * Serves ajax requests that manage extended fields attached to a host object: the system object, a
 * site, a channel, or a document resolved to its channel. Each public request method first
 * resolves the host from the HostType and HostId values through findHost. It then checks the login
 * user's management right with validateMgrExtFields before passing the work to the extended-field
 * manager built in the constructor. Saving, deleting, inheriting from a parent and imparting to
 * children all go through that manager, while lookups of existing physical fields and name clashes
 * are run as WCMFilter queries. The two managers are the only instance state and are set once, at
 * construction.
 */
package com.calbedor.ajaxservice;

import java.sql.Types;
import java.util.Arrays;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.database.DataType;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.wcm.customize.ICustomizeMgr;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class ExtendFieldServiceProvider
	implements
		IGlueServiceProvider {
	//扩展字段的管理类
	private ContentExtFieldMgr m_oExtFieldMgr = null;
	//扩展页面字段的管理类
	private ICustomizeMgr m_oCustomizeMgr = null;
	/**
	 * 默认的构造器 实例化扩展字段管理器
	 */
	public ExtendFieldServiceProvider() {
		// Both managers come from the object factory by id and are cast, so a factory entry mapped
		// to another type fails here with ClassCastException.
		m_oExtFieldMgr = (ContentExtFieldMgr)DreamFactory
				.createObjectById("ContentExtFieldMgr");
		m_oCustomizeMgr = (ICustomizeMgr)DreamFactory
				.createObjectById("ICustomizeMgr");
	}

	@Override
	public void delete(MethodContext _methContext) throws Throwable {
		User loginUser = getLoginUser();
		boolean bRemoveChildren = _methContext.getValue("ContainsChildren",
				false);
		String sObjectIds = _methContext.getObjectIds();
		// The request host is checked first, then each field's own host inside the loop, so the
		// user needs the right on both before anything is deleted.
		CMSObj host = findHost(_methContext);
		validateMgrExtFields(loginUser, host, I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label1", "删除"));
		ContentExtFields contentExtFields = ContentExtFields.findByIds(loginUser, sObjectIds);
		for (int i = 0, nSize = contentExtFields.size(); i < nSize; i++) {
			ContentExtField contentExtField = (ContentExtField) contentExtFields.getAt(i);
			// Null entries from the id lookup are skipped rather than failing the whole batch.
			if (contentExtField != null) {
				host = contentExtField.getHost();
				validateMgrExtFields(loginUser, host, I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label1", "删除"));
				m_oExtFieldMgr.delete(host, contentExtField, bRemoveChildren);
			}
		}
	}

	@Override
	public Object query(MethodContext _methContext) throws Throwable {
		User loginUser = getLoginUser();
		boolean bContainsChildren = _methContext.getValue("ContainsChildren",
				false);
		boolean bValidRight = _methContext.getValue("validRight", true);
		CMSObj host = findHost(_methContext);
		// 不验证管理权限时仍需浏览文档的权限
		if (bValidRight || !AuthServer.hasRight(loginUser, host, 34)) {
			validateMgrExtFields(loginUser, host, I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label2", "获取"));
		}
		WCMFilter filter = new WCMFilter(_methContext.getQueryFilter());
		return m_oExtFieldMgr.getExtFields(host, filter, bContainsChildren);
	}

	@Override
	public int save(MethodContext _methContext) throws Throwable {
		User loginUser = getLoginUser();
		boolean bContainsChildren = _methContext.getValue("ContainsChildren",
				false);
		CMSObj host = findHost(_methContext);
        validateMgrExtFields(loginUser, host, I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label3", "保存"));
        
        //对于非管理员只能选择已有字段
        if(_methContext.getValue("FieldName")!=null){
	        int nExtFieldId = findExtfield(_methContext.getValue("FieldName"), "WCMDOCUMENT");
	        if(nExtFieldId == 0 && !loginUser.isAdministrator()){
	        	throw new WCMException("非管理员禁止创建物理字段，只能是选择已有字段！");
	        }
        }
		ContentExtField contentExtfield = null;
		ExtendedField currExtendedField = null;
		int nObjectId = _methContext.getObjectId();
		String sDbType = _methContext.getValue("DBTYPE");
		String sFieldType = _methContext.getValue("FIELDTYPE");
		//新建扩展字段
		if (nObjectId == 0) {
			contentExtfield = ContentExtField.createNewInstance();
			//扩展字段存以WCMDOCUMENT方式保存
			contentExtfield.setTableName("WCMDOCUMENT");
			contentExtfield.setName(_methContext.getValue("FIELDNAME"));
			// FLOAT columns use the setType form that also takes a scale, with DBSCALE defaulting
			// to 0. Other types pass only a length, and -1 is used when DBLENGTH is absent.
			if ("FLOAT".equalsIgnoreCase(sDbType.trim()))
				contentExtfield.setType(sDbType,
						_methContext.getValue("DBLENGTH", -1), true, null,
						_methContext.getValue("DBSCALE", 0));
			else
				contentExtfield.setType(sDbType,
						_methContext.getValue("DBLENGTH", -1));
			contentExtfield.setAttribute("FIELDTYPE",sFieldType);
			contentExtfield.setExtFieldProperty("FIELDDEFAULT", _methContext
					.getValue("DEFAULTVALUE"));
			contentExtfield.setAttribute("ENMVALUE", _methContext.getValue("ENMVALUE"));
			if (sDbType.trim().equals("FLOAT")) {
				contentExtfield.setAttribute("DBSCALE", _methContext
						.getValue("DBSCALE"));
			}
		} else {
			// On edit, the field is lock-checked and the host is replaced with the field's own
			// host, so the save at the end targets that host rather than the one in the request.
			contentExtfield = ContentExtField.findById(nObjectId);
			contentExtfield.validCanEditAndLock(loginUser);
			host = contentExtfield.getHost();
			currExtendedField = ExtendedField.findById(contentExtfield
					.getExtFieldId());
			// The shared extended-field definition is updated and saved immediately, before the
			// content field itself is saved below.
			currExtendedField.setProperty("FIELDDEFAULT", _methContext
					.getValue("DEFAULTVALUE"));
			currExtendedField.setProperty("FIELDMAXLEN", _methContext
					.getValue("DBLENGTH", -1));
			currExtendedField.setAttribute("FIELDTYPE",sFieldType);
			currExtendedField.setAttribute("ENMVALUE", _methContext.getValue("ENMVALUE"));
			if (sDbType != null && sDbType.trim().equals("FLOAT")) {
				currExtendedField.setAttribute("DBSCALE", _methContext
						.getValue("DBSCALE"));
			}
			currExtendedField.save();
		}
		// Both paths then set the order (default 0) and description and save through the manager.
		// The returned id is that of the saved object, so a create returns the new id.
		contentExtfield.setProperty("EXTORDER",
				_methContext.getValue("EXTORDER", 0));
		contentExtfield.setDesc(_methContext.getValue("FieldDesc"));
		contentExtfield = m_oExtFieldMgr.save(host, contentExtfield,
				bContainsChildren);
		return contentExtfield.getId();
	}

	@Override
	public Object findById(MethodContext _methContext) throws Throwable {
		int nId = _methContext.getObjectId();
		ContentExtField field = ContentExtField.findById(nId);
		// A missing id is reported with error code 200006 instead of returning null to the caller.
		if (field == null) {
			throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nId),
                    WCMTypes.getLowerObjName(1319922479)}));
		}
		return field;
	}

	@Override
	public Object findByIds(MethodContext _methContext) throws Throwable {
		// No user is passed to the lookup, and no management right is checked here.
		return ContentExtFields.findByIds(null,_methContext.getObjectIds());
	}
	/**
	 * 获取当前数据库支持的字段类型（除文本等大字段）
	 * @return
	 */
	public DataType[] getSupportedDataTypes(){
		// The driver's type list is filtered through isValidateDataType into an array of the same
		// length, then trimmed. For example, if 7 types are reported and 5 pass, nIndex ends at 5
		// and a 5-element copy is returned.
		DataType[] pTypeTemp = (DBManager.getDBManager().getDBType()).getSupportedDataTypes();
		DataType[] pTypeResult = new DataType[pTypeTemp.length];
		int nIndex = 0;
		for(int i = 0; i < pTypeTemp.length; i++){
			if(isValidateDataType(pTypeTemp[i].getType())){
				pTypeResult[nIndex++] = pTypeTemp[i];
			}
		}
		return Arrays.copyOf(pTypeResult, nIndex);
	}
	/**
	 * 获取扩展字段页面的操作符，没有管理权限时返回空的操作符.
	 * 
	 * @param _methContext
	 * @return
	 * @throws Throwable
	 */
	public PageOperators getOperators(MethodContext _methContext)
			throws Throwable {
		User loginUser = getLoginUser();

		CMSObj host = findHost(_methContext);
		// Without the management right the page gets an empty operator set instead of an error.
		if (!canMgrExtFields(loginUser, host)) {
			return new PageOperators(null);
		}
		return makeExtendOpertators(loginUser, _methContext
				.getValue("OperatorType"));
	}

	/**
	 * 传递父的所有扩展字段到子的扩展字段上面
	 * 
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void impartExtendFields(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		// ImpartAll=true pushes each field to all children of the host; otherwise only the sites
		// and channels listed in SiteIds and ChannelIds receive it.
		boolean bImpartAll = _methodContext.getValue("ImpartAll", false);
		String sSiteIds = _methodContext.getValue("SiteIds");
		String sChannelIds = _methodContext.getValue("ChannelIds");
		CMSObj host = findHost(_methodContext);
		ContentExtFields fields = ContentExtFields.findByIds(null,
				_methodContext.getObjectIds());
		
		// Only the request host is checked; the listed fields are loaded without a user, and the
		// children are not checked here.
		validateMgrExtFields(loginUser, host, I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label6", "设置子对对象权限"));
		for (int i = 0, nSize = fields.size(); i < nSize; i++) {
			ContentExtField contentExtField = (ContentExtField) fields.getAt(i);
			if (contentExtField != null) {
				if (bImpartAll) {
					//addToChildren的方法保存到扩展字段表
					m_oExtFieldMgr.addExtFieldToChildren(host, contentExtField);
				} else {
					//设置指定的子对象
					m_oExtFieldMgr.addExtFieldToSpeicficChildren(sSiteIds,
							sChannelIds, contentExtField);
				}
			}
		}
	}

	/**
	 * 从父继承扩展属性
	 * 
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void inheritExtendFields(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		//当前节点
		CMSObj host = findHost(_methodContext);
		//父节点
		CMSObj parent = findParent(host);
		// The user needs read management on the parent and set management on the current host, and
		// both checks run before any field is copied.
		validateMgrExtFields(loginUser, parent, I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label2", "获取"));
		validateMgrExtFields(loginUser, host, I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label7", "设置"));
		// A null filter and false for children fetch only the parent's own fields.
		ContentExtFields fields = m_oExtFieldMgr.getExtFields(parent, null,
				false);
		if (fields != null && fields.size() > 0) {
			int nExtOrder = 0;
			// Only channel hosts continue after their current highest order; other hosts number
			// from 0. For example, if getMaxOrder gives 5 and the parent has three fields, they
			// are added with orders 5, 6 and 7.
			if (host instanceof Channel) {
				nExtOrder = getMaxOrder(host);
			}
			for (int i = 0; i < fields.size(); i++) {
				ContentExtField contentExtField = (ContentExtField) fields
						.getAt(i);
				if (contentExtField != null) {
					//addExtField 通过ContentExtFieldMgr的方法保存到扩展字段表
					m_oExtFieldMgr.addExtField(host, contentExtField,
							nExtOrder + i);
				}
			}
		}
	}

	/**
	 * 从父继承指定扩展属性（Id）
	 * 
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void inhertSpecificFromParent(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		//当前节点
		CMSObj host = findHost(_methodContext);
		validateMgrExtFields(loginUser, host, I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label7", "设置"));
		// Fields come from the SelectedIds value rather than from the parent, and they are
		// numbered in the same way as in inheritExtendFields.
		ContentExtFields fields = ContentExtFields.findByIds(loginUser,
				_methodContext.getValue("SelectedIds"));
		if (fields != null && fields.size() > 0) {
			int nExtOrder = 0;
			if (host instanceof Channel) {
				nExtOrder = getMaxOrder(host);
			}
			for (int i = 0; i < fields.size(); i++) {
				ContentExtField contentExtField = (ContentExtField) fields
						.getAt(i);
				if (contentExtField != null) {
					m_oExtFieldMgr.addExtField(host, contentExtField,
							nExtOrder + i);
				}
			}
		}
	}

	/**
	 * 获取宿主对象下扩展字段的下一个排序值（最大排序值加一）
	 * 
	 * @param host
	 * @return
	 * @throws Throwable
	 */
	public int getMaxOrder(CMSObj host) throws Throwable {
		DBManager currDBManager = DBManager.getDBManager();
		// The query takes the largest order among the host's extended fields by type and id. The
		// result is incremented, so a maximum of 4 yields 5 as the next order.
		String sSql = "SELECT MAX(extorder) FROM WCMCONTENTEXTFIELD WHERE objtype="
				+ host.getWCMType() + " and objid=" + host.getId();
		int nExtOrder = 0;
		nExtOrder = currDBManager.sqlExecuteIntQuery(sSql) + 1;
		return nExtOrder;
	}

	/**
	 * 输入当前对象，找到其父对象
	 * 
	 * @param _currObj
	 * @return
	 * @throws Throwable
	 */
	public CMSObj findParent(CMSObj _currObj) throws Throwable {
		// A channel's parent is its parent channel or, for a top-level channel, its site. Type 103
		// maps to a system object with the same id, and any other type yields null.
		switch (_currObj.getWCMType()) {
			case 101 :
				Channel oChannel = (Channel) _currObj;
				Channel oParent = oChannel.getParent();
				if (oParent != null)
					return oParent;
				return oChannel.getSite();
			case 103 :
				return new WCMSystemObject(_currObj.getId());
			default :
				return null;
		}

	}

	/**
	 * 查询出打开对象当前没有扩展字段，然后显示出来
	 * 
	 * @param _methodContext
	 * 
	 * @return
	 * @throws Throwable
	 */
	public ExtendedFields queryExtendFields(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();

		CMSObj host = findHost(_methodContext);
		validateMgrExtFields(loginUser, host, I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label8", "获取系统现有的扩展字段"));
		// The NOT EXISTS subquery keeps only extended fields that are not yet attached to the
		// host; the two placeholders are bound to the host's type and id at indexes 0 and 1.
		String sWhere = "not exists"+
                			"(select ExtFieldId from WCMContentExtField "+
                				"where WCMExtField.ExtFieldId=WCMContentExtField.ExtFieldId " +
                				"and ObjType=? " +
                				"and ObjId=?)";
		WCMFilter filter = new WCMFilter("", sWhere, "");
		filter.addSearchValues(0, host.getWCMType());
		filter.addSearchValues(1, host.getId());
		//合并前端传递来的筛选条件
		filter.mergeWith(new WCMFilter(_methodContext.getQueryFilter()));
		return ExtendedFields.openWCMObjs(loginUser, filter);
	}

	/**
	 * 判断物理字段存在性问题
	 * 
	 * @param _methodContext
	 * @return Report的JSON XML
	 * @throws Throwable
	 */
	public String existsSimilarName(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
        // The name is upper-cased before both the keyword test and the FieldName comparison, so
        // case differences cannot hide a clash.
        String sDBFieldName = _methodContext.getValue("DBFieldName").toUpperCase();
        Report report = new Report(I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label9", "扩展字段可以添加"));
        //判断字段是否是关键字
        if (DBManager.getDBManager().isKeywords(sDBFieldName)) {
            // Type 5 marks the report as a failure. When neither check trips, the report keeps the
            // "can be added" title it was created with.
            report.setType(5);
            report.setRportTitle(I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label10", "设置的物理字段[") + sDBFieldName + I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label11", "]为系统保留字!"));
        } else {
            // The query matches content fields on the same host whose physical WCMDOCUMENT column
            // has this name. It excludes the content field being edited, so renaming a field to
            // its own name is not reported.
            String sWhere = "ObjType=? "+
            "and ObjId=? "+
            "and ContentExtFieldId<>? "+
			"and EXISTS"+
			"(select wcmextfield.EXTFIELDID "+
	        "from wcmextfield where TableName='WCMDOCUMENT' AND FieldName=? "+
	        "AND wcmcontentextfield.EXTFIELDID=wcmextfield.EXTFIELDID)";
            WCMFilter existFilter = new WCMFilter("WCMCONTENTEXTFIELD",
                    sWhere, "","LogicFieldDesc");
            existFilter.addSearchValues(0, _methodContext.getValue("HostType",0));
            existFilter.addSearchValues(1, _methodContext.getValue("HostId",0));
            existFilter.addSearchValues(2, _methodContext.getValue("ObjectId",0));//编辑状态为对象ID，新建时为0
            existFilter.addSearchValues(3, sDBFieldName);
            ContentExtFields contentExtFields = new ContentExtFields(loginUser);
            // Only existence and the first match's description are needed, so at most one row is
            // read.
            contentExtFields.setMaxSize(1);
            contentExtFields.open(existFilter);
            if (!contentExtFields.isEmpty()) {
            	ContentExtField contentExtField = (ContentExtField) contentExtFields.getAt(0);
                report.setType(5);
                report.setRportTitle(I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label12", "字段[") + sDBFieldName + I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label13", "]在当前对象中已经建立!逻辑字段名称为[") + contentExtField.getDesc() + "]"+ I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label26", "!"));

            }
        }
		return report.toJSONXML();
	}

	//========= 获取用户
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	private CMSObj findHost(MethodContext _methodContext) throws Throwable {
		// Missing values default to 0, and an unknown type, including 0, ends in the default
		// branch's exception.
		int nHostType = _methodContext.getValue("HostType", 0);
		int nHostId = _methodContext.getValue("HostId", 0);
		switch (nHostType) {
			case 103 :
				WebSite currSite = WebSite.findById(nHostId);
				if (currSite == null)
					throw new WCMException(I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label14", "指定的站点[ID=")
							+ nHostId + I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label15", "]不存在！"));
				return currSite;
			case 101 :
				Channel currChannel = Channel.findById(nHostId);
				if (currChannel == null)
					throw new WCMException(I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label16", "指定的栏目[ID=")
							+ nHostId + I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label15", "]不存在！"));
				return currChannel;
			case 605 :
				// For a document, the host is its channel, found by reading DocChannel from
				// WCMDocument with the document id bound as the parameter.
				String SQL_QUERY_CHANNEL_ID = "select DocChannel from WCMDocument where DocId=?";
                int nChannelId = DBManager.getDBManager()
                        .sqlExecuteIntQuery(SQL_QUERY_CHANNEL_ID, new int[]{nHostId});
                Channel docChannel = Channel.findById(nChannelId);
                if (docChannel == null)
                    throw new WCMException(I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label17", "指定的文档[ID=") + nHostId + I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label18", "]的所属栏目不存在！"));
                return docChannel;
			case 1 :
				// Type 1 is not looked up; a system object is built around the given id.
				return new WCMSystemObject(nHostId);
			default :
				throw new WCMException(I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label19", "未知类型[HostType=")
						+ nHostType + "]");
		}
	}

	//整个系统有两项:系统设置的修改，创建和删除权限;站点下栏目设置的设置和删除权限，
	private void validateMgrExtFields(User loginUser, CMSObj _currObj,
			String _sOprDesc) throws Throwable {
		// Type 1 allows administrators only and throws immediately for anyone else. Types 101 and
		// 103 check right 19, and any other type checks right index 0 through the same hasRight
		// call.
		int nRightIndex = 0;
		switch (_currObj.getWCMType()) {
			case 1 :
				if (loginUser.isAdministrator()) {
					return;
				}
				throw new WCMException(CMyString.format(I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label21", "您[{0}]不是管理员，没有权限{1}系统的扩展字段！"),
						new String[]{loginUser.getName(), _sOprDesc}));
			case 101 :
				nRightIndex = 19;
				break;
			case 103 :
				nRightIndex = 19;
				break;
			default :
				break;
		}
		// The message includes the user's name, the operation label and the object's string form.
		if (AuthServer.hasRight(loginUser, _currObj, nRightIndex))
			return;
		throw new WCMException(CMyString.format(I18NMessage.get(ExtendFieldServiceProvider.class,"ExtendFieldServiceProvider.label23", "您[{0}]没有权限{1}{2}的扩展字段"), new String[]{
				loginUser.getName(), _sOprDesc, _currObj.toString()}));
	}

	/**
	 * Uses the same type-to-right mapping as validateMgrExtFields, but returns false instead of
	 * throwing, so callers can degrade the page.
	 */
	private boolean canMgrExtFields(User loginUser, CMSObj _currObj)
			throws WCMException {
		int nRightIndex = 0;
		switch (_currObj.getWCMType()) {
			case 1 :
				if (loginUser.isAdministrator()) {
					return true;
				}
				return false;
			case 103 :
				nRightIndex = 19;
				break;
			case 101 :
				nRightIndex = 19;
				break;
			default :
				break;
		}
		return AuthServer.hasRight(loginUser, _currObj, nRightIndex);
	}

	private PageOperators makeExtendOpertators(User _loginUser,
			String _sOperterType) throws WCMException {
		//通过配置生成按钮
		return m_oCustomizeMgr.getPageOpertators(_loginUser,_sOperterType,new WCMFilter("", "", "", "RightIndex, OprName, OprDesc, OprType, OprKey, ISDISPLAY"));
	}

	/**
	 * Accepts only NUMERIC, INTEGER, FLOAT, VARCHAR and TIMESTAMP from java.sql.Types; every other
	 * code, including large text types, is rejected.
	 */
	private boolean isValidateDataType(int _nDataType) {
        switch (_nDataType) {
        case Types.NUMERIC: //数值类型2
        case Types.INTEGER: //整数类型4
        case Types.FLOAT://浮点类型6
        case Types.VARCHAR: //字符串12
        case Types.TIMESTAMP://时间戳93
            return true;
        default:
            return false;
        }
	}

	/**
	 * Looks up the extended field definition by field name and table name, reading at most one
	 * row. It returns that row's id, or 0 when nothing matches, and save relies on the 0 to tell a
	 * new physical field from an existing one.
	 */
	private int findExtfield(String _sFieldName, String _sTableName)
			throws WCMException {
		String sWhere = "FieldName=? AND TableName=?";
		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		aFilter.addSearchValues(_sFieldName);
		aFilter.addSearchValues(_sTableName);
		aFilter.setMaxRowNumber(1);
		ExtendedFields fields = new ExtendedFields(null);
		fields.open(aFilter);
		if (fields.isEmpty())
			return 0;
		return fields.getIdAt(0);
	}
}
