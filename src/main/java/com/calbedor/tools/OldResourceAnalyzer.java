/*
 * Rewrites web pages from a source tree into a runtime tree so that each page loads prebuilt,
 * combined script and stylesheet bundles in place of its own tags. analyzerFile reads a page and
 * records every script src and text/css link tag with its character offsets. getPageType
 * classifies the page, and the predefined bundle list for that type replaces the first matching
 * tags. Leftover local scripts are concatenated into a per-page .compress.js file, and the result
 * is written with CSS before </head> and scripts before </body>. Files that are not pages, or that
 * cannot be classified, are copied unchanged. All methods share the static paths, one-page flag
 * and locale, and main sets these and runs CommonResourceBuilder.build before walking the source
 * folder.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OldResourceAnalyzer {
    private static String ptStrJavascript = "<script[^>]*? src=[\"']([^\"']*)[\"'][^>]*>(\\\\s)*?</script>";
    /**
     * Group 1 captures the src value and group 0 the whole tag. The src attribute must follow a
     * space, and the closing tag may be preceded only by whitespace, so inline scripts without src
     * never match.
     */
    private static Pattern ptJavascript = Pattern.compile("(?si)<script[^>]*? src=[\"']([^\"']*)[\"'][^>]*>(\\s)*</script>");
    /**
     * Group 1 captures the href value. Any link with href matches, so analyzerFile keeps only
     * matches whose tag text contains text/css.
     */
    private static Pattern ptCssLink = Pattern.compile("(?mi)<link[^>]* href=[\"']([^\"']*)[\"'][^>]*>");
    private static Pattern ptHead = Pattern.compile("(?si)<head>(.*?)</head>");
    /**
     * Maps a page type, meaning the part of the getPageType result before '#', to the app-relative
     * resources that replace the page's own tags. Entries ending in .js become script tags and all
     * others become stylesheet links.
     */
    private static Map m_arrCombinedRs = new HashMap();
    /**
     * Source root. It must end with a separator because relative paths are appended to it
     * directly.
     */
    static String m_sSourceWcmPath;
    static String m_sRuntimeWcmPath;
    /**
     * URL prefix for app-relative paths: formatRealPath adds it and getRelativePath strips it. It
     * is also used inside regexes, which works because it holds only slashes and letters.
     */
    static String m_sWcm61Uri;
    /**
     * URL prefix of resources outside the app folder, which getRelativePath reaches by climbing
     * one extra level.
     */
    static String m_sWcmRootUri;
    /**
     * When true, analyzerFolder processes only files whose path ends with m_sOnePage. main clears
     * it whenever source and runtime paths are given.
     */
    static boolean m_bOnePage;
    static String m_sOnePage;
    /**
     * Suffix for per-page locale scripts, also copied into CommonResourceBuilder by main.
     */
    public static String locale;
    static {
        m_arrCombinedRs.put("main", new String[] { "js/runtime/lightlib.js", "js/runtime/core_main.js",
                "js/runtime/data/locale_all.js", "js/runtime/menu_cmsmenu.js", "js/runtime/data/main.js", "main/main.js", "js/runtime/ajax_bdh.js",
                "js/runtime/components_dd.js", "css/common_main.css", "js/resource/full_widgets.css" });
        m_arrCombinedRs.put("list-old", new String[] { "js/runtime/myext-debug.js", "js/runtime/core_main.js", "js/runtime/abs_list_old.js",
                "js/runtime/data/list.js", "css/common_list.css", "js/resource/all_widgets.css" });
        m_arrCombinedRs.put("list", new String[] { "js/runtime/lightlib.js", "js/runtime/core_main.js", "js/runtime/abs_list.js", "js/runtime/data/list.js",
                "css/common_list.css", "js/resource/all_widgets.css" });

        m_arrCombinedRs.put("thumb-old", new String[] { "js/runtime/myext-debug.js", "js/runtime/core_main.js", "js/runtime/abs_thumb_old.js",
                "js/runtime/data/list.js", "css/common_thumb.css", "js/resource/all_widgets.css" });

        m_arrCombinedRs.put("thumb", new String[] { "js/runtime/lightlib.js", "js/runtime/core_main.js", "js/runtime/abs_thumb.js",
                "js/runtime/data/list.js", "css/common_thumb.css", "js/resource/all_widgets.css" });
        m_arrCombinedRs.put("fittable", new String[] { "js/runtime/lightlib.js", "js/runtime/core_main.js",
                "js/runtime/data/fittable.js", "js/runtime/widgets_fittable.js", "css/wcm-common.css" });
        m_arrCombinedRs.put("document-addedit", new String[] { "js/runtime/lightlib.js", "js/runtime/core_main.js",
                "js/runtime/light_comps.js", "js/runtime/dialog_dd.js", "css/common_main.css", "js/resource/all_widgets.css" });
        m_arrCombinedRs.put("nav-tree", new String[] { "js/runtime/lightlib.js", "js/runtime/core_main.js",
                "js/source/wcmlib/com.calbedor.tree/TreeNav.js", "js/easyversion/ajax.js", "js/runtime/components_dd.js", "css/common_tree.css" });
        // Defaults used only when main receives fewer than two arguments.
        m_sSourceWcmPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\release\\wcm\\app\\";
        m_sRuntimeWcmPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\runtime2\\wcm\\app\\";
        m_sWcm61Uri = "/wcm/app/";
        m_sWcmRootUri = "/wcm/";
        m_bOnePage = true;
        m_sOnePage = "individual.html";
        locale = "cn";
    }
    /**
     * Discards its message, so every debug call below produces no output.
     */
    static void debug(String s) {
    }

    public static void setSrcPath(String sourcePath) {
        m_sSourceWcmPath = sourcePath;
    }

    public static void setRuntimePath(String runtimePath) {
        m_sRuntimeWcmPath = runtimePath;
    }

    /**
     * Each path must be relative to the source root and use forward slashes, because analyzerFile
     * appends it to both roots. An empty array walks the whole source tree instead.
     */
    public static void analyzer(String[] paths) throws Exception {
        if (paths.length > 0) {
            for (int i = 0; i < paths.length; i++) {
                analyzerFile(paths[i]);
            }
            return;
        }
        analyzerFolder(m_sSourceWcmPath);
    }

    /**
     * Arguments are source root, runtime root and an optional locale.
     */
    public static void main(String[] args) throws Exception {
        if (args.length >= 2) {
            // Slashes are converted to the platform separator and a trailing separator is ensured,
            // because later code concatenates relative paths onto these roots.
            m_sSourceWcmPath = CMyString.setStrEndWith(args[0].replace('/', File.separatorChar), File.separatorChar);
            m_sRuntimeWcmPath = CMyString.setStrEndWith(args[1].replace('/', File.separatorChar), File.separatorChar);
            m_bOnePage = false;
        }
        if (args.length >= 3) {
            locale = args[2];
        }
        System.out.println("===>" + m_sSourceWcmPath + "==>" + m_sRuntimeWcmPath + "==>" + locale);
        // The locale is handed to the builder before build runs, and build runs before any page is
        // analyzed, since analysis calls getMapped and getCombineFile on the builder.
        CommonResourceBuilder.locale = locale;
        CommonResourceBuilder.build(m_sSourceWcmPath);
        analyzerFolder(m_sSourceWcmPath);
    }

    /**
     * Recursively visits every file below folder, depth first in listFiles order. A missing folder
     * returns without error.
     */
    public static void analyzerFolder(String folder) throws Exception {
        File file = new File(folder);
        if (!file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                // Every file lies under m_sSourceWcmPath, so cutting its absolute form yields a
                // path relative to the app root with forward slashes.
                String relPath = files[i].getAbsolutePath()
                        .substring(CMyString.setStrEndWith(new File(m_sSourceWcmPath).getAbsolutePath(), File.separatorChar).length()).replace('\\', '/');
                // The relative path is printed only when every file is processed.
                if (!m_bOnePage) {
                    System.out.println("^^^^^^^^^^" + relPath);
                }
                if (m_bOnePage && relPath.endsWith(m_sOnePage)) {
                    analyzerFile(relPath);
                } else if (!m_bOnePage) {
                    analyzerFile(relPath);
                }
            } else {
                analyzerFolder(files[i].getAbsolutePath());
            }
        }
    }

    /**
     * Returns true for anything not ending in .html, .jsp or .htm, and for listed special pages
     * and folders. For example, "js/a.js" and "editor/x.html" are both excluded and copied
     * verbatim.
     */
    private static boolean isExcludeFile(String sRelTagPath) {
        return (!sRelTagPath.endsWith(".html") && !sRelTagPath.endsWith(".jsp") && !sRelTagPath.endsWith(".htm")) || "login.jsp".equals(sRelTagPath)
                || "login_dowith.jsp".equals(sRelTagPath) || sRelTagPath.startsWith("js/source/wcmlib/") || sRelTagPath.startsWith("editor/")
                || sRelTagPath.equals("include/error.jsp") || sRelTagPath.startsWith("logo/") || sRelTagPath.startsWith("application/")
                || sRelTagPath.endsWith("individual.html");
    }

    /**
     * Returns the earliest tag, by smallest ps1, whose resolved file equals any file that the
     * predefined resource maps to through getMapped. An unmapped resource is matched against
     * itself. Tags that already carry "html" are skipped, so each tag is claimed by at most one
     * predefined resource. Returns null when nothing matches.
     */
    private static HashMap getFirstHash(String relPath, ArrayList maps) {
        ArrayList arrMapped = CommonResourceBuilder.getMapped(relPath);
        if (arrMapped == null || arrMapped.size() == 0) {
            arrMapped = new ArrayList();
            arrMapped.add(relPath);
        }
        HashMap firstHash = null;
        for (Iterator iter = arrMapped.iterator(); iter.hasNext();) {
            String fn = m_sWcm61Uri + (String) iter.next();
            for (int i = 0; i < maps.size(); i++) {
                HashMap hmap = (HashMap) maps.get(i);
                if (hmap == null) {
                    continue;
                }
                if (hmap.containsKey("file") && !hmap.containsKey("html")) {
                    Object objval = hmap.get("file");
                    // For "js/runtime/data/list.js" a combine.jsp request for "operpanel,tab" also
                    // counts as a match. Every other resource needs an exact path match, such as
                    // "/wcm/app/js/runtime/core_main.js".
                    if ("js/runtime/data/list.js".equals(relPath) ? objval.equals(fn) || objval.equals(m_sWcm61Uri + "js/data/combine.jsp?s=operpanel,tab") : objval.equals(fn)) {
                        if (firstHash != null) {
                            int val = Integer.valueOf((String) firstHash.get("ps1")).intValue();
                            int val1 = Integer.valueOf((String) hmap.get("ps1")).intValue();
                            if (val1 < val) {
                                firstHash = hmap;
                            }
                        } else {
                            firstHash = hmap;
                        }
                    }
                }
            }
        }
        return firstHash;
    }

    /**
     * Runs the full pipeline for one page: scan tags, classify, substitute bundles, build the
     * compress file, then rebuild head and body and write the result.
     */
    public static void analyzerFile(String relPath) throws Exception {
        String sSrcFileName = m_sSourceWcmPath + relPath;
        String sTagFileName = m_sRuntimeWcmPath + relPath;
        // 3 非html、jsp页面及特殊页面不分析，直接复制
        if (isExcludeFile(relPath)) {
            CMyFile.copyFile(sSrcFileName, sTagFileName, true, true);
            return;
        }
        // 1 读出文件的字符串内容
        String encode = CharsetDetector.detect(sSrcFileName);
        String strContent = CMyFile.readFile(sSrcFileName, encode);

        // 2 找出所有的javascript和css引用
        Matcher mJavascript = ptJavascript.matcher(strContent);
        ArrayList arrMaps = new ArrayList();
        ArrayList arrJsFiles = new ArrayList();
        while (mJavascript.find()) {
            HashMap hashMap = new HashMap();
            String sFileName = formatRealPath(mJavascript.group(1), relPath);
            if (isExCollectJs(sFileName)) {
                continue;
            }
            hashMap.put("ps1", "" + mJavascript.start());
            hashMap.put("ps2", "" + mJavascript.end());
            hashMap.put("file", sFileName);
            hashMap.put("script", "1");
            hashMap.put("oldhtml", mJavascript.group(0));
            arrMaps.add(hashMap);
            arrJsFiles.add(sFileName);
        }
        Matcher mCssLink = ptCssLink.matcher(strContent);
        ArrayList arrCssMaps = new ArrayList();
        ArrayList arrCssFiles = new ArrayList();
        while (mCssLink.find()) {
            // Links without text/css, such as icon links, are not recorded and so survive
            // unchanged.
            if (mCssLink.group().indexOf("text/css") == -1) {
                continue;
            }
            HashMap hashMap = new HashMap();
            String sFileName = formatRealPath(mCssLink.group(1), relPath);
            hashMap.put("ps1", "" + mCssLink.start());
            hashMap.put("ps2", "" + mCssLink.end());
            hashMap.put("file", sFileName);
            hashMap.put("oldhtml", mCssLink.group(0));
            arrCssMaps.add(hashMap);
            arrCssFiles.add(sFileName);
        }

        // replaceResource walks tags by ascending offset, so the script and CSS lists are merged
        // into one ordered list.
        ArrayList maps = orderIt(arrMaps, arrCssMaps);
        // Classification looks only at script paths.
        String sPageType = getPageType(relPath, arrJsFiles);
        if (sPageType == null) {
            CMyFile.copyFile(sSrcFileName, sTagFileName, true, true);
            return;
        }
        // On combined pages only combine.jsp script tags are rewritten, and every other tag keeps
        // its original text.
        if ("combinpage".equals(sPageType)) {
            doWithCombinePage(relPath, maps);
            strContent = replaceResource(strContent, maps);
            CMyFile.writeFile(sTagFileName, strContent, encode);
            return;
        }
        String[] predefined = getResourcesByPageType(sPageType);
        StringBuffer sbResources = new StringBuffer();
        // Predefined resources claim matching tags, and unmatched ones are appended to sbResources
        // for the end of the body.
        doWithPreDefined(relPath, maps, predefined, sbResources);

        // Only the page's scripts that no predefined resource covers remain; combine.jsp and
        // plugins.jsp are dropped.
        ArrayList arrJsToSave = withoutJsCombined(predefined, arrJsFiles, relPath);
        // For "document/list.jsp" this gives "list", the compress name "list.jsp.compress.js" and
        // sNameJs "/wcm/app/document/list.js". A path with no slash, such as "main.jsp", does not
        // match and stays "main.jsp".
        String sNameWithoutExt = relPath.replaceAll(".*/([^/]*)\\.(htm|html|jsp)$", "$1");
        String sNameCompress = relPath.replaceAll(".*/([^/]*)$", "$1") + ".compress.js";
        String sNameJs = formatRealPath(sNameWithoutExt + ".js", relPath);
        System.out.println(sNameWithoutExt + ".js");
        StringBuffer sbCompress = new StringBuffer();
        // Concatenates every remaining script under m_sWcm61Uri into sbCompress, in page order.
        // Scripts outside the app are only printed.
        for (int i = 0; i < arrJsToSave.size(); i++) {
            String sFileName = (String) arrJsToSave.get(i);
            if (sFileName.equals(sNameJs) && (sFileName.indexOf("/locale/") < 0)) {
                /* switch file */
                continue;
            }
            // Other JSP scripts are generated content, so they are left out of the static
            // concatenation.
            if (sFileName.indexOf(".jsp") != -1 && sFileName.indexOf("js/data/combine.jsp") == -1 && sFileName.indexOf("js/list/plugins.jsp") == -1) {
                continue;
            }
            if (sFileName.startsWith(m_sWcm61Uri)) {
                sFileName = sFileName.replaceAll("^" + m_sWcm61Uri, "");
                CommonResourceBuilder.outContent(m_sSourceWcmPath + sFileName, sbCompress, false, false);
            } else {
                System.out.println(sFileName + "-->" + m_sSourceWcmPath.replace('\\', '/').replaceAll(m_sWcm61Uri, "") + sFileName);
            }
        }
        // The flag is set before writing, so the page references the compress file even if the
        // write below fails and only prints the error.
        boolean bSaveCompress = sbCompress.length() > 0;
        if (sbCompress.length() > 0) {
            try {
                CMyFile.writeFile(m_sRuntimeWcmPath + relPath + ".compress.js", sbCompress.toString(), "UTF-8");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        boolean bSaveWidgetJs = false;
        // Walks backwards so removals do not shift the indices still to be visited. Entries that
        // were concatenated are removed. JSP scripts and scripts outside the app stay as separate
        // tags. The page's own script is also removed, but it is re-added after the locale file.
        for (int i = arrJsToSave.size() - 1; i >= 0; i--) {
            String sFileName = (String) arrJsToSave.get(i);
            if (sFileName.equals(sNameJs)) {
                bSaveWidgetJs = true;
            }
            if ((sFileName.indexOf(".jsp") != -1 && sFileName.indexOf("js/data/combine.jsp") == -1 && sFileName.indexOf("js/list/plugins.jsp") == -1)
                    || !sFileName.startsWith(m_sWcm61Uri)) {
                continue;
            }
            arrJsToSave.remove(i);
        }

        // Final script order at the end of the body: remaining separate scripts, then the compress
        // file, then the locale file, then the page's own script.
        for (int i = 0; i < arrJsToSave.size(); i++) {
            sbResources.append("<script src=\"");
            sbResources.append(getRelativePath((String) arrJsToSave.get(i), relPath));
            sbResources.append("\"></script>\n");
        }
        if (bSaveCompress) {
            sbResources.append("<script src=\"");
            sbResources.append(sNameCompress);
            sbResources.append("\"></script>\n");
        }
        // For example, "document/list.jsp" with locale "cn" looks for "document/list.jsp_cn.js"
        // and references it by file name alone, since it sits beside the page.
        String sLocaleFile = relPath + "_" + locale + ".js";
        if (CMyFile.fileExists(m_sSourceWcmPath + sLocaleFile)) {
            sbResources.append("<script src=\"");
            sbResources.append(sLocaleFile.replaceAll(".*/([^/]*)$", "$1"));
            sbResources.append("\"></script>\n");
            System.out.println("==========================>" + sLocaleFile);
        }
        if (bSaveWidgetJs) {
            sbResources.append("<script src=\"");
            sbResources.append(sNameWithoutExt + ".js");
            sbResources.append("\"></script>\n");
        }
        StringBuffer sbCss = new StringBuffer();
        // Stylesheets covered by a predefined bundle, or under js/source/wcmlib/, are not
        // relinked.
        arrCssFiles = withoutCssCombined(predefined, arrCssFiles, relPath);
        for (int i = 0; i < arrCssFiles.size(); i++) {
            sbCss.append("<link href=\"");
            sbCss.append(getRelativePath((String) arrCssFiles.get(i), relPath));
            sbCss.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
        }
       
        // Recorded tags are swapped for their new html or removed when they have none.
        strContent = replaceResource(strContent, maps);
        // Drops blank lines and lines holding only an HTML comment, then collapses runs of
        // newlines.
        strContent = strContent.replaceAll("(?m)^\\s*$", "").replaceAll("(?im)^\\s*<\\!--.*?-->\\s*$", "").replaceAll("\n{2,}", "\n");
        Matcher mHead=null;
        // Found case-insensitively. Without a </head>, the links are put at the very start of the
        // content.
        int iHeadEnd = strContent.toLowerCase().indexOf("</head>");
        if (iHeadEnd == -1) {
            strContent = sbCss.toString() + strContent;
        } else {
            StringBuffer sbNewContent = new StringBuffer();
            sbNewContent.append(strContent.substring(0, iHeadEnd));
            sbNewContent.append(sbCss);
            sbNewContent.append(strContent.substring(iHeadEnd));
            strContent = sbNewContent.toString();
        }

        // Without a </body>, the scripts are appended at the end.
        int iBodyEnd = strContent.toLowerCase().indexOf("</body>");
        if (iBodyEnd == -1) {
            strContent = strContent + sbResources.toString();
        } else {
            StringBuffer sbNewContent = new StringBuffer();
            sbNewContent.append(strContent.substring(0, iBodyEnd));
            sbNewContent.append(sbResources);
            sbNewContent.append(strContent.substring(iBodyEnd));
            strContent = sbNewContent.toString();
        }
        CMyFile.writeFile(sTagFileName, strContent, encode);
    }

    /**
     * For each predefined resource, builds its tag and gives it to the earliest matching page tag
     * found by getFirstHash. That tag becomes the anchor for its kind, JS or CSS. Later resources
     * of the same kind with no matching tag are appended to the anchor's html, so they load right
     * after it. Before any anchor of that kind exists, unmatched resources go to sbResources
     * instead.
     */
    private static void doWithPreDefined(String relPath, ArrayList maps, String[] predefined, StringBuffer sbResources) {
        HashMap jsHash = null, cssHash = null, hmap = null;
        for (int i = 0; i < predefined.length; i++) {
            StringBuffer tmpHTML = new StringBuffer();
            if (predefined[i].endsWith(".js")) {
                tmpHTML.append("<script src=\"");
                tmpHTML.append(getRelativePath(predefined[i], relPath));
                tmpHTML.append("\"></script>");
            } else {
                tmpHTML.append("<link href=\"");
                tmpHTML.append(getRelativePath(predefined[i], relPath));
                tmpHTML.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
            }

            HashMap hmapTmp = getFirstHash(predefined[i], maps);
            if (hmapTmp == null) {
                HashMap htmpput = predefined[i].endsWith(".js") ? jsHash : cssHash;
                if (htmpput != null) {
                    htmpput.put("html", htmpput.get("html") + "\n" + tmpHTML.toString());
                } else {
                    sbResources.append(tmpHTML.toString() + "\n");
                }
                continue;
            }
            if (predefined[i].endsWith(".js")) {
                jsHash = hmapTmp;
            } else {
                cssHash = hmapTmp;
            }
            hmapTmp.put("html", tmpHTML.toString());

        }
    }

    /**
     * Tags other than combine.jsp scripts get their original text back. A combine.jsp src such as
     * "/wcm/app/js/data/combine.jsp?s=a,b" is reduced to "a,b", split into names and replaced by
     * the builder's combined file. When getCombineFile returns null, the tag gets no html and
     * replaceResource removes it.
     */
    private static void doWithCombinePage(String relPath, ArrayList maps) {
        for (int i = 0; i < maps.size(); i++) {
            HashMap hmap = (HashMap) maps.get(i);
            String sFileName = (String) hmap.get("file");
            if (!hmap.containsKey("script") || sFileName.indexOf("js/data/combine.jsp") == -1) {
                hmap.put("html", hmap.get("oldhtml"));
                continue;
            }
            StringBuffer sb = new StringBuffer();
            sb.append("<script src=\"");
            sFileName = sFileName.replaceAll(".*\\?s=([^?]*)$", "$1");
            String newFile = CommonResourceBuilder.getCombineFile(sFileName.split(","));
            if (newFile != null) {
                sb.append(getRelativePath(newFile, relPath));
                sb.append("\"></script>");
                hmap.put("html", sb.toString());
            }
        }
    }

    /**
     * The part after '#' names an object kind and adds its operation scripts. For example,
     * "list#document" appends oper_channelwebsite.js and oper_cmsobj_document.js, "list#channel"
     * appends oper_website.js and oper_cmsobj_channel.js, and "list#website" appends only
     * oper_cmsobj_website.js. "list#" keeps the bare list, and an unknown key starts from an empty
     * list.
     */
    private static String[] getResourcesByPageType(String sPageType) {
        String[] pieces = sPageType.split("#");
        String[] predefined = (String[]) m_arrCombinedRs.get(pieces[0]);
        if (predefined == null) {
            predefined = new String[0];
        }
        if (pieces.length > 1 && pieces[1].length() != 0) {
            ArrayList arrNew = new ArrayList();
            for (int i = 0; i < predefined.length; i++) {
                arrNew.add(predefined[i]);
            }
            if (!"website".equals(pieces[1]) && !"channel".equals(pieces[1])) {
                arrNew.add("js/runtime/data/oper_channelwebsite.js");
            } else if ("channel".equals(pieces[1])) {
                arrNew.add("js/runtime/data/oper_website.js");
            }
            arrNew.add("js/runtime/data/oper_cmsobj_" + pieces[1] + ".js");
            predefined = new String[arrNew.size()];
            arrNew.toArray(predefined);
        }
        return predefined;
    }

    /**
     * Requires maps sorted by ascending, non-overlapping offsets. Text between tags is copied
     * through. For example, with length 100 and one tag at 10 to 30 whose html is "X", the result
     * is content[0,10) + "X" + content[30,100).
     */
    private static String replaceResource(String strContent, ArrayList maps) {
        StringBuffer sbNewContent = new StringBuffer();
        int ptr = 0;
        for (int i = 0; i < maps.size(); i++) {
            HashMap hmap = (HashMap) maps.get(i);
            int ps1 = Integer.valueOf((String) hmap.get("ps1")).intValue();
            int ps2 = Integer.valueOf((String) hmap.get("ps2")).intValue();
            if (ps1 != ptr) {
                sbNewContent.append(strContent.substring(ptr, ps1));
            }
            if (hmap.containsKey("html")) {
                sbNewContent.append(hmap.get("html"));
            }
            ptr = ps2;
        }
        if (ptr != strContent.length()) {
            sbNewContent.append(strContent.substring(ptr));
        }
        return sbNewContent.toString();
    }

    /**
     * Matches by substring anywhere in the resolved path, so any folder holding these file names
     * is affected.
     */
    private static boolean isExCollectJs(String path) {
        if (path.indexOf("/extension.js") != -1) {
            return true;
        }
        if (path.indexOf("/cssrender.js") != -1) {
            return true;
        }
        if (path.indexOf("/individuation/customize_config.jsp") != -1) {
            return true;
        }
        if (path.indexOf("/template/trsad_config.jsp") != -1) {
            return true;
        }
        return false;
    }

    /**
     * Merges two lists, each already ascending because matchers report matches in order, into one
     * list ordered by ps1. An exhausted list is given the sentinel position 100000000 so the other
     * list always wins. Equal positions advance both lists without adding either.
     */
    private static ArrayList orderIt(ArrayList arrJs, ArrayList arrCss) {
        ArrayList jsOrder = new ArrayList();
        int ptrJs = 0, ptrCss = 0;
        while (true) {
            if (ptrJs >= arrJs.size() && ptrCss >= arrCss.size()) {
                break;
            }
            HashMap hmapJs = null, hmapCss = null;
            if (ptrJs < arrJs.size()) {
                hmapJs = (HashMap) arrJs.get(ptrJs);
            }
            if (ptrCss < arrCss.size()) {
                hmapCss = (HashMap) arrCss.get(ptrCss);
            }
            int ps1Js = 100000000;
            int ps1Css = 100000000;
            if (hmapJs != null) {
                ps1Js = Integer.valueOf((String) hmapJs.get("ps1")).intValue();
            }
            if (hmapCss != null) {
                ps1Css = Integer.valueOf((String) hmapCss.get("ps1")).intValue();
            }
            if (ps1Js > ps1Css) {
                jsOrder.add(hmapCss);
                ptrCss++;
            } else if (ps1Js < ps1Css) {
                jsOrder.add(hmapJs);
                ptrJs++;
            } else {
                ptrJs++;
                ptrCss++;
            }
        }

        return jsOrder;
    }

    /**
     * Returns paths starting with "/" unchanged. Otherwise the src is resolved against the page's
     * directory under m_sWcm61Uri, repeatedly collapsing "./" and "dir/../" until nothing changes.
     * For example, "../js/a.js" on page "document/list.jsp" becomes "/wcm/app/js/a.js".
     */
    private static String formatRealPath(String sFileName, String root) {
        if (sFileName.startsWith("/")) {
            return sFileName;
        }
        String sDir = "";
        if (root.indexOf("/") != -1) {
            sDir = root.replaceAll("^(.*/)[^/]*$", "$1");
        }
        String sLastFile = m_sWcm61Uri + sDir + sFileName;
        while (true) {
            String newFile = sLastFile.replaceAll("(/|^)\\./", "$1").replaceAll("(/|^)[^/\\.]*/\\.\\./", "$1");
            if (newFile.equals(sLastFile)) {
                break;
            } else {
                sLastFile = newFile;
            }
        }
        debug(">>>>>" + sLastFile);
        return sLastFile;
    }

    private static String getRelativePath(String realPath, String root) {
        // Afterwards, app paths are relative to the app folder, while paths elsewhere under the
        // site root still start with m_sWcmRootUri.
        realPath = realPath.replaceAll("^" + m_sWcm61Uri, "");
        if (realPath.startsWith(m_sWcmRootUri)) {
            String s = "";
            // Climbs one level per directory in root and one more to leave the app folder. For
            // example, "/wcm/images/a.gif" from "document/list.jsp" gives "../../images/a.gif".
            int iDepth = root.split("/").length - 1;
            if (!root.startsWith(m_sWcm61Uri)) {
                iDepth++;
            }
            for (int i = 0; i < iDepth; i++) {
                s = "../" + s;
            }
            System.out.println("----------->" + s + realPath.replaceFirst("^" + m_sWcmRootUri, ""));
            return s + realPath.replaceFirst("^" + m_sWcmRootUri, "");
        } else {
            String s = realPath;
            // For example, "/wcm/app/js/a.js" or "js/a.js" from "document/list.jsp" gives
            // "../js/a.js".
            int iDepth = root.split("/").length - 1;
            for (int i = 0; i < iDepth; i++) {
                s = "../" + s;
            }
            debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + s);
            return s;
        }
    }

    /**
     * Removes wcmlib stylesheets and any stylesheet that a predefined resource maps to. Unlike the
     * JS version, a predefined resource with no mapping removes nothing.
     */
    private static ArrayList withoutCssCombined(String[] predefined, ArrayList arrCssFiles, String relPath) {

        for (int i = arrCssFiles.size() - 1; i >= 0; i--) {
            String sFn = (String) arrCssFiles.get(i);
            if (sFn.indexOf("js/source/wcmlib/") != -1) {
                arrCssFiles.remove(i);
            }
        }

        for (int i = 0; i < predefined.length; i++) {
            ArrayList arrMapped = CommonResourceBuilder.getMapped(predefined[i]);
            if (arrMapped == null || arrMapped.size() == 0) {
                continue;
            }
            for (Iterator iter = arrMapped.iterator(); iter.hasNext();) {
                String fn = m_sWcm61Uri + (String) iter.next();
                for (int j = arrCssFiles.size() - 1; j >= 0; j--) {
                    String sFn = (String) arrCssFiles.get(j);
                    if (sFn.equals(fn)) {
                        arrCssFiles.remove(j);
                    }
                }
            }
        }
        return arrCssFiles;
    }

    /**
     * Removes combine.jsp and plugins.jsp scripts, then every script matching a predefined
     * resource's mapped files, or the resource itself when it has no mapping. The list is modified
     * in place and returned.
     */
    private static ArrayList withoutJsCombined(String[] predefined, ArrayList arrJsFiles, String relPath) {

        for (int i = arrJsFiles.size() - 1; i >= 0; i--) {
            String sFn = (String) arrJsFiles.get(i);
            if (sFn.indexOf("js/data/combine.jsp") != -1 || sFn.indexOf("js/list/plugins.jsp") != -1) {
                arrJsFiles.remove(i);
            }
        }
        for (int i = 0; i < predefined.length; i++) {
            ArrayList arrMapped = CommonResourceBuilder.getMapped(predefined[i]);
            if (arrMapped == null || arrMapped.size() == 0) {
                arrMapped = new ArrayList();
                arrMapped.add(predefined[i]);
            }
            for (Iterator iter = arrMapped.iterator(); iter.hasNext();) {
                String fn = m_sWcm61Uri + (String) iter.next();
                debug(predefined[i] + "**********" + fn);
                for (int j = arrJsFiles.size() - 1; j >= 0; j--) {
                    String sFn = (String) arrJsFiles.get(j);
                    debug("**********^^^^^^^^^^^^^^^" + sFn);
                    if (sFn.equals(fn)) {
                        arrJsFiles.remove(j);
                    }
                }
            }
        }
        return arrJsFiles;
    }

    /**
     * Fixed page names are checked first. Otherwise the script list decides: a tab_fittable.js
     * returns at once, and AbsThumb.js outranks AbsList.js. lightbase.js selects the newer
     * variant, and the last cmsobj script's base name is appended after '#'. For example,
     * AbsList.js, lightbase.js and "/wcm/app/js/data/cmsobj/channel.js" give "list#channel". A
     * combine.jsp with neither AbsList.js nor AbsThumb.js gives "combinpage", and otherwise the
     * result is null.
     */
    private static String getPageType(String relPath, ArrayList maps) {
        if (relPath.equals("main.jsp")) {
            return "main";
        } else if (relPath.endsWith("/document_addedit.jsp")) {
            return "document-addedit";
        } else if (relPath.endsWith("nav_tree.html") || relPath.endsWith("nav_tree_select.jsp") || relPath.endsWith("nav_tree_select_site.jsp")
                || relPath.endsWith("nav_tree_inner.html")) {
            return "nav-tree";
        }
        boolean bList = false;
        boolean bThumb = false;
        boolean bLight = false;
        boolean bCombin = false;
        String sXxx = "";
        for (Iterator iter = maps.iterator(); iter.hasNext();) {
            String sFileName = (String) iter.next();
            if (sFileName.endsWith("tab_fittable.js")) {
                return "fittable";
            } else if (sFileName.endsWith("AbsList.js")) {
                bList = true;
            } else if (sFileName.endsWith("AbsThumb.js")) {
                bThumb = true;
            } else if (sFileName.matches("(^|.*/)js/data/cmsobj/.*\\.js$")) {
                sXxx = sFileName.replaceAll(".*/([^/]*)\\.js$", "$1");
            } else if (sFileName.endsWith("lightbase.js")) {
                bLight = true;
            } else if (sFileName.indexOf("js/data/combine.jsp") != -1) {
                bCombin = true;
            }
        }
        debug("xxxx-----------sXxx:" + sXxx);
        if (bList && !bThumb) {
            if (bLight) {
                return "list#" + sXxx;
            } else {
                return "list-old#" + sXxx;
            }
        } else if (bThumb) {
            if (bLight) {
                return "thumb#" + sXxx;
            } else {
                return "thumb-old#" + sXxx;
            }
        } else if (bCombin) {
            return "combinpage";
        }
        return null;
    }

    private static String getFileEncoding(String relPath) {
        if (relPath.endsWith(".jsp")) {
            return "GBK";
        } else {
            return "UTF-8";
        }
    }
}
