/*
 * Rewrites Java sources under a directory tree so that double-quoted literals containing CJK
 * characters become I18NMessage.get calls, and records each key with its text in a per-directory
 * i18nmessage.properties file. main reads the arguments, then analyzeDir walks directories
 * depth-first, passing each .java file to analyzeFile before writing that directory's properties
 * and descending. analyzeFile skips literals inside comments or already inside an I18NMessage.get
 * call, and numbers new keys after the highest index already in the file. The walk shares static
 * state: the current package and file name, the label counter, the collected entries and the
 * text-to-key map, so the calls must run in this order.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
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

public class LocaleTools {
    private static Pattern chinesePattern = Pattern.compile("\"([^\"\n\u4e00-\u9FBB]*[\u4e00-\u9FBB]+[^\"\n]*)\"");

    /**
     * Both defaults are replaced in main from the arguments before any directory is read.
     */
    private static String[] aRootPath={"E:\\MyWorkspace\\TRS.WCM.V6.1.Std\\SourceCode\\Java\\scene"};
    private static String sRootPrefix = "E:\\MyWorkspace\\TRS.WCM.V6.1.Std\\SourceCode\\Java\\scene";
    
    /**
     * Group 1 is the last run of digits of the key in an existing I18NMessage.get call, so new
     * indices continue after them; e.g. label3 and label7 in a file make the next key label8.
     */
    private static Pattern findMaxLabelIndexPattern = Pattern.compile("(?m)I18NMessage[\\. \\s]+get\\([^,]+,[^,]*?([\\d]+)(?=[^,\\d]*[,)])");
    private static boolean bOnlyFind = true;
    private static String newFileExt = "";
    private static int nCurrLabelIndex = 0;//起始值：0
    private static String sCurrPackageName=null;
    private static String sCurrFileName=null;
    /**
     * Entries for the current directory, each a String[] of key, text and label index as digits;
     * writeProperties sorts and writes them.
     */
    private static List properties=null;
    /**
     * Keyed by "file name:literal text" and cleared for each directory, so keys do not carry
     * across directories.
     */
    private static Map mProperties = new HashMap();
    
	public static void main(String args[])throws Exception{
        if(args.length<2){
            StringBuffer sbMsg = new StringBuffer(200);
            sbMsg.append("指定的参数不符合要求，至少需要两个个参数\n第一个参数指定需要处理的java源码目录：\n");
            sbMsg.append("\t\t如：\n");
            sbMsg.append("d:/workspace/TRS.WCM.V6.1/SourceCode/Java/scene/com/calbedor");
            sbMsg.append("\n第二个参数指定是否修改java文件，值为false，修改当前正在分析的源码文件，为true时不修改\n");
            sbMsg.append("\n第三个参数，可选，指定java文件包名提取的目录前缀，默认与第一个参数相同：\n");
            sbMsg.append("\t\t如：\n");
            sbMsg.append("d:/workspace/TRS.WCM.V6.1/SourceCode/Java/scene/");
            
            System.out.println(sbMsg.toString());            
            return;
        }
        aRootPath[0] = args[0];
        sRootPrefix = args[0]; //默认
        // A second argument other than "true" or "false" leaves bOnlyFind at its default true, so
        // sources are not rewritten.
        if("true".equals(args[1]))
            bOnlyFind = true;
        else if("false".equals(args[1]))
            bOnlyFind = false;
        if(args.length>2){
            sRootPrefix = args[2];
        }
        analyzeDir(new File(aRootPath[0]));
	}

    private static void analyzeDir(final File dir)throws Exception{
        if(!dir.exists() || isExcludeDir(dir.getPath()))
            return;
        
        String path = dir.getAbsolutePath();
        System.out.println(">>>>>>>>>>>>"+path);
        // The package comment is the path after the prefix with backslashes turned into dots; e.g.
        // prefix E:\src and dir E:\src\com\trs give ".com.calbedor".
        sCurrPackageName = path.substring(sRootPrefix.length()).replaceAll("\\\\",".");
        // These are reset for every directory, so this directory's entries must be written before
        // its subdirectories are visited, since each recursive call would wipe them.
        properties = new ArrayList();
        mProperties.clear();
        File[] files = dir.listFiles(new FileFilter(){
            public boolean accept(File file) {
                return file.isDirectory() || file.getName().endsWith(".java");
            }
       });
		for(int i=0; i<files.length; i++){
		    if (files[i].isFile()){
		        analyzeFile(files[i]);
		    }
		}
		
        //写properties文件
        if(properties.size()>0){
            writeProperties(dir);
        }
		
		//再处理子目录
		for(int i=0; i<files.length; i++){
		    if (files[i].isDirectory()){
		        analyzeDir(files[i]);
		    }
		}
    }

	/**
	 * Plain substring tests, so any path containing CVS or svn anywhere, not only as a folder
	 * name, is skipped.
	 */
	private static boolean isExcludeDir(String path){
		return path.indexOf("/com/calbedor/util")>=0 || path.indexOf("CVS")>=0 || path.indexOf("svn")>=0;
	}

    private static void analyzeFile(File file)throws Exception{
        String path = file.getAbsolutePath();
        System.out.println("^^^^^^^^^^^^^^^^^"+path);
        
        // Strips the last extension, e.g. Foo.java gives Foo; this name prefixes the keys, the map
        // entries and the class literal in replacements.
        sCurrFileName = file.getName().replaceFirst("\\.[^\\.]+$",""); //不带扩展名
        
        //读文件
        String charset = CharsetDetector.detect(path);
        String sContent = CMyFile.readFile(path,charset);
        StringBuffer sbNewContent = new StringBuffer(sContent.length()); //copy
        
        // Numbering continues after existing keys: a file already using Foo.label3 starts new keys
        // at label4, and a file with none starts at label1.
        nCurrLabelIndex = getMaxLabelIndex(sContent) + 1;
        
        //替换中文
        int pos0 = 0;
        Matcher matcher = chinesePattern.matcher(sContent);
        int pos1, pos2;
        String sBefore;
        String sLabels;
        String labelValue,labelIndex;
        while(matcher.find()){
            pos1 = matcher.start();
            pos2 = matcher.end(); //另起下一个替换点
            // Text between the previous match and this literal is copied unchanged and is also the
            // context for the comment and I18NMessage checks.
            sBefore = sContent.substring(pos0,pos1);
            sbNewContent.append(sBefore); //这里复制

            pos0 = pos2;//下一次从这个位置复制
            if(isInComment(sBefore) || isInLocale(sBefore, matcher.group(1))){
                sbNewContent.append(matcher.group(0)); // copy
            }else{
                sLabels = matcher.group(1);
                String key = sCurrFileName + ":" + sLabels;
                labelValue = (String)mProperties.get(key);
                // The same text met again in the same file reuses its first key, so each distinct
                // literal adds only one entry per file.
                if(labelValue==null){
                    labelIndex =  "" + nCurrLabelIndex;
                    labelValue = getLocaleKey();
                    properties.add(new String[]{labelValue,sLabels,labelIndex});
                    mProperties.put(key,labelValue);
                }
                // For example, in Foo.java the first new literal becomes
                // I18NMessage.get(Foo.class, "Foo.label4", followed by the original quoted text as
                // the third argument.
                sbNewContent.append(getReplaceLocale(labelValue,sLabels));
            }

        }
        
        //结束处理
        int nLen = sContent.length();
        if(pos0 < nLen){
            sbNewContent.append(sContent.substring(pos0)); //最后一组拷贝下来结束
        }
        
        //写文件
        if(bOnlyFind)
            return;
        
        // newFileExt is empty, so the rewritten text replaces the source file, in the charset it
        // was read with.
        CMyFile.writeFile(path + newFileExt, sbNewContent.toString(), charset);
    }
    
    private static BufferedWriter propertiesWriter=null;
    /**
     * Opened lazily in the given directory with FileOutputStream, which truncates any existing
     * i18nmessage.properties, using the platform default encoding.
     */
    private static Writer getPropertiesWriter(File dir)throws Exception{
        if(propertiesWriter==null){
            propertiesWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dir.getAbsolutePath() + "/i18nmessage.properties")));
        }
        return propertiesWriter;
    }
    
    private static void closePropertiesWriter()throws Exception{
        if(propertiesWriter==null)
            return;
        
        propertiesWriter.close();
        // Clearing the field makes the next directory open its own file.
        propertiesWriter=null;
    }
    
    private static void writeProperties(final File dir)throws Exception{
        try{
            // Keys sort descending, ignoring case, and equal keys by ascending index; since keys
            // compare character by character, label2, label10 and label3 come out as label3,
            // label2, label10.
            Collections.sort(properties, new Comparator(){
               public int compare(Object o1, Object o2){
                   String[] sl1 = (String[])o1, sl2 = (String[])o2;//key,value,index
                   int a = sl1[0].compareToIgnoreCase(sl2[0]);
                   if(a!=0)
                       return -a;
                   else{
                       return Integer.parseInt(sl1[2])-Integer.parseInt(sl2[2]);
                   }
               }
             });
            
         Writer oProperties = getPropertiesWriter(dir);
         // The first line is a comment holding the package derived in analyzeDir; the text values
         // are written without escaping.
         oProperties.write("#" + sCurrPackageName + "\n");
         int len = properties.size();
         String[] prop;
         for(int i=0;i<len;i++){
             prop = (String[])properties.get(i);
             oProperties.write(prop[0]); //key
             oProperties.write("="); 
             oProperties.write(prop[1]); //value
             oProperties.write("\n");
         }
        }catch(Exception e){
            // Failures are printed and swallowed so the walk goes on, and finally still closes the
            // writer.
            e.printStackTrace();
        }finally{
            closePropertiesWriter();
        }
    }
    
    private static String getLocaleKey(){
        // The post-increment hands out the current index and advances it for the next new literal.
        return sCurrFileName + ".label" + (nCurrLabelIndex++);
    }
    
    private static String getReplaceLocale(String localeKey,String value){
        return "I18NMessage.get(" + sCurrFileName + ".class, \"" + localeKey + "\", \"" + value + "\")"; 
    }
    
    private static boolean isInComment(String before){
        //判断是不是在注释行
        if(before.lastIndexOf("//")>before.lastIndexOf('\n'))
            return true; //处在注释的行中
        
        //判断是不是块注释中
        int pos = before.lastIndexOf("/*");
        if(pos<0)
            return false;//前面没有注释开头，返回false
        
        int pos1 = before.lastIndexOf("*/");
        if(pos>pos1) //最后的“/*”在“*/”之后，不用考虑是行中还是其他行
            return true;        
        else
            return false;        
    }
    
    /**
     * Matches I18NMessage.get with a first argument, then a quoted key of non-digits followed by
     * digits, then a comma; group 1 is the key and group 2 its trailing digits.
     */
    private static Pattern localeServerPattern = Pattern.compile("(?m)I18NMessage[\\. \\s]+get\\([^,]+,\\s*\"([^,\"\\d]+([\\d]+))\"\\s*,\\s*");
    /**
     * Returns true only when the literal is the third argument right after such a call's key,
     * which is checked by requiring the match to end exactly where before ends.
     */
    private static boolean isInLocale(String before,String value){
        //和之前对比，如果是匹配的内部引用，则不用管
        int pos = before.lastIndexOf("I18NMessage");
        if(pos<0){
            return false;
        }
        
        before=before.substring(pos);//从上次"I18NMessage"开始查找
        Matcher matcher = localeServerPattern.matcher(before);
        String lkey;
        if(!matcher.find() || matcher.end()!=before.length()){
            return false; // 没有找到“参考串”I18NMessage.get(xxx.class, "xxx.label12", )
        }else{
            String key = sCurrFileName + ":" + value;
            String oldkey=(String)mProperties.get(key);
            lkey=matcher.group(1);
            // A key not yet recorded for this text is added to the entries so that the existing
            // call's text reaches the properties file; the map keeps the first key seen for the
            // text.
            if(lkey.equals(oldkey)){
                return true; //找到相同的key和字符串，则不变
            }else{
                properties.add(new String[]{lkey,value,matcher.group(2)});//放入待写properties
                if(oldkey==null){
                    mProperties.put(key, lkey);
                }
                return true;//直接退出，不用再找了,没有值影响，不过要重新写个properties
            }
        }
    }
    
    /**
     * Returns 0 when no I18NMessage.get key ending in digits is found.
     */
    private static int getMaxLabelIndex(String content){
        int max=0;
        Matcher matcher = findMaxLabelIndexPattern.matcher(content);
        while(matcher.find()){
            int tmax = Integer.parseInt(matcher.group(1));
            if(max<tmax)
                max=tmax;
        }
        return max;
    }
}
