/*
 * Lists, by name, the JSP files that some JSP under the root includes. analyze starts
 * analyzeFolder, which recurses through the tree and, for each JSP, calls isIncludInFolder to
 * rescan the whole tree from the root. That calls isIncludeInFile for every JSP, and
 * isIncludeInFile compares names against getIncludeFiles, which caches the include targets parsed
 * per absolute path for the life of the instance. Matching uses bare file names, so same-named
 * pages in different directories are not told apart. Names are written one per line.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSP页面分析类，查找被其他JSP页面包含的JSP页面
 */
public class JSPIncludeFileFinder
{
    /**
     * JSP页面包含符号的正则表达式匹配
     */
    private Pattern m_IncludeRegExp = Pattern.compile("(?im)<%@ *include.*?file=.*?\".*?([a-zA-Z_0-9]+\\.jsp)\".*?%>");

    /**
     * 一个文件中包含的文件匹配结果，避免反复做匹配
     */
    private Map m_FileContentMapping = new HashMap();

    /**
     * 需要分析的根目录
     */
    private String m_sRootPath;

    /**
     * 结果输出的文件名
     */
    private String m_sOutputFileName;

    /**
     * 只接受目录和JSP文件的过滤器
     */
    private FileFilter jspFileFilter = new FileFilter()
    {
        public boolean accept(File pathname)
        {
            // Directories are kept so the recursion can descend into them.
            return pathname.isDirectory() || pathname.getName().endsWith(".jsp");
        }
    };

    public JSPIncludeFileFinder(String sRootPath, String sOutputFileName)
    {
        m_sRootPath = sRootPath;
        m_sOutputFileName = sOutputFileName;
    }

    /**
     * 分析处理
     * 
     * @throws CMyException
     */
    public void analyze() throws CMyException
    {
        File rootPath = new File(m_sRootPath);

        StringBuffer result = new StringBuffer(1000);
        analyzeFolder(rootPath, rootPath, result);

        // No output file is created when no included JSP was found.
        if (result.length() > 0)
            CMyFile.writeFile(m_sOutputFileName, result.toString());
    }

    /**
     * 分析目录，找出所有被引用的JSP文件
     * 
     * @param rootFolder
     * @param myFolder
     * @param result
     * @throws CMyException
     */
    private void analyzeFolder(File rootFolder, File myFolder, StringBuffer result)
            throws CMyException
    {
        // Each JSP found here triggers a scan of the whole tree, so every file is compared many
        // times; the cache in getIncludeFiles keeps each file to a single read.
        File[] jspFiles = myFolder.listFiles(jspFileFilter);
        for (int i = 0; i < jspFiles.length; i++)
        {
            if (jspFiles[i].isDirectory())
            {
                analyzeFolder(rootFolder, jspFiles[i], result);
                continue;
            }

            // 分析JSP文件，看看是否被包含在根目录下的页面中
            System.out.println("开始分析文件[" + jspFiles[i].getAbsolutePath() + "]");
            if (isIncludInFolder(rootFolder, jspFiles[i]))
            {
                result.append(jspFiles[i].getName()).append("\n");
                System.out.println(jspFiles[i].getName());
            }
        }
    }

    /**
     * 查看指定JSP是否被目录引用
     * 
     * @param myFolder
     * @param jspFile
     * @return
     * @throws CMyException
     */
    private boolean isIncludInFolder(File myFolder, File jspFile)
            throws CMyException
    {
        File[] jspFiles = myFolder.listFiles(jspFileFilter);
        for (int i = 0; i < jspFiles.length; i++)
        {
            if (jspFiles[i].isDirectory())
            {
                if (isIncludInFolder(jspFiles[i], jspFile))
                    return true;
            }
            else
            {
                if (isIncludeInFile(jspFiles[i], jspFile))
                    return true;
            }
        }

        return false;
    }

    /**
     * 采用缓存，先避免反复的对同一个JSP进行分析
     * 
     * @param filePath
     * @return
     * @throws CMyException
     */
    public List getIncludeFiles(String filePath) throws CMyException
    {
        // Repeated calls for the same path return the same cached list instance.
        List files = (List) m_FileContentMapping.get(filePath);
        if (files != null)
            return files;

        files = new ArrayList();
        String jspBody = CMyFile.readFile(filePath,
                CharsetDetector.detect(filePath));
        // Group 1 keeps only the final name of letters, digits and underscores before the closing
        // quote, so file="../inc/header.jsp" yields header.jsp.
        Matcher matcher = m_IncludeRegExp.matcher(jspBody);
        while (matcher.find())
        {
            files.add(matcher.group(1));
        }

        m_FileContentMapping.put(filePath, files);
        return files;
    }

    /**
     * @param myFile
     * @param jspFile
     * @return
     * @throws CMyException
     */
    private boolean isIncludeInFile(File myFile, File jspFile)
            throws CMyException
    {
        List files = getIncludeFiles(myFile.getAbsolutePath());
        String jspName = jspFile.getName();
        int size = files.size();
        for (int i = 0; i < size; i++)
        {
            // Exact, case-sensitive comparison of bare file names.
            if (jspName.equals(files.get(i)))
                return true;
        }

        return false;
    }

    public static void main(String[] args) throws CMyException
    {
        // Expects the root directory and the output file path; with fewer than two arguments it
        // prints a note and returns.
        if (args.length < 2)
        {
            System.out.println("需要指定两个参数，请参考main方法注释");
            return;
        }

        // 源代码所在目录D:\\rd\\trs\\TRS.WCM.V6.1\\SourceCode
        // 需要输出的文件D:\\rd\\trs\\nojsp.txt
        JSPIncludeFileFinder finder = new JSPIncludeFileFinder(args[0], args[1]);
        finder.analyze();
    }
}
