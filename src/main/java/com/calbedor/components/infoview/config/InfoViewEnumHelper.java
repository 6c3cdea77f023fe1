/*
 * Builds inline script blocks that hand InfoView enum settings to the page. split2Options turns a
 * delimited list into a value/display array stored under a key of window.DymEnum.
 * parseChains2Script parses a chains XML document into a map with two entries. ChainItems holds
 * one keys string per chain. Data maps each items key to its option maps, with nested items
 * recursed into each option. The result is serialized to JSON as window.m_oLinkedEnums. main
 * prints a sample XML document and the script built from it.
 */
package com.calbedor.components.infoview.config;

import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 互动系统动态配置属性生成静态JS帮助类
 */
public class InfoViewEnumHelper {
	/**
	 * 将字符串中的'enums'属性值转换成JS脚本中的选项数组(如:a~A,b==>[{value:"a",display:"A"},{value:"b",display:"b"}])
	 * @param sKey 枚举属性KEY值
	 * @param saValues 枚举属性值集合
	 * @param sSplitBy 枚举属性值集合是按什么分隔符作分隔(默认:",")
	 * @param sValueSplitBy 枚举属性每个选型中是按什么分隔符作值和显示的分隔(默认:"~")
	 * @return 生成的脚本
	 */
	public static String split2Options(String sKey, String saValues,
			String sSplitBy, String sValueSplitBy) {
		StringBuffer sbTmp = new StringBuffer();
		sbTmp.append("<script>\n");
		// The guard creates window.DymEnum only once, so several generated blocks on one page add
		// their keys to the same object.
		sbTmp.append("\tif(!window.DymEnum){\n");
		sbTmp.append("\t\twindow.DymEnum = {};\n");
		sbTmp.append("\t}\n");
		sbTmp.append("\twindow.DymEnum[\"").append(CMyString.filterForJs(sKey))
				.append("\"] = [\n");
		// Both separators are passed to String.split and so are treated as regular expressions.
		// For example, "a~A,b" splits into "a~A" and "b".
		String[] enumOptions = saValues.split(sSplitBy);
		for (int i = 0; i < enumOptions.length; i++) {
			if (enumOptions[i].trim().length() == 0)
				continue;
			String[] enumOption = enumOptions[i].trim().split(sValueSplitBy);
			String sValue = enumOption[0];
			String sDisplay = sValue;
			// Only a second part sets the display, so "a~A" gives value a and display A, "b" gives
			// b for both, and any third part is ignored.
			if (enumOption.length >= 2) {
				sDisplay = enumOption[1];
			}
			if (i != 0)
				sbTmp.append(",\n");
			sbTmp.append("\t\t{value:\"").append(CMyString.filterForJs(sValue))
					.append("\",display:\"").append(
							CMyString.filterForJs(sDisplay)).append("\"}");
		}
		sbTmp.append("\n\t];\n");
		sbTmp.append("</script>\n");
		return sbTmp.toString();
	}

	/**
	 * 将字符串中的'enums'属性值转换成JS脚本中的选项数组(分隔符为","，值和显示的分隔符为"~")
	 * @param sKey 枚举属性KEY值
	 * @param saValues 枚举属性值集合
	 * @return 生成的脚本
	 */
	public static String split2Options(String sKey, String saValues) {
		return split2Options(sKey, saValues, ",", "~");
	}

	/**
	 * Has only static members, so the constructor is private.
	 */
	private InfoViewEnumHelper() {

	}

	private static HashMap parseChains2Map(String sXmlContent)
			throws WCMException {
		// 1,将字符串内容转换成XML
		Document oXmlDocument = InfoViewHelper
				.parseToDocument(sXmlContent);

		// The XPath matches chain elements under a chains element at any depth. No matches yields
		// null, which later becomes an empty string.
		List lstNodes = oXmlDocument.selectNodes("//chains/chain");
		if (lstNodes == null || lstNodes.size() == 0)
			return null;
		HashMap result = new HashMap();

		// 2,获取配置的链点(如:{'ChainItems':['KEY1,KEY2,KEY3']})
		ArrayList alChainItems = new ArrayList();
		result.put("ChainItems", alChainItems);

		// 3,获取配置的链点的数据集合(键为items的key,值为该级的选项列表)
		HashMap hmData = new HashMap();
		result.put("Data", hmData);

		// 遍历链点,并保存成HashMap结构
		for (Iterator iterElement = lstNodes.iterator(); iterElement.hasNext();) {
			Element eleChain = (Element) iterElement.next();
			String sChainKeys = eleChain.attributeValue("keys");
			// The keys attribute is stored as one raw string and is not split. For example,
			// "a,b,c" stays a single list entry.
			alChainItems.add(sChainKeys);

			// Only the first items child of each chain is read.
			Element eleChainItems = eleChain.element("items");
			if (eleChainItems == null) {
				// 没有任何子项配置
				continue;
			}
			// 递归处理子项
			renderItemsData(eleChainItems, hmData);
		}

		return result;
	}

	/**
	 * 递归解析下拉链配置XML数据节点
	 * @param eleChainItems
	 * @param _hmData 存放解析结果的数据容器
	 */
	private static void renderItemsData(Element eleChainItems, HashMap _hmData) {
		String sKey = null;

		sKey = eleChainItems.attributeValue("key");
		ArrayList alDataItems = new ArrayList();
		// For nested items, _hmData is the parent option's own map, so its child list is stored
		// beside value and display under the nested key. For example, option "Asia" gains a
		// "Country" entry.
		_hmData.put(sKey, alDataItems);

		List lstNodes = eleChainItems.elements("item");
		// 遍历项
		for (Iterator iterElement = lstNodes.iterator(); iterElement.hasNext();) {
			Element elDataItem = (Element) iterElement.next();
			HashMap aDataItem = new HashMap(); // 如：{"value":"...","display":"..."}
			alDataItems.add(aDataItem);
			String sItemValue = CMyString.showNull(elDataItem.attributeValue("value"));
			aDataItem.put("value", sItemValue);
			// The item's value is passed as the fallback for display.
			aDataItem.put("display", CMyString.showNull(elDataItem.attributeValue("display"),sItemValue));
			// 递归处理子项
			Element elItemChilds = elDataItem.element("items");
			if (elItemChilds == null) {
				// 没有任何子项配置
				continue;
			}
			renderItemsData(elItemChilds, aDataItem);
		}
    }

	/**
	 * 解析InfoView属性'chains'(联动下拉选项)配置，输出成为组件指定标签的静态JS输出
	 * @param sContent chains配置的XML内容
	 * @return 生成的脚本，没有链点配置时返回空串
	 */
	public static String parseChains2Script(String sContent)
			throws WCMException {
		HashMap hmSources = parseChains2Map(sContent);
		String sResult = parseChainsMap2Script(hmSources);
		return sResult;
	}

	private static String parseChainsMap2Script(HashMap hmSources) {
		if (hmSources == null) {
			return "";
		}
		StringBuffer sbTmp = new StringBuffer();
		sbTmp.append("<script>\n");
		// Assigned only if not already set, so a second chains block on the same page leaves the
		// first data in place.
		sbTmp.append("\tif(!window.m_oLinkedEnums){\n");
		sbTmp.append("\t\twindow.m_oLinkedEnums = ");
		// The nested HashMap and ArrayList structure is written out by InfoViewHelper.parse2Json.
		sbTmp.append(InfoViewHelper.parse2Json(hmSources));
		sbTmp.append(";\n");
		sbTmp.append("\t}\n");
		sbTmp.append("</script>\n");

		return sbTmp.toString();
	}

	public static void main(String[] args) {
		String sContent = "<chains><chain keys=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label2", "地区,国家,城市") + "\">\n"
				+ "<items key=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label3", "地区") + "\">\n"
				+ "<item value=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label4", "亚洲") + "\">\n"
				+ "<items key=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label5", "国家") + "\">\n"
				+ "<item value=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label6", "中国") + "\">\n"
				+ "<items key=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label7", "城市") + "\">\n"
				+	   "<item value=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label8", "北京") + "\"/>"
				+      "<item value=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label9", "上海") + "\"/>"
				+	   "<item value=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label10", "天津") + "\"/>"
				+   "</items>"
				+"</item>"
				+"<item value=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label11", "印度") + "\">\n"
				+ "<items key=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label7", "城市") + "\">\n"
				+	   "<item value=\"AA\"/>"
				+	   "<item value=\"BB\"/>"
				+   "</items>"
				+"</item>"
				+"</items>"
				+ "</item>"
				+	"<item value=\"" + I18NMessage.get(InfoViewEnumHelper.class, "InfoViewEnumHelper.label12", "非洲") + "\"></item>"
				+ "</items>" + "</chain></chains>";
		// Any parse failure is printed instead of being rethrown.
		try {
			System.out.println(sContent);
			String sResult = parseChains2Script(sContent);
			System.out.println(sResult);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
