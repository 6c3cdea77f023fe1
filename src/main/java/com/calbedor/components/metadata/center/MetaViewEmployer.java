package com.calbedor.components.metadata.center;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 元数据视图的一个使用者（栏目或站点），存于表XWCMMETAVIEWEMPLOYER：VIEWID为视图ID，CHANNELID为使用者ID
 */
public class MetaViewEmployer extends CMSObj
{
	public static final int OBJ_TYPE = 1874605640;

	public static final String DB_TABLE_NAME = "XWCMMETAVIEWEMPLOYER";

	public static final String DB_ID_NAME = "METAVIEWEMPLOYERID";

	public static final MetaViewEmployer findById(int _nId) throws WCMException
	{
		// Ids of zero or below cannot be stored rows, so null is returned without a query.
		if (_nId <= 0)
			return null;
		return (MetaViewEmployer) BaseObj.findById(MetaViewEmployer.class, _nId);
	}

	public MetaViewEmployer()
	{
		super();
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/**
	 * 新增时必须设置VIEWID和CHANNELID
	 */
	public boolean isValid() throws WCMException
	{
		// Only a new row is checked; an update may change either id freely.
		if (isAddMode())
		{
			// Only presence is checked, so a value of 0 passes.
			if (getProperty("VIEWID") == null)
				throw new WCMException(1106, I18NMessage.get(MetaViewEmployer.class,
						"MetaViewEmployer.label1", "属性VIEWID没有设置"));
			if (getProperty("CHANNELID") == null)
				throw new WCMException(1106, I18NMessage.get(MetaViewEmployer.class,
						"MetaViewEmployer.label2", "属性CHANNELID没有设置"));
		}
		return true;
	}

	public int getViewId()
	{
		// Returns 0 when VIEWID is unset.
		return getPropertyAsInt("VIEWID", 0);
	}

	public boolean setViewId(int _nViewId) throws WCMException
	{
		return setProperty("VIEWID", _nViewId);
	}

	public int getChannelId()
	{
		return getPropertyAsInt("CHANNELID", 0);
	}

	public boolean setChannelId(int _nChannelId) throws WCMException
	{
		return setProperty("CHANNELID", _nChannelId);
	}
}
