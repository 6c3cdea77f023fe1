/*
 * Export and import hook for templates marked VISUAL. On export it writes each widget instance of
 * the template, with that instance's parameters, into the XML tree. On import it recreates those
 * instances under the imported template and rewrites the instance ids in the template text.
 * doImport builds an old-id to new-id map while it clones and saves each instance, and
 * replaceWidgetInstId then applies that map to every trs_widget tag it finds. Templates without
 * the VISUAL property are left untouched in both directions.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.widget.IWidgetInstParameterMgr;
import com.calbedor.components.common.publish.widget.IWidgetInstanceMgr;
import com.calbedor.components.common.publish.widget.WidgetInstParameter;
import com.calbedor.components.common.publish.widget.WidgetInstParameters;
import com.calbedor.components.common.publish.widget.WidgetInstance;
import com.calbedor.components.common.publish.widget.WidgetInstances;
import com.calbedor.components.wcm.content.service.portervisitors.IPorterVisitor;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 对可视化模板中包含的资源实例（挂件实例对象WidgetInstance）信息实现导入和导出处理，
 * 导出时同时导出资源实例的挂件参数信息（WidgetInstParameter）。
 *
 *
 */

public class VisualTemplatePorterVistor implements IPorterVisitor {
	private static Logger logger = Logger
			.getLogger(VisualTemplatePorterVistor.class);
	/**
	 * Both managers are looked up by id through DreamFactory when each visitor is constructed.
	 */
	private IWidgetInstanceMgr m_oWidgetInstanceMgr = (IWidgetInstanceMgr) DreamFactory.createObjectById("IWidgetInstanceMgr");
	private IWidgetInstParameterMgr m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr) DreamFactory.createObjectById("IWidgetInstParameterMgr");

	/**
	 * 导入过程中关于资源实例的id变换的映射信息。 key=原id的字符串形式 value=新id的字符串形式
	 */
	private Map m_oInstanceIdMapping;

	/**
	 * 用于匹配模板内容中模板实例标识的pattern，共有三个分组。
	 *<pre>
	<br>第一部分：标签开始及中间属性部分，如<trs_widget def="22" style="width:100px;" 
	<br>第二部分：id属性值，不包含引号
	<br>第三部分：id属性值之后的标签剩余部分
	 *</pre>
	 */
	private static Pattern m_oInstancePattern = Pattern
			.compile("(?im)(<trs_widget[^>]+)id=[\"'](\\d+)[\"']([^>]*>)");

	/**
	 * oParams must be an Object[] whose first item is the BaseObjToXmlConverter and whose second
	 * is the parent Element; anything else fails with a ClassCastException. Non-templates and
	 * non-visual templates return before either item is read.
	 */
	public void doExport(BaseObj oBaseObj, Object oParams) throws Exception {
		logger.debug("开始处理模板的Porter");
		// 目前针对模板
		if (!(oBaseObj instanceof Template)) {
			return;

		}
		Template oTem = (Template) oBaseObj;
		if (!oTem.getPropertyAsBoolean("VISUAL", false)) {
			// 现在只处理可视化模板
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("已经识别为可视化模板" + oTem);
		}
		ObjToXmlConverter oXmlor = new ObjToXmlConverter();
		Object[] args = (Object[]) oParams;
		BaseObjToXmlConverter oBaseXmlor = (BaseObjToXmlConverter) args[0];
		Element e = (Element) args[1];
		WidgetInstances oInstances = m_oWidgetInstanceMgr
				.getWidgetInstances(oTem);
		// The XWCMWIDGETINSTANCES element is added even when the template has no instances, in
		// which case it stays empty.
		Element eChild = e.addElement("XWCMWIDGETINSTANCES");
		int nSize = oInstances.size();
		for (int i = 0; i < nSize; i++) {
			WidgetInstance oInst = (WidgetInstance) oInstances.getAt(i);
			if (oInst != null) {
				// Each non-null instance is serialised with ObjToXmlConverter. Its parameters,
				// fetched with a null filter, are appended inside that instance element by the
				// base converter, so on import they appear as the instance node's children.
				Element eWidgetInst = oXmlor.toXmlElement(oInst);
				eChild.add(eWidgetInst);
				// 对单个挂件对象进行导出，查询条件为null,导出了定义属性设置和页面实例属性设置
				WidgetInstParameters params = m_oWidgetInstParameterMgr
						.getWidgetInstParameters(oInst, null);
				oBaseXmlor.addChildElements(eWidgetInst, new Element[] { oBaseXmlor
						.toXmlElement(params, null) });
			}
		}
	}

	/**
	 * @param oParams
	 *            XmlObject[]
	 */
	public void doImport(BaseObj oBaseObj, XmlObject oXmlObj, Object oParams)
			throws Exception {
		logger.debug("into template doimport...");
		// Unlike doExport, this casts without an instanceof check, so it relies on the visitor
		// being registered only for Template, as registerTargetClassName declares.
		Template oTemp = (Template) oBaseObj;
		if (!oTemp.getPropertyAsBoolean("VISUAL", false)) {
			// 现在只处理可视化模板
			return;
		}
		XmlObject[] templates = (XmlObject[]) oParams;
		boolean bFound = false;
		XmlObject oCurrentNode = null;
		// Searches the imported XML templates for one that isEquals this template and stops at the
		// first hit.
		for (int i = 0; i < templates.length; i++) {
			oCurrentNode = templates[i];
			if (isEquals(oTemp, (Template) oCurrentNode.getCurrentObj())) {
				bFound = true;
				break;
			}
		}
		// bFound is needed because after a full miss oCurrentNode still points at the last node.
		if (!bFound || oCurrentNode == null) {
			return;
		}
		// 获取旧的资源实例信息
		XmlObject[] instNodes = oCurrentNode.getChild("XWCMWIDGETINSTANCES");
		int nSize = instNodes.length;
		// With no instances, nothing is saved and the template keeps its id and text.
		if (nSize <= 0) {
			return;
		}

		// 模板尚无ID时为其分配新的ID
		if (oTemp.getId() == 0) {
			// A new template gets its id before instances are saved, because saveNewWidgetInstance
			// copies oTemp.getId() into each instance.
			oTemp.setNextId();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("开始可视化模板的导入处理...");
		}
		// 开始导入资源实例部分的处理
		// 处理过程中id变换映射信息。
		m_oInstanceIdMapping = new HashMap();
		WidgetInstance oTempInst = null;
		// 本次导入的id和新生成的id
		String sOldId = null;
		String sNewId = null;
		for (int i = 0; i < nSize; i++) {
			XmlObject oWidgetInstNode = instNodes[i];
			oTempInst = (WidgetInstance) oWidgetInstNode.getCurrentObj();
			// The old id is read before saving and the returned copy carries the new id; for
			// example, exported instance 5 saved as 17 maps "5" to "17". The ids are kept as
			// strings because the regex yields them as text.
			sOldId = String.valueOf(oTempInst.getId());
			oTempInst = saveNewWidgetInstance(oTemp, oTempInst);
			sNewId = String.valueOf(oTempInst.getId());
			m_oInstanceIdMapping.put(sOldId, sNewId);
			// 保存该实例导出的参数, 挂在新的实例ID下
			XmlObject[] paramNodes = oWidgetInstNode.getChild("XWCMWIDGETINSTPARAMETERS");
			// Parameters are attached to the new instance, not the exported one, and a missing
			// parameter node list is tolerated.
			for (int j = 0; paramNodes != null && j < paramNodes.length; j++) {
				saveWidgetInstParameters(oTempInst, (WidgetInstParameter) paramNodes[j].getCurrentObj());
			}
		}// 此时已经得到了导入前的实例id与新生成的实例id之间的映射
		if (logger.isDebugEnabled()) {
			logger.debug("记录的资源实例id映射关系为:");
			logger.debug(m_oInstanceIdMapping);
		}
		// 模板的内容部分需要进行映射替换处理。

		oTemp.setText(replaceWidgetInstId(oTemp.getText(), m_oInstanceIdMapping));
	}

	/**
	 * 检查两个模板是否相等。相等的条件为：<br>
	 * 1、id相等<br>
	 * 2、name、folderid、foldertype相等<br>
	 *
	 * @param oTemplate1
	 *            Template
	 * @param oTemplate2
	 *            Template
	 * @return boolean 返回true则表示oTemplate1和oTemplate2指向同一模板。
	 */
	private boolean isEquals(Template oTemplate1, Template oTemplate2) {
		// Two templates match if they are the same object, share an id, or share name, folder id
		// and folder type. The id test comes first, so templates with equal ids match even when
		// their names differ.
		if (oTemplate1 == oTemplate2) {
			return true;
		}

		if (oTemplate1.getId() == oTemplate2.getId()) {
			return true;
		}

		if (oTemplate1.getName().equals(oTemplate2.getName())
				&& oTemplate1.getFolderId() == oTemplate2.getFolderId()
				&& oTemplate1.getFolderType() == oTemplate2.getFolderType()) {
			return true;
		}

		return false;
	}

	/**
	 * 保存新的资源实例信息
	 *
	 * @param oTem
	 * @param oWidget
	 * @return
	 * @throws WCMException
	 */
	private WidgetInstance saveNewWidgetInstance(Template oTem,
			WidgetInstance oWidget) throws WCMException {
		// The instance is cloned through the manager, and only the copy's template id is changed
		// before it is saved as the login user.
		WidgetInstance copy = m_oWidgetInstanceMgr.clone(oWidget);
		copy.setTemplateId(oTem.getId());
		copy.save(ContextHelper.getLoginUser());
		return copy;
	}

	/**
	 * 保存资源实例的属性信息
	 *
	 * @throws WCMException
	 */
	private WidgetInstParameter saveWidgetInstParameters(
			WidgetInstance oWidget, WidgetInstParameter oAtt)
			throws WCMException {
		// 克隆实例时已经保存了同名参数的, 只修改其值, 以免同名参数重复
		WCMFilter oFilter = new WCMFilter(null, "ParamName=?", null);
		// The lookup is scoped to the new instance and the parameter name; only the first match is
		// updated, and only its value changes.
		oFilter.addSearchValues(oAtt.getParamName());
		WidgetInstParameters oSavedParams = m_oWidgetInstParameterMgr
				.getWidgetInstParameters(oWidget, oFilter);
		WidgetInstParameter oSaved = oSavedParams.isEmpty() ? null
				: (WidgetInstParameter) oSavedParams.getAt(0);
		if (oSaved != null) {
			oSaved.setParamValue(oAtt.getParamValue());
			oSaved.save(ContextHelper.getLoginUser());
			return oSaved;
		}
		// Without a match, the exported parameter object itself is rebound to the new instance id
		// and saved.
		oAtt.setWidgetInstId(oWidget.getId());
		oAtt.save(ContextHelper.getLoginUser());
		return oAtt;
	}

	/**
	 * 对模板内容中的可视化资源实例id进行新实例id替换。<br>
	 * 这里传入的map中的key值为导入前的各个可视化资源实例的id，而value中的值则是其与之一一相对的新的id。
	 * 这里是从旧的模板实例id到新的id的一个映射。
	 *
	 * @param sTmplage
	 *            String 要进行可视化资源实例内容部分id的替换的原内容
	 * @param m_oInstanceIdMapping
	 *            Map key=一个原可视化实例的id，value=该原实例id对应的新的可视化实例id值
	 * @return String 返回替换完成后的新内容
	 */
	private String replaceWidgetInstId(String sTmplage, Map m_oInstanceIdMapping) {
		StringBuffer sbResult = null;
		// Null or empty text comes back as an empty string.
		if (CMyString.isEmpty(sTmplage)) {
			return "";
		}

		// 不然可以开始替换操作
		sbResult = new StringBuffer(sTmplage.length());

		Matcher oM = m_oInstancePattern.matcher(sTmplage);
		int bValidOld = 0;
		int nBegin = 0;
		String sOldId = null;
		// Each match is rebuilt from its groups, with the id taken from the map and always written
		// in double quotes; text between matches is copied unchanged. Example: <trs_widget
		// def="22" id='5' style="a"> with 5 mapped to 17 becomes <trs_widget def="22" id="17"
		// style="a">.
		while (oM.find()) {
			// 找到一个匹配(于id='XXX'模式)
			// 先复制匹配之前的内容
			sbResult.append(sTmplage.substring(nBegin, oM.start()));
			// 重置了nBegin值，下一次再进行匹配时进行结束处的复制即可。
			nBegin = oM.end();
			// 组1的内容
			sbResult.append(oM.group(1));

			sOldId = oM.group(2);
			sbResult.append("id=\"").append(
					(String) m_oInstanceIdMapping.get(sOldId)).append("\"");

			sbResult.append(oM.group(3));
		}

		// Text after the last match, or the whole text when nothing matched, is appended here.
		if (nBegin < sTmplage.length()) {
			sbResult.append(sTmplage.substring(nBegin));
		}
		return sbResult.toString();
	}

	/**
	 * Limits this visitor to Template objects; the unchecked cast in doImport depends on it.
	 */
	public String[] registerTargetClassName() {
		return new String[] { Template.class.getName() };
	}

}
