/*
 * Holds one table column's metadata as read from JDBC and renders it as a column definition for a
 * create table statement. The constructor uppercases the name and lowercases the type name, so map
 * keys and TypeInfoMap lookups ignore the case the database reported.
 */
package com.calbedor.infra.util.upgrade.dbcompare;

/**
 * 每个数据表字段
 */
public class Column
{

	/** 字段名 */
	public String name;

	/** 字段类型 */
	public int type;

	/** 字段类型名称 */
	public String typeName;

	/** 是否允许为空 */
	public boolean nullAble;

	/** 默认值 */
	public String defaultValue;

	/** 字段长度 */
	public int length;

	/** 小数位数 */
	public int scale;

	/** 用于排序的记录顺序 */
	public int order;

	/**
	 * When false, toString leaves out the null or not null clause.
	 */
	public boolean useNull = true;

    /**
	 * 构造
	 * @param name 字段名
	 * @param type jdbc数据类型类型
	 * @param typeName 类型名称
	 */
	public Column(String name, int type, String typeName)
	{
		this.name = name.toUpperCase();
		this.type = type;
		this.typeName = typeName.toLowerCase();
	}

	/**
	 * 返回名称的hashCode
	 * @return int
	 */
	public int hashCode()
	{
		if (name == null)
		{
			return super.hashCode();
		}
		return name.hashCode();
	}

	public boolean equals(Object another)
	{
		if (this == another)
			return true;
		if (another == null)
			return false;
		if (another.getClass() != Column.class)
			return false;

		// Equality ignores name, type and nullability. It holds when this length is not larger
		// than the other's and the scales are equal, so 20 against 30 with scale 0 matches but 40
		// against 30 does not.
		Column column = (Column) another;
		boolean lengthDiff = (length > column.length)
				|| (scale != column.scale);
		return !lengthDiff;
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append('"').append(name).append('"');
		buff.append(' ').append(typeName);
		TypeInfo typeInfo = TypeInfoMap.get(typeName);
		// Unknown types always print a length, plus the scale when it is nonzero. Known types
		// print nothing, the length, or the length and scale by their parameter count, e.g. count
		// 2, length 10 and scale 2 give numeric (10,2).
		if(typeInfo == null){
			buff.append(" (").append(length);
			if(scale != 0){
				buff.append(", ").append(scale);
			}
			buff.append(")");
		}else{
			if(typeInfo.getCrtParamsCount() != 0){
				buff.append(" (").append(length);
				if(typeInfo.getCrtParamsCount() == 2){
					buff.append(',').append(scale);
				}
				buff.append(')');
			}
		}
		if(defaultValue != null && defaultValue.length() > 0){
			buff.append(" default ").append(defaultValue);
		}
		if(useNull){
			if(!nullAble){
				buff.append(" not");
			}
			buff.append(" null");
		}
		return buff.toString();
	}
}
