/*
 * Searches and rewrites the text of all stored templates with regular expressions built around a
 * field keyword. findUseKeyWordTemplateCode tries each tag/attribute pair in pDstTagInfos through
 * findTemplateByTagAttr. That method scans a template list loaded once into a static field and
 * returns excerpts around each match. repalceKeyWordInAllTemplates opens a fresh list instead and
 * replaces the keyword inside any TRS_ tag. It locks and saves each changed template through
 * TemplateMgr and returns a log of old and new text.
 */
package com.calbedor.gov.tools;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateUtil
{
	//<TRS_XXXX Field = 'ID,TITLE' Order='ID desc' Where='CCTYPE=inquiry and LEADERID=?'
	//					SELECT='Count(*)'><TRS_FIELD Name=Leader_Title /></TRS_XXXX>
	public static String[][] pDstTagInfos= {
		{"TRS_ViewData","Field"},{"TRS_ViewDatas","Where"},{"TRS_ViewDatas","Order"},{"TRS_ViewDatas","Select"},
		{"TRS_Documents","Where"},{"TRS_Documents","Order"},{"TRS_Documents","Select"},
		{"TRS_CONDITION", "CONDITION"},
		{"TRS_ROLLDOCUMENTS", "WHERE"},{"TRS_ROLLDOCUMENTS", "SELECT"}
	};
	
	public static String findUseKeyWordTemplateCode(String[] _pFieldNames)
			throws Exception
	{
		if(_pFieldNames == null || _pFieldNames.length == 0) return "没有定义要查找的字段";
		StringBuffer sbResult = new StringBuffer(_pFieldNames.length*1000);
		for(String sFieldName:_pFieldNames)
		{
			boolean bFieldInUse = false;
			for(String[] pCurrTagInfo:pDstTagInfos)
			{
				String sTagName = pCurrTagInfo[0];
				String sAttrName = pCurrTagInfo[1];
				// Null means no template matched this pair; a field is reported unused only when
				// every pair returns null.
				String sResult = findTemplateByTagAttr(sTagName, sAttrName, sFieldName);
				if(sResult == null) continue;
				
				bFieldInUse = true;
				sbResult.append("The Field[" + sFieldName + "] in use by " + sTagName + "."+sAttrName+"!\n The template code:\n");
				sbResult.append(sResult);
			}
			if(!bFieldInUse) sbResult.append("The Field[" + sFieldName + "] not use!\n");
		}
		return sbResult.toString();
	}

	public static String repalceKeyWordInAllTemplates(String[] _pSrcFieldNames,String[] _pDstFieldNames)
			throws Exception
	{
		if(_pSrcFieldNames == null || _pSrcFieldNames.length == 0) return "没有定义被替换的字段";
		if(_pDstFieldNames == null || _pDstFieldNames.length == 0) return "没有定义新的字段";
		if(_pSrcFieldNames.length != _pDstFieldNames.length) return "字段不能一一映射";
		
		// Pairs source and target names by index into rows of {old, new}.
		String[][] pReplaceKeywords = new String[_pSrcFieldNames.length][2];
		for(int i=0;i<_pDstFieldNames.length;i++)
		{
			pReplaceKeywords[i][0] = _pSrcFieldNames[i];
			pReplaceKeywords[i][1] = _pDstFieldNames[i];
		}
		return repalceKeyWordInAllTemplates(pReplaceKeywords);
	}
	
	public static String repalceKeyWordInAllTemplates(String[][] _pReplaceKeywords)
			throws Exception
	{
		if(_pReplaceKeywords == null || _pReplaceKeywords.length == 0) return "没有定义要替换的字段";
		// Only the first row's length is checked here.
		if(_pReplaceKeywords[0].length != 2) return "被替换的字段和替换的字段不一致";
		
		TemplateMgr oTemplateMgr = (TemplateMgr)DreamFactory
				.createObjectById("TemplateMgr");
		User oCurrUser = ContextHelper.getLoginUser();
		// A fresh list is opened rather than the cached m_oAllTemplates used by the search
		// methods.
		Templates templates = Templates.openWCMObjs(null, null);
		StringBuffer sbResult = new StringBuffer(templates.size()*200);

		sbResult.append("<!-- Replate the keyword in [" + templates.size() + "] templats.... -->\n");
		int nSize = templates.size();
		for (int i = 0; i < nSize; i++)
		{
			Template template = (Template) templates.getAt(i);
			if (template == null) continue;
			
			String sTemplateContent = template.getText();
			boolean bNeedUpdateTemplate = false;
			StringBuffer sbResultInTemplate = new StringBuffer(sTemplateContent.length()+300);
			
			for(String[] pReplaceKeyword:_pReplaceKeywords)
			{
				String sOldKeyword = pReplaceKeyword[0];
				String sNewKeyword = pReplaceKeyword[1];
				// Greedy [^>]* backtracks to the last whole-word keyword inside one TRS_ tag; e.g.
				// keyword TITLE in <TRS_ViewData Field='ID,TITLE'> matches "<TRS_ViewData
				// Field='ID,TITLE". The keyword is inserted unescaped, so regex metacharacters in
				// it act as regex syntax.
				String sRegex = "(?i)(<(TRS_[\\w]+)[^>]*)(\\b" + sOldKeyword
						+ "\\b)";
				Pattern pattern = Pattern.compile(sRegex);
				sbResultInTemplate.append("\n<!-- Find in  [" + template
						+ "] by reg[" + sRegex + "] -->\n");
				boolean bFind = false;
				
				Matcher matcher = pattern.matcher(sTemplateContent);
				StringBuffer sbTemplate = new StringBuffer(sTemplateContent.length());
				while(matcher.find())
				{
					bFind = true;
					//找到一个后，进行替换
					String sOldValue = matcher.group(0);
					// Replaces every whole-word occurrence in the matched span; the new keyword is
					// a replaceAll replacement, so a '$' or '\' in it is read as a group reference
					// or escape.
					String sNewValue = sOldValue.replaceAll("(?i)\\b" + sOldKeyword + "\\b", sNewKeyword);
					// Quoting keeps any '$' or '\' already in sNewValue literal when it is
					// appended.
					matcher.appendReplacement(sbTemplate, Matcher.quoteReplacement(sNewValue));
					
					//保存替换过信息
					sbResultInTemplate.append("\n<!-- Replace Begin in  ["+ template + "] -->\n");
					sbResultInTemplate.append(sOldValue);
					sbResultInTemplate.append("\n<!-- 我是新老的分隔符  -->\n");
					sbResultInTemplate.append(sNewValue);
					sbResultInTemplate.append("\n<!-- Replace End in  ["+ template + "] -->\n");
				}
				// Each keyword pair works on the output of the previous pair, so later pairs see
				// earlier replacements; with no match the text is left as it was.
				if(bFind)
				{
					bNeedUpdateTemplate = true;
					//添加模板的后续内容
					matcher.appendTail(sbTemplate);
					//更新当前的模板为替换过的内容
					sTemplateContent = sbTemplate.toString();
				}
			}
			if(bNeedUpdateTemplate)
			{//模板发生了变化，需要保存到数据库中
				//保存被替换过的信息
				sbResult.append(sbResultInTemplate);
				//保存模板
				template.validCanEditAndLock(oCurrUser);
				template.setText(sTemplateContent);
				oTemplateMgr.save(template, null, false, 2);
			}
		}
		return sbResult.toString();
	}
	
	private static Templates m_oAllTemplates = null;
	/**
	 * Loaded once under the class lock and reused by every later search; nothing resets the field,
	 * so templates changed later are not seen here.
	 */
	private static Templates findAllTemplates() throws Exception
	{
		if(m_oAllTemplates != null) return m_oAllTemplates;
		
		synchronized (TemplateUtil.class)
		{
			if(m_oAllTemplates != null) return m_oAllTemplates;
			Templates templates = Templates.openWCMObjs(null, null);
			templates.setPageSize(1000);
			templates.setMaxBufferSize(templates.size() + 100);
			m_oAllTemplates = templates;
			return m_oAllTemplates;
		}
	}

	public static String findTemplateByTagAttr(String _sTagName,String _sAttrName,String _sKeyWord)
			throws Exception
	{
		// The attribute must follow a non-word character. The keyword may come right after it or
		// after a run of word characters, commas, spaces, underscores or '|'. In Field='ID,TITLE',
		// "='" is skipped, "ID," is consumed and TITLE matches. A '=' before the keyword, as in
		// DOCID=5, breaks that run.
		String sRegex = "(?i)<" + _sTagName + "[^>]*[\\W]+" + _sAttrName + "[\\W]+"
				+ "(\\b" + _sKeyWord + "\\b|[\\w|,| |_]+\\b" + _sKeyWord + "\\b)";
		System.out.println("Find the keyword[" + _sKeyWord + "] in Tag["
				+ _sTagName + "].Attr[" + _sAttrName + "] in templats use reg["
				+ sRegex + "]......");
		Pattern pattern = Pattern.compile(sRegex);
		// Each excerpt shows up to 200 characters on each side of a match, clamped to the text
		// bounds below.
		int nOffsetLen = 200;
		int nTemplateCount = 0;
		Templates templates = findAllTemplates();
		StringBuffer sbResult = new StringBuffer(templates.size()*200);

		sbResult.append("<!-- Find the keyword[" + _sKeyWord + "] in Tag["
				+ _sTagName + "].Attr[" + _sAttrName
				+ "] in templates...... -->\n");
		sbResult.append("<!-- Regex=[ " + sRegex + " ] -->\n");
		int nSize = templates.size();
		for (int i = 0; i < nSize; i++)
		{
			Template template = (Template) templates.getAt(i);
			if (template == null) continue;
			
			String sTemplateText = template.getText();
			Matcher matcher = pattern.matcher(sTemplateText);
			// Prints the header once per template and, once cleared, marks that the template
			// matched.
			boolean bFirstFind = true;
			while(matcher.find())
			{
				if(bFirstFind)
				{
					sbResult.append("<!-- Find the keyword[" + _sKeyWord
							+ "] in Tag[" + _sTagName + "].Attr[" + _sAttrName
							+ "] in the template[" + template + "] -->\n");
					sbResult.append("<!-- --------------" + template + " Begin Find Special----------------- -->\n");
					bFirstFind = false;
				}

				//找到错误显示其前后部分
				int nStartIndex = matcher.start() - nOffsetLen;
				if(nStartIndex < 0) nStartIndex = 0;
				int nEndIndex = matcher.end() + nOffsetLen;
				if(nEndIndex > sTemplateText.length()) nEndIndex = sTemplateText.length();

				sbResult.append("\n");
				sbResult.append(sTemplateText.substring(nStartIndex, nEndIndex));
				sbResult.append("\n");
			}
			if(!bFirstFind)
			{//find it
				sbResult.append("<!-- --------------" + template + " End Find Special----------------- -->\n");
				nTemplateCount ++;
			}
		}
		sbResult.append("<!-- Find the [" + nTemplateCount + "] Templates! -->\n");
		System.out.println("Find the keyword[" + _sKeyWord +"] in Tag["+_sTagName+"].Attr["+_sAttrName+"] in templats use reg["+sRegex+"] END!");
		// Null, not an empty report, tells findUseKeyWordTemplateCode that no template matched.
		if(nTemplateCount == 0) return null;
		return sbResult.toString();
	}

	/**
	 * Counts only '\n' characters; "\r\n" counts once.
	 */
	public static int caculateWrapCount(String _sSrc)
	{
		int nCount = 0;
		int nLength = _sSrc.length();
		for(int i=0;i <nLength;i++)
		{
			if(_sSrc.charAt(i) == '\n') nCount++;
		}
		return nCount;
	}
}
