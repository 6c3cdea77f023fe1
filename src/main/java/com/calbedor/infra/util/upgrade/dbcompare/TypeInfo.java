package com.calbedor.infra.util.upgrade.dbcompare;

/**
 * 字段数据类型定义: the type name and how many parameters (0, 1 length, 2 length and scale) it takes in a
 * create statement; read by TypeInfoMap from the typeinfo.&lt;dbtype&gt; files.
 */
public class TypeInfo {
	private String typeName;

	private int crtParamsCount;

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getCrtParamsCount() {
		return crtParamsCount;
	}

	public void setCrtParamsCount(int crtParamsCount) {
		this.crtParamsCount = crtParamsCount;
	}

	/**
	 * A type taking length and scale prints as "name,2".
	 */
	public String toString() {
		return typeName + "," + crtParamsCount;
	}
}
