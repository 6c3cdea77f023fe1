package com.calbedor.components.metadata.web;

/**
 * 按字段类型取HTML生成器。各类型的差别都在字段模板中（按类型取模板文件），生成方式相同；
 * 生成器记有所设置的字段和模板，每次返回新的对象。
 */
public class HTMLMakerFactory {

	/**
	 * @param _nFieldType 字段类型（MetaViewField.getType()）
	 * @return 该字段类型的HTML生成器
	 */
	public static HTMLMaker getHTMLMaker(int _nFieldType) {
		// Every field type gets the same maker. A new one per call keeps the field and template
		// settings separate.
		return new HTMLMaker();
	}
}
