/*
 * Reversibly tags text. encode turns the string's UTF-8 bytes into Base64 and prefixes the result
 * with "__encoded__". decode only acts on strings that carry that prefix: it strips the prefix,
 * decodes the Base64 and reads the bytes as UTF-8. Both methods return their input unchanged when
 * it is null or blank, is already in the target form, or when any exception occurs. For example,
 * encode("ab") gives "__encoded__YWI=" and decode turns it back into "ab".
 */
package com.calbedor.infra.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 内容的编码解码类.
 * 
 */
public class Base64Util {
    private final static String CHARSET="utf-8";
    /**
     * Passed to BASE64EncoderStream as its line length.
     */
    private static final int LINELEN = 512;  
    private static final String HEAD_FLAG = "__encoded__";
    private static final int HEAD_LEN = HEAD_FLAG.length();
    
    /**
     * encode string try use base64.
     */
    public static String encode(String string) {
        
        // A string that already begins with the flag is returned as is, so encoding twice gives
        // the same result as encoding once.
        if (string == null || string.trim().length() == 0
                || string.startsWith(HEAD_FLAG))
            return string;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        BASE64EncoderStream encoder = new BASE64EncoderStream(baos,LINELEN);
        try {
            encoder.write(string.getBytes(CHARSET));
            // The flush moves the encoder's buffered output into baos before baos is read.
            encoder.flush();
            string = HEAD_FLAG + baos.toString();
        } catch (Exception e) {            
            // on failure the original string is returned
        } finally {
            try { baos.close(); } catch(Exception e) {}
            try { encoder.close(); } catch(Exception e) {}
        }

        return string;
    }

    /**
     * decode string try use base64.
     */
    public static String decode(String string) {
    
        // Plain text without the flag passes through untouched, so decode is harmless to call on
        // values that were never encoded.
        if (string == null || string.trim().length() == 0
                || !string.startsWith(HEAD_FLAG))
            return string;

        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bains = null;
        BASE64DecoderStream decodeStream = null;
        try {            
            int nLen = 0;            
            byte[] buffer = new byte[1024];
            bos = new ByteArrayOutputStream(1024);
            // Only the text after the flag is decoded.
            bains = new ByteArrayInputStream(string.substring(HEAD_LEN).getBytes());
            decodeStream = new BASE64DecoderStream(bains);
            // The loop stops when read returns 0 or -1.
            while ((nLen = decodeStream.read(buffer)) > 0) {
                bos.write(buffer, 0, nLen);
            }    
            
            bos.flush();
            // The bytes are read as UTF-8, matching the charset encode used.
            return bos.toString(CHARSET);
        } catch (Exception e) {
            // on failure the original string is returned
        } finally {
            if(bos!=null)
                try { bos.close(); } catch(Exception e) {}
            
            if(bains!=null)
                try { bains.close(); } catch(Exception e) {}
            
            if(decodeStream!=null)
                try { decodeStream.close(); } catch(Exception e) {}
        }

        return string;
    }
    
}
