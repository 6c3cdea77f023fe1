package com.calbedor.components.metadata.definition.xml;

/**
 * <p>视图字段（MetaViewField）XML转化器</p>
 * 视图字段的属性照原样输出；分类法字段的ClassId与库表字段一样转换为分类法路径（"根\\...\\分类"），
 * 以便导入到其它系统时按路径重新找到分类法。视图字段没有子元素。
 */
public class MetaViewFieldXMLConvertor extends MetaDBFieldXMLConvertor
{
	/**
	 * Adds no state, so a view field is converted exactly like a table field.
	 */
	public MetaViewFieldXMLConvertor()
	{
		super();
	}
}
