package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 自定义表单，存于表WCMINFOVIEW（主键INFOVIEWID）；表单的数据项为InfoViewField（WCMINFOVIEWFIELD），
 * 表单数据存于实表WCMIVTable+表单ID。
 */
public class InfoView extends CMSObj
{
	public static final int OBJ_TYPE = 0x450;

	public static final String DB_TABLE_NAME = "WCMINFOVIEW";

	public static final String DB_ID_NAME = "INFOVIEWID";

	/** 已加载的数据项，由allFields加载 */
	private InfoViewFields m_oFields = null;

	/**
	 * ID小于等于0时不查询，返回null
	 */
	public static final InfoView findById(final int id) throws WCMException
	{
		if (id <= 0)
			return null;
		return (InfoView) BaseObj.findById(InfoView.class, id);
	}

	public InfoView()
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
	 * 新增时必须设置表单名称
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode() && getProperty("INFOVIEWNAME") == null)
			throw new WCMException(1106, I18NMessage.get(InfoView.class,
					"InfoView.label1", "属性INFOVIEWNAME没有设置"));
		return true;
	}

	public String getName()
	{
		return getPropertyAsString("INFOVIEWNAME");
	}

	public String getDesc()
	{
		return getPropertyAsString("INFOVIEWDESC");
	}

	/**
	 * @return 表单数据的实表名称
	 */
	public String getTrueTableName()
	{
		return InfoViewConstants.makeTrueTableName(getId());
	}

	/**
	 * 加载（首次调用时）并返回表单的全部数据项
	 * @return 数据项集合
	 * @throws WCMException 加载失败时抛出
	 */
	public synchronized InfoViewFields allFields() throws WCMException
	{
		if (m_oFields == null)
		{
			InfoViewFields oFields = InfoViewFields.findBy(this);
			for (int i = 0, nSize = oFields.size(); i < nSize; i++)
			{
				InfoViewField oField = (InfoViewField) oFields.getAt(i);
				if (oField != null)
					oField.setOwner(this);
			}
			m_oFields = oFields;
		}
		return m_oFields;
	}

	/**
	 * 按名称（不区分大小写）获取数据项
	 * @param _sFieldName 数据项名称
	 * @return 数据项，没有时为null
	 * @throws WCMException 加载数据项失败时抛出
	 */
	public InfoViewField getField(String _sFieldName) throws WCMException
	{
		if (_sFieldName == null)
			return null;
		InfoViewFields oFields = allFields();
		for (int i = 0, nSize = oFields.size(); i < nSize; i++)
		{
			InfoViewField oField = (InfoViewField) oFields.getAt(i);
			if (oField != null && _sFieldName.equalsIgnoreCase(oField.getName()))
				return oField;
		}
		return null;
	}

	/**
	 * @return 文档正文的构成：逗号分隔的数据项名称（如"DOCTITLE,age"）
	 */
	public String getDocContentPattern()
	{
		return getPropertyAsString("DOCCONTENTPATTERN");
	}

	public String toString()
	{
		return "InfoView[ID=" + getId() + ",Name=" + getName() + "]";
	}
}
