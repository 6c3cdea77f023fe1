/*
 * Copies a page tree to a target directory, rewriting .jsp, .htm and .html files so that text
 * marked with WCMAnt attributes is replaced by strings from a <lang>.properties file, while other
 * files are copied unchanged. The constructor loads the existing properties into m_htTranslates.
 * localize or localizeNew then walks the configured directories and runs each page through
 * blockTrans, attrTrans, scriptLocalize and linkLocalize, in that order. Each of these looks
 * strings up through getTranslate. In record mode getTranslate also collects every ID with its
 * page text in list and m_tmpTranParams, and the sorted entries are written at the end to
 * <lang>.properties.tmp. The writer must be opened before any page is processed, since opening it
 * is what creates m_tmpTranParams.
 */
package com.calbedor.tools;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用于处理本地化标签并动态生成国际化属性文件。
 * <br>
 * <br>
 * 页面源文件在标签属性中指明国际化标识，被认可的有如下两种：<br>
 * <ol>
 * <li>在标签中增加<i>WCMAnt:param</i>属性来描述属性ID，标签内容将被相应的国际化字符串替换，如：
 * <code>&lt;span&nbsp;<B>WCMAnt:param="NoModule"</B>&gt;当前文档版本不支持此功能模块&lt;/span&gt;</code></li>
 * <li>增加一些带前缀的属性来描述属性ID相应的国际化字符串，如：
 * <code>&lt;span&nbsp;<B>WCMAnt:paramattr="align:Align"</B>&gt;&lt;/span&gt;</code><br>
 * 其中<i>paramattr</i>是固定前缀，后面紧跟一个属性名，该属性名可以在该标签中真实存在也可以不存在，<i>":"</i>后面的是属性ID</li>
 * </ol>
 * 另外，script和link标签的<i>WCMAnt:locale</i>属性中的<i>$locale$</i>会被替换为语言标识，并作为src或href输出。
 */
public class Localizer2 {

    /**
     * 匹配带有<i>WCMAnt:param</i>属性的块标签，第一组为标签名，第二组为属性ID
     */
    private static Pattern m_pBlockWhere = Pattern.compile(
            "(?i)<(p|caption|font|title|span|b|div|td|th|li|font|option|a|legend|button|label|noscript)\\b[^>]* WCMAnt:param=[\"']([^\"']*)[\"'][^>]*>");

    /**
     * 匹配带有<i>WCMAnt:paramattr</i>属性的标签，第二组为属性名，第三组为属性ID
     */
    private static Pattern m_pAttrTrans = Pattern.compile(
            "(?i)(<[^>]* WCMAnt:paramattr=[\"']([^\"':]*):([^\"':]*?)[\"']( [^>/]*)?)([\\s/\\s]?)>");

    /**
     * 匹配带有<i>WCMAnt:locale</i>属性的script标签
     */
    private static Pattern m_pScriptLocale = Pattern.compile(
            "(?i)(<script(?: [^>]*)? WCMAnt:locale=[\"']([^\"']*)[\"'](?:[^>]*)?)>");

    /**
     * 匹配带有<i>WCMAnt:locale</i>属性的link标签
     */
    private static Pattern m_pLinkLocale = Pattern.compile(
            "(?i)(<link(?: [^>]*)? WCMAnt:locale=[\"']([^\"']*)[\"'](?:[^>]*?))/?>");

    /**
     * 页面根目录
     */
    private String m_sRootPath;

    /**
     * paths to translate
     */
    private String[] m_arrToTransPaths;

    /**
     * 本地化页面目录
     */
    private String m_sTargetPath;

    /**
     * Properties文件目录
     */
    private String m_sLocaleFilePath;

    /**
     * 应用所使用语言
     * <p>用于查询相应的国际化文件，在页面中应用哪个文件
     */
    private String m_sLang = "cn";

    /**
     * 所有国际化描述
     * m_htTranslates.put（ID，Str）
     */
    private Hashtable m_htTranslates = new Hashtable();

    /**
     * 是否记录国际化属性
     */
    private boolean m_recordLocaleProps = false;

    /**
     * 已记录的属性ID及其值，用于检查重复
     */
    private Map m_tmpTranParams = null;

    /**
     * 待写出的属性，写出前按Key的字母序排列
     */
    private List list = new ArrayList();


    /**
     * 记录键相同而值不同的重复信息
     */
    private StringBuffer m_sbRepeatInfo = new StringBuffer(2000); //把重复的key-value值随着记录多国语言包文件的进度进行记录
    /**
     * Written into the locale directory by localize, but not by localizeNew, with the contents of
     * m_sbRepeatInfo.
     */
    private String m_sFileName4RepeatKey = "repeatKey.txt";

    /**
     * Localizer
     * @param sRootPath 根路径
     * @param sToPath 本地化页面目录
     * @param sLocaleFilePath Properties文件所在路径
     * @param sLang 本地化语言标识，比如：cn,en
     */
    public Localizer2(String sRootPath, String sToPath, String sLocaleFilePath, String sLang) {
        // Each path has both slash kinds turned into the platform separator and gets a trailing
        // separator, so later code can append relative names directly; e.g. "web/pages" becomes
        // "web/pages/" on Unix.
        m_sRootPath = CMyString.setStrEndWith(sRootPath.replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
        m_sTargetPath = CMyString.setStrEndWith(sToPath.replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
        m_sLocaleFilePath = CMyString.setStrEndWith(sLocaleFilePath.replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
        m_sLang = sLang;

        //加载已有国际化文件配置
        if (!m_recordLocaleProps) {
            loadTranslates();
        }
    }

    public String[] getToTransPaths(){
        return m_arrToTransPaths;
    }

    /**
     * Entries are taken as relative to the root path; localize1 falls back to the whole root when
     * this is null or empty, but localizeNew1 needs it set to a non-null array.
     */
    public void setToTransPaths(String[] toTransPaths){
        this.m_arrToTransPaths = toTransPaths;
    }

    public void setRecordLocaleProps(boolean recordLocaleProps){
        m_recordLocaleProps = recordLocaleProps;
    }

    /**
     * 加载已有国际化文件配置
     */
    private void loadTranslates() {
        try {
            String sFileName = m_sLocaleFilePath + m_sLang + ".properties";
            // A missing <lang>.properties leaves m_htTranslates empty.
            if (!new File(sFileName).exists()) {
                return;
            }
            String sPropText = CMyFile.readFile(
                    sFileName, CharsetDetector.detect(sFileName));
            // Lines are split on \n and then trimmed, which also drops a trailing \r; blank lines,
            // '#' comments and lines without '=' are skipped.
            String[] arrLines = sPropText.split("\n(\r)?");
            String sLine;
            for (int i = 0; i < arrLines.length; i++) {
                sLine = arrLines[i].trim();
                if (sLine.length() == 0 || sLine.startsWith("#") || sLine.indexOf("=") == -1) {
                    continue;
                }
                // The key is everything before the first '=', upper-cased to match the upper-cased
                // lookups in getTranslate, so "NoModule=Not supported" is stored under NOMODULE.
                int nNameIndex = sLine.indexOf('=');
                m_htTranslates.put(sLine.substring(0, nNameIndex).toUpperCase(),
                        sLine.substring(nNameIndex + 1));
            }
        } catch (CMyException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 本地化动作，此将应用指定的目录获取相应文件，并在目标目录中生成本地化后的文件
     * @throws CMyException 本地化出错
     * @see #localize1()
     */
    public void localize() throws CMyException {
        try {
            // The writer is opened before any page is processed because getLocalePropsWriter
            // creates m_tmpTranParams, which getTranslate reads in record mode. Exceptions from
            // the walk are printed, not rethrown, and the finally block still writes the collected
            // entries and the repeat report.
            if (m_recordLocaleProps) {
                getLocalePropsWriter();    //用于处理多语言包中的重复KEY
            }
            localize1();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (m_recordLocaleProps) {
                try {
                    writeLocale();
                    closeLocalePropsWriter();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                //把与键相同，值不相同的记录下来写到文件
                try {
                    // Written in UTF-8, even when no conflicts were found.
                    CMyFile.writeFile(m_sLocaleFilePath + m_sFileName4RepeatKey, m_sbRepeatInfo.toString(), "utf-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sorts the recorded [ID, value] pairs by ID ignoring case and writes them as ID=value lines.
     * Collections.sort is stable, so an ID recorded twice with different values keeps both entries
     * in recording order. Line breaks inside a value collapse to one space so each entry stays on
     * one line; e.g. "a\r\nb" becomes "a b".
     */
    private void writeLocale() throws IOException, CMyException {
        Collections.sort(list, new Comparator() {
            public int compare(Object o, Object o1) {
                String a[] = (String[]) o;
                String b[] = (String[]) o1;
                return a[0].compareToIgnoreCase(b[0]);
            }
        });
        // Returns the writer opened at the start of localize or localizeNew, or opens one if none
        // exists yet.
        Writer writer = getLocalePropsWriter();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String[] temp = (String[]) list.get(i);
            writer.write(temp[0]);
            writer.write("=");
            writer.write(temp[1].replaceAll("[\r\n]+", " "));
            writer.write("\n");
        }
    }

    /**
     * 本地化动作，此将应用指定的目录获取相应文件，并在目标目录中生成本地化后的文件
     * @param date 增量时间节点
     * @throws CMyException 本地化文件时的错误
     */
    public void localizeNew(Date date) throws CMyException {
        try {
            if (m_recordLocaleProps) {
                getLocalePropsWriter();    //用于处理多语言包中的重复KEY
            }
            localizeNew1(date);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Unlike localize, the repeat report is not written here.
            if (m_recordLocaleProps) {
                try {
                    writeLocale();
                    closeLocalePropsWriter();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * 指定本地化目录生成方式
     * @throws CMyException 文件错误
     */
    public void localize1()
            throws CMyException {
        // Each configured entry is appended to the root path, which already ends with a separator.
        if (m_arrToTransPaths != null && m_arrToTransPaths.length > 0) {
            for (int i = 0; i < m_arrToTransPaths.length; i++) {
                String toTransPath = m_arrToTransPaths[i];
                File w = new File(m_sRootPath + toTransPath);
                localizePath(w);
            }
        } else {
            localizePath(new File(m_sRootPath));
        }
    }

    /**
     * 指定本地化增量生成方式
     * @param date 增量时间节点
     * @throws CMyException 读写文件错误
     */
    public void localizeNew1(Date date) throws CMyException{
        // m_arrToTransPaths must be non-null here; this method has no fallback to the whole root.
        for (int i = 0; i < m_arrToTransPaths.length; i++) {
            String toTransPath = m_arrToTransPaths[i];
            File w = new File(m_sRootPath + File.separatorChar + toTransPath);
            localizePathNew(w, date);
        }
    }

    /**
     * 本地化动作，此将应用指定的文件对象及其所有层次上的文件
     * @param oPath 本地化对象
     * @throws CMyException 本地化错误
     */
    public void localizePath(File oPath)
            throws CMyException {
        if (oPath.isDirectory()) {
            String sPathName = oPath.getAbsolutePath();
            // A directory whose absolute path ends with .svn or CVS is skipped along with
            // everything below it. The test is a plain suffix match, so a name such as myCVS is
            // skipped too.
            String[] arrExPathes = {".svn", "CVS"};
            for (int i = 0; i < arrExPathes.length; i++) {
                if (sPathName.endsWith(arrExPathes[i])) {
                    return;
                }
            }
            File[] arrFiles = oPath.listFiles();
            for (int i = 0; i < arrFiles.length; i++) {
                localizePath(arrFiles[i]);
            }
        } else {
            // Every non-directory goes to localizeFile, which copies files that are not pages.
            localizeFile(oPath, getToFileName(oPath));
        }
    }

    /**
     * 本地化指定目录中在时间节点之后修改过的文件
     * @param oPath 文件夹
     * @param date 时间节点
     * @throws CMyException 本地化文件错误
     */
    private void localizePathNew(File oPath, Date date) throws CMyException{
        // A null date means a full run through localizePath.
        if (date == null) {
            localizePath(oPath);
            return;
        }
        // With a date, .svn and CVS directories are not skipped, and files older than the date are
        // neither localized nor copied.
        if (oPath.isDirectory()) {
            File[] arrFiles = oPath.listFiles();
            for (int i = 0; i < arrFiles.length; i++) {
                localizePathNew(arrFiles[i], date);
            }
        } else {
            // lastModified and getTime are both milliseconds since the epoch; a file modified
            // exactly at the date is included.
            if (oPath.lastModified() >= date.getTime()) {
                localizeFile(oPath, getToFileName(oPath));
            }
        }
    }

    /**
     * 本地化指定文件并写到相应目标存储路径，不需本地化的文件直接复制
     * @param oPath 读取文件
     * @param sToFilePath 存储路径
     * @throws CMyException 本地化文件错误
     */
    public void localizeFile(File oPath, String sToFilePath)
            throws CMyException {
        String sPathName = oPath.getAbsolutePath();
        // Files other than .jsp, .htm or .html are copied as they are.
        if (!isAccept(sPathName)) {
            CMyFile.copyFile(sPathName, sToFilePath, true, true);
            return;
        }
        System.out.println("----------From :" + sPathName);
        System.out.println(">>>>>>>>>>>>To :" + sToFilePath);
        // The detected charset is used for both reading and writing, so the output keeps the
        // page's encoding.
        String sEncode = CharsetDetector.detect(sPathName);
        String sContents = CMyFile.readFile(sPathName, sEncode);
        // Every "%>" becomes the placeholder "%_!_%" so that the tag patterns, which stop at the
        // first '>', don't end a tag inside a JSP expression. getAttrValue and getTranslate know
        // this placeholder, and it is turned back into "%>" at the end.
        sContents = sContents.replaceAll("\\%>", "%_!_%");
        // The block pattern needs "=" right after WCMAnt:param, so tags with WCMAnt:paramattr are
        // left for attrTrans.
        sContents = blockTrans(sContents);
        sContents = attrTrans(sContents);
        sContents = scriptLocalize(sContents);
        sContents = linkLocalize(sContents);
        sContents = sContents.replaceAll("\\%_\\!_\\%", "%>");
        CMyFile.writeFile(sToFilePath, sContents, sEncode);
    }

    /**
     * 将script标签的src替换为本地化后的路径
     * @param sText 初始化的HTML源文件
     * @return 返回js本地化后的HTML源文件
     */
    private String scriptLocalize(String sText) {
        // Each matched opening tag loses any src attribute and gets a src built from
        // WCMAnt:locale, with $locale$ (any case) replaced by the language. The WCMAnt:locale
        // attribute stays. With language en, <script WCMAnt:locale="js/$locale$.js" src="x.js">
        // becomes <script WCMAnt:locale="js/$locale$.js" src="js/en.js">.
        Matcher m = m_pScriptLocale.matcher(sText);
        StringBuffer sb = new StringBuffer();
        int nLastEnd = 0;
        while (m.find()) {
            sb.append(sText.substring(nLastEnd, m.start()));
            String sLocalPath = m.group(2).replaceAll("(?i)\\$locale\\$", m_sLang);
            sb.append(m.group(1).replaceAll("(?i) src=[\"'][^\"']*[\"']", ""));
            sb.append(" src=\"").append(sLocalPath).append("\">");
            nLastEnd = m.end();
        }
        // Appends the text after the last match. With no match nLastEnd is 0, so the whole text is
        // copied.
        if (nLastEnd != sText.length()) {
            sb.append(sText.substring(nLastEnd));
        }
        return sb.toString();
    }

    /**
     * 将link标签的href替换为本地化后的路径
     * @param sText 初始化的HTML源文件
     * @return 返回link本地化后的HTML源文件
     */
    private String linkLocalize(String sText) {
        // The same rewrite is done for href. An optional '/' before '>' is kept out of group 1,
        // and the tag is always written back self-closed. With language cn, <link rel="stylesheet"
        // WCMAnt:locale="css/$locale$.css"> becomes <link rel="stylesheet"
        // WCMAnt:locale="css/$locale$.css" href="css/cn.css" />.
        Matcher m = m_pLinkLocale.matcher(sText);
        StringBuffer sb = new StringBuffer();
        int nLastEnd = 0;
        while (m.find()) {
            sb.append(sText.substring(nLastEnd, m.start()));
            String sLocalPath = m.group(2).replaceAll("(?i)\\$locale\\$", m_sLang);
            sb.append(m.group(1).replaceAll("(?i) href=[\"'][^\"']*[\"']", ""));
            sb.append(" href=\"").append(sLocalPath).append("\" />");
            nLastEnd = m.end();
        }
        if (nLastEnd != sText.length()) {
            sb.append(sText.substring(nLastEnd));
        }
        return sb.toString();
    }

    /**
     * 是否可以接受本地化处理的文本，仅针对(jsp|htm|html)/i
     * @param sPathName 文本名称
     * @return 条件功能字符：<ul>
     * <li>{@code true}：则进行本地化处理；</li>
     * <li>{@code false}：不进行本地化处理</li>
     * </ul>
     */
    private boolean isAccept(String sPathName) {
        // The greedy .* makes the capture the text after the last dot, so "/web/a/Index.HTML"
        // gives "html". A path with no dot comes back whole and is not accepted.
        String sSuffix = sPathName.replaceFirst("^.*\\.([^\\.]*)", "$1").toLowerCase();
        return "jsp".equals(sSuffix) || "html".equals(sSuffix) || "htm".equals(sSuffix);
    }

    /**
     * 在HTML的标签属性中以新的多国语言替换原有描述的字符串
     * @param sText 初始化的HTML源文件
     * @return 返回属性本地化的HTML源文件
     */
    private String attrTrans(String sText) {
        // Group 1 holds the tag up to its end, group 2 the attribute name, group 3 the ID from
        // paramattr, and group 5 an optional whitespace or '/' before '>'. Attributes after
        // paramattr must not contain '/' for the tag to match.
        Matcher m = m_pAttrTrans.matcher(sText);
        StringBuffer sb = new StringBuffer();
        int nLastEnd = 0;
        while (m.find()) {
            sb.append(sText.substring(nLastEnd, m.start()));
            String sAttrName = m.group(2);
            // The existing attribute value is the fallback; in record mode it becomes the
            // recorded value.
            String sTran = getTranslate(m.group(3), getAttrValue(m.group(1), sAttrName));

            //对于Attr的属性，国际化文本为null的情况不做任何操作
            if (sTran != null) {
                // Any existing attribute of that name is removed and the new one appended. With
                // TIP translated as "New", <td WCMAnt:paramattr="title:Tip" title="Old"> becomes
                // <td WCMAnt:paramattr="title:Tip" title="New">.
                sb.append(m.group(1).replaceAll("(?i) " + sAttrName + "=[\"'][^\"']*[\"']", ""));
                sb.append(" ").append(sAttrName).append("=\"").append(sTran).append("\"").append(m.group(5)).append(">");
            } else {
                sb.append(m.group(0));
            }

            nLastEnd = m.end();
        }
        if (nLastEnd != sText.length()) {
            sb.append(sText.substring(nLastEnd));
        }
        return sb.toString();
    }

    /**
     * 在原始文本中找到指定字符下一个未被反斜杠转义的下标
     * @param sText 原始描述文本
     * @param cSub 某个字符
     * @param nFromIndex 开始位置
     * @return 返回下一个字符的下标
     */
    private int getNextQuoteIndex(String sText, char cSub, int nFromIndex) {
        int nQuote = sText.indexOf(cSub, nFromIndex);
        // A match preceded by a backslash is skipped, so searching a\"b" for '"' passes over index
        // 2 and returns 4. A match at index 0 has no preceding character and is accepted. The
        // result is -1 when there is none.
        while (nQuote > 0 && sText.charAt(nQuote - 1) == '\\') {
            nQuote = sText.indexOf(cSub, nQuote + 1);
        }
        return nQuote;
    }

    /**
     * 取标签中指定属性的值，值中可以含有JSP脚本
     * @param sSpan 标签文本
     * @param sAttrName 属性名
     * @return 返回属性值，找不到时返回空串
     */
    private String getAttrValue(String sSpan, String sAttrName) {
        // The search runs on a lower-cased copy for " name=", so the attribute name matches in any
        // case. The character right after '=' is taken as the quote that must close the value.
        String sLowerCaseSpan = sSpan.toLowerCase();
        String sPref = " " + sAttrName.toLowerCase() + "=";
        int iBegin = sLowerCaseSpan.indexOf(sPref);
        if (iBegin < 0) {
            return "";
        }
        iBegin += sPref.length();
        char cSub = sSpan.charAt(iBegin);
        String sValuePart = sSpan.substring(iBegin + 1);
        int iEnd = getNextQuoteIndex(sValuePart, cSub, 0);
        if (iEnd < 0) {
            return "";
        }
        String sSub = "<%";
        String sEndSub = "%_!_%";
        String sWholeTran = sValuePart.substring(0, iEnd);
        // A value with no "<%" ends at the first unescaped quote. If the last "<%" comes before
        // the last "%_!_%", every scriptlet closes inside the value and the quote found is the
        // real end.
        if (sWholeTran.indexOf(sSub) == -1) {
            return sWholeTran;
        }
        if (sWholeTran.lastIndexOf(sSub) < sWholeTran.lastIndexOf(sEndSub)) {
            return sWholeTran;
        }
        // Otherwise the quote lies inside an open scriptlet, so the search jumps past each
        // scriptlet end and retries. For title="<%=f("a")%_!_%", the first quote is at 5 and the
        // end placeholder at 9. The next quote is at 14, and the text from 9 to 14 has no "<%", so
        // <%=f("a")%_!_% is returned.
        int iCurTranEnd = sValuePart.indexOf(sEndSub, iEnd);
        while (iEnd > 0 && iCurTranEnd > 0) {
            iEnd = getNextQuoteIndex(sValuePart, cSub, iCurTranEnd);
            if (iEnd < 0) {
                return "";
            }
            String sTranCase = sValuePart.substring(iCurTranEnd, iEnd);
            if (sTranCase.indexOf(sSub) == -1) {
                return sValuePart.substring(0, iEnd);
            }
            iCurTranEnd = sValuePart.indexOf(sEndSub, iEnd);
        }
        return "";
    }


    /**
     * 对带有<i>WCMAnt:param</i>属性的块标签，以国际化描述替换标签内容
     * <ul>
     * <li><B>标准</B>:<code>&lt;p&nbsp;WCMAnt:param="Label"&gt;当前文档版本不支持此功能模块&lt;/p&gt;</code></li>
     * </ul>
     * @param sText 页面文本
     * @return 块标签本地化后的文本
     */
    private String blockTrans(String sText) {
        Matcher m = m_pBlockWhere.matcher(sText);
        StringBuffer sb = new StringBuffer();
        int nLastEnd = 0;
        String sBlockName;
        while (m.find()) {
            int nCurStart = m.start();
            // doBlock can consume text past the closing tag, while find resumes right after the
            // opening tag. Matches inside a block that was already replaced therefore start before
            // nLastEnd and are skipped.
            if (nCurStart < nLastEnd) {
                continue;
            }
            sb.append(sText.substring(nLastEnd, nCurStart));
            sBlockName = m.group(1);
            nLastEnd = doBlock(m, sText, sBlockName, sb);
        }
        if (nLastEnd != sText.length()) {
            sb.append(sText.substring(nLastEnd));
        }
        return sb.toString();
    }

    /**
     * 查找与匹配到的开始标签对应的结束标签（考虑同名标签的嵌套），并以国际化值替换其间的内容，
     * 比如<code>&lt;span&nbsp;WCMAnt:param="DocVersion"&gt;</code>。
     * @param m 当前匹配到开始标签的匹配器
     * @param sText 页面文本
     * @param sBlockName 标签名
     * @param sb 输出缓冲
     * @return 返回处理后在页面文本中的位置
     */
    // 查找名称完整匹配的开始标签
    private int indexOfStartTag(String html, String startTag) {
        int nIdx = html.indexOf(startTag);
        while (nIdx >= 0) {
            int nAfter = nIdx + startTag.length();
            // A hit counts only if the next character is not a letter or digit, so "<b" skips
            // "<br" and "<body". In "<br><b>" the hit at 0 is passed over and 4 is returned.
            if (nAfter >= html.length() || !Character.isLetterOrDigit(html.charAt(nAfter))) return nIdx;
            nIdx = html.indexOf(startTag, nAfter);
        }
        return -1;
    }

    /**
     * The search runs on a lower-cased copy of the text after the opening tag, and the closing tag
     * is written back in lower case.
     */
    private int doBlock(Matcher m, String sText, String sBlockName, StringBuffer sb) {
        sBlockName = sBlockName.toLowerCase();
        String sBlock = "<" + sBlockName;
        String sEndBlock = "</" + sBlockName + ">";
        int nContentsStart = m.end();
        String sContents = sText.substring(nContentsStart);
        String sLwCaseContents = sContents.toLowerCase();
        int nBlockCur = indexOfStartTag(sLwCaseContents, sBlock);
        int nEndBlockCur = sLwCaseContents.indexOf(sEndBlock);
        // With no closing tag, the opening tag is output unchanged and processing resumes right
        // after it, so the contents stay as they are.
        if (nEndBlockCur < 0) {
            sb.append(m.group(0));
            return nContentsStart;
        }
        // When no same-name tag comes before the first closing tag, the text up to that tag is
        // replaced by the translation; getTranslate trims it.
        if (nBlockCur < 0 || nEndBlockCur < nBlockCur) {
            String sNewValue = getTranslate(m.group(2), sContents.substring(0, nEndBlockCur));
            sb.append(m.group(0));
            sb.append(sNewValue);
            sb.append(sEndBlock);
            return nContentsStart + nEndBlockCur + sEndBlock.length();
        }
        // Depth starts at 2, counting the outer tag and the nested one just found. Each later
        // start before the next close raises it, each close lowers it, and the close that brings
        // it to 0 ends the outer block. For "a<span>b</span>c</span>d" after <span
        // WCMAnt:param="X">, closes at 8 and 16 bring the depth to 1 and then 0. That leaves nEnd
        // 16 and nPresent 23, so "a<span>b</span>c" is replaced.
        int nSection = 2;  //未闭合的同名标签层数
        int nPresent = nBlockCur + sBlock.length();
        int nEnd = -1;
        String sLwCaseSubContents;
        int nTmpBlockCur;
        int nTmpEndBlockCur;
        while (nSection > 0 && nPresent >= 0) {
            sLwCaseSubContents = sLwCaseContents.substring(nPresent);
            nTmpBlockCur = indexOfStartTag(sLwCaseSubContents, sBlock);
            nTmpEndBlockCur = sLwCaseSubContents.indexOf(sEndBlock);
            if (nTmpEndBlockCur < 0) {    //这个情况是完全不对称情况
                nPresent = -1;
                break;
            }
            if (nTmpBlockCur >= 0 && nTmpEndBlockCur >= nTmpBlockCur) {
                nSection++;
                nPresent += (nTmpBlockCur + sBlock.length());
                continue;
            }
            nSection--;
            nEnd = nPresent + nTmpEndBlockCur;
            nPresent = nEnd + sEndBlock.length();
        }
        // nPresent is -1 when a closing tag is missing at some depth; then only the opening tag is
        // output and the contents stay.
        if (nPresent > 0) {
            String sNewValue = getTranslate(m.group(2), sContents.substring(0, nEnd));

            sb.append(m.group(0));
            sb.append(sNewValue).append(sEndBlock);
            return nContentsStart + nPresent;
        }
        sb.append(m.group(0));
        return nContentsStart;
    }

    private Writer m_localePropsWriter = null;

    /**
     * The writer is opened once and reused, and the first call also creates the empty
     * m_tmpTranParams that getTranslate needs in record mode. The .tmp file is written in GBK and
     * truncated when opened.
     */
    private Writer getLocalePropsWriter()
            throws IOException, CMyException {
        String localeFileName = m_sLocaleFilePath + m_sLang + ".properties.tmp";
        if (m_localePropsWriter == null) {
            if (!new File(localeFileName).exists()) {
                CMyFile.makeDir(m_sLocaleFilePath, true);
            }
            m_tmpTranParams = new HashMap();
            FileOutputStream out = new FileOutputStream(localeFileName);
            m_localePropsWriter = new OutputStreamWriter(out, "GBK");
        }
        return m_localePropsWriter;
    }

    private void closeLocalePropsWriter()
            throws IOException {
        if (m_localePropsWriter != null) {
            m_localePropsWriter.close();
        }
    }

    /**
     * 取属性ID对应的国际化描述，记录模式下同时记录属性ID及其值
     * @param sID 某个属性ID
     * @param sValue ID描述的值
     * @return 国际化描述，没有时返回原值
     */
    private String getTranslate(String sID, String sValue) {
        // The value is trimmed and the "%_!_%" placeholder turned back into "%>" before it is
        // recorded or passed on as the fallback.
        sValue = CMyString.showEmpty(sValue).trim();
        sValue = sValue.replaceAll("\\%_\\!_\\%", "%>");
        // IDs are compared upper-cased. A new ID is recorded. A repeat whose value differs
        // ignoring case is reported, replaces the stored value and adds a second entry to list. A
        // repeat with an equal value adds nothing. E.g. Ok with "OK" then OK with "ok" records
        // once, but OK with "Confirm" is reported and recorded again.
        if (m_recordLocaleProps) {
            try {
                String sItemValue = (String) m_tmpTranParams.get(sID.toUpperCase());
                if (sItemValue != null) {
                    if (!sItemValue.equalsIgnoreCase(sValue)) {
                        String sPromt = I18NMessage.get(Localizer2.class, "Localizer2.label1", I18NMessage.get(Localizer2.class, "Localizer2.label1", "重复使用同一个变量:"))
                                + sID + I18NMessage.get(Localizer2.class, "Localizer2.label2", I18NMessage.get(Localizer2.class, "Localizer2.label2", ",旧值:"))
                                + sItemValue + I18NMessage.get(Localizer2.class, "Localizer2.label3", I18NMessage.get(Localizer2.class, "Localizer2.label3", ",新值:"))
                                + sValue;
                        System.out.println(sPromt);

                        //保存国际化变量重复信息，得每次本地化完再输出
                        m_sbRepeatInfo.append(sPromt);
                        m_sbRepeatInfo.append('\n');

                        m_tmpTranParams.put(sID.toUpperCase(), sValue);
                        list.add(new String[]{sID, sValue});
                    }
                } else {
                    m_tmpTranParams.put(sID.toUpperCase(), sValue);
                    list.add(new String[]{sID, sValue});
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The result comes from the loaded properties by upper-cased ID, with the page value given
        // to CMyString.showNull as the alternative.
        return CMyString.showNull((String) m_htTranslates.get(sID.toUpperCase()), sValue);
    }

    /**
     * 产生指定文件相应的存储路径
     * @param oPath 指定文件
     * @return 返回相应存储路径
     */
    private String getToFileName(File oPath) {
        String sPathName = oPath.getAbsolutePath();
        // Relies on the file path starting with the absolute root path, so the relative remainder is appended
        // to the target directory.
        String sRootPath = CMyString.setStrEndWith(new File(m_sRootPath).getAbsolutePath(), File.separatorChar);
        // E.g. root /web/, target /out/ and file /web/a/b.jsp give /out/a/b.jsp.
        return m_sTargetPath + sPathName.substring(sRootPath.length());
    }

    /**
     * 本地化页面文件
     * @param args[0]：root_path
     * @param args[1]：target_path
     * @param args[2]：locale_path
     * @param args[3]：language
     * @param args[4]：是否记录KEY/value值（"true"时记录）
     * @param args[5]：需要处理的目录，多个以逗号分隔
     */
    public static void main(String[] args) {
        // With fewer than four arguments, a message goes to standard error and nothing runs.
        if (args.length < 4) {
            System.err.println("至少需要传入四个参数，请参考main方法的javadoc说明");
            return;
        }
        Localizer2 oLocalizer = new Localizer2(args[0], args[1], args[2], args[3]);
        //第五个参数：是否记录国际化属性
        if (args.length >= 5) {
            // Only "true", in any case, turns record mode on.
            oLocalizer.setRecordLocaleProps("true".equalsIgnoreCase(args[4]));
        }

        //第六个参数：需要处理的目录
        if (args.length >= 6) {
            // Names are split on commas without trimming and are taken relative to the root path.
            oLocalizer.setToTransPaths(args[5].split(","));
            System.out.println("将分析指定目录" + args[5] + "下的页面文件");
        }


        try {
            oLocalizer.localize();
        } catch (CMyException ex) {
            ex.printStackTrace();
        }
    }
}
