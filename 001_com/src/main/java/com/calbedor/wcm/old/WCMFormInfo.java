/*
 * Holds one custom form definition, a row of WCMFORMINFO keyed by WCMFORMINFOID, and reads and
 * writes each attribute as a named property through the inherited CMSObj property map. FORMOBJPATH
 * names a CMSObj subclass. setObjPath checks it by creating an instance, and getBean creates a new
 * one each time so that getFormTableName and getFormIdName can ask it for the form's own table and
 * key. isValid decides whether the object may be saved, insert sets a default type, and delete
 * removes the form's field rows and the templates that use it before the record itself. A form
 * belongs to a site and may also belong to a channel, and the site can only be set while the
 * record is new.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Hashtable;

/* ############# 表单定义信息对象#################### */

// 用于表单表单类型的定义

public class WCMFormInfo extends CMSObj
{
	/**
	 * Type code returned by getWCMType for this kind of object.
	 */
	public static final int OBJ_TYPE = 1001;

	/**
	 * Shared with WCMFormInfos, so the list and its elements query the same table and key column.
	 */
	public static final String DB_TABLE_NAME = "WCMFORMINFO";
	public static final String DB_ID_NAME = "WCMFORMINFOID";

	/**
	 * Creates a new instance of WCMFormInfo
	 */
	public WCMFormInfo()
	{
	}

	/**
	 * 取中间对象所对应的数据表名
	 * 
	 * @return
	 */
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	/**
	 * 取得DB表的id字段名称
	 * 
	 * @return
	 */
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/**
	 * 中间对象的的具体类型
	 * 
	 * @return
	 */
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	//-- KEY和非KEY属性数的获取和设置

	/**
	 * 得到自定义表单的名字 !
	 * 
	 * @return
	 */
	public String getName()
	{
		return getPropertyAsString("FORMNAME");
	}

	/**
	 * 设置自定义表单的名字 !
	 * 
	 * @return
	 */
	public boolean setName(String _sName) throws WCMException
	{
		return setProperty("FORMNAME", _sName);
	}

	/**
	 * 获取类别ID
	 * 
	 * @return
	 */
	public int getType()
	{
		// Falls back to 1 when FORMTYPE is absent, the same value insert stores by default.
		return getPropertyAsInt("FORMTYPE", 1);
	}

	/**
	 * 设置自定义表单的类别ID !
	 * 
	 * @return
	 */
	public boolean setType(int _nType) throws WCMException
	{
		return setProperty("FORMTYPE", _nType);
	}

	/**
	 * 获取Object的名称 !
	 * 
	 * @return
	 */
	public String getObjName()
	{
		return getPropertyAsString("FORMOBJNAME");
	}

	/**
	 * 设置Object的名称 !
	 * 
	 * @return
	 */
	public boolean setObjName(String _sObjName) throws WCMException
	{
		return setProperty("FORMOBJNAME", _sObjName);
	}

	/**
	 * 获取Objects的名称 !
	 * 
	 * @return
	 */
	public String getObjsName()
	{
		return getPropertyAsString("FORMOBJSNAME");
	}

	/**
	 * 设置Objects的名称 !
	 * 
	 * @return
	 */
	public boolean setObjsName(String _sObjsName) throws WCMException
	{
		return setProperty("FORMOBJSNAME", _sObjsName);
	}

	/**
	 * 获取Object的路径 !
	 * 
	 * @return
	 */
	public String getObjPath()
	{
		return getPropertyAsString("FORMOBJPATH");
	}

	/**
	 * 设置Object的路径 !
	 * 
	 * @return
	 */
	public boolean setObjPath(String _sObjPath) throws WCMException
	{
		try
        {
			// Reflection is used only to prove the path names a loadable CMSObj subclass with a
			// public no-argument constructor. A missing class, a class that is not a CMSObj
			// (ClassCastException) or a failed instantiation all end in the catch below as a
			// code-10 WCMException, so FORMOBJPATH is left unchanged.
			CMSObj formObj = (CMSObj)Class.forName(_sObjPath).newInstance();
			if(formObj == null)
			{
				throw(new WCMException(10,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label1","ObjPath的路径设置有误！")));
			}
        }catch(Exception ex)
        {
        	throw(new WCMException(10,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label1","ObjPath的路径设置有误！"),ex));
        }
		
		// The property is written only after the instantiation check has passed.
		return setProperty("FORMOBJPATH", _sObjPath);
	}

	/**
	 * 获取Objects的路径 !
	 * 
	 * @return
	 */
	public String getObjsPath()
	{
		return getPropertyAsString("FORMOBJSPATH");
	}

	/**
	 * 设置Objects的路径 !
	 * 
	 * @return
	 */
	public boolean setObjsPath(String _sObjsPath) throws WCMException
	{
		return setProperty("FORMOBJSPATH", _sObjsPath);
	}

	/**
	 * 获取自定义表单的描述 !
	 * 
	 * @return
	 */
	public String getDesc()
	{
		return getPropertyAsString("FORMDESC");
	}

	/**
	 * 设置自定义表单的描述 !
	 * 
	 * @return
	 */
	public boolean setDesc(String _sDesc) throws WCMException
	{
		return setProperty("FORMDESC", _sDesc);
	}

	/**
	 * 获取自定义表单的对Bean!
	 * 
	 * @return
	 */
	public CMSObj getBean() throws Exception
	{
		// A new bean is created on every call, so each getFormTableName or getFormIdName call
		// costs one reflective instantiation of the class in FORMOBJPATH.
		CMSObj formObj = (CMSObj)Class.forName(getObjPath()).newInstance();
		if(formObj == null)
		{
			throw(new WCMException(10,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label2","Bean的路径设置有误！")));
		}
		return formObj;
	}

	/**
	 * 获取自定义表单对应的DB表名 !
	 * 
	 * @return
	 */
	public String getFormTableName() throws Exception
	{
		return getBean().getDbTableName();
	}

	/**
	 * 获取自定义表单对ID名称，即该表单相关DB表的主键 !
	 * 
	 * @return
	 */
	public String getFormIdName() throws Exception
	{
		return getBean().getIdFieldName();
	}

	//-------------------和数据库的联系-----------------------//

	/**
	 * 判断当前对象的属性设置是否合法 !
	 * 
	 * @return true合法；false非法
	 */
	public boolean isValid() throws WCMException
	{
		// A new record needs FORMNAME, FORMOBJNAME, FORMOBJSNAME, FORMOBJPATH and FORMOBJSPATH in
		// its property map, and is rejected with code 1106 at the first one missing. FORMTYPE,
		// FORMDESC and SITEID are not checked. An existing record passes only if at least one
		// property has changed, otherwise code 1107.
		if (isAddMode())
		{
			if (getAllProperty().get("FORMNAME") == null)
			{
				throw new WCMException(1106,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label3","属性Name没有设置(WCMFormInfo.isValid)"));
			}
			if (getAllProperty().get("FORMOBJNAME") == null)
			{
				throw new WCMException(1106,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label4","属性ObjName没有设置(WCMFormInfo.isValid)"));
			}
			if (getAllProperty().get("FORMOBJSNAME") == null)
			{
				throw new WCMException(1106,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label5","属性ObjsName没有设置(WCMFormInfo.isValid)"));
			}
			if (getAllProperty().get("FORMOBJPATH") == null)
			{
				throw new WCMException(1106,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label6","属性ObjPath没有设置(WCMFormInfo.isValid)"));
			}
			if (getAllProperty().get("FORMOBJSPATH") == null)
			{
				throw new WCMException(1106,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label7","属性ObjsPath没有设置(WCMFormInfo.isValid)"));
			}
		}
		else
		{
			if (!isModified())
			{
				throw new WCMException(1107,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label8","对象属性没有更改(WCMFormInfo.isValid)"));
			}
		}

		return true;
	}

	/**
	 * 将属性插入到数据库中 !
	 * 
	 */
	public void insert(User _currUser) throws WCMException
	{
		// An object that is not in add mode, or has no property map, is skipped silently and
		// nothing is inserted.
		if ((isAddMode()) && (getAllProperty() != null))
		{
			// Stores type 1 when none was given, matching the default getType reads.
			if (getAllProperty().get("FORMTYPE") == null)
			{
				setType(1);
			}
			super.insert(_currUser);
		}
	}

	/**
	 * 级联删除 !
	 * 
	 */
	public int delete(User _currUser) throws WCMException
	{
		// Delete runs in this order: field rows, then templates, then the record. A failure in
		// either of the first two steps throws code 1100 before the record is deleted, and this
		// method does not roll back a step that already succeeded.
		String strSQL[] = new String[1];

		//删除对应的表单字段列表
		strSQL[0] = "delete from WCMFORMFIELDS where FormId=" + getId();
		try
		{
			getDBManager().sqlExecuteUpdate(strSQL);
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label9","同步删除字段列表失败！(") + getClassName(true) + ".delete)", ex);
		}

		//删除用到该表单的模板
		String sWhere = " TEMPTYPE=" + getId() + " or TEMPFORMID=" + getId();
		try
		{
			Templates currTemplates = new Templates(_currUser);
			// Opens, in TEMPID order, every template whose TEMPTYPE or TEMPFORMID equals this
			// form's id, then removes them all.
			currTemplates.open(new WCMFilter("", sWhere, "", "TEMPID"));
			currTemplates.removeAll(true);
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label10","同步删除模板列表失败！(") + getClassName(true) + ".delete)", ex);
		}

		return super.delete(_currUser);
	}

	public WCMFormFieldses getFields() throws WCMException
	{
		// Empty strings add no extra condition, because getFields appends a where clause only when
		// it is longer than one character.
		return getFields("", "", "");
	}

	public WCMFormFieldses getFields(String _sFrom, String _sWhere, String _sOrder) throws WCMException
	{
		String sWhere = " FormId = " + getId();
		// The caller's condition is joined with "and". For id 7 and "Id>5" the clause becomes "
		// FormId = 7 and Id>5". A null or one-character condition is dropped.
		if ((_sWhere != null) && (_sWhere.length() > 1))
			sWhere += " and " + _sWhere;

		// The list is opened as the system user, whatever user is working with the form.
		WCMFormFieldses aWCMFormFieldses = new WCMFormFieldses(User.getSystem());
		try
		{
			aWCMFormFieldses.open(new WCMFilter(_sFrom, sWhere, _sOrder));
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label11","获取表单中的字段信息失败！"), ex);
		}
		return aWCMFormFieldses;
	}

	/**
	 * 获取此表单的字段列表，key值为数据库中的字段名，Value为字段名!
	 */
	public Hashtable getHFields() throws Exception
	{
		WCMFormFieldses aWCMFormFieldses = getFields();
		// Keys are upper-cased database column names. If two fields differ only in case, the later
		// one overwrites the earlier. A null name throws NullPointerException, because Hashtable
		// rejects null keys and values.
		Hashtable hFields = new Hashtable(1);
		for (int i = 0; i < aWCMFormFieldses.size(); i++)
		{
			WCMFormFields aWCMFormFields = (WCMFormFields) aWCMFormFieldses.getAt(i);
			hFields.put(aWCMFormFields.getDBName().toUpperCase(), aWCMFormFields.getFieldName());
		}
		return hFields;
	}

	/**
	 * 获取频道Id
	 * 
	 * @return
	 */
	public int getChannelId() throws WCMException
	{
		// Returns 0 when unset, which marks a form attached directly to its site rather than to a
		// channel.
		return getPropertyAsInt("CHANNELID", 0);
	}

	/*
	 * 设置频道Id
	 */
	public boolean setChannelId(int _channelId) throws WCMException
	{
		return setProperty("CHANNELID", _channelId);
	}

	/**
	 * 获得表单所在的频道Channel对象
	 */
	public Channel getChannel() throws WCMException
	{
		int nChnlId = getChannelId();
		return Channel.findById(nChnlId);
	}

	/**
	 * 获取站点Id
	 * 
	 * @return
	 */
	public int getSiteId()
	{
		return getPropertyAsInt("SITEID", 0);
	}

	/**
	 * 取得表单所在的Site对象
	 */
	public WebSite getSite() throws WCMException
	{
		return WebSite.findById(getSiteId());
	}

	/**
	 * 设置站点Id
	 * 
	 * @param _siteId
	 * @return
	 */
	public boolean setSite(int _siteId) throws WCMException
	{
		//Site一旦设置便不能再修改
		if (!isAddMode())
		{
			// The site can be set only while the record is new. Once the record exists, any call
			// throws code 1102.
			throw new WCMException(1102,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label12","频道所在站点不允许修改！"));
		}
		return setProperty("SITEID", _siteId);
	}

	/**
	 * 设置表单所在的站点对象
	 */
	public boolean setSite(WebSite _website) throws WCMException
	{
		// A null or invalid site is rejected with code 10 before the int overload applies its
		// add-mode check.
		if (_website == null || (!_website.isValidInstance()))
			throw new WCMException(10,I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label13","无效的站点对象(Channel.setSite)"));

		return setSite(_website.getId());
	}

}
