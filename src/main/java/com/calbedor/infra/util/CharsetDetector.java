/*
 * Guesses a file's character set from its bytes, unless a configured default skips detection
 * entirely. The file is read in 1024-byte chunks, and each chunk is tested for pure ASCII. From
 * the first non-ASCII chunk on, bytes go to an nsDetector, which reports a match through the
 * nested observer. After the stream ends, the observer's answer or the detector's probable list is
 * mapped onto fixed fallbacks, with GBK as the default.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class CharsetDetector
{
    /**
     * Holds the last charset the detector passes to Notify; it stays null when no match is
     * reported.
     */
    private static class CharsetDetectionObserver implements nsICharsetDetectionObserver
    {
        private String _charset;

        public void Notify(String charset)
        {
            _charset = charset;
        }

        public String getCharset()
        {
            return _charset;
        }
    }

    /**
     * 判断文件字符集类型
     * 如果判断不了,返回GBK
     * 如果配置了缺省的字符集,将返回缺省的字符集
     * 
     * @param filePath
     *            文件路径
     * @return 文件的字符集名称
     */
    public static final synchronized String detect(String filePath)
    {   
        // A configured default wins over detection and is returned before the path is checked, so
        // even a missing file yields it.
        Object defCharset = null;
        if ((defCharset = ContextParameters.get(9, true)) != null)
        {
            return String.valueOf(defCharset);
        }
        if (CMyString.isEmpty(filePath))
        {
            throw new IllegalArgumentException("file name not confirm!");
        }
        File f = new File(filePath);
        if (f.isDirectory() || !f.exists())
        {
            throw new IllegalArgumentException("[" + filePath
                    + "] is not a file or file not exists!");
        }
        // Initalize the nsDetector() ;
        nsDetector det = new nsDetector(0);
        CharsetDetectionObserver observer = new CharsetDetectionObserver();
        // Set an observer...
        // The Notify() will be called when a matching charset is found.
        det.Init(observer);

        boolean done = false;
        boolean isAscii = true;

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(f);
        }
        catch (FileNotFoundException e)
        { //ignore
        }
        BufferedInputStream imp = new BufferedInputStream(fis);

        byte[] buf = new byte[1024];
        int len;
        try
        {
            while ((len = imp.read(buf, 0, buf.length)) != -1)
            {
                // Check if the stream is only ascii.
                if (isAscii)
                {
                    // Once a chunk contains a non-ASCII byte the flag stays false, so later chunks
                    // skip this test.
                    isAscii = det.isAscii(buf, len);
                }
                // DoIt if non-ascii and not done yet.
                if (!isAscii && !done)
                {
                    // After DoIt returns true the loop still drains the file but stops feeding the
                    // detector.
                    done = det.DoIt(buf, len, false);
                }
            }
        }
        catch (IOException e)
        {
            // ignore
        }
        
        try
        {
            // Lets the detector settle on a result from what it was fed; the stream is closed even
            // if this throws.
            det.DataEnd();
        }
        finally
        {
            if(imp !=null)
            {
                try
                {
                    imp.close();
                }
                catch(Exception e)
                {
                    //ignore
                }
            }
        }

        // A file with only ASCII bytes, including an empty one where the loop never runs, is
        // reported as ISO-8859-1.
        if (isAscii)
        {
            return "ISO-8859-1";
        }
        else
        {
            String charset = observer.getCharset();
            if (charset == null)
            {
                // With no reported match, UTF-8 is kept only when it heads a list of at least two
                // candidates: {UTF-8, X} returns UTF-8, while a lone {UTF-8} falls through to GBK.
                String[] cts = det.getProbableCharsets();
                // 兼容UTF-8字符集,返回第一个
                if (cts.length > 1 && "UTF-8".equals(cts[0]))
                {
                    charset = cts[0];
                }
                // 默认返回GBK字符集(范围比GB2312大)
                else
                {
                    charset = "GBK";
                }
            }
            // GB2312及不支持的字符集替换为GBK
            if ("GB2312".equalsIgnoreCase(charset)
                    || !Charset.isSupported(charset))
            {
                charset = "GBK";
            }
            return charset;
        }
    }

    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            System.out.println(detect(I18NMessage.get(CharsetDetector.class,
                    "CharsetDetector.label1",
                    "C:\\Documents and Settings\\Administrator\\桌面\\站点1\\temp\\首页.htm")));
        }
        for (int i = 0; i < args.length; i++)
        {
            System.out.println(detect(args[i]));
        }
    }
}
