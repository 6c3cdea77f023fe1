/*
 * Builds English locale copies of an application's localized JavaScript and properties resources.
 * init must run first. It fixes the static root, base and output directories. processJavaScript
 * and processProperties then pass these, with each fixed {source, target} resource entry, to
 * JavaScriptVARProcessor or PropertiesVARProcessor. main runs init, Localizer2 and
 * LocaleServerCollector, turns the collected zh_CN.properties into presentation files, and then
 * calls processProperties. processJavaScript also walks the app directory and pairs each _cn.js
 * file it finds with a sibling _en.js target.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.JavaScriptVARProcessor;
import com.calbedor.infra.util.PropertiesVARProcessor;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileStoreFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 该类用于生成多媒体资源文件国际化后的新的国际化文件目录
 */
public class MediaBuilder {
    private static Logger logger = Logger.getLogger(MediaBuilder.class);

    /**
     * app目录所在的根目录
     */
    private static String root;

    /**
     * 生成多媒体国际化文件所在的目录
     */
    private static String releaseDir;
    
    /**
     * 国际化属性文件等运行时文件所在的目录，取输出目录的上级目录
     */
    private static String runtimeDir;

    /**
     * baseDir用于创建JavaScriptVARProcessor与PropertiesVARProcessor实例时传入的第四个参数，
     * 代表获取属性文件的默认根目录
     */
    private static String baseDir;
    /**
     * 查找_cn.js与_en.js文件的根目录（app目录）
     */
    private static String basePath4CNAndEN;
    
    /**
     * Each entry is {source, target} relative to root, with an optional third element, also
     * relative to root, that replaces baseDir as the processor's base directory.
     */
    private static List jsResources = new ArrayList();

    static {
        //JavaScript 
        jsResources.add(new String[] {
                "app\\js\\data\\locale\\", "wcm_locales\\en\\app\\js\\data\\locale\\" });
        // The third element is an empty string, so the base directory becomes root + "" = root
        // instead of baseDir. Its source ends with .js, so processJavaScript handles it as one
        // file pair, not as a directory.
        jsResources.add(new String[] {
                "app\\editor\\editor\\lang\\cn.js", "app\\editor\\editor\\lang\\en.js", "" 
        });
    }

    /**
     * Same {source, target} layout as jsResources, but processProperties does not read a third
     * element and always passes baseDir.
     */
    private static List propertiesResources = new ArrayList();

    static {
        //Properties
        propertiesResources.add(new String[] {
                "WEB-INF\\classes\\i18nmessage\\", "wcm_locales\\en\\WEB-INF\\classes\\i18nmessage\\" });
        propertiesResources.add(new String[] {
                "WEB-INF\\classes\\locale\\", "wcm_locales\\en\\WEB-INF\\classes\\locale\\" });
        propertiesResources.add(new String[] {
                "WEB-INF\\classes\\wcm6-locale\\", "wcm_locales\\en\\WEB-INF\\classes\\wcm6-locale\\" });
    }

    /**
     * sRoot may use either slash; both become the platform separator before the path is made
     * absolute. The fields below join root to relative paths by plain concatenation, so root needs
     * its trailing separator first. The directory fields stay null until this runs.
     */
    public static void init(String sRoot, String sOutputDir) {
        root = new FileService(sRoot.replace('/', File.separatorChar).replace('\\', File.separatorChar)).getAbsolutePath();
        root = CMyString.setStrEndWith(root, File.separatorChar);
        baseDir = root + "wcm_locales\\en\\";
        basePath4CNAndEN = root + "app";
        releaseDir = sOutputDir;
        runtimeDir = new FileService(sOutputDir).getParentFileStore().getAbsolutePath();
    }

    /**
     * Each entry gets a new processor. A three-element entry uses root plus its third element as
     * base directory; every other entry uses baseDir.
     */
    public static void processJavaScript() throws Exception {
        JavaScriptVARProcessor processer = null;
        int length = jsResources.size();
        for (int i = 0; i < length; i++) {
            String[] resouce = (String[]) jsResources.get(i);
            //实例化一个JavaScriptVARProcessor worker
            processer = new JavaScriptVARProcessor(root + resouce[0], root + resouce[1],
                    releaseDir, resouce.length == 3 ? root + resouce[2] : baseDir);
            // A source ending in .js is one file pair handed to process(source, target). Otherwise
            // the entry is a directory and the no-argument process() runs.
            if (resouce[0].endsWith(".js")) {
                processer.process(root + resouce[0], root + resouce[1]);
            } else {
                processer.process();
            }
        }
        
        //递归查找app目录下的_cn.js文件，处理生成对应的_en.js文件
        logger.info("开始处理_cn.js与_en.js后缀文件的对比");
        // The filter is used only for its side effects: it recurses into directories by passing
        // itself to listFiles, and the array listFiles returns is not used.
        FileService oWebApp = new FileService(basePath4CNAndEN);
        oWebApp.listFiles(new FileStoreFilter(){
            public boolean accept(FileStore oFile) {
                if(oFile.isDirectory()){
                    oFile.listFiles(this);
                    return false;
                }else{
                    String sFileName=oFile.getName();
                    if(!sFileName.endsWith("_cn.js"))return false;
                    // construct dest file name.
                    String sFilePath=oFile.getAbsolutePath();
                    String sDestPath=sFilePath.substring(0,sFilePath.length()-"_cn.js".length())+"_en.js";
                    // Unlike the table entries, the source path fills both constructor paths and
                    // root is the base directory.
                    JavaScriptVARProcessor processer =new JavaScriptVARProcessor(sFilePath,sFilePath,releaseDir,root);
                    // A failure on one file is printed, and the walk goes on to the next file.
                    try {
                        processer.process(sFilePath,sDestPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } 
                }              
                return true;
                }
            });
    }

    /**
     * All three entries end with a separator, so each takes the no-argument process() branch. The
     * .properties branch serves only file-pair entries.
     */
    public static void processProperties() throws Exception {
        PropertiesVARProcessor processer = null;
        int length = propertiesResources.size();
        for (int i = 0; i < length; i++) {
            String[] resouce = (String[]) propertiesResources.get(i);
            processer = new PropertiesVARProcessor(root + resouce[0], root + resouce[1],
                    releaseDir, baseDir);
            if (resouce[0].endsWith(".properties")) {
                processer.process(root + resouce[0], root + resouce[1]);
            } else {
                processer.process();
            }
        }
    }

    /**
     * @param args
     *            args[0]为WebApp目录，args[1]为输出根目录
     */
    public static void main(String[] args) throws Exception {
        // With fewer than two arguments, the usage text is logged and no file is touched.
        if (args.length < 2) {
            StringBuffer sbInfo = new StringBuffer(200);
            sbInfo.append("指定的参数不符合要求，需要两个参数\n");
            sbInfo.append("第一个参数指定需要处理的工程WebApp目录：\n");
            sbInfo.append("如：\n");
            sbInfo.append("E:/MyWorkspace/Sample.App.V6.1.Std/SourceCode/WebApp/");
            sbInfo.append("\n第二个参数指定中英文资源文件比较后，有中文的英文资源文件输出根目录：\n");
            sbInfo.append("如：\n");
            sbInfo.append("E:\\wcm65\\increase\\\n");

            logger.error(sbInfo);
            return;
        }
        // init must come first, because root, runtimeDir and releaseDir are read by the calls that
        // follow.
        init(args[0], args[1]);
        //生成垮平台国际化文件，放到wcm_locales中作为路径的基础
        Localizer2.main(new String[] { root, runtimeDir, "en", "true" });
        String sLocalePath = root + "WEB-INF/classes/locale/";
        // Collects from the app directory into locale/zh_CN.properties, which the next step reads.
        LocaleServerCollector.main(new String[] { root + "app", sLocalePath + "zh_CN.properties" });

        //将收集到的zh_CN.properties处理为presentation_zh_CN.properties
        new PropertiesVARProcessor(sLocalePath, sLocalePath, releaseDir, root).process(
            sLocalePath + "zh_CN.properties", sLocalePath + "presentation_zh_CN.properties");
        // The collected file is only an intermediate input and is removed once the presentation
        // file exists. The English presentation file starts as a copy of the Chinese one.
        CMyFile.deleteFile(sLocalePath + "zh_CN.properties");
        CMyFile.copyFile(sLocalePath + "presentation_zh_CN.properties", sLocalePath
                + "presentation_en.properties");

        // Runs last, so the locale entry's directory already holds the presentation files written
        // above.
        processProperties();
    }

}
