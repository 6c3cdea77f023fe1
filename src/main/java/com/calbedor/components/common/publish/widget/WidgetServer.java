/*
 * Turns visual page templates into stored templates and keeps their widget instances in sync. A
 * template can be built from a master, and each widget instance's content is rendered by putting
 * its parameter values into the widget body. parseToTemplate swaps the visual placeholder divs for
 * TRS_Widget blocks and rewrites background-image URLs. synchronizeWidgetInstances then deletes
 * instances, and their parameters, that the template no longer references.
 * refreshWidgetForTemplate re-renders one instance in place and saves the template.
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
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcag2.HTMLUtil;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WidgetServer implements IWidgetServer
{

	/**
	 * log
	 */
	private static Logger logger = Logger.getLogger(WidgetServer.class);

	/**
	 * 匹配可视化模板中的资源实例
	 */
	private static Pattern m_oInstancePattern = Pattern.compile("(?im)<div[^>]*>@!@--(\\d+)--@!@</div>"); // 可视化页面中的资源实例通常是一个div

	/**
	 * 匹配可视化模板中已经存在的资源实例
	 */
	private static String m_oInstanceInTemplate = "(?is)<TRS_Widget\\s+id=(['\"]){0}\\1\\s*>.*?</TRS_Widget>";

	/**
	 * Group 1 is the tag text up to url( and an optional quote, group 2 is a file name after the
	 * last slash made of one or two letters, digits, a dot and an extension, and group 3 is the
	 * rest of the tag. Letters match in either case.
	 */
	private static Pattern m_oBackgroundImagePattern = Pattern
			.compile("(?im)(<[^>]*?url\\((?:'|\"|&quot;)?)[^>]*?\\/([A-Z]{1,2}\\d+\\.[^>]+?)((?:'|\"|&quot;)?\\)[^>]*?>)");

	IWidgetInstParameterMgr m_oWidgetInstParameterMgr;

	private TemplateMgr m_oTemplateMgr = null;

	public WidgetServer()
	{
		m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr) DreamFactory
				.createObjectById("IWidgetInstParameterMgr");

		m_oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
	}

	/**
	 * Appends _1, _2 and so on until no template of that name exists under the folder's root. For
	 * example, if name34 is taken it tries name34_1, then name34_2.
	 */
	private String getNewTempName(String sTempName,
			IPublishFolder publishFolder) throws WCMException
	{
		String sNewTempName = sTempName;
		int count = 1;
		TemplateCacheMgr templateCacheMgr = (TemplateCacheMgr) DreamFactory
				.createObjectById("TemplateCacheMgr");		
		while(templateCacheMgr.lookupByName(publishFolder.getRoot(),sNewTempName) != null)
		{
			sNewTempName = sTempName + "_" + count;
			count++;
		}
		return sNewTempName;
	}

	/**
	 * Returns null when the master has no content for the given type. Type 3 becomes stored
	 * template type 2 and every other type becomes 1. Types other than 1 to 3 keep the base name
	 * "template".
	 */
	public Template createTemplateFromMaster(IPublishFolder publishFolder,
			Master master, int iTempType) throws WCMException
	{
		IMasterMgr masterMgr = (IMasterMgr) DreamFactory.createObjectById("IMasterMgr");
		String sMasterContent = masterMgr.getMasterFileContent(master, iTempType);

		if (CMyString.isEmpty(sMasterContent))
		{
			return null;
		}

		Template temp = Template.createNewInstance();
		String sTempName = "template";
		switch (iTempType)
		{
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
		temp.setName(getNewTempName(sTempName + publishFolder.getId(), publishFolder
				.getFolder()));
		temp.setFolder(publishFolder);
		int tempType = (iTempType == 3) ? 2
				: 1;
		temp.setType(tempType);
		temp.setProperty("Visual", true);

		try
		{
			temp.setText(TagParseHelper.parseContent(publishFolder, sMasterContent,
					"EDIT")[0]); // [0]为解析后生成的内容，[1]为Eljava代码。
		} catch (Exception e)
		{
			logger.error("解析母版出现错误", e);
			// Parse failures are logged and wrapped, so callers only see WCMException.
			throw new WCMException("解析母版出现错误", e);
		}
		return temp;
	}

	public String parseToEditContent(IPublishElement ele, String sContent)
			throws Exception
	{
		return TagParseHelper.parseContent(ele, sContent, "EDIT")[0]; // [0]为解析后生成的内容，[1]为Eljava代码。
	}

	/**
	 * Loads the template text through the image filter, using the template's appendix path for its
	 * root, before parsing it in EDIT mode.
	 */
	public String parseToEditContent(IPublishElement ele, Template t) throws Exception
	{
		return TagParseHelper.parseContent(ele, t.getTextWithImgFilter(FilesMan
				.getFilesMan().getTemplateAppendixPath(t.getRootType(), t.getRootId(),
						1, true), true), "EDIT")[0]; // [0]为解析后生成的内容，[1]为Eljava代码。

	}

	public String parseToEditContent(IPublishElement ele, WidgetInstance widgetInst)
			throws Exception
	{
		String sContent = replaceWidgetInstParameters(widgetInst);
		// An instance with no rendered content yields an empty string without calling the parser.
		if (CMyString.isEmpty(sContent))
		{
			return "";
		}
		return TagParseHelper.parseContent(ele,sContent, "EDIT")[0]; // [0]为解析后生成的内容，[1]为Eljava代码。
	}


	/**
	 * Fills the widget's content with this instance's parameter values, using the variables marked
	 * by WidgetParameter.PARAMETER_FLAG.
	 */
	public String replaceWidgetInstParameters(WidgetInstance widgetInst)
			throws WCMException
	{
		return CMyString.parsePageVariables(widgetInst.getWidget().getWidgetcontent(),
				m_oWidgetInstParameterMgr.getParameters(widgetInst),
				WidgetParameter.PARAMETER_FLAG);
	}


	public String parseToTemplate(String sTemplateText) throws WCMException
	{
		Matcher matcher = m_oInstancePattern.matcher(sTemplateText);

		final StringBuffer buffer = new StringBuffer(sTemplateText.length());
		int iMatchIndex = 0;
		int iWidgetInstId = 0;
		int iCopyIndex = 0;
		// Copies the text between matches unchanged and replaces each placeholder with a
		// TRS_Widget block holding the rendered instance. iCopyIndex moves past the match before
		// the lookup, so a placeholder whose instance no longer exists is dropped from the output.
		while (matcher.find())
		{
			buffer.append(sTemplateText.substring(iCopyIndex, matcher.start()));
			iCopyIndex = matcher.end();
			iWidgetInstId = Integer.parseInt(matcher.group(1));

			WidgetInstance widgetInst = WidgetInstance.findById(iWidgetInstId);
			if (widgetInst == null)
			{
				continue;
			}

			buffer.append("<TRS_Widget id='").append(iWidgetInstId).append("'>");
			buffer.append(replaceWidgetInstParameters(widgetInst));
			buffer.append("</TRS_Widget>");
		}

		// Appends the text after the last match, or the whole input when nothing matched.
		if (iCopyIndex < sTemplateText.length())
		{
			buffer.append(sTemplateText.substring(iCopyIndex));
		}

		// 处理背景图片
		return formatBackgroundImage(buffer.toString());
	}

	/**
	 * 格式化已经关联背景图片的块
	 */
	private String formatBackgroundImage(String text)
	{
		// Keeps only the file name, e.g. url('/a/b/W0123.jpg') becomes url('<TRS_StyleImage
		// fileName="W0123.jpg"/>').
		Matcher matcher = m_oBackgroundImagePattern.matcher(text);
		return matcher
				.replaceAll("$1<TRS_StyleImage fileName=\"$2\"/>$3");
	}


	public void synchronizeWidgetInstances(Template template) throws WCMException
	{
		TemplateParseMgr tempParseMgr = (TemplateParseMgr) DreamFactory
				.createObjectById("TemplateParseMgr");
		TagDocument doc = null;
		try
		{
			doc = tempParseMgr.parse(template);
		} catch (Exception e)
		{
			throw new WCMException("同步可视化模板中的资源实例过程中，出现异常", e);
		}
		StringBuffer sb = new StringBuffer();
		StringBuffer pramStr = new StringBuffer();

		String templateStr = template.getText();

		// Collects instance ids both from raw id=trs-widget-N attributes in the text and from
		// TRS_WIDGET tags in the parsed document, with one ? placeholder per id.
		Pattern pa = Pattern.compile("(?is)id=trs-widget-(\\d+?)\\s");
		Matcher matcher = pa.matcher(templateStr);
		while (matcher.find())
		{
			sb.append("?,");
			pramStr.append(Integer.parseInt(matcher.group(1).trim())).append(",");
		}
		Iterator trsWidgets = doc.findItems("TRS_WIDGET");

		while (trsWidgets.hasNext())
		{
			sb.append("?,");
			TagItem tagWidget = (TagItem) trsWidgets.next();
			pramStr.append(tagWidget.getIntAttribute("id", 0)).append(",");
		}

		// When no ids were found, a single 0 is used so that not in (?) is still valid SQL.
		if (sb.length() <= 0)
		{
			sb.append("?,");
			pramStr.append("0,");
		}
		sb.setLength(sb.length() - 1);
		pramStr.setLength(pramStr.length() - 1);

		int ids[] = null;
		String ssql = "";

		// 将已经脱离引用关系的可视化模板资源实例参数删除
		ssql = "delete from XWCMWIDGETINSTPARAMETER where WidgetInstId in ( "
				+ "select WidgetInstanceId from XWCMWIDGETINSTANCE where templateid=?)"
				+ " and WidgetInstId not in (" + sb + ")";
		// The template id goes first because both statements bind templateid=? before the id list.
		// For template 12 with widgets 5 and 7, the values are 12,5,7 for placeholders ?,?.
		pramStr.insert(0, template.getId() + ",");
		ids = CMyString.splitToInt(pramStr.toString(), ",");
		// Parameters are deleted before instances, while the subquery can still find them through
		// XWCMWIDGETINSTANCE.
		DBManager.getDBManager().sqlExecuteUpdate(new String[]
		{ ssql }, ids);

		// 将已经脱离引用关系的可视化模板中的资源实例删除
		ssql = "delete from XWCMWIDGETINSTANCE where templateid=? and WIDGETINSTANCEID"
				+ " not in(" + sb + ")";
		ids = CMyString.splitToInt(pramStr.toString(), ",");
		DBManager.getDBManager().sqlExecuteUpdate(new String[]
		{ ssql }, ids);
	}

	public void insertStyleTag(Special special, Template template)
			throws WCMException, Exception
	{
		String sContent = template.getText();
		// 查询是否存在已经添加的TRS_PAGESTYLE标签
		Iterator iterator = TagDocumentReader.read(sContent).findItems(
				"TRS_PAGESTYLE");
		boolean bPageTagExists = false;
		// Any existing TRS_PAGESTYLE tag sends the method to the replace branch below.
		if (iterator.hasNext())
		{
			bPageTagExists = true;
		}
		// 不存在则插入
		// 从special取得styleName值
		String styleName = special.getStyleName();
		// 判断是否为正常的风格名称
		PageStyle pageStyle = PageStyle.findByName(styleName);
		// The style is checked before the text is touched, so an unknown style name leaves the
		// template unchanged.
		if (pageStyle == null)
		{
			throw new WCMException("专题关联的风格不存在！[" + "StyleName=" + styleName + "]");
		}
		// 生成TRS_PAGESTYLE标签
		String strTag = "<TRS_PAGESTYLE id=\""
				+ pageStyle.getId() + "\" name=\"" + styleName + "\"/>";
		if (bPageTagExists == false)
		{
			List divList = HTMLUtil.findTagOuterHTML(sContent, "HEAD");
			// Splices the tag after the first HEAD element's inner HTML, at the offsets HTMLUtil
			// returns at indices 2 and 3. Without a HEAD element, the tag is put in front of the
			// whole text.
			if (divList.size() > 0)
			{
				int outerRange[] = (int[]) divList.get(0);
				String sInnerHTML = HTMLUtil.getEleInnerHTML(sContent, outerRange);
				sContent = sContent.substring(0, outerRange[2]) + sInnerHTML
						+ strTag + sContent.substring(outerRange[3]);
				template.setText(sContent);
			} else
			{
				template.setText(strTag + sContent);
			}
		} else
		// 存在则替换
		{
			// Replaces every TRS_PAGESTYLE tag, whether self-closed or paired, with the new tag.
			template.setText(sContent.replaceAll(
					"(?i)<TRS_PAGESTYLE"
							+ " [^>]*(?:/>|></TRS_PAGESTYLE"
							+ ">)", strTag));
		}
		TemplateMgr templateMgr = (TemplateMgr) DreamFactory
				.createObjectById("TemplateMgr");
		templateMgr.save(template, null, true, 2);
	}
	
	/**
	 * Does nothing if the instance's template is gone. Otherwise it replaces the instance's
	 * existing TRS_Widget block with freshly rendered content and saves the template.
	 */
	public void refreshWidgetForTemplate(WidgetInstance widgetInst) throws WCMException{

		final Template temp = Template.findById(widgetInst.getTemplateId());
		if (temp == null)
			return;

		String sTemplateText = temp.getText();

		String sSearchWidgetInst = CMyString.format(m_oInstanceInTemplate,
				new int[]
				{ widgetInst.getId() });

		StringBuffer buffer = new StringBuffer(2000);
		buffer.append("<TRS_Widget id='").append(widgetInst.getId()).append("'>");
		buffer.append(replaceWidgetInstParameters(widgetInst));
		buffer.append("</TRS_Widget>");

		// quoteReplacement keeps any $ or \ in the widget content from being read as group
		// references.
		temp.setText(sTemplateText.replaceAll(sSearchWidgetInst, Matcher.quoteReplacement(buffer.toString())));

		m_oTemplateMgr.save(temp, null, true, 2);
	}

	public static void main(String args[])
	{
		Template td;
		try
		{
			td = Template.findById(53);
			System.out.println("-----------------------");
			System.out.println(td.getText());
			System.out.println("-----------------------");
		} catch (WCMException e)
		{
			e.printStackTrace();
		}

	}
}
