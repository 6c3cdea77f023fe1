/*
 * Walks a directory tree and collects each quoted JavaScript string that contains CJK characters.
 * It reads .js files whole and, in .jsp, .html and .htm files, only the script elements, storing
 * each string as a key with an empty value. analyze starts the recursion in analyzeDir, which
 * filters with isAccept and hands files to analyzeFile. analyzeFile passes script text to
 * analyzeContent, which narrows each literal with getOptimizeKey and drops any that isInComment
 * places inside a comment. Keys gather in m_mapResult, which is never cleared, so a second analyze
 * call adds to the first result before JSLocaleProperties.store writes it.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 用于遍历JS和其它支持的文件，以对其中的客户端脚本代码（js脚本主要是<script type="text/javascript"></script>中的代码)
 * 进行扫描，发现包含中文的字符串，将其中的中文信息收集在指定的文件中
 * 结果以中文为key，value为空串
 *
 */
public class JSLocaleCollector {

    /**
     * 日志记录器
     */
    private static Logger logger = Logger.getLogger(JSLocaleCollector.class);
    /**
     * 识别包含JS脚本的内容
     */
    private Pattern m_scriptRegExp = Pattern.compile("(?is)<script[^>]*>(.*?)</script>");
    /**
     * 识别包含有中文的JS字符串
     */
    private Pattern m_chineseJSRegExp = null;
    /**
     * 尝试优化后的绑定key的表达式，对于在<>中包含有中文的过滤条件比较特殊，
     * 需要找到其中真正的中文作为key
     */
    private Pattern m_tagInChineseRegExp = null;
    /**
     * 识别不包括<或者>的中文
     */
    private Pattern m_noTagInChineseRegExp = null;
    /**
     * 要被处理的根目录
     */
    private String m_sRootPath;
    /**
     * 认可的文件扩展名(全小写)
     */
    private String[] m_aAcceptFileExt = {".jsp", ".html", ".htm", ".js"};
    /**
     * 结果存放在这个Map里面
     */
    private Map m_mapResult = null;
    /**
     * 用于存储分析的结果
     */
    private String m_sOutputFile;

    public JSLocaleCollector(String sRootPath, String sOutputFile) {
        m_chineseJSRegExp =
            Pattern.compile(
                "(?im)('|\")((?:[^'\"\\n\\\\]|\\\\'|\\\\\"|\\\\)*[\\u4e00-\\u9fbb]+(?:[^'\"\\n\\\\]|\\\\'|\\\\\"|\\\\)*)\\1");
        //中文之间夹有标签字符
        m_tagInChineseRegExp = Pattern.compile("(?im)[\\u4e00-\\u9fbb]+.*[<>].*[\\u4e00-\\u9fbb]+");
        //匹配不包含有标签的中文
        m_noTagInChineseRegExp = Pattern.compile("[^<>]*[\\u4e00-\\u9fbb]+[^<>]*");
        m_sRootPath = CMyString.setStrEndWith(sRootPath, File.separatorChar);
        // Keys sort by String.compareTo, so store writes them in that order.
        m_mapResult = new TreeMap(new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return ((String) o1).compareTo((String) o2);
            }
        });
        m_sOutputFile = sOutputFile;
    }

    /**
     * @param args
     *            [0]: 需要处理的目录
     * <br>[1]: 生成的资源文件路径
     */
    public static void main(String[] args) throws CMyException {
        // With fewer than two arguments only the usage text is logged and nothing is scanned.
        if (args.length < 2) {
            StringBuffer sMessage = new StringBuffer(200);
            sMessage = sMessage.append("指定的参数不符合要求，需要两个参数\n");
            sMessage = sMessage.append("第一个参数指定需要处理的目录：\n");
            sMessage = sMessage.append("\t\t如：\n");
            sMessage.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app");
            sMessage = sMessage.append("\n第二个参数指定生成的资源文件全路径：\n");
            sMessage = sMessage.append("\t\t如：\n");
            sMessage
                    .append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en_tmp.properties");
            logger.error(sMessage);
            return;
        }
        JSLocaleCollector jlc = new JSLocaleCollector(args[0], args[1]);
        jlc.analyze();
    }

    /**
     * @return <String, String>，key其中的中文信息，value都是空串
     */
    public Map analyze() throws CMyException {
        analyzeDir(new File(m_sRootPath));
        // The map written here is also the one returned, which JSLocaleCollectorBridge reads;
        // store writes nothing if no string was found.
        JSLocaleProperties.store(m_sOutputFile, m_mapResult);

        return m_mapResult;
    }

    /**
     * 对传过来的目录进行分析，可接受的为文件类型，不接受的为目录类型
     *
     * <br>如果是目录，就遍历目录下面的所有内容，对于文件类型，调用analyzeFile,
     * <br>目录类型递归调用本方法
     *
     * <br>如果是文件，如果扩展名属于我们感兴趣的类型，则调用analyzeFile分析该文件
     * <br>否则什么也不做
     * @param fileOrDir
     *            文件或者目录
     */
    private void analyzeDir(File fileOrDir) throws CMyException {
        // The filter applies to the root as well, so a root whose name is excluded yields no keys.
        if (!isAccept(fileOrDir)) {
            return;
        }
        if (fileOrDir.isFile()) {
            analyzeFile(fileOrDir);
            return;
        } else {
            File[] files = fileOrDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                analyzeDir(files[i]);
            }
        }
    }

    /**
     * 判断本文件是否可接受
     * <br>
     * @return true表示可接受，false表示不可接受
     */
    private boolean isAccept(File file) {
        String sName = file.getName();
        if (file.isDirectory()) {
            // Matching is by suffix, so a folder named "myeditor" is skipped as well as "editor".
            String[] sDirExclude = new String[]{".svn", "CVS", "editor", "runtime"};
            for (int i = 0; i < sDirExclude.length; i++) {
                if (sName.endsWith(sDirExclude[i])) {
                    return false;
                }
            }
            return true;
        } else {
            // These are substring tests, so "jquery.min.js" and "messages_cn.js" are rejected
            // before the extension test below, which is case-sensitive ("Page.JSP" is not
            // accepted).
            String[] sExclude = new String[]{"_cn.js", "_en.js", "jquery"};
            for (int i = 0; i < sExclude.length; i++) {
                if (sName.indexOf(sExclude[i]) >= 0) {
                    return false;
                }
            }

            for (int i = 0; i < m_aAcceptFileExt.length; i++) {
                if (sName.endsWith(m_aAcceptFileExt[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 分析的是文件，如果该文件的扩展名是我们感兴趣的，则需要进一步分析
     */
    private void analyzeFile(File file) throws CMyException {
        String sFileFullPath = file.getAbsolutePath();
        String sFileContent = CMyFile.readFile(sFileFullPath, CharsetDetector.detect(
                sFileFullPath));
        logger.info("开始分析文件：" + sFileFullPath);
        // Offsets that isInComment later uses are relative to the text scanned here: the whole .js
        // file or a single script body.
        if (sFileFullPath.endsWith(".js")) {
            analyzeContent(sFileContent);
        } else {
            // The (?is) flags let the tag match in any letter case and let the body span lines;
            // the lazy body stops at the first closing tag, so each script element is taken on its
            // own.
            Matcher m = m_scriptRegExp.matcher(sFileContent);
            while (m.find()) {
                String sJSContent = m.group(1);
                // Empty bodies, such as an element that only loads an external script, are
                // skipped.
                if (sJSContent.length() <= 0) {
                    continue;
                }
                analyzeContent(sJSContent);
            }
        }
    }

    /**
     * 每遇到一个中文，就对其进行优化，获取到要绑定的key，然后以key为键、空串为值放入结果
     * @param sJSContent 要进行分析的js内容
     *
     */
    private void analyzeContent(String sJSContent) {
        Matcher m = m_chineseJSRegExp.matcher(sJSContent);
        while (m.find()) {
            String sKey = getOptimizeKey(m.group(2));

            //如果已经有了,什么也不作
            if (m_mapResult.get(sKey) != null) {
                continue;
            }
            //如果包含在注释中，忽略
            if (isInComment(sJSContent, m.start(), m.end())) {
                continue;
            }
            m_mapResult.put(sKey, "");
        }
    }

    /**
     * 检查所找到的匹配项是否在注释中，如果在注释中就忽略
     * <br>本方法的实现比较宽松
     * <br>包含在//的后面也认为是在注释中，包含在多行注释的/*-<em>/中也认为是在注释中
     * @param sJSContent 完整的待分析内容
     * @param s 匹配项开始的位置
     * @param e 匹配项终止的位置
     */
    private boolean isInComment(String sJSContent, int s, int e) {
        //找到距离匹配项最近的//和换行
        int iInline = sJSContent.lastIndexOf("//", s);
        // Both searches run backward from the match start; a "//" found after the last newline
        // lies on the match's own line. If neither is found, both are -1 and the block-comment
        // test below decides.
        int iLF = sJSContent.lastIndexOf('\n', s);

        if (iInline > iLF) {
            return true;
        } else {
            //查找之前的/*，需要排除正则表达式中的情况
            int iMulti = sJSContent.lastIndexOf("/*", s);
            if (iMulti < 0) {
                return false;
            }
            //前一个字符是/时不算注释开始，继续向前查找
            if (iMulti != 0) {
                while (iMulti > 0 && sJSContent.charAt(iMulti - 1) == '/') {
                    iMulti = sJSContent.lastIndexOf("/*", iMulti - 1);
                    if (iMulti == -1) {
                        return false;
                    }
                }
            }

            /*
             * iMulti > iEnd，就表示找到的comment中的/*在匹配项之前
             * 同时，可以排除跨段的注释，例如/*aaa。。。/*aaa***<<<匹配项>>>*<em>/bbb
             */
            int iEnd = sJSContent.lastIndexOf("*/", s);
            if (iMulti > iEnd) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 尝试对找到的key进行优化
     * <br>如果中文之间没有标签字符，且只有一段不含标签字符的中文，则以这一段作为key
     * @param sKey 可能存在问题的key
     * @return 优化后的key
     */
    private String getOptimizeKey(String sKey) {
        Matcher m = m_tagInChineseRegExp.matcher(sKey);
        // When a tag character sits between two CJK runs, as in "保存<br>成功", the whole literal
        // stays the key.
        if (m.find()) {
            return sKey;
        }

        // Otherwise a single tag-free stretch holding CJK text becomes the key. For "<b>保存</b>",
        // the first find returns "保存" and the second find fails, so "保存" is returned.
        m = m_noTagInChineseRegExp.matcher(sKey);
        if (m.find()) {
            String sGroup = m.group();
            if (!m.find()) {
                return sGroup;
            }
        }
        return sKey;
    }
}
