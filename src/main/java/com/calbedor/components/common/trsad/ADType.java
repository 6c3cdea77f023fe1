/*
 * Models one advertisement type as a persistent CMS object whose name, usable file kind, creator,
 * creation time, output string and description are stored as properties. isValid requires a
 * creator and creation time on a new object and a change on an existing one. insert fills a
 * missing name with a placeholder before the inherited insert. getADFiles opens, as the system
 * user, the ad files whose ADTYPE column holds this type's ID.
 */
package com.calbedor.components.common.trsad;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

/**
*
* ADType表示某个网站需要可以发布的广告类型，如飘动等等
*
*/
public class ADType extends CMSObj
{
	public static final int OBJ_TYPE = 2028;

	public static final String DB_TABLE_NAME = "XWCMADTYPE";
	public static final String DB_ID_NAME = "ADTYPEID";

//public method
	public String getDbTableName()
	{ return ADType.DB_TABLE_NAME;}

	public String getIdFieldName()
	{ return ADType.DB_ID_NAME;}

	public int getWCMType()
	{ return OBJ_TYPE;}

    //广告类别名称
	public String getAdTypeName()
	{ return getPropertyAsString("ADTYPENAME");}

	public boolean setAdTypeName(String sVal) throws WCMException
	{ return setProperty("ADTYPENAME", sVal);}

    //该类型广告可以使用的文件类别，对应ADType的ADFILEKIND
	public int getAdFileKind()
	{ return getPropertyAsInt("ADFILEKIND", 0);}

	public boolean setAdFileKind(int iVal) throws WCMException
	{ return setProperty("ADFILEKIND", iVal);}

    //广告类型创建者，对应ADType的CRUSER
	public String getTypeCrUser()
	{ return  getPropertyAsString("CRUSER");}

	public boolean setTypeCrUser(String sVal) throws WCMException
	{ return setProperty("CRUSER", sVal);}

    //广告类别创建时间，对应ADType的CRTIME
	public CMyDateTime getTypeCrTime()
	{ return (CMyDateTime)(getProperty("CRTIME"));}

	public boolean setTypeCrTime(CMyDateTime newval) throws WCMException
	{ return setProperty("CRTIME", newval);}

    //广告类型所对应的输出字符串，对应ADType的OUTSTRING
	public String getOutString()
	{ return getPropertyAsString("OUTSTRING");}

	public boolean setOutString(String sVal) throws WCMException
	{ return setProperty("OUTSTRING", sVal);}

    //广告类型的描述，对应ADType的TYPEDESC
	public String getTypeDesc()
	{ return getPropertyAsString("TYPEDESC");}

	public boolean setTypeDesc(String sVal) throws WCMException
	{ return setProperty("TYPEDESC", sVal);}

	/**
     * 获取属于该广告类型的所有广告文件
     */
    public ADFiles getADFiles() throws WCMException
	{
        ADFiles objs = null;
		objs = new ADFiles(User.getSystem());
		objs.open(new WCMFilter("", "ADTYPE=" + getId(), ""));
	    return objs;
	}

	/**
	* @see com.calbedor.infra.persistent.BaseObj.isValid()
	*/
    public boolean isValid() throws WCMException
	{
		if(isAddMode())
		{
			// Only presence in the property map is checked, so a new type needs setTypeCrUser and
			// setTypeCrTime called before saving, because insert fills neither.
			Object uval = getAllProperty().get("CRUSER");
			if(uval == null)
				//属性CrUser没有设置(ADType.isValid)
				throw new WCMException(1106, 
					I18NMessage.get(ADType.class, "ADType.label1", "属性CrUser没有设置(ADType.isValid)"));
			uval = getAllProperty().get("CRTIME");
			if(uval == null)
				//属性CrTime没有设置(ADType.isValid)
				throw new WCMException(1106, 
					I18NMessage.get(ADType.class, "ADType.label2", "属性CrTime没有设置(ADType.isValid)"));
		}
		else
		{
			// Saving an existing type with no changed property is refused with code 1107.
			if ( !isModified())
				//对象属性没有更改
				throw new WCMException(1107,
					I18NMessage.get(ADType.class, "ADType.label3", "对象属性没有更改(ADType.isValid)"));
		}
		return true;
	}

	/**
	*  插入ADType对象字段，
	*/
	public void insert(com.calbedor.cms.auth.persistent.User loginUser) throws WCMException
	{
		// A loaded object, or one without a property map, is silently not inserted. An unset name
		// becomes UndefinedType.
		if(isAddMode() && getAllProperty()!=null)
		{
            if(getAllProperty().get("ADTYPENAME")==null)
				setAdTypeName("UndefinedType");

			super.insert(loginUser);
		}
    }

}
