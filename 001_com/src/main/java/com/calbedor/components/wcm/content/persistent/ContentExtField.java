/*
 * Stores one link between a host object, identified by ObjId and ObjType, and a shared
 * ExtendedField definition, identified by EXTFIELDID, in the WCMCONTENTEXTFIELD table. Name,
 * table, type, length and attribute calls are all passed on to an ExtendedField that
 * getExtendedField loads lazily: a blank one in add mode, otherwise the stored definition. Callers
 * set the host, name, table and type while in add mode and then call insert. insert reuses an
 * existing definition with the same field and table name, or saves the new one first, and then
 * refuses a second link of the same field to the same host.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DataType;

public class ContentExtField extends CMSObj
{
	/**
	 * Returned by getWCMType and passed to WCMTypes.getLowerObjName when findById builds its
	 * not-found message.
	 */
	public final static int OBJ_TYPE = 1319922479;
	public final static String DB_TABLE_NAME = "WCMCONTENTEXTFIELD";
	public final static String DB_ID_NAME = "CONTENTEXTFIELDID";

	/**
	 * Cached definition filled by getExtendedField; in add mode it is an unsaved object that
	 * insert may save and then reuse by id.
	 */
	private com.calbedor.cms.content.ExtendedField m_extfield;

	public String getDbTableName()
	{
		return ContentExtField.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return ContentExtField.DB_ID_NAME;
	}

	/**
	 * 获取当前对象类型。
	 * 
	 * @return 返回当前对象类型值。
	 */
	public int getWCMType()
	{
		return ContentExtField.OBJ_TYPE;
	}

	/**
	 * 获取对象标识值。
	 * 
	 * @return 对象标识值。
	 */
	public int getObjId()
	{
		return getPropertyAsInt( "OBJID", 0 );
	}

	/**
	 * 设置对象标识值。
	 * 
	 * @param _nObjId
	 *            对象标识值。
	 */
	public boolean setObjId( int _nObjId ) throws WCMException
	{
		return setProperty( "OBJID", _nObjId );
	}

	/**
	 * 获取对象类型。
	 * 
	 * @return 对象类型。
	 */
	public int getObjType()
	{
		return getPropertyAsInt( "OBJTYPE", 0 );
	}

	/**
	 * 设置对象类型。
	 * 
	 * @param _nObjType
	 *            对象类型。
	 */
	public boolean setObjType( int _nObjType ) throws WCMException
	{
		return setProperty( "OBJTYPE", _nObjType );
	}

	/**
	 * 获取字段描述。
	 * 
	 * @return 字段描述信息。<br>
	 *         此描述将被用作该扩展字段以用户友好方式展现时的名称。
	 */
	public String getDesc()
	{
		return getPropertyAsString( "LOGICFIELDDESC" );
	}

	/**
	 * 设置字段描述。
	 * 
	 * @param _sLogicFieldDesc
	 *            字段描述信息。<br>
	 *            此描述将被用作该扩展字段以用户友好方式展现时的名称。
	 */
	public boolean setDesc( String _sLogicFieldDesc ) throws WCMException
	{
		return setProperty( "LOGICFIELDDESC", _sLogicFieldDesc );
	}

	/**
	 * 判断对象是否有效。
	 * 
	 * @return 如果对象有效则返回true，否则返回false。
	 */
	public boolean isValid() throws WCMException
	{
		// Add mode needs OBJID, OBJTYPE and EXTFIELDID all set; an existing object must have
		// changes; failures throw instead of returning false, so a call that returns always yields
		// true.
		if( isAddMode() )
		{
			if( getProperty( "OBJID" ) == null )
				throw new WCMException( 1106, I18NMessage.get(ContentExtField.class, "ContentExtField.label1", "属性ObjId没有设置(ContentExtField.isValid)"));
			if( getProperty( "OBJTYPE" ) == null )
				throw new WCMException( 1106, I18NMessage.get(ContentExtField.class, "ContentExtField.label2", "属性ObjType没有设置(ContentExtField.isValid)"));
			if( getProperty( "EXTFIELDID" ) == null )
				throw new WCMException( 1106, I18NMessage.get(ContentExtField.class, "ContentExtField.label3", "属性ExtFieldId没有设置(ContentExtField.isValid)"));
		}
		else if( !isModified() )
		{
			throw new WCMException( 1107, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label4", "对象属性没有更改(ContentExtField.isValid)"));
		}
		return true;
	}

	/**
	 * 向数据库中插入当前扩展字段对象。
	 * 
	 * @param _currUser
	 *            操作用户。
	 * @exception WCMException
	 *                处理过程中的异常。
	 */
	public void insert( com.calbedor.cms.auth.persistent.User _currUser ) throws WCMException
	{
		// Outside add mode, or with nothing changed, insert returns without writing anything.
		if( isAddMode() && isModified() )
		{
			// 查找扩展字段是否已存在
			if( getProperty( "EXTFIELDID" ) == null )
			{
				// Reusing a definition found by field name and table name lets several hosts share
				// one ExtendedField row instead of creating a copy.
				com.calbedor.cms.content.ExtendedField field = findExtfield( _currUser );
				if( field == null )
				{
					// 当前扩展字段未创建，先创建扩展字段
					m_extfield.save( _currUser );
					// The definition is saved first so that its generated id can be stored on this
					// link.
					setExtFieldId( m_extfield.getId() );
				}
				else
				{
					setExtFieldId( field.getId() );
				}
			}
			// A link is a duplicate when ObjId, ObjType and ExtFieldId all match a stored row.
			if( logicFieldExists() )
			{
				String msg = "";
				try
				{
					// The host description heads the error text; if getHost throws, for instance
					// on an unknown ObjType, the text falls back to the raw Id and Type.
					msg += getHost();
				}
				catch( Exception e )
				{
					msg += I18NMessage.get(ContentExtField.class, "ContentExtField.label5", "对象[Id=")
							+ getObjId() + ",Type=" + getObjType() + "]";
				}
				msg += I18NMessage.get(ContentExtField.class, "ContentExtField.label6", "下已经存在[") + getExtendedField() + "]!";
				throw new WCMException( 1100, msg );
			}
			super.insert( _currUser );
		}
	}

	private boolean logicFieldExists() throws com.calbedor.infra.common.WCMException
	{
		// For ObjId 5, ObjType 101 and ExtFieldId 7 this gives " ObjId=5 AND ObjType=101 AND
		// ExtFieldId=7", which checkExists then tests.
		String sWhere = " ObjId=" + getObjId() + " AND ObjType=" + getObjType() + " AND ExtFieldId="
				+ getExtFieldId();
		return checkExists( sWhere );
	}

	private com.calbedor.cms.content.ExtendedField findExtfield(
			com.calbedor.cms.auth.persistent.User _user ) throws com.calbedor.infra.common.WCMException
	{
		// Both values from the unsaved definition go through CMyString.filterForSQL before they
		// are placed inside the quoted literals.
		String sWhere = "FieldName='" + CMyString.filterForSQL( m_extfield.getName() )
				+ "' AND TableName='" + CMyString.filterForSQL( m_extfield.getTableName() ) + "'";
		com.calbedor.infra.persistent.WCMFilter aFilter = new com.calbedor.infra.persistent.WCMFilter( "",
				sWhere, "" );
		// Only the first match matters, so at most one row is read and returned.
		aFilter.setMaxRowNumber( 1 );
		com.calbedor.cms.content.ExtendedFields fields = new com.calbedor.cms.content.ExtendedFields( _user );
		fields.open( aFilter );
		if( fields.isEmpty() )
			return null;
		else
			return ( com.calbedor.cms.content.ExtendedField ) fields.getAt( 0 );
	}

	/**
	 * 获取扩展字段的所属表名。
	 * 
	 * @return 扩展字段的所属表名。
	 */
	public String getTableName()
	{
		return getExtendedField().getTableName();
	}

	/**
	 * 设置扩展字段的所属表名。
	 * 
	 * @param _tableName
	 *            表名。
	 */
	public boolean setTableName( String _tableName ) throws WCMException
	{
		// The table name can change only before the object is stored.
		if( !isAddMode() )
			throw new WCMException( 1102, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label7", "属性TableName不允许修改"));
		if( _tableName == null )
			throw new WCMException( 10, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label8", "指定的表名称为空"));
		// The name is upper-cased before the lookup and before it is stored, so "abc" is checked
		// and kept as "ABC".
		_tableName = _tableName.toUpperCase();
		// The table must be known to the DBManager; otherwise the call is rejected.
		if( getDBManager().getTableInfo( _tableName ) == null )
		{
			throw new WCMException( 10, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label9", "指定的数据表") + _tableName
					+ I18NMessage.get(ContentExtField.class, "ContentExtField.label10", "不存在!"));
		}
		return getExtendedField().setTableName( _tableName );
	}

	public String getName()
	{
		return getExtendedField().getName();
	}

	public boolean setName( String _sName ) throws WCMException
	{
		// Like the table name, the field name is fixed once the object is no longer in add mode.
		if( !isAddMode() )
			throw new WCMException( 1102, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label11",
							"属性Name不允许修改（ExtendedField.setName）"));
		return getExtendedField().setName( _sName );
	}

	public String getTypeName()
	{
		return getExtendedField().getTypeName();
	}

	public String getTypeDesc() throws WCMException
	{
		return getExtendedField().getTypeDesc();
	}

	public DataType getType() throws WCMException
	{
		return getExtendedField().getType();
	}

	public int getMaxLength()
	{
		return getExtendedField().getMaxLength();
	}

	public int getScale()
	{
		return getExtendedField().getScale();
	}

	public boolean isNullable()
	{
		return getExtendedField().isNullable();
	}

	public String getDefaultValue()
	{
		return getExtendedField().getDefaultValue();
	}

	public int getDefaultValueAsInt( int _nDefault ) throws WCMException
	{
		return getExtendedField().getDefaultValueAsInt( _nDefault );
	}

	public boolean setType( String _typeName, int _maxLength ) throws WCMException
	{
		// Shorthand for a nullable field with no default value and scale 0.
		return setType( _typeName, _maxLength, true, null );
	}

	public boolean setType( String _typeName, int _maxLength, boolean _bNullable,
			String _sDefaultValue ) throws WCMException
	{
		return setType( _typeName, _maxLength, _bNullable, _sDefaultValue, 0 );
	}

	public boolean setType( String _typeName, int _maxLength, boolean _bNullable,
			String _sDefaultValue, int _nScale ) throws WCMException
	{
		// The column type, length, nullability, default and scale can only be set in add mode.
		if( !isAddMode() )
			throw new WCMException( 1102, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label12", "属性Name不允许修改"));
		if( _typeName == null )
			throw new WCMException( 10, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label13", "指定字段类型为空"));
		if( _maxLength < 0 )
			throw new WCMException( 10, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label14", "指定最大长度小于0：")
					+ _maxLength);
		// A non-nullable column must have a default value.
		if( !_bNullable && _sDefaultValue == null )
			throw new WCMException( 10, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label15", "非空字段必须设置默认值"));
		// 判断类型是否有效。
		DataType dataType = getDBManager().getDBType().getDataType( _typeName );
		if( dataType == null )
			throw new WCMException( 10, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label16", "无效的数据类型：") + _typeName);
		// 判断数据类型是否支持设置长度，并获取最大长度。
		int nLengthLimit = dataType.getMaxLength();
		// If the type does not let the user choose a length, the requested length is replaced by
		// the type's own limit. If it does, the request must not exceed that limit: with a limit
		// of 200, a request of 300 throws, while 150 is kept.
		if( !dataType.isLengthDefinedByUser() )
			_maxLength = nLengthLimit;
		else if( _maxLength > nLengthLimit )
			throw new WCMException( 10, I18NMessage
					.get(ContentExtField.class, "ContentExtField.label17", "最大长度不能超过")
					+ nLengthLimit);
		return getExtendedField().setType( _typeName, _maxLength, _bNullable, _sDefaultValue,
				_nScale );
	}

	public String getAttribute()
	{
		return getExtendedField().getAttribute();
	}

	public boolean setAttribute( String _attribute ) throws WCMException
	{
		return getExtendedField().setAttribute( _attribute );
	}

	/**
	 * 用给定ID构造对象，若该对象不存在，抛出异常。
	 * 
	 * @param _nId
	 *            - 给定ID
	 * @return 用给定ID构造的对象
	 */
	public final static ContentExtField findById( int _nId ) throws WCMException
	{
		// Ids of zero or less return null, but a positive id with no stored row throws error
		// 200006.
		if( _nId <= 0 )
			return null;
		ContentExtField field = ( ContentExtField ) BaseObj.findById( ContentExtField.class, _nId );
		if( field == null )
			throw new WCMException( 200006, com.calbedor.infra.I18NMessage.makeObjectNotFound( new String[]
			{ String.valueOf( _nId ), WCMTypes.getLowerObjName( ContentExtField.OBJ_TYPE ) } ) );
		return field;
	}

	/**
	 * 创建新的对象
	 * 
	 * @return 新的内容对象
	 */
	public final static ContentExtField createNewInstance()
	{
		return new ContentExtField();
	}

	/**
	 * 根据给定的键查找对象。
	 */
	public final static ContentExtField findByKey( Object _oKey ) throws WCMException
	{
		// Unlike findById, the result is passed on with no not-found check.
		ContentExtField _contentExtField = ( ContentExtField ) BaseObj.findByKey(
				ContentExtField.class, _oKey );
		return _contentExtField;
	}

	public int getExtFieldId()
	{
		return getPropertyAsInt( "EXTFIELDID", 0 );
	}

	/**
	 * 返回该扩展字段依附的宿主对象。
	 * 
	 * @return 该扩展字段依附的宿主对象。
	 */
	public CMSObj getHost() throws WCMException
	{
		// ObjType picks the host. 1 wraps ObjId in a WCMSystemObject, 101 and 103 load a Channel
		// and a WebSite, and 605 queries the DocChannel of the document with that id and returns
		// the channel. Any other type throws.
		int nHostId = getObjId();
		switch( getObjType() )
		{
		case 1:
			return new com.calbedor.cms.content.WCMSystemObject( nHostId );
		case 101:
		{
			Channel currChannel = Channel.findById( nHostId );
			if( currChannel == null )
				throw new WCMException( I18NMessage.get(ContentExtField.class, "ContentExtField.label20", "指定的栏目[ID=")
						+ nHostId + I18NMessage.get(ContentExtField.class, "ContentExtField.label19", "]不存在！"));
			return currChannel;
		}
		case 103:
		{
			WebSite currSite = WebSite.findById( nHostId );
			if( currSite == null )
				throw new WCMException( I18NMessage.get(ContentExtField.class, "ContentExtField.label18", "指定的站点[ID=")
						+ nHostId + I18NMessage.get(ContentExtField.class, "ContentExtField.label19", "]不存在！"));
			return currSite;
		}
		case 605:
		{
			final String SQL_QUERY_CHANNEL_ID = "select DocChannel from WCMDocument where DocId=?";
			// For type 605 the host is the document's channel, not the document itself.
			int nChannelId = DBManager.getDBManager().sqlExecuteIntQuery(
					SQL_QUERY_CHANNEL_ID, new int[]
					{ nHostId } );
			Channel docChannel = Channel.findById( nChannelId );
			if( docChannel == null )
				throw new WCMException( I18NMessage.get(ContentExtField.class, "ContentExtField.label21", "指定的文档[ID=")
						+ nHostId + I18NMessage.get(ContentExtField.class, "ContentExtField.label22", "]的所属频道不存在！"));
			return docChannel;
		}
		default:
			throw new WCMException( I18NMessage.get(ContentExtField.class, "ContentExtField.label23", "未知对象类型[ObjType=")
					+ getObjType() + "]");
		}
	}

	private boolean setExtFieldId( int _nExtFieldId ) throws WCMException
	{
		// Private, so EXTFIELDID is set only through insert.
		return setProperty( "EXTFIELDID", _nExtFieldId );
	}

	private ExtendedField getExtendedField()
	{
		// The definition is built only on first use. Lookup failures and a missing definition
		// become RuntimeException, so that the delegating getters need not declare WCMException.
		if( m_extfield == null )
		{
			if( isAddMode() )
				m_extfield = new com.calbedor.cms.content.ExtendedField();
			else
			{
				try
				{
					m_extfield = ExtendedField.findById( getExtFieldId() );
				}
				catch( WCMException e )
				{
					throw new RuntimeException( e );
				}
				if( m_extfield == null )
					throw new RuntimeException( I18NMessage.get(ContentExtField.class, "ContentExtField.label24", "指定扩在字段不存在![ID=" + getExtFieldId()
							+ "]"));
			}
		}
		return m_extfield;
	}

	public String toString()
	{
		// With IS_ENGVERSION set only the name is returned; otherwise a localized label with this
		// object's id is appended.
		if( IS_ENGVERSION )
			return getName();
		else
			return getName() + I18NMessage.get(ContentExtField.class, "ContentExtField.label25", "[扩展字段-") + getId() + "]";
	}

	public boolean setExtFieldProperty( String _sName, String _attribute ) throws WCMException
	{
		// Writes any named property directly on the linked definition, with no add-mode check.
		return getExtendedField().setProperty( _sName, _attribute );
	}

	public String getExtFieldProperty( String _sName ) throws WCMException
	{
		return getExtendedField().getPropertyAsString( _sName );
	}
}
