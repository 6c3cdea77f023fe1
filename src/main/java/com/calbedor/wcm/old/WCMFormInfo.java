/*
 * Persists one custom form as a row of WCMFORMINFO, reading and writing its columns by name
 * through the inherited CMSObj property map. The form names a bean class by its full path
 * (FORMOBJPATH), and getBean instantiates that class reflectively to learn the table and id column
 * the form is bound to. Field definitions live in WCMFORMFIELDS rows keyed by FormId and are
 * loaded through getFields, which getHFields builds on. Deletion cascades to field rows, then
 * templates, then the form row. A form belongs to a site and, when CHANNELID is nonzero, to a
 * channel within it.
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

/**
 * 自定义表单信息类
 */
public class WCMFormInfo extends CMSObj
{
	
	
	/** 
	 * WCMFormInfo类对象的类型标识值
	 */
	public static final int OBJ_TYPE = 1001;
	
	/** 获得自定义表单对象的引用表名 */
	public static final String DB_TABLE_NAME = "WCMFORMINFO";

	/** 获得自定义表单对象的序列（主键）字段名称 */
	public static final String DB_ID_NAME = "WCMFORMINFOID";

	/**
	 * 获取对象对应的表名
	 * 
	 * @return String 对应的表名
	 */	
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	/**
	 * 获取对象对应的数据库表字段名
	 * 
	 * @return String 对象对应的数据库表字段名
	 */	
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/**
	 * 获取自定义表单类型标识常量值
	 * 
	 * @return int
	 */
	public int getWCMType()
	{
		return WCMFormInfo.OBJ_TYPE;
	}

	/**
	 * 获取表单名称
	 * 
	 * @return String
	 */
	public String getName()
	{
		return getPropertyAsString("FORMNAME");
	}
	
	/**
	 * 设置表单名称
	 * 
	 * @param p_strName
	 *            表单名称
	 * @return boolean 设置表单名称是否成功
	 */
	public boolean setName(String p_strName) throws WCMException
	{
		return this.setProperty("FORMNAME", p_strName);
	}
	
	/**
	 * 获取表单类型，未设置时为1
	 * 
	 * @return int
	 */
	public int getType()
	{
		// Returns 1 when FORMTYPE is unset, the same value insert writes as the default.
		return getPropertyAsInt("FORMTYPE", 1);
	}

	/**
	 * 设置表单类型
	 * 
	 * @param p_nType
	 *            整型.
	 * @return boolean 设置表单类型是否成功
	 */
	public boolean setType(int p_nType) throws WCMException
	{
		return setProperty("FORMTYPE", p_nType);
	}

	/**
	 * 获取表单对应的映射实体
	 * 
	 * @return String
	 */
	public String getObjName()
	{
		return getPropertyAsString("FORMOBJNAME");
	}
	
	/**
	 * 设置表单对应的映射实体
	 * 
	 * @param p_strObjName
	 *            实体名称
	 * @return boolean 设置表单对应的映射实体是否成功
	 */
	public boolean setObjName(String p_strObjName) throws WCMException 
	{
		return this.setProperty("FORMOBJNAME", p_strObjName);
	}
	
	/**
	 * 获取表单对应的映射实体集合
	 * 
	 * @return String
	 */
	public String getObjsName()
	{
		return getPropertyAsString("FORMOBJSNAME");
	}

	/**
	 * 设置表单对应的映射实体集合
	 * 
	 * @param p_strObjsName
	 *            实体集合名称
	 * @return boolean 设置表单对应的映射实体集合是否成功
	 */
	public boolean setObjsName(String p_strObjsName) throws WCMException 
	{
		return this.setProperty("FORMOBJSNAME", p_strObjsName);
	}
	
	/**
	 * 获取表单对应的映射实体位置
	 * 
	 * @return String
	 */
	public String getObjPath()
	{
		return getPropertyAsString("FORMOBJPATH");
	}
	
	/**
	 * 设置表单对应的映射实体位置
	 * 
	 * @param p_strObjPath
	 *            实体位置
	 * @return boolean 设置表单对应的映射实体位置是否成功
	 */
	public boolean setObjPath(String p_strObjPath) throws WCMException 
	{
		//先根据路径生成类的对象，能找到该类就说明该路径设置正确，不能找到就说明该路径有错误
		try
		{
			// The path is checked by building an instance: an unknown class, one that cannot be
			// instantiated, or one that is not a CMSObj makes this line throw. Any such failure is
			// wrapped as WCMException code 10, and the property is then left unchanged.
			CMSObj oBean = (CMSObj) (Class.forName(p_strObjPath)).newInstance();
			//如果找到了该对象，就说明该路径设置正确
			if(oBean == null)
			{
				throw new WCMException(10,
					I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label1", "ObjPath的路径设置有误！" ));
			}
		}catch(Exception ex)
		{
			throw new WCMException(10,
				I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label1", "ObjPath的路径设置有误！" ), ex);
		}
		// Only reached once the class was instantiated, so a stored path has loaded at least once.
		return this.setProperty("FORMOBJPATH", p_strObjPath);
	}
	
	/**
	 * 获取表单对应的映射实体集合位置
	 * 
	 * @return String
	 */
	public String getObjsPath()
	{
		return getPropertyAsString("FORMOBJSPATH");
	}
	
	/**
	 * 设置表单对应的映射实体集合位置
	 * 
	 * @param p_strObjsPath
	 *            实体集合位置
	 * @return boolean 设置表单对应的映射实体集合位置是否成功
	 */
	public boolean setObjsPath(String p_strObjsPath) throws WCMException 
	{
		return this.setProperty("FORMOBJSPATH", p_strObjsPath);
	}
	
	/**
	 * 获取表单描述
	 * 
	 * @return String
	 */
	public String getDesc()
	{
		return getPropertyAsString("FORMDESC");
	}
	
	/**
	 * 设置表单描述
	 * 
	 * @param p_strFormDesc
	 *            表单描述
	 * @return boolean 设置表单描述是否成功
	 */
	public boolean setDesc(String p_strFormDesc) throws WCMException 
	{
		return this.setProperty("FORMDESC", p_strFormDesc);
	}
	
	/**
	 * 获得绑定表单的CMSObj对象
	 * 
	 * @return CMSObj
	 */
	public CMSObj getBean() throws Exception 
	{	//生成类的对象
		// A new bean instance is built on every call, so getFormTableName and getFormIdName each
		// instantiate the class again. Reflection failures, including an unset path, propagate as
		// plain Exception rather than WCMException.
		CMSObj oBean = (CMSObj) (Class.forName(this.getObjPath())).newInstance();
		if(oBean == null)
		{
			throw new WCMException(10,
					I18NMessage.get(WCMFormInfo.class, "WCMFormInfo.label2", "Bean的路径设置有误！" ));
		}
		return oBean;
	}

	/**
	 * 获得绑定表单的表名称
	 * 
	 * @return String
	 */
	public String getFormTableName() throws Exception 
	{
		return this.getBean().getDbTableName();
	}
	
	/**
	 * 获取绑定表单的主键ID的字段名称
	 * 
	 * @return String 绑定表单的主键ID的字段名称
	 */
	public String getFormIdName()  throws Exception 
	{
		return getBean().getIdFieldName();
	}
	
	// =====================覆盖的方法：isValid()、insert()、delete()============================
	
	/**
	 * 判别本WCMFormInfo实例对象内容是否有效<br>
	 * 
	 * @return boolean WCMFormInfo类真实有效时返回真, 否则抛出相应的异常
	 */
	public boolean isValid() throws WCMException 
	{
		// A new object must have all five naming and path properties present, though FORMTYPE,
		// SITEID and CHANNELID may be absent. An existing object passes only if something was
		// modified, otherwise it fails with code 1107.
		if (isAddMode()) 
		{
			// Presence is tested on the raw property map, so an empty string counts as set.
			if(getAllProperty().get("FORMNAME") == null) 
			{
				throw new WCMException(1106,
						I18NMessage.get(WCMFormInfo.class,"WCMFormInfo.label3","属性Name没有设置(WCMFormInfo.isValid)" ));			
			}			
			if(getAllProperty().get("FORMOBJNAME") == null) {
				throw new WCMException(1106,
						I18NMessage.get(WCMFormInfo.class,"WCMFormInfo.label4","属性ObjName没有设置(WCMFormInfo.isValid)" ));			
			}
			if(getAllProperty().get("FORMOBJSNAME") == null) {
				throw new WCMException(1106,
						I18NMessage.get(WCMFormInfo.class,"WCMFormInfo.label5","属性ObjsName没有设置(WCMFormInfo.isValid)" ));			
			}
			if(getAllProperty().get("FORMOBJPATH") == null) {
				throw new WCMException(1106,
						I18NMessage.get(WCMFormInfo.class,"WCMFormInfo.label6","属性ObjPath没有设置(WCMFormInfo.isValid)" ));			
			}
			if(getAllProperty().get("FORMOBJSPATH") == null) {
				throw new WCMException(1106,
						I18NMessage.get(WCMFormInfo.class,"WCMFormInfo.label7","属性ObjsPath没有设置(WCMFormInfo.isValid)" ));			
			}		
		} 
		else 
		{
			if (!isModified()) 
			{
				throw new WCMException(1107,
						I18NMessage.get(WCMFormInfo.class,"WCMFormInfo.label8","对象属性没有更改(WCMFormInfo.isValid)" ));
			}
		}
		return true;
	}
	
	/**
	 * 插入自定义表单信息对象的重载方法
	 * @param p_oCurrUser  操作用户
	 * @throws WCMException
	 */
	public void insert(User p_oCurrUser) throws WCMException 
	{
		// Outside add mode, or with no property map, nothing is inserted and no error is raised.
		if (isAddMode() && getAllProperty()!=null) 
		{
			//设置默认的表单类型
			if(getAllProperty().get("FORMTYPE")==null)
			{
				// Writing FORMTYPE before super.insert makes the stored row carry type 1 instead
				// of a null column.
				setType(1);
			}
			//其它操作与CMSObj同步
			super.insert(p_oCurrUser);
		}
	}
	
	/**
	 * 删除自定义表单信息,删除时应删除该表单的所有字段信息,再删除该表单
	 * 并同步删除字段配置列表和模板列表
	 * @param p_oCurrUser:操作用户
	 */
	public int delete(User p_oCurrUser) throws WCMException 
	{
		//1.同步删除字段配置列表
		String strSQL = "delete from WCMFORMFIELDS where FormId="+ getId();
		try
		{
			// Field rows go first. If this step fails the method throws code 1100 before templates
			// or the form row are touched.
			getDBManager().sqlExecuteUpdate(new String[] { strSQL });
		}catch(Exception ex)
		{
			throw new WCMException(1100, 
					I18NMessage.get(WCMFormInfo.class,"WCMFormInfo.label9","同步删除字段列表失败！(" )+getClassName(true)+".delete)", ex);
		}
		//2.同步删除模板列表
		//WHERE后面的条件：模板类型为该表或者模板表单ID为该表的ID
		String strTempWhere =" TEMPTYPE="+ getId() +" or TEMPFORMID="+ getId();
		try
		{
			Templates oTempList = new Templates(p_oCurrUser);
			oTempList.open(new WCMFilter("",strTempWhere,"","TEMPID"));
			oTempList.removeAll(true);
		}catch(Exception ex)
		{
			throw new WCMException(1100, 
					I18NMessage.get(WCMFormInfo.class,"WCMFormInfo.label10","同步删除模板列表失败！(" )+getClassName(true)+".delete)", ex);
		}
		//3.删除WCMFORMINFO中的该表单对象
		return super.delete(p_oCurrUser);
	}

	// =====================与WCMFormFields的属性配置方法================================
	/**
	 * 获取表单字段列表
	 * 
	 * @return WCMFormFieldses
	 */
	public WCMFormFieldses getFields() throws WCMException
	{
		return getFields("","","");
	}
	
	/**
	 * 获取表单字段列表
	 * 
	 * @return WCMFormFieldses
	 */
	public WCMFormFieldses getFields(String p_oSortCtrl,String p_strFilterString,String p_oAdvFilterCtrl) throws WCMException
	{
		String strFields = " FormId = "+ getId();
		// A filter of one character or fewer is ignored. With id 5 and filter "Seq>2", the
		// condition becomes " FormId = 5 and Seq>2".
		if(p_strFilterString != null && p_strFilterString.length() > 1)
		{
			strFields = strFields + " and " + p_strFilterString;
		}
		// The list is opened as the system user, not the caller, so the field lookup does not
		// depend on who is logged in.
		WCMFormFieldses oFileds = new WCMFormFieldses(User.getSystem());
		try {
			oFileds.open(new WCMFilter(p_oSortCtrl,strFields,p_oAdvFilterCtrl));
		} catch (Exception ex)
		{
			throw new WCMException(1100,
					I18NMessage.get(WCMFormInfo.class,"WCMFormInfo.label11","获取表单中的字段信息失败！"), ex);	
		}
		return oFileds;
	}
	
	/**
	 * 获得表单"字段名->Class形式字段名"的映射哈希表,
	 * 字段名：取自表单对应字段设置表(大写)
	 * Class形式字段名：取自字段设置中的FieldName
	 * @return Hashtable
	 */
	public Hashtable getHFields() throws Exception
	{
		WCMFormFieldses oFields = getFields();
		Hashtable hFields = new Hashtable(1);
		for(int nIndex=0; nIndex<oFields.size();nIndex++)
		{
			WCMFormFields oFields2 = (WCMFormFields)oFields.getAt(nIndex);
			// Keys are upper-cased database names. If two fields share a name apart from case, the
			// later one overwrites the earlier.
			hFields.put(oFields2.getDBName().toUpperCase(), oFields2.getFieldName());
		}
		return hFields;
	}
	
	// ==============================channel相关的属性配置方法(部分包含site)============================
	/**
	 * 频道号
	 * 
	 * @return int 当前表单所属频道号.ID
	 */
	public int getChannelId() throws WCMException
	{
		// 0 marks a form attached to the site itself, which is how WCMFormMgr tells site-level
		// forms from channel forms.
		return this.getPropertyAsInt("CHANNELID", 0);
	}
	
	/**
	 * 设置当前表单对象所属频道对象
	 * 
	 * @param p_nChannelId
	 *            所属频道ID
	 */
	public boolean setChannelId(int p_nChannelId) throws WCMException
	{
		return setProperty("CHANNELID", p_nChannelId);
	}
	
	/**
	 * 获得表单所在频道
	 * 
	 * @return 根据该表单的所在频道Id返回该频道
	 */
	public Channel getChannel() throws WCMException
	{
		return Channel.findById(this.getChannelId());
	}

	/**
	 * 获得站点id
	 * 
	 * @return int
	 */
	public int getSiteId()
	{
		return this.getPropertyAsInt("SITEID", 0);
	}

	/**
	 * 获得站点对象
	 * 
	 * @return WebSite
	 */
	public WebSite getSite()  throws WCMException
	{
		return WebSite.findById(getSiteId());
	}

	/**
	 * 设置站点，仅在新增模式下允许
	 * 
	 * @param p_nSiteId
	 *            整型
	 * @return boolean 设置站点是否成功
	 */
	public boolean setSite(int p_nSiteId) throws WCMException
	{
		// The site can only be chosen before the first insert. Changing it on a stored form throws
		// code 1102.
		if (!isAddMode())
		{
			throw new WCMException(1102, I18NMessage.get(WCMFormInfo.class,
				"WCMFormInfo.label12", "频道所在站点不允许修改！"));
		}
		return setProperty("SITEID", p_nSiteId);
	}

	/**
	 * Rejects a null or invalid site with code 10, then applies the id through the add-mode check
	 * above.
	 */
	public boolean setSite(WebSite p_oSite) throws WCMException
	{
		if (p_oSite == null || !p_oSite.isValidInstance())
		{
			throw new WCMException(10, I18NMessage.get(WCMFormInfo.class,
				"WCMFormInfo.label13", "无效的站点对象(Channel.setSite)"));
		}
		return setSite(p_oSite.getId());
	}
	
}
