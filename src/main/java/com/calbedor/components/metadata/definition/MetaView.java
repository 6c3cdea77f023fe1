/*
 * Represents one view definition, stored as a row of XWCMVIEWINFO keyed by VIEWINFOID, with typed
 * accessors over its columns. A view points to one main physical table and to a comma-separated
 * list of other table ids, which are kept as rows of the link table XWCMVIEWOtherTables.
 * setOtherTableIds stages a new list, and isModified treats a staged list as a pending change.
 * save then writes the base row first and brings the link rows in line with the list. Static
 * finders resolve views by id, by key or by any single column.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

public class MetaView extends CMSObj
{
	private static final long serialVersionUID = 1L;

	static final public int OBJ_TYPE = 1874605631;
	static final public int SPECIAL_VIEW = 1; // 特殊视图

	static final public String DB_TABLE_NAME = "XWCMVIEWINFO";
	static final public String DB_ID_NAME = "VIEWINFOID";

	public MetaView()
	{
	}

	@Override
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public String getName()
	{
		return getPropertyAsString("VIEWNAME");
	}

	public boolean setName(String _sName) throws WCMException
	{
		return setProperty("VIEWNAME", _sName);
	}

	public String getDesc()
	{
		return getPropertyAsString("VIEWDESC");
	}

	public boolean setDesc(String _sDesc) throws WCMException
	{
		return setProperty("VIEWDESC", _sDesc);
	}

	public String getMainTableName()
	{
		return getPropertyAsString("MAINTABLENAME");
	}

	private boolean setMainTableName(String _sMainTable) throws WCMException
	{
		return setProperty("MAINTABLENAME", _sMainTable);
	}

	public int getMainTableId()
	{
		return getPropertyAsInt("MAINTABLEID", 0);
	}

	/**
	 * Lazily filled by getMainTable and set directly by setMainTable; setMainTableId(int, String)
	 * leaves it as it is, so once set, getMainTable keeps returning this object.
	 */
	private MetaDBTable m_oMainTable = null;
	public MetaDBTable getMainTable() throws WCMException
	{
		if ( m_oMainTable == null )
		{
			// When MAINTABLEID is unset the lookup uses id 0. A miss throws instead of returning
			// null, unlike getMainDBTableInfo, which queries on every call and passes its result
			// back unchecked.
			m_oMainTable = MetaDBTable.findById(getMainTableId());
			if ( m_oMainTable == null )
			{
				throw new WCMException(I18NMessage.get(MetaView.class,"MetaView.label1","相关的物理表不存在![ID=") + getMainTableId() + "]");
			}
		}
		return m_oMainTable;
	}

	private boolean setMainTableId(int _nTableId) throws WCMException
	{
		return setProperty("MAINTABLEID", _nTableId);
	}

	/**
	 * The id is written first; the name is written only if the id setter returned true.
	 */
	public boolean setMainTableId(int _nTableId, String _sTableName)
		throws WCMException
	{
		return setMainTableId(_nTableId) && setMainTableName(_sTableName);
	}

	/**
	 * Caches the given table before copying its id and name into the properties, so getMainTable
	 * needs no lookup afterwards.
	 */
	public boolean setMainTable(MetaDBTable _dbTableInfo) throws WCMException
	{
		m_oMainTable = _dbTableInfo;
		return setMainTableId(_dbTableInfo.getId())
				&& setMainTableName(_dbTableInfo.getName());
	}

	public MetaDBTable getMainDBTableInfo() throws WCMException
	{
		return MetaDBTable.findById(getMainTableId());
	}

	/**
	 * The value is stored trimmed. Null means nothing is staged and save leaves the link rows
	 * alone; an empty string makes save delete every link row of this view.
	 */
	public void setOtherTableIds(String otherTableIds)
	{
		m_sOtherTableIds = otherTableIds;
		if ( m_sOtherTableIds != null )
			m_sOtherTableIds = m_sOtherTableIds.trim();
	}

	public CMSObj getOwner() throws WCMException
	{
		// Owner type 1 is built directly as a system object from the owner id. Any other type is
		// resolved through BaseObj with the owner type as the object type; isValid defaults new
		// views to (1, 1).
		switch ( getOwnerType() )
		{
		case 1:
			return new WCMSystemObject(getOwnerId());

		default:
			return (CMSObj) BaseObj.findById(getOwnerType(), getOwnerId());
		}

	}

	public int getOwnerId()
	{
		return getPropertyAsInt("OWNERID", 0);
	}

	public int getOwnerType()
	{
		return getPropertyAsInt("OWNERTYPE", 0);
	}

	/**
	 * The owner id is written only if setting the owner type returned true.
	 */
	public boolean setOwner(int _nOwnerType, int _nOwnerId) throws WCMException
	{
		return setProperty("OwnerType", _nOwnerType)
				&& setProperty("OwnerId", _nOwnerId);
	}

	public int getViewClassId()
	{
		return getPropertyAsInt("VIEWCLASSID", 0);
	}

	/**
	 * Writes the same VIEWCLASSID column that getViewClassId reads.
	 */
	public boolean setRootId(int _nViewClassId) throws WCMException
	{
		return setProperty("VIEWCLASSID", _nViewClassId);
	}

	public int getSpecialValue()
	{
		return getPropertyAsInt("ISSPECIAL", 0);
	}

	public boolean setSpecialValue(int _nSpecialValue) throws WCMException
	{
		return setProperty("ISSPECIAL", _nSpecialValue);
	}
    /**
     * 是否为特殊建表
     * */
	public boolean isSpecialView()
	{
		return getSpecialValue() == SPECIAL_VIEW;
	}

	public String getViewDescCon()
	{
		return getPropertyAsString("VIEWDESCCON");
	}

	public boolean setViewDescCon(String _sViewDescCon) throws WCMException
	{
		return setProperty("VIEWDESCCON", _sViewDescCon);
	}

	public String getTemplatePath()
	{
		return getPropertyAsString("TEMPLATEPATH");
	}

	public boolean setTemplatePath(String _sTemplatePath) throws WCMException
	{
		return setProperty("TEMPLATEPATH", _sTemplatePath);
	}

	@Override
	public boolean isValid() throws WCMException
	{
		// New views must carry a name and a main table id (error 1106), and they get owner (1, 1)
		// when no owner type is set. Existing views are rejected with 1107 when isModified reports
		// no change.
		if ( isAddMode() )
		{
			if ( getProperty("VIEWNAME") == null )
			{
				throw new WCMException(1106,I18NMessage.get(MetaView.class,"MetaView.label2","属性Name没有设置(ViewInfo.isValid)"));
			}

			if ( getProperty("MAINTABLEID") == null )
			{
				throw new WCMException(1106,I18NMessage.get(MetaView.class,"MetaView.label3","属性MAINTABLEID没有设置(ViewInfo.isValid)"));
			}

			if ( getProperty("OWNERTYPE") == null )
			{
				setOwner(1, 1);
			}
		}
		else
		{
			if ( !isModified() )
			{
				throw new WCMException(1107,I18NMessage.get(MetaView.class,"MetaView.label4","对象属性没有更改(ViewInfo.isValid)"));
			}
		}

		return true;
	}

	@Override
	public void insert(User _currUser) throws WCMException
	{
		// Returns without inserting unless the object is new and has modified properties.
		if ( isAddMode() && isModified() )
			super.insert(_currUser);
	}

	// 其它的表的ID的列表, 各ID间以","为分隔符
	static private final String WHERE_QUERY_TABLEINFOS = "exists(select XWCMVIEWOtherTables.TableId from XWCMVIEWOtherTables"
			+ " where XWCMVIEWOtherTables.ViewId=? and XWCMVIEWOtherTables.TableId=XWCMTABLEINFO.TABLEINFOID)";

	/**
	 * save appends "and TableId not in(...)" to this statement to keep the links that are still
	 * listed.
	 */
	static private final String SQL_DELETE_OTHERTABLES = "delete from XWCMVIEWOtherTables where ViewId=?";
	static private final String SQL_INSERT_OTHERTABLES = "insert into XWCMVIEWOtherTables(ViewId, TableId) values(?, ?)";

	private String m_sOtherTableIds = null;
	public String getOtherTableIds() throws WCMException
	{
		// New objects, and objects with a non-positive id, return the staged value, possibly null,
		// without querying. A value that is already loaded or staged is returned as it is.
		if ( id <= 0 || isAddMode() || m_sOtherTableIds != null )
			return m_sOtherTableIds;

		synchronized (this)
		{
			// Reads the ids of the linked tables and stores null as "", so later calls skip the
			// query. Once loaded the field is non-null, so isModified returns true for an existing
			// view and its next save rewrites the link rows.
			m_sOtherTableIds = getOtherTables(null,new WCMFilter("","","","TableId")).getIdListAsString();
			if ( m_sOtherTableIds == null )
			{
				m_sOtherTableIds = "";
			}

			return m_sOtherTableIds;
		}
	}

	public MetaDBTables getOtherTables(User _currUser, WCMFilter _extraFilter) throws WCMException
	{
		// The exists subquery keeps only XWCMTABLEINFO rows linked to this view's id. The caller's
		// filter is merged in after that id is bound.
		WCMFilter filter = new WCMFilter("",WHERE_QUERY_TABLEINFOS, "");
		filter.addSearchValues(getId());
		filter.mergeWith(_extraFilter);
		return MetaDBTables.openWCMObjs(_currUser, filter);
	}

	@Override
	public void save(User _currUser) throws WCMException
	{
		// The mode is read before super.save, so the branch reflects whether this save inserted or
		// updated the base row.
		boolean zEdit = !isAddMode();
		super.save(_currUser);

		if ( zEdit )
		{
			// No staged or loaded list means the link rows are left untouched.
			if ( m_sOtherTableIds == null )
				return;

			DBManager dbManager = DBManager.getDBManager();
			// Example: the staged list is "3,5" and the view is linked to 3 and 8. The row for 8
			// is deleted, the still-linked tables are queried, and only 5 is inserted.
			if ( m_sOtherTableIds != null && m_sOtherTableIds.length() > 0 )
			{
				// 先删除已经不存在的表
				String sOtherTableIds = makeOtherTableIdList();
				if ( sOtherTableIds.length() > 0 )
				{
					dbManager.sqlExecuteUpdate(
							new String[] { SQL_DELETE_OTHERTABLES
									+ " and TableId not in(" + sOtherTableIds
									+ ")" },
							new int[] { getId() });
				}
				else
				{
					// When the normalized list comes out empty, every link row of this view is
					// deleted.
					dbManager.sqlExecuteUpdate(
							new String[] { SQL_DELETE_OTHERTABLES },
							new int[] { getId() });
				}

				// 增加新的表记录
				this.maintenaceOtherTables(getOtherTables(_currUser,null));
			}
			else
			{
				dbManager.sqlExecuteUpdate(
						new String[] { SQL_DELETE_OTHERTABLES },
						new int[] { getId() });
			}
		}
		else
		{
			// A new view has no link rows yet, so every listed id is inserted without checking.
			if ( m_sOtherTableIds != null && m_sOtherTableIds.length() > 0 )
				this.maintenaceOtherTables(null);
		}
	}

	private String makeOtherTableIdList() throws WCMException
	{
		// Rebuilds the list from parsed ints, so only numbers are concatenated into the delete
		// statement; for example, "7,9" yields "7,9".
		int pIds[] = CMyString.splitToInt(m_sOtherTableIds, ",");
		StringBuffer buff = new StringBuffer();
		for ( int i = 0; i < pIds.length; i++ )
		{
			if ( i > 0 )
				buff.append(',');
			buff.append(pIds[i]);
		}
		return buff.toString();
	}

	// 为尚未记录的表插入关联记录
	private void maintenaceOtherTables(MetaDBTables _oExistTableInfos)
			throws WCMException
	{
		// One row (ViewId, TableId) is inserted for each listed id that is not in the given set.
		// The parameter array is reused, with slot 1 overwritten per id. A duplicate id in the
		// list is inserted once per occurrence, because the set is not updated inside the loop.
		int pIds[] = CMyString.splitToInt(m_sOtherTableIds, ",");

		int pParameters[] = { getId(), 0 };
		DBManager dbManager = DBManager.getDBManager();
		for ( int i = 0; i < pIds.length; i++ )
		{
			if ( _oExistTableInfos != null
					&& _oExistTableInfos.indexOf(pIds[i]) >= 0 )
				continue;

			pParameters[1] = pIds[i];
			dbManager.sqlExecuteUpdate(new String[]
			{ SQL_INSERT_OTHERTABLES }, pParameters);
		}
	}

	@Override
	public boolean isModified(boolean zDeep)
	{
		// For new views only the base properties count as changes; for existing views a staged or
		// loaded other-table list also counts.
		if ( isAddMode() )
		{
			return super.isModified(zDeep);
		}
		else
		{
			return m_sOtherTableIds != null || super.isModified(zDeep);
		}
	}

	/**
	 * 取真实的表名
	 * */
	public String getTrueTableName()
	{
		// A single-table view, whose name equals its main table name, maps its name through
		// makeTrueTableName. A multi-table view uses its name unchanged.
		if ( !isMultiTable() )
		{
			return MetaDataConstants.makeTrueTableName(getName());
		}
		return getName();
	}

	public boolean isMultiTable()
	{
		// The comparison ignores case and surrounding spaces; for example, " News " and "news"
		// count as a single-table view.
		if ( getName().trim().equalsIgnoreCase(getMainTableName().trim()) )
		{
			return false;
		}
		return true;
	}

	public boolean isHiddenAppendix()
	{
		return getPropertyAsBoolean("HIDDENAPPENDIX", false);
	}

	public boolean setHiddenAppendix(boolean _zHide) throws WCMException
	{
		return setProperty("HIDDENAPPENDIX", _zHide);
	}

	public String getRepositoryIcon()
	{
		return getPropertyAsString("REPOSITORYICON");
	}

	public boolean setRepositoryIcon(String _sRepositoryIcon)
			throws WCMException
	{
		return setProperty("REPOSITORYICON", _sRepositoryIcon);
	}

	public int getRepositoryTypeId()
	{
		return getPropertyAsInt("REPOSITORYTYPEID", 0);
	}

	public boolean setRepositoryTypeId(int _nRepositoryTypeId)
			throws WCMException
	{
		return setProperty("REPOSITORYTYPEID", _nRepositoryTypeId);
	}

	public MetaViewFields getViewFields(User _currUser, WCMFilter _extraFilter) throws WCMException
	{
		WCMFilter filter = new WCMFilter("","viewId = ?","");
		filter.addSearchValues(getId());
		filter.mergeWith(_extraFilter);
		return MetaViewFields.openWCMObjs(_currUser, filter);
	}
	
	/**
     * 取第一个标题字段
     * */
    public MetaViewField getTitleField() throws WCMException
    {
        // Loads every field of this view and returns the first one with the title flag set, in the
        // order the query returns them, or null if none has it.
        MetaViewFields oViewFields = this.getViewFields(null,null);
        int nSize = oViewFields.size();
        for ( int i=0;i<nSize;i++)
        {
            MetaViewField oViewField = (MetaViewField)oViewFields.getAt(i);
            if ( oViewField == null )
                continue;
            
            if ( oViewField.isTitleField() == true )
            {
                return oViewField;
            }
        }
        return null;
    }

	public static final MetaView findById(int _nId) throws WCMException
	{
		// Non-positive ids return null without a lookup.
		if ( _nId <= 0 )
			return null;

		return (MetaView) BaseObj.findById(MetaView.class, _nId);
	}
    public static final MetaView findByIdentity(String sIdentityName, String sIdentityValue) throws WCMException
    {
        WCMFilter filter = new WCMFilter();
		// The column name is concatenated into the where clause, while the value is bound as a
		// parameter. Only the first non-null match is returned.
		filter.setWhere(sIdentityName+"=?");
		filter.addSearchValues(sIdentityValue);
		
		MetaViews oMetaViews = MetaViews.openWCMObjs(null,filter);
		if ( oMetaViews != null && oMetaViews.size() > 0 )
		{
			int nSize = oMetaViews.size();
			for ( int i=0;i<nSize;i++)
			{
				MetaView oMetaView = (MetaView)oMetaViews.getAt(i);
				if ( oMetaView == null )
					continue;
				
				return oMetaView;
			}
		}
        return null;
    }
	public static final MetaView createNewInstance() throws WCMException
	{
		return (MetaView) BaseObj.createNewInstance(MetaView.class);
	}

	public static final MetaView findByKey(Object _oKey) throws WCMException
	{
		return (MetaView) BaseObj.findByKey(MetaView.class, _oKey);
	}

	@Override
	public String toString()
	{
		// Produces text of the form "desc[DBName=name,Id=n] ", including the trailing space.
		StringBuffer buff = new StringBuffer(64);

		buff.append(getDesc());
		buff.append("[");
		buff.append("DBName=");
		buff.append(this.getTrueTableName());
		buff.append(",");
		buff.append("Id=");
		buff.append(getId());
		buff.append("] ");

		return buff.toString();
	}

}
