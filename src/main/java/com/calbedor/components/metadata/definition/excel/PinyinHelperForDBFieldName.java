/*
 * Turns a field label into a Latin-letter name by replacing each Chinese character with its pinyin
 * from a table loaded once from a classpath resource. The public methods share one scan: they stop
 * at the first ASCII or full-width opening parenthesis, skip punctuation, digits and unit symbols,
 * and pass other characters through unchanged. One variant puts a separator before each looked-up
 * pinyin after the first character, and another keeps only the first letter of each piece,
 * optionally lower-cased. The nested class loads the table in its static initializer and answers
 * the lookups.
 */
package com.calbedor.components.metadata.definition.excel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public final class PinyinHelperForDBFieldName
{
    /**
     * Example: "A1b(x)" gives "Ab": 'A' and 'b' lie outside the Chinese range and pass through,
     * '1' is skipped as a digit, and the scan stops at '('.
     */
    public static String convert(String utf16)
    {
        StringBuffer word = new StringBuffer(128);
        char[] chars = utf16.toCharArray();
        int iLength = chars.length;
        for (int i = 0; i < iLength; i++)
        {
            if (chars[i] == '（' || chars[i] == '(')
                break;
            if (isExclude(chars, i))
                continue;
            // Chinese characters in the lookup range are replaced by their table entry, all other
            // kept characters by themselves.
            word.append(PinyinResource.get(chars[i]));
        }
        return word.toString();
    }

    private static boolean isExclude(char[] chars, int i)
    {
        char ch = chars[i];
        return (ch == '*' || ch == '(' || ch == ')' || ch == ' ' || ch == '\''||ch=='\"'
                || ch == ',' || ch == '.' || ch == '（' || ch == '）' || ch == '℃'
                || ch == '/' || ch == '°' || (ch >= '0' && ch <= '9') || ch == '±'
                || ch == '㎡' || ch == '?' || ch == '±' || ch == '-' || ch == '&' );
    }

    /**
     * The first character is appended without the bracket and exclusion checks and without a
     * separator, so the input must be non-empty. Later characters get the separator only when they
     * are looked up in the table.
     */
    public static String convert(String utf16, String sSeperator)
    {
        StringBuffer word = new StringBuffer(128);
        char[] chars = utf16.toCharArray();
        // 第一个字不加分隔符
        word.append(PinyinResource.get(chars[0]));
        int iLength = chars.length;
        for (int i = 1; i < iLength; i++)
        {
            if (chars[i] == '（' || chars[i] == '(')
                break;
            if (isExclude(chars, i))
                continue;
            word.append(PinyinResource.get(chars[i], sSeperator));
        }
        return word.toString();
    }

    /**
     * 得到首字母
     * 
     * @param utf16
     * @param bLower
     *            首字母是否小写
     */
    public static String getFirstLetter(String utf16, boolean bLower)
    {
        StringBuffer word = new StringBuffer(128);
        char[] chars = utf16.toCharArray();
        int iLength = chars.length;
        for (int i = 0; i < iLength; i++)
        {
            if (chars[i] == '（' || chars[i] == '(')
                break;
            if (isExclude(chars, i))
                continue;
            // Only the first character of each piece is kept; for "A1b" the result is "Ab", or
            // "ab" when bLower is true.
            word.append(PinyinResource.get(chars[i]).charAt(0));
        }
        if (bLower)
        {
            return word.toString().toLowerCase();
        }
        return word.toString();
    }

    private static class PinyinResource
    {
        /**
         * The path is first tried from the classpath root, then without the leading slash,
         * relative to this class's package.
         */
        private final static String RESOURCE = "/unicode_to_hanyu_pinyin.txt";

        private final static Map CODEMAP = new HashMap(20904);
        /**
         * Each line is trimmed and split on single spaces, and the first two tokens become key and
         * value.
         */
        static
        {
            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            try
            {
                Class clazz = PinyinHelperForDBFieldName.class;
                inputStream = clazz.getResourceAsStream(RESOURCE);
                if (inputStream == null)
                    inputStream = clazz.getResourceAsStream(RESOURCE.substring(1));
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                String curLine = null;
                curLine = bufferedReader.readLine();
                while (curLine != null)
                {
                    String[] arr = curLine.trim().split(" ");
                    // Keys are upper-cased here because the lookups build upper-case hex keys.
                    CODEMAP.put(arr[0].toUpperCase(), arr[1]);
                    curLine = bufferedReader.readLine();
                }
            }
            catch (Exception e)
            {
                // Any failure is only printed, and the map keeps whatever lines were read before
                // it.
                System.err.println("init error");
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (inputStream != null)
                        inputStream.close();
                }
                catch (Exception e)
                {}
                try
                {
                    if (inputStreamReader != null)
                        inputStreamReader.close();
                }
                catch (Exception e)
                {}
                try
                {
                    if (bufferedReader != null)
                        bufferedReader.close();
                }
                catch (Exception e)
                {}
            }
        }

        static String get(char c)
        {
            // Only 0x4E00 to 0x9FA5 is looked up; the key is the upper-case hex code, so 0x4E00
            // gives "4E00".
            if (c >= 0x4e00 && c <= 0x9fa5)
            {
                String result = Integer.toHexString(c).toUpperCase();
                return (String) CODEMAP.get(result);
            }
            return String.valueOf(c);
        }

        static String get(char c, String sSeperator)
        {
            if (c >= 0x4e00 && c <= 0x9fa5)
            {
                String result = Integer.toHexString(c).toUpperCase();
                return sSeperator + (String) CODEMAP.get(result);
            }
            return String.valueOf(c);
        }
    }

    /**
     * Prints the converted form of the single argument; any other argument count prints nothing.
     */
    public static void main(String[] args)
    {
        if (args.length == 1)
            System.out.println(convert(args[0]));
    }
}
