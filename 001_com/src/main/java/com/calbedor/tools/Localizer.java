/*
 * Builds a per-language copy of a web application tree: every file under the configured
 * subdirectories of the root is written to a path whose directory names get "_" plus the language
 * appended. Page files have marked element bodies and attributes replaced from a GBK properties
 * table keyed case-insensitively, script tags pointed at locale-specific sources, and path
 * references redirected to the localized directories; other text files only get path rewrites, and
 * anything else is copied. Control runs localize or localizeNew, then localizePath recursion, then
 * localizeFile and its text passes. In recording mode (a static flag set from main before any
 * instance is built) no table is loaded and each marked text is appended as key=value to that
 * properties file, whose writer those two entry methods open and close.
 */
package com.calbedor.tools;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Localizer
{
    /**
     * Relative to the root; both the table loader and the recording writer build the same file
     * path from it plus the language and ".properties".
     */
    private static final String WEB_INF_CLASSES_LOCALE = "/WEB-INF/classes/wcm6-locale/";
    String m_sLang = "cn";
    static Pattern m_pBlockWhere = Pattern
            .compile("(?i)<(title|span|div|td|option|a|legend|button|label|noscript)[^>]* WCMAnt:param=[\"']([^\"']*)[\"'][^>]*>");
    static Pattern m_pAttrTrans = Pattern
            .compile("(?i)(<[^>]* WCMAnt:paramattr=[\"']([^\"':]*):([^\"':]*?)[\"']( [^>]*)?)>");
    /**
     * Keys are stored upper-cased by loadTranslates and looked up upper-cased by getTranslate, so
     * key case never matters.
     */
    Hashtable m_htTranslates = new Hashtable();
    String m_sRootPath = "/wcm";
    /**
     * Subdirectories of the root that get walked; replacePaths also joins them into a regex
     * alternation, so their characters act as regex syntax.
     */
    String[] m_arrToTransPaths = { "app", "console" };

    public String[] getToTransPaths()
    {
        return m_arrToTransPaths;
    }

    public void setToTransPaths(String[] toTransPaths)
    {
        m_arrToTransPaths = toTransPaths;
    }

    public Localizer(String sRootPath, String sLang)
    {
        // Separators are normalized to the platform's before taking the absolute path, because
        // getToFileName later slices file paths by this string's length.
        this.m_sRootPath = new FileService(sRootPath.replace('/',
                File.separatorChar).replace('\\', File.separatorChar))
                .getAbsolutePath();
        m_sLang = sLang;
        // The flag is static and read here, so it must already hold its final value; in recording
        // mode the table stays empty and every lookup falls back to the page's own text.
        if (!m_recordLocaleProps)
            loadTranslates();
    }

    private void loadTranslates()
    {
        try
        {
            String sLocaleFile = m_sRootPath + WEB_INF_CLASSES_LOCALE + m_sLang
                    + ".properties";
            sLocaleFile = sLocaleFile.replace('/', File.separatorChar).replace(
                    '\\', File.separatorChar);
            // A missing file is not an error: the table stays empty and all pages keep their
            // current text.
            if (!(new FileService(sLocaleFile)).exists())
                return;
            String sContent = CMyFile.readFile(sLocaleFile, "GBK");
            // The trim below also strips any stray '\r', so both line-ending styles give clean
            // keys and values.
            String[] arrLines = sContent.split("\n(\r)?");
            for (int i = 0; i < arrLines.length; i++)
            {
                String sLine = arrLines[i].trim();
                if (sLine.length() == 0 || sLine.startsWith("#")
                        || sLine.indexOf("=") == -1)
                {
                    continue;
                }
                int nIndex = sLine.indexOf('=');
                // Splitting at the first '=' lets values contain '='; a key repeated later in the
                // file overwrites the earlier value.
                m_htTranslates.put(sLine.substring(0, nIndex).toUpperCase(),
                        sLine.substring(nIndex + 1));
            }
        }
        catch (CMyException e)
        {
            e.printStackTrace();
        }
    }

    public void localize() throws CMyException
    {
        try
        {
            // Opening the writer here ensures that closeLocalePropsWriter in finally has something
            // to close; exceptions are printed and not rethrown, so callers see no failure.
            if (m_recordLocaleProps)
                this.getLocalePropsWriter();
            localize1();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (m_recordLocaleProps)
                try
                {
                    this.closeLocalePropsWriter();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Same as localize, but only files modified at or after the given date are rewritten; a null
     * date processes everything.
     */
    public void localizeNew(Date date) throws CMyException
    {
        try
        {
            if (m_recordLocaleProps)
                this.getLocalePropsWriter();
            localizeNew1(date);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (m_recordLocaleProps)
                try
                {
                    this.closeLocalePropsWriter();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
    }

    public void localize1() throws CMyException
    {
        for (int i = 0; i < m_arrToTransPaths.length; i++)
        {
            FileStore toTrans = new FileService(this.m_sRootPath
                    + File.separatorChar + m_arrToTransPaths[i]);
            localizePath(toTrans);
        }
    }

    public void localizeNew1(Date date) throws CMyException
    {
        for (int i = 0; i < m_arrToTransPaths.length; i++)
        {
            FileStore toTrans = new FileService(this.m_sRootPath
                    + File.separatorChar + m_arrToTransPaths[i]);
            localizePathNew(toTrans, date);
        }
    }

    public void localizePath(FileStore oPath) throws CMyException
    {
        if (oPath.isDirectory())
        {
            FileStore[] arrFiles = oPath.listFiles();
            for (int i = 0; i < arrFiles.length; i++)
            {
                localizePath(arrFiles[i]);
            }
        }
        else
        {
            localizeFile(oPath, getToFileName(oPath));
        }
    }

    private void localizePathNew(FileStore oPath, Date date)
            throws CMyException
    {
        if (date == null)
        {
            localizePath(oPath);
            return;
        }
        if (oPath.isDirectory())
        {
            FileStore[] arrFiles = oPath.listFiles();
            for (int i = 0; i < arrFiles.length; i++)
            {
                localizePathNew(arrFiles[i], date);
            }
        }
        else
        {
            long lastModified = oPath.lastModified();
            // Inclusive comparison: a file whose lastModified equals date.getTime() is still
            // processed.
            if (lastModified >= date.getTime())
                localizeFile(oPath, getToFileName(oPath));
        }
    }

    public void localizeFile(FileStore oFile, String _toFileName)
            throws CMyException
    {
        String sOldFileName = oFile.getAbsolutePath();
        System.out.println("----------From :" + sOldFileName);
        System.out.println(">>>>>>>>>>>>To :" + _toFileName);

        // Anything without a jsp, html, htm, js, css or xml extension counts as binary and is
        // copied byte for byte.
        if (isBinaryFile(sOldFileName))
        {
            CMyFile.copyFile(sOldFileName, _toFileName);
            return;
        }
        if (!isPageFile(sOldFileName))
        {
            String sFileEncoding = genFileEncoding(sOldFileName);
            String sContent = CMyFile.readFile(sOldFileName, sFileEncoding);
            sContent = replacePaths(sContent);
            // Script, style and xml files get no tag translation, only path rewriting and this
            // prefix change.
            sContent = sContent.replaceAll("wcm61_", "wcm61_" + m_sLang + "_");
            CMyFile.writeFile(_toFileName, sContent, sFileEncoding);
            return;
        }
        String sFileEncoding = genFileEncoding(sOldFileName);
        String sHtml = CMyFile.readFile(sOldFileName, sFileEncoding);
        // mask JSP end tags so the tag patterns do not stop at their '>'
        sHtml = sHtml.replaceAll("\\%>", "%_!_%");
        // Order matters: paths are rewritten first, then element bodies, then attributes, then
        // script sources; the mask must stay until all tag patterns have run.
        sHtml = replacePaths(sHtml);
        sHtml = blockTrans(sHtml);
        sHtml = attrTrans(sHtml);
        sHtml = scriptLocalize(sHtml);
        // Undoes the earlier masking so the written file contains the original JSP end tags.
        sHtml = sHtml.replaceAll("\\%_\\!_\\%", "%>");
        CMyFile.writeFile(_toFileName, sHtml, sFileEncoding);
    }

    // <script type="text/javascript" src="na.js"
    // WCMAnt:locale="../core/scripts/$locale$/locale.js"> </script>
    static Pattern m_pScriptLocale = Pattern
            .compile("(?i)(<script(?: [^>]*)? WCMAnt:locale=[\"']([^\"']*)[\"'](?: [^>]*)?)>");

    /**
     * Rebuilds the page by copying text between matches unchanged and, for each match, dropping
     * any existing src attribute and appending one built from the WCMAnt:locale value with
     * $locale$ replaced; with language "en", "../core/scripts/$locale$/locale.js" becomes
     * src="../core/scripts/en/locale.js". The WCMAnt:locale attribute itself stays in the output.
     */
    private String scriptLocalize(String html)
    {
        Matcher oMatcher = m_pScriptLocale.matcher(html);
        StringBuffer sbResult = new StringBuffer();
        int nIndex = 0;
        while (oMatcher.find())
        {
            int nStartIndex = oMatcher.start();
            sbResult.append(html.substring(nIndex, nStartIndex));

            String strSrc = oMatcher.group(2).replaceAll("(?i)\\$locale\\$",
                    m_sLang);
            sbResult.append(oMatcher.group(1).replaceAll(
                    "(?i) src=[\"'][^\"']*[\"']", ""));
            sbResult.append(" src=\"");
            sbResult.append(strSrc);
            sbResult.append("\">");

            nIndex = oMatcher.end();
        }
        if (nIndex < html.length())
        {
            sbResult.append(html.substring(nIndex));
        }
        return sbResult.toString();
    }

    private String replacePaths(String content)
    {
        if (m_arrToTransPaths == null || m_arrToTransPaths.length == 0)
        {
            return content;
        }
        String sForReplace = "/(" + CMyString.join(m_arrToTransPaths, "|")
                + ")/";
        // For paths {"app","console"} and language "en", "/app/x.js" becomes "/app_en/x.js"; the
        // match needs a slash on both sides, so "/application/" is left alone.
        return content.replaceAll(sForReplace, "/$1_" + m_sLang + "/");
    }

    private boolean isTxtFile(String sFileName)
    {
        // The extension is everything after the last dot, lower-cased, so "a.JS" gives "js"; a
        // name with no dot yields the whole name, which matches no extension and is treated as
        // binary.
        String strExt = sFileName.replaceFirst("^.*\\.([^\\.]*)", "$1")
                .toLowerCase();
        if ("jsp".equals(strExt) || "html".equals(strExt)
                || "htm".equals(strExt) || "js".equals(strExt)
                || "css".equals(strExt) || "xml".equals(strExt))
        {
            return true;
        }
        return false;
    }

    private boolean isBinaryFile(String sFileName)
    {
        return !isTxtFile(sFileName);
    }

    private boolean isPageFile(String sFileName)
    {
        String strExt = sFileName.replaceFirst("^.*\\.([^\\.]*)", "$1")
                .toLowerCase();
        if ("jsp".equals(strExt) || "html".equals(strExt)
                || "htm".equals(strExt))
            return true;
        return false;
    }

    /**
     * Each marked tag has the named attribute removed and re-added at the end with the translated
     * value, falling back to the value already in the tag; unmatched text is copied as is.
     */
    private String attrTrans(String html)
    {
        Matcher oMatcher = m_pAttrTrans.matcher(html);
        StringBuffer sbResult = new StringBuffer();
        int nIndex = 0;
        while (oMatcher.find())
        {
            int nStartIndex = oMatcher.start();
            sbResult.append(html.substring(nIndex, nStartIndex));

            String sAttrName = oMatcher.group(2);
            String sTranParam = oMatcher.group(3);
            // The current attribute value is extracted and used as the fallback, so an
            // untranslated attribute keeps its value. When recording it is also written to the
            // properties file.
            String sTranValue = getTranslate(sTranParam,
                    getAttrValue(oMatcher.group(1), sAttrName));
            if (sTranValue != null)
            {
                sbResult.append(oMatcher.group(1).replaceAll(
                        "(?i) " + sAttrName + "=[\"'][^\"']*[\"']", ""));
                sbResult.append(" ");
                sbResult.append(sAttrName);
                sbResult.append("=\"");
                sbResult.append(sTranValue);
                sbResult.append("\">");
            }
            else
            {
                sbResult.append(oMatcher.group(0));
            }

            nIndex = oMatcher.end();
        }
        if (nIndex < html.length())
        {
            sbResult.append(html.substring(nIndex));
        }
        return sbResult.toString();
    }

    /**
     * Skips quotes preceded by a backslash and returns -1 when none remains; a quote at index 0 is
     * returned at once since nothing precedes it.
     */
    private int getNextQuoteIndex(String nodeAttrs, char quoteChar,
            int nStartIndex)
    {
        int nNextIndex = nodeAttrs.indexOf(quoteChar, nStartIndex);
        while (nNextIndex > 0 && nodeAttrs.charAt(nNextIndex - 1) == '\\')
        {
            nNextIndex = nodeAttrs.indexOf(quoteChar, nNextIndex + 1);
        }
        return nNextIndex;
    }

    /**
     * Finds " name=" case-insensitively and treats the character after '=' as the quote, returning
     * "" when the attribute or its closing quote is missing. A quote inside embedded JSP is not
     * taken as the end: while the last "<%" in the candidate value has no masked end after it, the
     * search resumes past the next "%_!_%". For title="<%=f("a")%_!_%", the first quote gives
     * "<%=f(", which is open, so the search restarts after the marker and the whole JSP text is
     * returned.
     */
    private String getAttrValue(String nodeAttrs, String attrName)
    {
        String attrPattern = " " + attrName.toLowerCase() + "=";
        int nIndex = nodeAttrs.toLowerCase().indexOf(attrPattern);
        if (nIndex < 0)
            return "";
        nIndex += attrPattern.length();
        char quoteChar = nodeAttrs.charAt(nIndex);
        nodeAttrs = nodeAttrs.substring(nIndex + 1);
        int nNextIndex = getNextQuoteIndex(nodeAttrs, quoteChar, 0);
        if (nNextIndex < 0)
            return "";
        String strJspStart = "<%";
        String strJspEnd = "%_!_%";
        String tmpValue = nodeAttrs.substring(0, nNextIndex);
        if (tmpValue.indexOf(strJspStart) == -1)
            return tmpValue;
        int nLastJspStart = tmpValue.lastIndexOf(strJspStart);
        int nLastJspEnd = tmpValue.lastIndexOf(strJspEnd);
        // Every "<%" in the value is already closed by a later end marker, so the quote found
        // really ends the attribute.
        if (nLastJspStart < nLastJspEnd)
        {
            return tmpValue;
        }
        int nTmpIndex = nodeAttrs.indexOf(strJspEnd, nNextIndex);
        while (nNextIndex > 0)
        {
            if (nTmpIndex < 0)
            {
                return "";
            }
            nNextIndex = getNextQuoteIndex(nodeAttrs, quoteChar, nTmpIndex);
            if (nNextIndex < 0)
            {
                return "";
            }
            tmpValue = nodeAttrs.substring(nTmpIndex, nNextIndex);
            // The stretch between the JSP end and this quote holds no new "<%", so this quote
            // closes the attribute.
            if (tmpValue.indexOf(strJspStart) == -1)
            {
                return nodeAttrs.substring(0, nNextIndex);
            }
            nTmpIndex = nodeAttrs.indexOf(strJspEnd, nNextIndex);
        }
        return "";
    }

    /**
     * Matches are searched from the end of the previous regex match, but doBlock may consume past
     * later matches; matches starting inside that consumed region are skipped so no text is
     * emitted twice.
     */
    private String blockTrans(String html)
    {
        Matcher oMatcher = m_pBlockWhere.matcher(html);
        StringBuffer sbResult = new StringBuffer();
        int nIndex = 0;
        while (oMatcher.find())
        {
            int nStartIndex = oMatcher.start();
            if (nStartIndex < nIndex)
                continue;
            sbResult.append(html.substring(nIndex, nStartIndex));
            String sBlockTagName = oMatcher.group(1);
            nIndex = doBlock(oMatcher, html, sBlockTagName, sbResult);
        }
        if (nIndex < html.length())
        {
            sbResult.append(html.substring(nIndex));
        }
        return sbResult.toString();
    }

    // 查找名称完整匹配的开始标签
    private int indexOfStartTag(String html, String startTag)
    {
        int nIndex = html.indexOf(startTag);
        while (nIndex >= 0)
        {
            int nAfter = nIndex + startTag.length();
            if (nAfter >= html.length() || !Character.isLetterOrDigit(html.charAt(nAfter)))
                return nIndex;
            nIndex = html.indexOf(startTag, nAfter);
        }
        return -1;
    }

    /**
     * Returns the index in html just past the text it appended to sbResult; without a matching end
     * tag only the start tag is copied and scanning resumes right after it, leaving the body
     * untouched.
     */
    private int doBlock(Matcher matcher, String html, String blockTagName,
            StringBuffer sbResult)
    {
        String sStartTag = "<" + blockTagName;
        String sEndTag = "</" + blockTagName + ">";
        int nMatchEnd = matcher.end();
        String endHtml = html.substring(nMatchEnd);

        int nNextStart = indexOfStartTag(endHtml, sStartTag);
        int nNextEnd = endHtml.indexOf(sEndTag);
        if (nNextEnd < 0)
        {
            sbResult.append(matcher.group(0));
            return nMatchEnd;
        }
        // No same-name start tag precedes the first end tag, so the whole body up to that end tag
        // is the text to translate.
        if (nNextStart < 0 || nNextEnd < nNextStart)
        {// 找到结束label
            String sTranParam = matcher.group(2);
            String sTranValue = getTranslate(sTranParam, endHtml.substring(0,
                    nNextEnd));
            sbResult.append(matcher.group(0));
            sbResult.append(sTranValue);
            sbResult.append(sEndTag);
            return nMatchEnd + nNextEnd + sEndTag.length();
        }
        /**
         * 检查嵌套式结束 <label><div>值</div></label>
         **/
        {
            // Counts open same-name elements: the marked one plus the nested start already found;
            // each later start adds one and each end subtracts one until the count hits zero. For
            // "<div WCMAnt:param='k'><div>v</div></div>", the walk stops at 18, just after the
            // outer end tag, and the translated body is "<div>v</div>".
            int nNestNum = 2;
            int nMinIndex = nNextStart + sStartTag.length();
            String tmpHtml = null;
            int nTmpNextStart, nTmpNextEnd;
            while (nNestNum > 0)
            {
                if (nMinIndex < 0)
                    break;
                tmpHtml = endHtml.substring(nMinIndex);
                nTmpNextStart = indexOfStartTag(tmpHtml, sStartTag);
                nTmpNextEnd = tmpHtml.indexOf(sEndTag);
                if (nTmpNextEnd < 0)
                {
                    // An unbalanced nesting leaves nMinIndex at -1, so only the start tag is
                    // copied below.
                    nMinIndex = -1;
                    break;
                }
                if (nTmpNextStart < 0 || nTmpNextEnd < nTmpNextStart)
                {
                    nNestNum--;
                    nMinIndex += nTmpNextEnd + sEndTag.length();
                }
                else
                {
                    nNestNum++;
                    nMinIndex += nTmpNextStart + sStartTag.length();
                }
            }
            if (nMinIndex > 0)
            {
                String sTranParam = matcher.group(2);
                String sTranValue = getTranslate(sTranParam, endHtml.substring(
                        0, nMinIndex - sEndTag.length()));
                sbResult.append(matcher.group(0));
                sbResult.append(sTranValue);
                sbResult.append(sEndTag);
                return nMatchEnd + nMinIndex;
            }
            sbResult.append(matcher.group(0));
            return nMatchEnd;
        }
    }

    java.io.Writer m_localePropsWriter = null;

    /**
     * Created once per instance; it also resets the map of keys already written, so duplicate
     * detection covers one run. A missing properties file has its directory created first, and the
     * file is written in GBK to match loadTranslates.
     */
    private Writer getLocalePropsWriter() throws IOException
    {
        String sLocaleFile = m_sRootPath + WEB_INF_CLASSES_LOCALE + m_sLang
                + ".properties";
        if (m_localePropsWriter == null)
        {
            if (!(new FileService(sLocaleFile)).exists())
            {
                CMyFile.makeDir(m_sRootPath + WEB_INF_CLASSES_LOCALE, true);
            }
            m_tmpTranParams = new HashMap();
            OutputStream fileos = new FileService(sLocaleFile)
                    .getOutputStream();
            m_localePropsWriter = new OutputStreamWriter(fileos, "GBK");
        }
        return m_localePropsWriter;
    }

    /**
     * The field is not cleared after closing, so a later run on the same instance reuses the
     * closed writer.
     */
    private void closeLocalePropsWriter() throws IOException
    {
        if (m_localePropsWriter != null)
        {
            m_localePropsWriter.close();
        }
    }

    /**
     * Static, so it is shared by every instance and is set only by main from the third argument.
     */
    static boolean m_recordLocaleProps = false;
    /**
     * Upper-cased keys already written in this run, mapped to the first value recorded for them.
     */
    private Map m_tmpTranParams = null;

    private String getTranslate(String tranParam, String currValue)
    {
        // Masked JSP end tags are restored so both the recorded value and the fallback contain
        // real "%>".
        currValue = CMyString.showEmpty(currValue).trim().replaceAll(
                "\\%_\\!_\\%", "%>");
        if (m_recordLocaleProps)
        {
            try
            {
                java.io.Writer writer = getLocalePropsWriter();
                String lastValue = (String) m_tmpTranParams.get(tranParam
                        .toUpperCase());
                // The first value for a key wins; later uses are only reported on standard output
                // with the old and new values, not written.
                if (lastValue != null)
                {
                    System.out.println(I18NMessage.get(Localizer.class, "Localizer.label1",
                            "重复使用同一个变量:")
                            + tranParam
                            + I18NMessage.get(Localizer.class, "Localizer.label2", ",旧值:")
                            + lastValue
                            + I18NMessage.get(Localizer.class, "Localizer.label3", ",新值:")
                            + currValue);
                }
                else
                {
                    writer.write(tranParam);
                    writer.write("=");
                    // Line breaks with their surrounding whitespace collapse to one space, since
                    // each property must fit on one line.
                    writer.write(currValue.replaceAll("\\s*[\\r\\n]+\\s*", " "));
                    writer.write("\n");
                    m_tmpTranParams.put(tranParam.toUpperCase(), currValue);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Looks up the upper-cased key and returns the current page text when no translation is
        // loaded for it.
        return CMyString.showNull((String) m_htTranslates.get(tranParam
                .toUpperCase()), currValue);
    }

    /**
     * Checks run in order and the first match wins: "/x/metadata/application/a.jsp" gives utf-8;
     * ".../ext/a.js" without "/locale/" or "wcm" in the path gives GBK; other ".xml" files give
     * GBK, other ".jsp" files GBK, and everything else utf-8.
     */
    private String genFileEncoding(String sAbsFilePath)
    {
        String sFileEncoding = "GBK";
        sAbsFilePath = sAbsFilePath.replace('\\', '/');
        if (sAbsFilePath.indexOf("/metadata/application/") != -1)
            return "utf-8";
        if ((sAbsFilePath.indexOf("/ext/") != -1)
                && (sAbsFilePath.indexOf("/locale/") == -1)
                && (sAbsFilePath.indexOf("wcm") == -1))
            return "GBK";
        if (sAbsFilePath.endsWith(".xml"))
            return "GBK";
        if (!sAbsFilePath.endsWith(".jsp"))
            return "utf-8";
        return sFileEncoding;
    }

    private String getToFileName(FileStore toTrans)
    {
        String sFileName = toTrans.getAbsolutePath();
        // Only the part below the root is rewritten, so directory names in the root itself are
        // kept; with root "/r" and language "en", "/r/app/a.jsp" becomes "/r/app_en/a.jsp". This
        // fixed name list, not m_arrToTransPaths, decides which directories get the suffix.
        return this.m_sRootPath
                + sFileName.substring(this.m_sRootPath.length()).replace('\\',
                        '/').replaceAll("/(app|WCMV6|console|wcm61)/",
                        "/$1_" + m_sLang + "/").replace('/', File.separatorChar);
    }

    public static void mainTest(String sRootPath, String locale)
    {
        // An empty locale is skipped, since it would produce directories ending in a bare "_".
        if (CMyString.isEmpty(locale))
            return;
        Localizer oLocalizer = new Localizer(sRootPath, locale);
        oLocalizer.setToTransPaths(new String[] { "app",
                "console",
                "WEB-INF/classes/trsconfig/service/wcm61" });
        try
        {
            oLocalizer.localize();
        }
        catch (CMyException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Arguments are the root path, a comma-separated list of languages and an optional "true" to
     * record; without arguments the built-in root and "en" are used. Each language gets its own
     * Localizer, so tables and writers are never shared between languages.
     */
    public static void main(String[] args)
    {
        String sRootPath = "D:\\workspace\\TRS.WCM.V6.1\\media\\rc1\\runtime\\";
        String sLocales = "en";

        if (args.length > 0)
        {
            sRootPath = args[0];
            sLocales = args[1];
        }
        m_recordLocaleProps = (args.length > 2) ? "true".equalsIgnoreCase(args[2])
                : false;
        if (CMyString.isEmpty(sLocales))
            return;

        String[] arrLocales = sLocales.split(",");
        for (int i = 0; i < arrLocales.length; i++)
        {
            mainTest(sRootPath, arrLocales[i]);
        }
    }
}
