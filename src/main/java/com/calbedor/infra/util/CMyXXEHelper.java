/*
 * Rejects text that declares an entity or a DOCTYPE with an external PUBLIC or SYSTEM id, by
 * throwing a RuntimeException. assertNoXXE walks each '<', skips characters outside letters,
 * digits and the allowed symbols to find a following '!', then uses containsXXEKeyWord on the text
 * up to the next '>'. assertNoXXEWithFile reads a whole file through readBytesFromFile and runs
 * the same check on it.
 */
package com.calbedor.infra.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*<b>Class Name</b>   : CMyXXEHelper.java<br>
*<b>Function</b>     : XXE漏洞的判断
**/
public class CMyXXEHelper {

    /**
    * 构造正则表达式的前半部分
    **/
    public final static String REG_INJECT_SQL_PRE = "(?i)((^|[^a-zA-Z]+)(";

    /**
    * 构造正则表达式的后半部分
    **/
    public final static String REG_INJECT_SQL_SUF = ")([^a-zA-Z]+|$))";




    /**
        *
    * 判断一个字符串是否是合法的XXE字符串
    * @param sContent 输入的字符串。
    */
    public static void assertNoXXE(String sContent){

        // Null or blank input passes without scanning.
        if(sContent == null || 0 == sContent.trim().length()) return;

        boolean bFind = false;//是否找到标识。

        //<!Entity<!doctype
        int length = sContent.length();

        for(int i=0;i<length;i++){

            if(sContent.charAt(i) == '<'){

                int nextIndex = i + 1;
                char cTemp ;
                //略过'<'之后的非法字符。
                while(nextIndex < length && !isValidChar(sContent.charAt(nextIndex))){
                    nextIndex++;
                }

                //不可能找到标识了。
                if(nextIndex >= length)	break;

                cTemp = sContent.charAt(nextIndex);

                if(cTemp != '!'){
                    // Not a declaration; the loop resumes at the next character.
                    continue;
                }

                int closeTagIndex=sContent.indexOf('>',nextIndex + 1);
                //找不到闭合的标签。
                if(closeTagIndex == -1){
                    // An unclosed '<!' ends the scan and the input is accepted.
                    break;
                }

                // The range excludes the '!' and the '>', e.g. "DOCTYPE root SYSTEM \"x\"" for a
                // typical declaration.
                String sRange = sContent.substring(nextIndex + 1,closeTagIndex);

                //查找是否有Entity。
                if(containsXXEKeyWord(sRange,"entity")){
                    bFind = true;
                    break;
                }

                //检查第二项。
                if(containsXXEKeyWord(sRange,"doctype|entity")){
                    // For "DOCTYPE root SYSTEM ..." both doctype and system match, so it is
                    // rejected; "DOCTYPE html" has no external id and scanning jumps past its '>'.
                    if(containsXXEKeyWord(sRange,"public|system")){
                        bFind = true;
                        break;
                    }

                    //还可以找。
                    else i = closeTagIndex;
                }

            }

        }

        if(bFind){
            throw new RuntimeException("input string cannot contain <!doctype or <!entity flag, only for xxe sercurity");
        }


    }

    private final static char[] CHARS_ALLOW = new char[]{'!','<','>'};

    /**
     * Allows only '!', '<', '>', ASCII digits and ASCII letters; anything else, including
     * non-ASCII letters, counts as skippable.
     */
    private static boolean isValidChar(char _cValue){

        for(char c : CHARS_ALLOW){
            if(c == _cValue){
                return true;
            }
        }

        if(_cValue >= '0' && _cValue <= '9'){
            return true;
        }

        if(_cValue >= 'a' && _cValue <= 'z'){
            return true;
        }

        if(_cValue >= 'A' && _cValue <= 'Z'){
            return true;
        }

        //目前不支持中文或者其他特殊字符
        return false;

    }

     /**
    *
    * 判断一个磁盘文件是否存在XXE漏洞
    * @param sFilePath 文件的磁盘路径。
    */
    public static void assertNoXXEWithFile(String sFilePath) throws Exception{
        byte[] aContent = readBytesFromFile(sFilePath);
        // The bytes are turned into text with the platform default charset before checking.
        assertNoXXE(new String(aContent));
    }


    /**
        * 判断_sContext 中有没有含有关键词
        * @param _sContext 需要判断的内容
        * @param _sKeyWords 关键词。
        */
       public final static boolean containsXXEKeyWord(String _sContext,
                                                                 String _sKeyWords) {

           // Blank context never matches.
           if (_sContext == null || _sContext.trim().length() == 0) {
               return false;
           }

           //构造出pattern对象
           Pattern oPattern = Pattern.compile(REG_INJECT_SQL_PRE +
                                              _sKeyWords + REG_INJECT_SQL_SUF);

           //查找
           Matcher oMatcher = oPattern.matcher(_sContext);

           return oMatcher.find();

       }

       /**
           * 从文件中读取二进制数据
           * @param _sFileName
           * @return
           * @throws Exception
           */
          public static byte[] readBytesFromFile(String _sFileName) throws
              Exception {
              FileInputStream fis = null;
              ByteArrayOutputStream bos = null;
              try {
                  fis = new FileInputStream(_sFileName);
                  byte buffer[] = new byte[1024];
                  bos = new ByteArrayOutputStream(2048);
                  int nLen = 0;
                  // read returns -1 at end of file, which ends the loop; each chunk of up to 1024
                  // bytes is appended.
                  while ((nLen = fis.read(buffer)) > 0) {
                      bos.write(buffer, 0, nLen);
                  }
                  return bos.toByteArray();
              } catch (Exception e) {
                  // Any read error is replaced by an Exception naming the file.
                  throw new Exception("读取文件[" + _sFileName + "]失败！");
              } finally {
                  // Both streams are closed in finally, and errors from closing are ignored.
                  if (bos != null) {
                      try {
                          bos.close();
                      } catch (Exception e) {}
                  }
                  if (fis != null) {
                      try {
                          fis.close();
                      } catch (Exception e) {}
                  }
              }
          }

          //test unicode 0 char injection
    public static void main(String[] aArgs)
    {
        try
        {
            String[] pContent = new String[2];
            pContent[0] = "<!DOCTYPE root SYSTEM \"http://203.0.113.10:81/linux.xml\">";

            // Produces the character placed between '<' and '!' in the second sample, which the
            // skip in assertNoXXE steps over.
            String sHead = URLDecoder.decode("%00","UTF-8");
            pContent[1] = "<" + sHead + "!DOCTYPE root SYSTEM \"http://203.0.113.10:81/linux.xml\">";


            int i = 0;
            for(String sContent:pContent)
            {
                try
                {
                    System.out.println(i++);
                    System.out.println(sContent);
                    // Each sample is checked separately, and a rejection prints its stack trace to
                    // standard output so the next sample still runs.
                    assertNoXXE(sContent);
                }
                catch(Exception e)
                {
                    e.printStackTrace(System.out);
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("decode error!");
            e.printStackTrace();
        }
    }
}
