/*
 * Inserts placeholders for the four fixed parameters into a widget's markup wherever they are
 * missing, then writes the result back as the widget content. addFixedParamToWidget escapes every
 * "$" and runs replaceIfNeed once per placeholder. Each call finds anchor points with a lookbehind
 * regex and appends the placeholder after each match, and the escaping is undone at the end.
 * Because replaceIfNeed returns early when a placeholder is already present, running the processor
 * twice adds nothing more.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 固定参数处理器
 *
 */
public class WidgetFixedParamProcessor {

	/**
	 * 给WIDGET内容添加必要的固定参数标签，已经存在的标签不再添加.
	 * @param oWidget
	 * @throws WCMException
	 */
    public void addFixedParamToWidget(Widget oWidget) throws WCMException {
    	// A null widget is ignored rather than rejected.
    	if (oWidget == null) return;
    	
        // The pending, not-yet-saved content is preferred, so the placeholders go into edits in
        // progress. The saved content is used only when nothing new is set.
        String sContent = oWidget.getNewPropertyAsString("WIDGETCONTENT");
        if (CMyString.isEmpty(sContent)){
        	sContent = oWidget.getWidgetcontent();
        }
        // Empty content leaves the widget untouched, and setWidgetcontent is not called.
        if (CMyString.isEmpty(sContent)) return;
        
        //$ --> \$
        sContent = CMyString.replaceStr(sContent, "$", "\\$");
        //资源风格
        sContent = replaceIfNeed(sContent, 
        		"$[WSTYLEID]", "\\$\\[WSTYLEID\\]", "(?<=trs\\-res\\b).*?(?=(\"|\\b\\w+\\s*\\=|>))");
        sContent = replaceIfNeed(sContent, 
        		"$[CSTYLEID]", "\\$\\[CSTYLEID\\]", "(?<=p_w_body_bg\\b).*?(?=(\"|\\b\\w+\\s*\\=|>))");
        //资源头部显示
        sContent = replaceIfNeed(sContent, 
        		"$[HEADDISPLAY]", "headdisplay-\\$\\[HEADDISPLAY\\]", "(?<=p_w_head\\b).*?(?=(\"|\\b\\w+\\s*\\=|>))");
        //资源内容背景
        sContent = replaceIfNeed(sContent, 
        		"$[BACKGROUND]", "\\$\\[BACKGROUND\\]", "(?<=p_w_content(\"|\\b)).*?style\\s*\\=\\s*\"?.*?(?=(\"|>|\\b\\w+\\s*))");
        
        //\$ --> $
        sContent = CMyString.replaceStr(sContent, "\\$", "$");
        
        // The content is reset even when no placeholder was added.
        oWidget.setWidgetcontent(sContent);
    }
    
    /**
     * 如果sContent中已含有SqlTag，则原样返回；否则在与sPattern匹配的内容后面添加相应的标签.
     * <br>
     * 注意，Matcher.appendReplacement的替换内容中，"$"表示正则表达式匹配的第几个子串，
     * 因此内容中的"$"需事先转义。
     * @param sContent
     * @param SqlTag
     * @param SqlTagReg
     * @param sPattern
     * @return
     * @throws WCMException
     */
    private String replaceIfNeed(String sContent, String SqlTag, String SqlTagReg, String sPattern) throws WCMException {
        // A placeholder already present anywhere in the content means this step adds nothing,
        // which keeps repeated runs from stacking copies.
        if (sContent.indexOf(SqlTag) != -1) {
            return sContent;
        }
        Pattern oPattern = Pattern.compile(sPattern);
        Matcher oMatcher = oPattern.matcher(sContent);
        StringBuffer sBuffer = new StringBuffer();
        
        while (oMatcher.find()) {
            // quoteReplacement keeps the matched text literal, while SqlTagReg goes through
            // replacement parsing, so its backslash escapes yield a plain "$[NAME]". For example,
            // `<div class="trs-res">` gives an empty match right after trs-res, and it becomes
            // `<div class="trs-res $[WSTYLEID] ">`.
            oMatcher.appendReplacement(sBuffer, Matcher.quoteReplacement(oMatcher.group()) + " " + SqlTagReg + " ");
        }
        oMatcher.appendTail(sBuffer);
        
        //如果内容背景没有法替换，且没有设置，则直接添加在<div class="p_w_content"> 中
        if ("\\$\\[BACKGROUND\\]".equals(SqlTagReg) && sBuffer.indexOf(SqlTag) <= -1) {
        	oPattern = Pattern.compile("class\\s*=\\s*[\"']?\\bp_w_content\\b[^>].*?(?=>)");
        	oMatcher = oPattern.matcher(sContent);
            sBuffer = new StringBuffer();
        	while (oMatcher.find()) {
            	oMatcher.appendReplacement(sBuffer, Matcher.quoteReplacement(oMatcher.group()) + " style = \"" + SqlTagReg+ "\"");
            }
            oMatcher.appendTail(sBuffer);
            return sBuffer.toString();
        }
        
        return sBuffer.toString();
    }
}
