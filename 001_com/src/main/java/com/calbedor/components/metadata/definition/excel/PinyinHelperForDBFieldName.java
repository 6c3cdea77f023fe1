/*
 * Turns text containing Chinese characters into a pinyin string for DB field names. The three
 * public methods share one scan: stop at the first ASCII or full-width opening parenthesis, skip
 * characters that isExclude lists (digits, spaces, quotes, some symbols), and map each remaining
 * character through PinyinResource. That nested class loads a code-point-to-pinyin table from the
 * classpath once, in its static initializer, on first use.
 */
package com.calbedor.components.metadata.definition.excel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * 汉语拼音转换工具类
 *
 */
public final class PinyinHelperForDBFieldName 
{
    /**
     * Joins the readings with no separator; characters outside the CJK range pass through
     * unchanged, so "AB(x)" gives "AB".
     */
    public static String convert(String string)
    {
        StringBuffer buff = new StringBuffer(128);
        char[] chars = string.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++)
        {
            if (chars[i] == '（' || chars[i] == '(')
            {
                break;
            }
            if (isExclude(chars, i))
                continue;
            buff.append(PinyinResource.get(chars[i]));
        }
        return buff.toString();
    }

    private static boolean isExclude(char[] chars, int _nCurrIndex)
    {
        char c = chars[_nCurrIndex];
        return c == '*' || c == '(' || c == ')' || c == ' ' || c == '\'' || c == '"'
            || c == ',' || c == '.' || c == '（' || c == '）' || c == '℃' || c == '/'
            || c == '°' || (c >= '0' && c <= '9') || c == '±' || c == '㎡' || c == '?'
            || c == '±' || c == '-' || c == '&';
    }

    /**
     * Reads chars[0] before the loop, so the input must be non-empty. The first character is never
     * checked for a parenthesis or exclusion, and only later CJK readings get the delimiter in
     * front of them.
     */
    public static String convert(String string, String delimiter)
    {
        StringBuffer buff = new StringBuffer(128);
        char[] chars = string.toCharArray();
        buff.append(PinyinResource.get(chars[0]));
        int len = chars.length;
        for (int i = 1; i < len; i++)
        {
            if (chars[i] == '（' || chars[i] == '(')
            {
                break;
            }
            if (isExclude(chars, i))
                continue;
            buff.append(PinyinResource.get(chars[i], delimiter));
        }
        return buff.toString();
    }

    public static String getFirstLetter(String string, boolean lowercase)
    {
        StringBuffer buff = new StringBuffer(128);
        char[] chars = string.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++)
        {
            if (chars[i] == '（' || chars[i] == '(')
            {
                break;
            }
            if (isExclude(chars, i))
                continue;
            // Keeps the first character of each reading; a non-CJK character is its own
            // one-character reading.
            buff.append(PinyinResource.get(chars[i]).charAt(0));
        }
        if (lowercase)
            return buff.toString().toLowerCase();
        return buff.toString();
    }

    
    private static class PinyinResource
    {
        private static final String RESOURCE = "/unicode_to_hanyu_pinyin.txt";
        /**
         * Keys are upper-case hex code points, and values are the readings taken from the
         * resource.
         */
        private static final Map CODEMAP = new HashMap(20904);

        static
        {
            InputStream ins = null;
            InputStreamReader insr = null;
            BufferedReader reader = null;
            try
            {
                Class clazz = PinyinHelperForDBFieldName.class;
                // Tries the absolute path first, then the same name resolved relative to this
                // class's package.
                ins = clazz.getResourceAsStream(RESOURCE);
                if (ins == null)
                {
                    ins = clazz.getResourceAsStream(RESOURCE.substring(1));
                }
                insr = new InputStreamReader(ins);
                reader = new BufferedReader(insr);
                String line = reader.readLine();
                String[] kv = null;
                while (line != null)
                {
                    // The first space-separated token, upper-cased, becomes the key and the second
                    // becomes the value; any further tokens are ignored.
                    kv = line.trim().split(" ");
                    CODEMAP.put(kv[0].toUpperCase(), kv[1]);
                    line = reader.readLine();
                }
            }
            catch (Exception ex)
            {
                // Any failure, including a missing resource, is printed and swallowed, leaving the
                // map with only the lines read before it.
                System.err.println("init error");
                ex.printStackTrace();
            }
            finally
            {
                if (ins != null)
                    try { ins.close(); } catch (Exception e) {}
                if (insr != null)
                    try { insr.close(); } catch (Exception e) {}
                if (reader != null)
                    try { reader.close(); } catch (Exception e) {}
            }
        }

        static String get(char ch)
        {
            // Only 0x4E00 to 0x9FA5 is looked up; for 0x4E00 the key is "4E00", matching the
            // upper-cased keys loaded above.
            if (ch >= 0x4e00 && ch <= 0x9fa5)
            {
                String codePoint = Integer.toHexString((int) ch).toUpperCase();
                return (String) CODEMAP.get(codePoint);
            }
            else
                return String.valueOf(ch);
        }

        static String get(char ch, String string)
        {
            if (ch >= 0x4e00 && ch <= 0x9fa5)
            {
                String codePoint = Integer.toHexString((int) ch).toUpperCase();
                // The delimiter goes before the reading, while characters outside the range come
                // back without it.
                return string + (String) CODEMAP.get(codePoint);
            }
            else
                return String.valueOf(ch);
        }
    }

    
    /**
     * Prints the convert result only when given exactly one argument.
     */
    public static void main(String[] args)
    {
        if (args.length == 1)
        {
            System.out.println(convert(args[0]));
        }
    }

}
