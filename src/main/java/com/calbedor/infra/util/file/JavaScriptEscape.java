package com.calbedor.infra.util.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * 将JavaScript文件中的非ASCII字符转换为Unicode转义序列
 * 
 */
public class JavaScriptEscape {

    private static char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Starts as the platform default charset until -encoding replaces it.
     */
    private static String encoding = System.getProperty("file.encoding");

    /**
     * Null means each source file is overwritten in place; otherwise every output goes into this
     * one directory by bare file name, so equal names from different subdirectories land on the
     * same path.
     */
    private static File dirTarget;

    public static void main(String[] args) {
        // With no arguments only the usage line is printed and the loop below does nothing.
        if (args.length == 0) {
            System.out
                    .println("JavaScriptEscape [-encoding <encoding>] [-d <out dir>] file ...");
        }
        for (int i = 0; i < args.length; i++) {
            if ("-encoding".equals(args[i])) {
                // The option consumes the next argument; if none is left, an error is printed and
                // the loop ends.
                i++;
                if (i < args.length) {
                    encoding = args[i];
                } else {
                    System.err.println("encoding parameter not present.");
                }
            } else if ("-d".equals(args[i])) {
                i++;
                if (i < args.length) {
                    ensureTarget(args[i]);
                } else {
                    System.err.println("target directory parameter not present.");
                }
            } else {
                File f = new File(args[i]);
                if (f.exists()) {
                    escapePath(f);
                }
                else
                {
                    System.err.println('\'' + args[i] + "' not exists.");
                }
            }
        }
    }

    private static void ensureTarget(String parameter) {
        File f = new File(parameter);
        if (!f.exists()) {
            f.mkdirs();
        }
        // Checked again after mkdirs; the run stops with status 1 if the directory still does not
        // exist and status 2 if the path is a plain file.
        if (!f.exists()) {
            System.err.println("create directory '" + parameter + "' failed.");
            System.exit(1);
        }
        if (!f.isDirectory()) {
            System.err.println('\'' + parameter + "' not directory.");
            System.exit(2);
        }
        dirTarget = f;
    }

    private static void escapePath(File path) {
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                escapePath(files[i]);
            }
        } else {
            escapeFile(path);
        }
    }

    public static String char2hex(int b) {
        char[] cb = new char[6];
        for (int i = cb.length - 1; i >= 0; i--) {
            cb[i] = DIGITS[b & 0x0F];
            b >>>= 4;
        }
        cb[0] = '\\';
        cb[1] = 'u';
        return new String(cb);
    }

    private static boolean isJavaScriptFile(File f) {
        String fileName = f.getName();
        // A name of three characters or fewer, such as ".js" itself, is rejected; otherwise the
        // last three characters are compared ignoring case, so "a.JS" matches.
        if (fileName.length() <= 3) {
            return false;
        }
        return fileName.substring(fileName.length() - 3).equalsIgnoreCase(".JS");
    }

    private static void escapeFile(File f) {
        if (!isJavaScriptFile(f)) {
            return;
        }
        log("From File:" + f.getAbsolutePath());
        try {
            // Capacity guess of twice the byte length; each escaped character grows to six
            // characters.
            StringBuffer sb = new StringBuffer((int) f.length() * 2);
            FileInputStream inFile = new FileInputStream(f);
            InputStreamReader in = new InputStreamReader(inFile, encoding);
            int i = 0;
            BufferedReader bufferIn = new BufferedReader(in);
            while ((i = bufferIn.read()) != -1) {
                // read returns UTF-16 units, so a character outside the Basic Multilingual Plane
                // becomes two escapes, one per surrogate.
                if (i < 128) {
                    sb.append((char) i);
                } else {
                    sb.append(char2hex(i));
                }
            }
            bufferIn.close();
            String result = sb.toString();
            outResult(result, f);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset would fail for every file, and the run stops with status 3.
            e.printStackTrace();
            System.exit(3);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void outResult(String strResult, File fOrg) throws IOException {
        File f = null;
        if (dirTarget == null) {
            f = fOrg;
        } else {
            f = new File(dirTarget, fOrg.getName());
        }
        log("  To File:" + f.getAbsolutePath());
        // 转换为ISO8859-1这样以后， 会保存为ISO8859-1编码
        FileOutputStream out = new FileOutputStream(f);
        // Every character is ASCII by now, so each one is written as a single byte.
        out.write(strResult.getBytes("ISO8859-1"));
        out.close();
    }

    public final static void log(String msg_s) {
        System.out.println(msg_s);
    }
}
