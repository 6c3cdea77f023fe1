package com.calbedor.infra.util.database;

/**
 * One column of a database table as read from the database: name, type, length, scale,
 * nullability and default.
 */
public class FieldInfo {
	private String m_sTableName;

	private String m_sName;

	private DataType m_oDataType;

	private int m_nDataLength;

	private int m_nDataScale;

	private boolean m_bNullable;

	private String m_sDataDefault;

	public FieldInfo(String _sTableName, String _sName, DataType _oDataType, int _nDataLength, int _nDataScale,
			boolean _bNullable, String _sDataDefault) {
		m_sTableName = _sTableName;
		m_sName = _sName;
		m_oDataType = _oDataType;
		m_nDataLength = _nDataLength;
		m_nDataScale = _nDataScale;
		m_bNullable = _bNullable;
		m_sDataDefault = _sDataDefault;
	}

	public String getTableName() {
		return m_sTableName;
	}

	public String getName() {
		return m_sName;
	}

	public DataType getDataType() {
		return m_oDataType;
	}

	public String getDataTypeName() {
		// Needs a data type. A FieldInfo built with null throws NullPointerException here and in
		// toString.
		return m_oDataType.getName();
	}

	/** The java.sql.Types code of the column. */
	public int getSqlDataType() {
		return m_oDataType.getType();
	}

	public int getDataLength() {
		return m_nDataLength;
	}

	public int getDataScale() {
		return m_nDataScale;
	}

	public boolean isNullable() {
		return m_bNullable;
	}

	public String getDataDefault() {
		return m_sDataDefault;
	}

	public String toString() {
		// For example "TITLE VARCHAR(200,0) NOT NULL". Nothing is added for a nullable column.
		// Length and scale are printed for every type, dates included.
		return m_sName + " " + m_oDataType.getName() + "(" + m_nDataLength + "," + m_nDataScale + ")"
				+ (m_bNullable ? "" : " NOT NULL");
	}
}
