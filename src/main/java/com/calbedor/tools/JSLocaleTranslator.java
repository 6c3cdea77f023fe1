package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 把页面和JS文件中的JS中文字符串替换成翻译结果的工具类
 */
public class JSLocaleTranslator
{

    private static Logger logger = Logger.getLogger(JSLocaleTranslator.class);

    /**
     * Case-insensitive and dot-all, so script bodies that span lines match; the reluctant body
     * stops at the first closing tag. Groups 1 and 3 are the tags, which are copied verbatim, and
     * group 2 is the body.
     */
    private Pattern m_scriptRegExp = Pattern.compile("(?is)(<script[^>]*>)(.*?)(</script>)");

    /**
     * Matches a single-line literal in either quote style that holds at least one character in
     * U+4E00..U+9FBB. Group 1 is the opening quote and the backreference forces the same quote to
     * close it; escaped quotes and backslashes may appear inside. For alert("确定") group 2 is 确定.
     */
    private Pattern m_chineseJSRegExp = Pattern.compile("(?im)('|\")((?:[^'\"\\n\\\\]|\\\\'|\\\\\"|\\\\)*[\\u4e00-\\u9fbb]+(?:[^'\"\\n\\\\]|\\\\'|\\\\\"|\\\\)*)\\1");

    /**
     * True when Chinese runs sit on both sides of a < or > character, i.e. markup is embedded
     * between Chinese text; such literals are looked up whole.
     */
    private Pattern m_tagInChineseRegExp = Pattern.compile("(?im)[\\u4e00-\\u9fbb]+.*[<>].*[\\u4e00-\\u9fbb]+");

    /**
     * A tag-free stretch containing Chinese, used to cut the single Chinese segment out of a
     * literal that markup wraps.
     */
    private Pattern m_noTagInChineseRegExp = Pattern.compile("[^<>]*[\\u4e00-\\u9fbb]+[^<>]*");

    /**
     * 需要分析的根目录
     */
    private String m_sRootPath;

    /**
     * 需要替换的目录的前缀路径
     */
    private String m_sPrefixRootPath;

    /**
     * 能够分析的文件类型
     */
    private String[] m_aAcceptFileExt = new String[] {
            ".jsp", ".html", ".htm", ".js" };

    /**
     * 翻译结果中文->英文
     */
    private Map m_mapResult;

    /**
     * 输出目录
     */
    private String m_sOutputPath;

    /**
     * All three paths get both slash kinds turned into File.separatorChar and a trailing
     * separator. writeFile depends on this, because it slices by the prefix length and then
     * appends the remainder to the output root.
     */
    public JSLocaleTranslator(String rootPath, String prefixRootPath, String propertiesPath, String outputPath) throws CMyException
    {
        m_sRootPath = CMyString.setStrEndWith(rootPath.replace(
                '/', File.separatorChar).replace('\\', File.separatorChar),
                File.separatorChar);

        // The prefix must be a leading part of every processed file's absolute path, since
        // writeFile drops exactly this many characters.
        m_sPrefixRootPath = CMyString.setStrEndWith(prefixRootPath.replace(
                '/', File.separatorChar).replace('\\', File.separatorChar),
                File.separatorChar);

        m_sOutputPath = CMyString.setStrEndWith(outputPath.replace(
                '/', File.separatorChar).replace('\\', File.separatorChar),
                File.separatorChar);

        m_mapResult = JSLocaleProperties.load(propertiesPath);
    }

    public static void main(String[] args) throws CMyException
    {
        // With fewer than four arguments, a usage message naming the root, prefix, properties file
        // and output root is logged, and nothing is processed.
        if (args.length < 4)
        {
            StringBuffer buff = new StringBuffer(200);
            buff.append("指定的参数不符合要求，需要四个参数\n");
            buff.append("第一个参数指定需要进行js中文替换的根目录：\n");
            buff.append("\t\t如：\n");
            buff.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app/");
            buff.append("\n第二个参数指定需要处理的根路径前缀路径：\n");
            buff.append("\t\t如：\n");
            buff.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/");
            buff.append("\n第三个参数指定替换过程中需要用到的资源文件全路径：\n");
            buff.append("\t\t如：\n");
            buff.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en.properties");
            buff.append("\n第四个参数指定替换后文件存放的根目录：\n");
            buff.append("\t\t如：\n");
            buff.append("E:/wcm65-en/");

            logger.error(buff);
            return;
        }

        new JSLocaleTranslator(args[0], args[1], args[2], args[3]).analyze();
    }

    public void analyze() throws CMyException
    {
        File f = new File(m_sRootPath);

        analyzeDir(f);
    }

    private void analyzeDir(File file) throws CMyException
    {
        // The root itself is filtered too, so a root directory whose name ends with an ignored
        // name yields no output.
        if (!isAccept(file)) // 确定是否需要分析该文件
            return;

        if (file.isFile())
        {
            analyzeFile(file);
            return;
        }

        File[] sonFiles = file.listFiles();
        for (int i = 0; i < sonFiles.length; i++)
        {
            analyzeDir(sonFiles[i]);
        }
    }

    /**
     * 是否需要分析该文件
     * 
     * @param file
     * @return
     */
    private boolean isAccept(File file)
    {
        String fileName = file.getName();

        // Directories pass unless their name ends with an ignored name; endsWith means a folder
        // named myeditor is skipped as well.
        if (file.isDirectory())
        {
            // 不需要检查的目录
            String[] ignoreDirs = new String[] {
                    ".svn", "CVS", "editor", "runtime" };
            for (int i = 0; i < ignoreDirs.length; i++)
            {
                if (fileName.endsWith(ignoreDirs[i]))
                    return false;
            }

            return true;
        }

        // 不检查文件名包含以下文件
        String[] ignoreFiles = new String[] {
                "_cn.js", "_en.js", "jquery" };
        // Substring checks run before the extension check, so a name such as jquery.min.js is
        // rejected even though it ends in .js.
        for (int i = 0; i < ignoreFiles.length; i++)
        {
            if (fileName.indexOf(ignoreFiles[i]) >= 0)
                return false;
        }

        for (int i = 0; i < m_aAcceptFileExt.length; i++)
        {
            if (fileName.endsWith(m_aAcceptFileExt[i]))
                return true;
        }

        return false;
    }

    /**
     * 把文件中的JS中文提取并替换
     * 
     * @param file
     * @throws CMyException
     */
    private void analyzeFile(File file) throws CMyException
    {
        String filePath = file.getAbsolutePath();

        // writeFile detects the charset of the same source file again, so the output keeps the
        // encoding the input was read with.
        String sContent = CMyFile.readFile(filePath,
                CharsetDetector.detect(filePath));
        StringBuffer newBody = new StringBuffer(sContent.length());

        logger.info("开始分析文件：" + filePath);
        if (filePath.endsWith(".js"))// 如果是js文件，则整个文件是JS中文替换
        {
            newBody.append(analyzeContent(sContent));
        }
        else
        {
            // In pages, only text inside script blocks is translated. Everything before, between
            // and after the blocks is copied unchanged, and end marks the position just after the
            // last block copied.
            Matcher matcher = m_scriptRegExp.matcher(sContent);
            int end = 0;
            int start = 0;
            while (matcher.find())
            {
                // 写入上一个</script>到这次<script到数据
                newBody.append(sContent.substring(end, matcher.start()));

                // 重设end值为</script>的位置
                end = matcher.end();

                // 写入<script>
                newBody.append(matcher.group(1));

                // 取出js代码
                String jsContent = matcher.group(2);
                // Empty bodies, such as a script tag that only has a src attribute, are written
                // back without translation.
                if (jsContent.length() > 0)
                {
                    jsContent = analyzeContent(jsContent);
                    newBody.append(jsContent);
                }

                // 写入</script>
                newBody.append(matcher.group(3));
            }

            // 写入剩余的内容
            if (end < sContent.length())
                newBody.append(sContent.substring(end));
        }

        // 要把JS脚本内容替换成翻译后的结果
        writeFile(file, newBody.toString());
    }

    private void writeFile(File sourceFile, String newContent)
            throws CMyException
    {
        String sourceFilePath = sourceFile.getAbsolutePath();

        String fileEncode = CharsetDetector.detect(sourceFilePath);
        // The relative path is the absolute path minus the prefix length; for prefix /web/ and
        // file /web/app/a.js, the output goes to the output root plus app/a.js.
        String relativeFilePath = sourceFilePath
                .substring(m_sPrefixRootPath.length());

        CMyFile.writeFile(m_sOutputPath + relativeFilePath, newContent,
                fileEncode);
    }

    /**
     * 分析并把中文替换上翻译后的结果
     * 
     * @param content
     * @return
     */
    private String analyzeContent(String content)
    {
        StringBuffer newJS = new StringBuffer(content.length());

        // The content is rebuilt from the text between matches plus each match, either translated
        // or left as it was.
        Matcher matcher = m_chineseJSRegExp.matcher(content);
        int end = 0;
        int start = 0;
        while (matcher.find())
        {
            // 记录开始位置
            start = matcher.start();

            // 写入上一个到这次到数据
            newJS.append(content.substring(end, start));

            // 重设end值为这次的位置
            end = matcher.end();

            String text = matcher.group(); // 整个匹配到的字符串
            String chinessStr = matcher.group(2); // 匹配到的中文部分
            String optimizeStr = getOptimizeKey(chinessStr);
            // Literals with no map entry, or that sit inside a comment, are copied unchanged.
            String translateText = (String) m_mapResult.get(optimizeStr);
            if (translateText != null // 找到对应的翻译文字
                    && !isInComment(content, start, end)) // 不能在注释中
            {
                // The enclosing quote is backslash-escaped inside the translation so the rewritten
                // literal still parses; Don't inside single quotes becomes Don\'t.
                translateText = CMyString.replaceStr(translateText,
                        matcher.group(1), "\\" + matcher.group(1));
                // When the key was a segment cut out of a larger literal, only that segment is
                // replaced, so the surrounding markup survives: <b>确定</b> with key 确定 and
                // translation OK becomes <b>OK</b>.
                if (!chinessStr.equals(optimizeStr))
                {
                    translateText = CMyString.replaceStr(chinessStr,
                            optimizeStr, translateText);
                }

                // 替换上翻译后的结果
                text = matcher.group(1) + translateText + matcher.group(1);
            }

            // 写入翻译后的结果
            newJS.append(text);
        }

        // 写入剩余的JS内容
        if (end < content.length())
        {
            newJS.append(content.substring(end));
        }

        return newJS.toString();
    }

    /**
     * 获取中文关键字优化后的结果。比如<br>
     * abc<sss>dff 返回 abc<sss>dff <br>
     * sd<>开启事务<><> 返回开启事务 <br>
     * 
     * @param chinessStr
     * @return
     */
    private String getOptimizeKey(String chinessStr)
    {
        // A literal such as 开启<b>事务 has Chinese on both sides of a tag, so it is returned whole.
        if (m_tagInChineseRegExp.matcher(chinessStr).find())
            return chinessStr; // 找到以<>开闭的，那就不作优化。

        Matcher m = m_noTagInChineseRegExp.matcher(chinessStr);
        // If a tag-free Chinese segment is found and no second one follows, that segment becomes
        // the key; otherwise the whole literal is used.
        if (m.find())
        {
            String s = m.group();
            if (!m.find())
                return s;
        }

        return chinessStr;
    }

    private boolean isInComment(String content, int fromIndex, int endIndex)
    {
        // 单行注释有两种情况：在同一行内找到//或在同一行之前找到//
        if (content.lastIndexOf("//", fromIndex) > content.lastIndexOf('\n',
                fromIndex))
            return true;

        int commentStart = content.lastIndexOf("/*", fromIndex);
        // 只要从当前位置可以往前找到注释的开始符号和注释的结束符号
        // 找到注释的结束符号之前，一定没有已经结束的注释符号
        if (commentStart < 0)
            return false;

        if (commentStart != 0)
        {
            // 取前一个字符看看是不是/
            // 比如6条路径/*/js/commmon/a.js，找到/*符号之后，再往前一位是/，则前面应该是单行注释，也就不应该算入//info("中文")
            while (commentStart > 0 && content.charAt(commentStart - 1) == '/')
            {
                commentStart = content.lastIndexOf("/*",
                        commentStart - 1);
                if (commentStart == -1)
                    return false;
            }
        }

        if (commentStart > content.lastIndexOf("*/", fromIndex))
        {
            return true;
        }

        return false;
    }
}
