/*
 * Scans every .jsp file under chosen subdirectories of a web root for
 * LocaleServer.getString("key","text") calls, and writes each key with its first-seen text to a
 * properties file for one language. analyze opens the writer, which also creates the shared key
 * map, then walks each subdirectory recursively. Pairs are gathered into list and m_tmpTranParams
 * across all files, then sorted and written, and the writer is closed in analyze's finally block.
 * getLocalePropsWriter must run before any analyzeContent call, because the map stays null until
 * then.
 */
package com.calbedor.tools;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自动收集页面中LocaleServer.getString("index.js_sys_msg_3","升级失败") 格式的语言串
 */
public class LocalServerAuto
{

    /**
     * The locale directory under the root. Keep the leading and trailing slashes, because it is
     * concatenated directly between the root and the language name.
     */
    private static final String WEB_INF_CLASSES_LOCALE = "/WEB-INF/classes/locale/";

    /**
     * Names the output file. For example, language "zh_CN" gives
     * root/WEB-INF/classes/locale/zh_CN.properties.
     */
    String m_sLang = "cn";

    String m_sRootPath = "/wcm";

    String m_sTargetPath = "";

    /**
     * Subdirectories of the root that analyze walks, each joined as root + separator + name. main
     * narrows this to app alone.
     */
    String[] m_arrToTransPaths = { "app", "console" };

    public LocalServerAuto(String rootPath, String language)
    {
        // The root is made absolute with platform separators, but WEB_INF_CLASSES_LOCALE still
        // uses '/'.
        m_sRootPath = new File(rootPath.replace('/', File.separatorChar)
                .replace('\\', File.separatorChar)).getAbsolutePath();
        m_sLang = language;
    }

    public String[] getToTransPaths()
    {
        return m_arrToTransPaths;
    }

    public void setToTransPaths(String[] toTransPaths)
    {
        m_arrToTransPaths = toTransPaths;
    }

    public void analyze() throws CMyException
    {
        try
        {
            // Opens the output early; this also creates m_tmpTranParams, which analyzeContent
            // needs before scanning.
            getLocalePropsWriter();

            for (int i = 0; i < m_arrToTransPaths.length; i++)
            {
                analyzePath(new File(m_sRootPath + File.separatorChar
                        + m_arrToTransPaths[i]));
            }

            // Any exception is only printed. The writer is still closed, leaving a partial or
            // empty properties file.
            writeLocale();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                closeLocalePropsWriter();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对路径进行分析
     * 
     * @param file
     * @throws CMyException
     */
    public void analyzePath(File file) throws CMyException, IOException
    {
        if (file.isDirectory())
        {
            File[] sonFiles = file.listFiles();
            for (int i = 0; i < sonFiles.length; i++)
            {
                analyzePath(sonFiles[i]);
            }
            return;
        }

        // 对文件进行分析
        analyzeFile(file);
    }

    /**
     * 对文件进行分析
     * 
     * @param file
     * @throws CMyException
     */
    public void analyzeFile(File file) throws CMyException, IOException
    {
        String filePath = file.getAbsolutePath();
        if (!isPageFile(filePath))
            return;
        String pageContent = CMyFile.readFile(filePath,
                genFileEncoding(filePath));
        analyzeContent(filePath, pageContent);
    }

    // 匹配形如 LocaleServer.getString("global.js_sys_js_debug_enable","是否加载debug版本js？")
    static Pattern m_pLocalServer = Pattern
            .compile("(?)LocaleServer\\.getString\\(\"([^\"]*?)\"\\s*,\\s*\"(.*?)\"\\)");

    /**
     * @param filePath
     * @param pageContent
     * @throws IOException
     */
    private void analyzeContent(String filePath, String pageContent)
            throws IOException
    {
        // Group 1 is the key, which holds no quotes. Group 2 is lazy, so it ends at the first
        // quote followed by ")". For example, LocaleServer.getString("index.x", "升级失败") yields
        // index.x and 升级失败. The pattern allows no space before "(" or before the key, but allows
        // spaces around the comma.
        Matcher matcher = m_pLocalServer.matcher(pageContent);
        while (matcher.find())
        {
            String key = matcher.group(1);
            String cn = matcher.group(2);

            // The first occurrence of a key wins. A later, different value is only reported, never
            // written.
            String oldCn = (String) m_tmpTranParams.get(key);
            if (oldCn != null)
            {
                if (!oldCn.equals(cn))
                {
                    System.out.println(filePath
                            + I18NMessage.get(LocalServerAuto.class,
                                    "LocalServerAuto.label1",
                                    "===>重复使用变量:") + key
                            + I18NMessage.get(LocalServerAuto.class,
                                    "LocalServerAuto.label2", ",旧值:") + oldCn
                            + I18NMessage.get(LocalServerAuto.class,
                                    "LocalServerAuto.label3", ",新值:") + cn);
                    continue;
                }
                else
                    continue;
            }
            // The list keeps discovery order for writeLocale, and the map answers the duplicate
            // check. The continue branches above ensure each key enters both exactly once.
            list.add(new String[] { key, cn });
            m_tmpTranParams.put(key, cn);
        }
    }

    private void writeLocale() throws IOException
    {
        // Keys are sorted case-insensitively for stable output. Keys differing only in case keep
        // their discovery order.
        Collections.sort(list, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                String[] entry1 = (String[]) o1;
                String[] entry2 = (String[]) o2;
                return entry1[0].compareToIgnoreCase(entry2[0]);
            }
        });

        // Returns the same writer that analyze opened, so the file is not reopened or truncated
        // here. The content reaches the file when closeLocalePropsWriter runs in analyze's finally
        // block.
        Writer localepropsWriter = getLocalePropsWriter();
        for (int i = 0, size = list.size(); i < size; i++)
        {
            String[] arr = (String[]) list.get(i);
            localepropsWriter.write(arr[0]);
            localepropsWriter.write("=");
            // Values are written raw: no properties escaping, and the file is written as GBK.
            localepropsWriter.write(arr[1]);
            // Lines always end with "\n", whatever the platform.
            localepropsWriter.write("\n");
        }
    }

    /**
     * 检查该文件是否页面文件
     * 
     * @param filePath
     *            文件的完整路径
     * @return
     */
    private boolean isPageFile(String filePath)
    {
        // Only .jsp files are scanned, case-insensitively.
        return "jsp".equals(filePath.replaceFirst("^.*\\.([^\\.]*)", "$1")
                .toLowerCase());
    }

    Writer m_localePropsWriter = null;

    private Writer getLocalePropsWriter() throws IOException
    {
        // Mixes separators: the root uses the platform separator, while the locale part uses '/'.
        java.io.File localepropsFile = new File(m_sRootPath
                + WEB_INF_CLASSES_LOCALE + m_sLang + ".properties");

        // Created once. Opening it truncates any existing bundle for this language, and the
        // translation map is reset.
        if (m_localePropsWriter == null)
        {
            // The locale directory is created only when the properties file is absent. The file
            // itself is then created by FileOutputStream.
            if (!localepropsFile.exists())
                CMyFile.makeDir(m_sRootPath + WEB_INF_CLASSES_LOCALE,
                        true);

            // Reset on first open only. Entries therefore accumulate across all paths in one
            // analyze run.
            m_tmpTranParams = new HashMap();
            FileOutputStream fos = new FileOutputStream(localepropsFile);
            m_localePropsWriter = new OutputStreamWriter(fos, "GBK");
        }
        return m_localePropsWriter;
    }

    private void closeLocalePropsWriter() throws IOException
    {
        if (m_localePropsWriter != null)
            m_localePropsWriter.close();
    }

    private Map m_tmpTranParams = null;

    private List list = new ArrayList();

    private String genFileEncoding(String filePath)
    {
        // The encoding is chosen by path alone. A path containing /metadata/application/ reads as
        // UTF-8. An /ext/ path without /locale/ and without "wcm" anywhere reads as GBK. Otherwise
        // .xml and .jsp read as GBK, and anything else reads as UTF-8. Because only .jsp files
        // reach here, the first branch is the only one that yields UTF-8.
        String sFileEncoding = "GBK";
        // Backslashes become '/' so that the substring checks below also match Windows paths.
        filePath = filePath.replace('\\', '/');
        // 最先处理特例情况
        if (filePath.indexOf("/metadata/application/") != -1)
        {// 扩展数据
            sFileEncoding = "UTF-8";
        }
        else if (filePath.indexOf("/ext/") != -1
                && filePath.indexOf("/locale/") == -1
                && filePath.indexOf("wcm") == -1)
        {
            sFileEncoding = "GBK";
        }
        else
        {
            if (filePath.endsWith(".xml"))
            {
                sFileEncoding = "GBK";
            }
            else if (!filePath.endsWith(".jsp"))
            {
                sFileEncoding = "UTF-8";
            }
        }
        return sFileEncoding;
    }

    public static void main(String args[])
    {
        // These defaults apply when fewer than two arguments are given, and any arguments after
        // the second are ignored.
        String filePath = "E:\\MyWorkspace\\TRS.WCM.V6.1.Std\\release\\cn\\wcm";
        String lang = "zh_CN";
        if (args.length >= 2)
        {
            filePath = args[0];
            lang = args[1];
        }
        LocalServerAuto auto = new LocalServerAuto(filePath, lang);
        // Overrides the default {"app", "console"}, so only the app subdirectory is scanned.
        auto.setToTransPaths(new String[] { "app" });
        try
        {
            auto.analyze();
        }
        catch (CMyException e)
        {
            e.printStackTrace();
        }
    }
}
