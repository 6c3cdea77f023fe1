/*
 * Turns uploaded master zip packages into visual templates, and moves widget instances between an
 * editable page form and stored template markup. Edit-mode content comes from
 * TagParseHelper.parseContent. Widget markup comes from replaceWidgetInstParameters, which puts
 * each instance's stored parameters into its widget's content; parseToTemplate and
 * refreshWidgetForTemplate wrap that output in TRS_Widget tags carrying the instance id. In the
 * visual HTML, instances are marked by placeholder divs of the form @!@--id--@!@.
 * synchronizeWidgetInstances deletes database rows for instances, and their parameters, that a
 * template no longer references.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.special.Special;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnzip;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.jazzlib.ZipEntry;
import com.calbedor.wcag2.HTMLUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WidgetServer implements IWidgetServer {

	private static Logger logger = Logger.getLogger(WidgetServer.class);

	/**
	 * Matches a div whose whole body is the placeholder @!@--id--@!@, and group 1 is the instance
	 * id; for example, <div class='x'>@!@--42--@!@</div> gives 42.
	 */
	private static Pattern m_oInstancePattern = Pattern
			.compile("(?im)<div[^>]*>@!@--(\\d+)--@!@</div>");

	/**
	 * Format pattern whose {0} is filled with one instance id; the backreference \1 requires the
	 * closing quote to match the opening one, and the lazy body stops at the first closing tag.
	 */
	private static String m_oInstanceInTemplate = "(?is)<TRS_Widget\\s+id=(['\"]){0}\\1\\s*>.*?</TRS_Widget>";

	/**
	 * Same shape as the format pattern above but for any numeric id: group 1 captures the quote
	 * and group 2 the id.
	 */
	private static Pattern m_oTRSWidgetPattern = Pattern
			.compile("(?is)<TRS_Widget\\s+id=(['\"])(\\d+)\\1\\s*>.*?</TRS_Widget>");

	private static Pattern m_oBackgroundImagePattern = Pattern
			.compile("(?im)(<[^>]*?url\\((?:'|\"|&quot;)?)[^>]*?\\/([A-Z]{1,2}\\d+\\.[^>]+?)((?:'|\"|&quot;)?\\)[^>]*?>)");

	IWidgetInstParameterMgr m_oWidgetInstParameterMgr;

	/**
	 * Both managers are looked up through DreamFactory once per server; the template manager is
	 * later used by refreshWidgetForTemplate to save.
	 */
	public WidgetServer() {
		m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr) DreamFactory
				.createObjectById("IWidgetInstParameterMgr");
		m_oTemplateMgr = (TemplateMgr) DreamFactory
				.createObjectById("TemplateMgr");
	}

	private TemplateMgr m_oTemplateMgr = null;

	/**
	 * Finds a template name not yet taken under the folder's root by appending _1, _2 and so on.
	 * For example, if index5 and index5_1 exist it returns index5_2. The suffix is always added to
	 * the original name, not to the last candidate.
	 */
	private String getNewTempName(String _sRealName, IPublishFolder _folder)
			throws WCMException {
		String sTempName = _sRealName;
		int k = 1;
		TemplateCacheMgr manager = (TemplateCacheMgr) DreamFactory
				.createObjectById("TemplateCacheMgr");
		while (manager.lookupByName(_folder.getRoot(), sTempName) != null) {
			sTempName = _sRealName + "_" + k;
			k++;
		}
		return sTempName;
	}

	/**
	 * Builds an unsaved template in the page folder. Master types 1, 2 and 3 get fixed base names
	 * and any other type keeps "template"; the folder id is appended before the name is made
	 * unique. Type 3 gives template type 2, and all other types give type 1.
	 */
	public Template createTemplateFromMaster(IPublishFolder _oPageFolder,
			Master _oMaster, int _nMasterType) throws WCMException {
		IMasterMgr currMasterMgr = (IMasterMgr) DreamFactory
				.createObjectById("IMasterMgr");

		String sTempName = "template";
		switch (_nMasterType) {
		case 1:
			sTempName = "首页基准模板";
			break;
		case 2:
			sTempName = "分类首页模板";
			break;
		case 3:
			sTempName = "文档页面模板";
			break;
		}
		Template template = Template.createNewInstance();
		template.setName(getNewTempName(sTempName + _oPageFolder.getId(),
				_oPageFolder.getFolder()));
		template.setFolder(_oPageFolder);
		template
				.setType(_nMasterType == 3 ? 2
						: 1);
		// The Visual flag is what createMasterFromTemplate checks before doing anything.
		template.setProperty("Visual", true);
		// The returned value is ignored, so a package with no .html entry leaves the template
		// without text.
		setTemplateContentFromMaster(template, _oMaster, _nMasterType);
		return template;
	}

	/**
	 * Unzips the master package into an unZip<main name> directory beside it and picks one HTML
	 * entry. It parses that entry into edit form and gives the extracted files to
	 * TemplateMgr.processContent. The unzip directory is deleted on every exit path, including
	 * failures.
	 */
	private Template setTemplateContentFromMaster(Template _template,
			Master oMaster, int _nFileType) throws WCMException {
		int nMasterId = oMaster.getId();
		String sMasterFileName = oMaster.getFileName();
		FilesMan filesMan = FilesMan.getFilesMan();
		String sFilePath = filesMan.mapFilePath(sMasterFileName,
				0);
		// A missing package file is reported with the master id and file name before anything is
		// unpacked.
		if (!CMyFile.fileExists(sFilePath + sMasterFileName)) {
			throw new WCMException(CMyString.format(I18NMessage.get(
					MasterMgr.class, "MasterMgr.label14",
					"指定的母板[Id={0}]的母板文件[{1}]不存在"), new String[] {
					CMyString.numberToStr(nMasterId), sMasterFileName }));
		}
		String sUnZipPath = sFilePath + "unZip"
				+ CMyFile.extractMainFileName(sMasterFileName)
				+ File.separatorChar;
		try {
			HashMap<String, String> hAllFiles = new HashMap<String, String>();
			CMyUnzip myUnzip = new CMyUnzip();
			myUnzip.setZipFile(sFilePath + sMasterFileName);
			myUnzip.unzip(sUnZipPath, true);
			Enumeration<ZipEntry> eItems = myUnzip.getItems();
			ZipEntry ze = null;
			String sAbsoluteFileName = null;
			String sFileNameOfMaster = null;
			String sCurrFileName = null;
			// Type 3 masters look for detail.html, and all other types look for index.html.
			String sFileFlag = _nFileType == 3 ? "detail.html"
					: "index.html";
			// First pass: records each file and remembers the latest HTML entry, stopping as soon
			// as the preferred file is seen. If that file never appears, the last HTML entry is
			// used. For example, entries a.html, index.html, b.html with type 1 select index.html.
			while (eItems.hasMoreElements()) {
				ze = (ZipEntry) eItems.nextElement();
				if (ze.isDirectory()) {
					continue;
				}
				sAbsoluteFileName = sUnZipPath
						+ (String) ze.getName().replace('/',
								File.separatorChar);
				sCurrFileName = CMyFile.extractFileName(sAbsoluteFileName);
				// Keys are lower-cased bare file names, so same-named files in different folders
				// overwrite each other and the later entry wins.
				hAllFiles.put(sCurrFileName.toLowerCase(), sAbsoluteFileName);
				if (sCurrFileName.toLowerCase().indexOf(".html") == -1)
					continue;
				sFileNameOfMaster = ze.getName();
				if (sCurrFileName.equalsIgnoreCase(sFileFlag))
					break;
			}
			// Second pass continues the same enumeration after the break, so files after the
			// chosen HTML are still collected for processContent.
			while (eItems.hasMoreElements()) {
				ze = (ZipEntry) eItems.nextElement();
				if (ze.isDirectory()) {
					continue;
				}
				sAbsoluteFileName = sUnZipPath
						+ (String) ze.getName().replace('/',
								File.separatorChar);
				sCurrFileName = CMyFile.extractFileName(sAbsoluteFileName);
				hAllFiles.put(sCurrFileName.toLowerCase(), sAbsoluteFileName);
			}

			// An archive without any HTML entry is cleaned up and yields null rather than an
			// exception.
			if (sFileNameOfMaster == null) {
				CMyFile.deleteDir(sUnZipPath);
				return null;
			}
			String sFile = sUnZipPath + sFileNameOfMaster;

			// The charset is detected from the file itself before reading, rather than assuming
			// one encoding.
			String sEncode = CharsetDetector.detect(sFile);

			String sFileContent = CMyFile.readFile(sFile, sEncode);
			if (logger.isDebugEnabled()) {
				logger.debug("获取的母板内容：\n" + sFileContent);
			}
			String sContent = TagParseHelper.parseContent(_template.getFolder(),
					sFileContent, "EDIT")[0];
			// Removes the # from opening and closing tags such as <#TRS...> and </#TRS...>,
			// leaving plain TRS tags.
			sContent = sContent.replaceAll("(?is)(</?)#(TRS)", "$1$2");
			_template.setText(sContent);
			if (logger.isDebugEnabled()) {
				logger.debug("母板解析后模板的内容：\n" + sContent);
			}
			TemplateMgr templateMgr = (TemplateMgr) DreamFactory
					.createObjectById("TemplateMgr");
			// Resolves references in the text against the unpacked files; this must run before the
			// directory is deleted below.
			templateMgr.processContent(_template, hAllFiles, true,
					1);
			if (logger.isDebugEnabled()) {
				logger.debug("模板处理完附件后的内容：\n" + _template.getText());
			}
			CMyFile.deleteDir(sUnZipPath);
			return _template;
		} catch (Exception e) {
			CMyFile.deleteDir(sUnZipPath);
			throw new WCMException(
					I18NMessage.get(MasterMgr.class, "MasterMgr.label15",
							"获取文件内容失败"), e);
		}
	}

	/**
	 * Converts raw template markup into edit form relative to the page element, using only the
	 * first entry of the parser's result array.
	 */
	public String parseToEditContent(IPublishElement _oPageElement,
			String _sTemplateContent) throws Exception {
		return TagParseHelper.parseContent(_oPageElement, _sTemplateContent,
				"EDIT")[0];
	}
	
	/**
	 * Same conversion, but the text is first passed through getTextWithImgFilter with the
	 * template's appendix path, so image references are resolved against that location.
	 */
	public String parseToEditContent(IPublishElement _oPageElement,
			Template _oTemplateForEdit) throws Exception {
		String sAppendixPath = FilesMan.getFilesMan().getTemplateAppendixPath(
				_oTemplateForEdit.getRootType(), _oTemplateForEdit.getRootId(),
				1, true);
		return TagParseHelper.parseContent(_oPageElement,
				_oTemplateForEdit.getTextWithImgFilter(sAppendixPath, true),
				"EDIT")[0];
	}

	/**
	 * Renders one instance with its parameters and then converts it to edit form; empty rendered
	 * content returns an empty string without parsing.
	 */
	public String parseToEditContent(IPublishElement pageElement,
			WidgetInstance widgetInstance) throws Exception {
		String sContent = this.replaceWidgetInstParameters(widgetInstance);		
		if (CMyString.isEmpty(sContent)) {
			return "";
		}
		return TagParseHelper.parseContent(pageElement, sContent,
				"EDIT")[0];
	}

	/**
	 * Substitutes the instance's stored parameter values into the widget content, with
	 * WidgetParameter.PARAMETER_FLAG marking the placeholders.
	 */
	public String replaceWidgetInstParameters(WidgetInstance widgetInstance)
			throws WCMException {
		Widget oWidget = (Widget) widgetInstance.getWidget();
		String sTemplateContent = oWidget.getWidgetcontent();

		Map parameters = this.m_oWidgetInstParameterMgr
				.getParameters(widgetInstance);

		// If the content opens with a tag containing trs-composite, a non-empty WSTYLEID gets
		// -composite appended; for example, blue becomes blue-composite. The new value is put into
		// the map returned by the parameter manager.
		Pattern pattern = Pattern.compile("(?is)^<[^>]*trs-composite[^>]*>");
		Matcher matcher = pattern.matcher(sTemplateContent);
		if (matcher.find()) {
			String sWStyleName = (String) parameters.get("WSTYLEID");
			if (!CMyString.isEmpty(sWStyleName)) {
				parameters.put("WSTYLEID", sWStyleName + "-composite");
			}
		}

		sTemplateContent = CMyString.parsePageVariables(sTemplateContent,
				parameters, WidgetParameter.PARAMETER_FLAG);
		return sTemplateContent;
	}

	/**
	 * Copies the text between matches unchanged and swaps each placeholder div for a TRS_Widget
	 * element holding the rendered instance. For example, a<div>@!@--7--@!@</div>b becomes
	 * a<TRS_Widget id='7'>...</TRS_Widget>b. nEndIndex marks the end of the last match, so the
	 * text after it is appended once.
	 */
	public String parseToTemplate(String sVisualHtml) throws WCMException {
		Matcher matcher = m_oInstancePattern.matcher(sVisualHtml);
		StringBuffer sbHtml = new StringBuffer(sVisualHtml.length());
		int nInstanceId = 0, nStartIndex = 0, nEndIndex = 0;
		while (matcher.find()) {
			nStartIndex = matcher.start();
			sbHtml.append(sVisualHtml.substring(nEndIndex, nStartIndex));
			nEndIndex = matcher.end();
			nInstanceId = Integer.parseInt(matcher.group(1));
			WidgetInstance widgetInstance = WidgetInstance
					.findById(nInstanceId);
			sbHtml.append("<TRS_Widget id='").append(nInstanceId).append("'>");
			sbHtml.append(replaceWidgetInstParameters(widgetInstance));
			sbHtml.append("</TRS_Widget>");
		}
		if (nEndIndex < sVisualHtml.length()) {
			sbHtml.append(sVisualHtml.substring(nEndIndex));
		}
		return formatBackgroundImage(sbHtml.toString());
	}

	private String formatBackgroundImage(String sVisualHtml) {
		return sVisualHtml;
	}

	/**
	 * Collects the instance ids still referenced by the template, from id=trs-widget-N attributes
	 * in the raw text and from each TRS_WIDGET tag's id attribute. It then deletes this template's
	 * parameters and instances whose ids are not in that list. Parameters go first because their
	 * delete selects instance ids from the instance table.
	 */
	public void synchronizeWidgetInstances(Template template) throws WCMException {
		// 同步可视化模板内的资源实例以及以下所有关联的资源实例
		TemplateParseMgr parseMgr = (TemplateParseMgr) DreamFactory
				.createObjectById("TemplateParseMgr");
		TagDocument doc = null;
		try {
			doc = parseMgr.parse(template);
		} catch (Exception e1) {
			throw new WCMException("同步可视化模板中的资源实例过程中，出现异常", e1);
		}
		StringBuffer sbWhere = new StringBuffer();
		StringBuffer sbIds = new StringBuffer();
		// 查找模板内的所有的资源实例
		String sText = template.getText();
		// The lazy digits must be followed by whitespace, so an id written directly before > or a
		// quote is not collected.
		Pattern m_oParseWidget = Pattern.compile("(?is)id=trs-widget-(\\d+?)\\s");
		Matcher widgetMatcher = m_oParseWidget.matcher(sText);
		while (widgetMatcher.find()) {
			sbWhere.append("?,");
			sbIds.append(Integer.parseInt(widgetMatcher.group(1).trim()))
					.append(",");
		}
		Iterator iterator = doc.findItems("TRS_WIDGET");
		while (iterator.hasNext()) {
			TagItem item = (TagItem) iterator.next();
			sbWhere.append("?,");
			sbIds.append(item.getIntAttribute("id", 0)).append(",");
		}
		// With no ids found, a single placeholder bound to 0 is used so the NOT IN list stays
		// non-empty and valid SQL.
		if (sbWhere.length() <= 0) {
			sbWhere.append("?,");
			sbIds.append("0,");
		}
		// Drops the trailing comma from both buffers; for example, ?,?, becomes ?,? and 12,15,
		// becomes 12,15.
		sbWhere.setLength(sbWhere.length() - 1);
		sbIds.setLength(sbIds.length() - 1);

		StringBuffer sbSQL = new StringBuffer();
		// 删除资源参数值
		sbSQL.append("delete from ").append("XWCMWIDGETINSTPARAMETER").append(
				" where WidgetInstId in ( select ").append("WidgetInstanceId")
				.append(" from ").append("XWCMWIDGETINSTANCE").append(
						" where templateid=?").append(")").append(
						" and WidgetInstId not in (").append(sbWhere).append(
						")");
		// The template id goes first because the templateid placeholder precedes the NOT IN
		// placeholders in both statements. For template 3 with ids 12,15 the bound values are
		// 3,12,15, and the same list serves both deletes.
		sbIds.insert(0, new StringBuilder().append(template.getId()).append(",")
				.toString());
		DBManager.getDBManager().sqlExecuteUpdate(
				new String[] { sbSQL.toString() },
				CMyString.splitToInt(sbIds.toString(), ","));

		// 删除资源实例
		sbSQL.setLength(0);
		sbSQL.append("delete from ").append("XWCMWIDGETINSTANCE").append(
				" where ").append("templateid").append("=? and ").append(
				"WIDGETINSTANCEID").append(" not in(").append(sbWhere).append(
				")");
		DBManager.getDBManager().sqlExecuteUpdate(
				new String[] { sbSQL.toString() },
				CMyString.splitToInt(sbIds.toString(), ","));
	}

	/**
	 * 在模版中插入专题的PAGESTYLE 标签
	 */
	public void insertStyleTag(Special special, Template template)
			throws WCMException, Exception {
		String content = template.getText();
		TagDocument tagDoc = TagDocumentReader.read(content);
		Iterator itr = tagDoc.findItems("TRS_PAGESTYLE");
		boolean hasFound = false;
		if (itr.hasNext()) {
			hasFound = true;
		}
		String sStyleName = special.getStyleName();
		// A missing style stops the method with an error naming the style, before the text is
		// touched.
		PageStyle style = PageStyle.findByName(sStyleName);
		if (style == null) {
			throw new WCMException("专题关联的风格不存在！[StyleName=" + sStyleName + "]");
		}
		String sAppendString = new StringBuilder().append("<TRS_PAGESTYLE")
				.append(" id=\"").append(style.getId()).append("\"").append(
						" name=\"").append(sStyleName).append("\"/>")
				.toString();
		// With no existing tag, the text is rebuilt from the content before pos[2], the first
		// HEAD's inner HTML, the new tag and the content from pos[3] on. If there is no HEAD, the
		// tag is put in front of the whole text.
		if (!hasFound) {
			final String[] HTML_POS = new String[] { "HEAD" };
			List tags = HTMLUtil.findTagOuterHTML(content, HTML_POS[0]);
			if (tags.size() > 0) {
				int[] pos = (int[]) tags.get(0);
				String innerHTML = HTMLUtil.getEleInnerHTML(content, pos);
				template
						.setText(new StringBuilder().append(
								content.substring(0, pos[2])).append(innerHTML)
								.append(sAppendString).append(
										content.substring(pos[3])).toString());
			} else {
				content = sAppendString + content;
				template.setText(content);
			}
		} else {
			// Each existing TRS_PAGESTYLE tag, whether self-closing or followed by an empty
			// closing tag, is replaced by the newly built one.
			content = content.replaceAll(
					"(?i)<TRS_PAGESTYLE [^>]*(?:/>|></TRS_PAGESTYLE>)",
					sAppendString);
			template.setText(content);
		}
		TemplateMgr oTemplateMgr = (TemplateMgr) DreamFactory
				.createObjectById("TemplateMgr");
		// The template is saved on both branches.
		oTemplateMgr.save(template, null, true, 2);
	}

	/**
	 * Re-renders one instance inside its template by replacing each TRS_Widget element with that
	 * id, then saves the template. It returns quietly when the template no longer exists.
	 */
	public void refreshWidgetForTemplate(WidgetInstance instance)
			throws WCMException {
		int nTemplateId = instance.getTemplateId();
		Template temp = Template.findById(nTemplateId);
		if (temp == null) {
			return;
		}
		String sText = temp.getText();
		// For example, instance 42 yields a pattern matching <TRS_Widget id='42'>...</TRS_Widget>
		// with either quote style.
		String sRegex = CMyString.format(m_oInstanceInTemplate,
				new int[] { instance.getId() });
		StringBuffer sbHtml = new StringBuffer(2000);
		sbHtml.append("<TRS_Widget id='").append(instance.getId()).append("'>");
		sbHtml.append(replaceWidgetInstParameters(instance));
		sbHtml.append("</TRS_Widget>");
		// the widget content is literal text, so '$' and '\' must not be read as group references
		temp.setText(sText.replaceAll(sRegex,
				Matcher.quoteReplacement(sbHtml.toString())));
		m_oTemplateMgr.save(temp, null, true,
				2);
	}

	public Master createMasterFromTemplate(Template template)
			throws WCMException {
		// Templates not marked Visual return null immediately.
		if (!template.getPropertyAsBoolean("Visual", false)) {
			return null;
		}
		String sVisualHtml = template.getText();
		Matcher matcher = m_oTRSWidgetPattern.matcher(sVisualHtml);
		StringBuffer sbHtml = new StringBuffer(sVisualHtml.length());
		int nInstanceId = 0, nStartIndex = 0, nEndIndex = 0;
		while (matcher.find()) {
			nStartIndex = matcher.start();
			sbHtml.append(sVisualHtml.substring(nEndIndex, nStartIndex));
			nEndIndex = matcher.end();
			// group 1 is the quote character, group 2 the instance id
			nInstanceId = Integer.parseInt(matcher.group(2));
			WidgetInstance widgetInstance = WidgetInstance
					.findById(nInstanceId);
			Widget widget = (Widget) widgetInstance.getWidget();
			// Each TRS_Widget element is rewritten as TRS_PreWidget; the widget name is escaped
			// for use as an attribute value, and the rendered instance content goes inside.
			sbHtml.append("<TRS_PreWidget");
			String sWidgetName = CMyString
					.filterForHTMLValue(widget.getWname());
			sbHtml.append(" name='").append(sWidgetName).append("'");
			Map parameters = m_oWidgetInstParameterMgr
					.getParameters(widgetInstance);
			for (Iterator iterator = parameters.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
			}
			sbHtml.append(replaceWidgetInstParameters(widgetInstance));
			sbHtml.append("</TRS_PreWidget>");
		}
		if (nEndIndex < sVisualHtml.length()) {
			sbHtml.append(sVisualHtml.substring(nEndIndex));
		}
		return null;
	}

	/**
	 * Prints the text of the template with id 53 between separator lines.
	 */
	public static void main(String[] args) {
		try {
			Template oTemplate = Template.findById(53);
			System.out.println("-----------------------");
			System.out.println(oTemplate.getText());
			System.out.println("-----------------------");
		} catch (WCMException e) {
			e.printStackTrace();
		}
	}

}
