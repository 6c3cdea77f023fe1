package com.calbedor.infra.util.database;

import java.sql.Types;

/**
 * One column type of a database: its SQL name, its java.sql.Types code and its size. A negative
 * size is a length the user chooses up to -size (VARCHAR -4000); a positive size is the fixed
 * storage size in bytes (INT 4); 0 means the type has no size of its own.
 */
public class DataType {
	private String m_sName;

	private int m_nType;

	private int m_nSize;

	public DataType(String _sName, int _nType) {
		this(_sName, _nType, 0);
	}

	public DataType(String _sName, int _nType, int _nSize) {
		m_sName = _sName;
		m_nType = _nType;
		m_nSize = _nSize;
	}

	public String getName() {
		return m_sName;
	}

	public int getType() {
		return m_nType;
	}

	public int getSize() {
		return m_nSize;
	}

	public int getMaxLength() {
		return m_nSize < 0 ? -m_nSize : m_nSize;
	}

	/**
	 * Character and binary types of a chosen length and the exact numerics take a length (and a
	 * scale) in their column definition.
	 */
	public boolean isLengthDefinedByUser() {
		switch (m_nType) {
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.BINARY:
		case Types.VARBINARY:
			return m_nSize <= 0;
		default:
			return false;
		}
	}

	public boolean isCharData() {
		switch (m_nType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The description of a type shown with a field: its SQL name.
	 */
	public static String toTypeDescription(DataType _type) {
		return _type == null ? "" : _type.getName();
	}

	public String toString() {
		return m_sName + "(" + m_nType + "," + m_nSize + ")";
	}
}
