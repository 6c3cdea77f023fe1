/*
 * Converts a document to HTML through an OpenOffice service reached over a socket, then rewrites
 * image references and parses the result into text. The String overload checks its input, writes
 * the conversion into a temporary file through the File overload, and hands that file to
 * getExtFile. getExtFile maps each image name to a path beside that file, which HTMLContent uses
 * to replace image names before parsing. The temporary file is deleted in a finally block.
 * convert2Html is the same flow with the format fixed to "html".
 */
package com.calbedor.infra.util;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.html.HtmlElement;

import java.io.File;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 利用OpenOffice的服务将其他格式的文档转化为html格式
 */
public class OpenOfficeConverter
{

    // 默认地址
    private static String OpenOffice_Host = "127.0.0.1";

    // 默认端口
    private static int OpenOffic_Port = 8100;

    /**
     * 把文档转化成其他格式
     * 
     * @param inFile
     *            需要转化的文档
     * @param outFile
     *            转化成的目标文档
     */
    public void convert(File inFile, File outFile) throws Exception
    {
        // Host and port come from system configuration and fall back to the static defaults; the
        // port is kept as text, so a non-numeric value fails in Integer.parseInt below.
        String host = ConfigServer.getServer().getSysConfigValue("OCR_OPENOFFICE_HOST", OpenOffice_Host);
        String port = ConfigServer.getServer().getSysConfigValue("OCR_OPENOFFICE_PORT", String.valueOf(OpenOffic_Port));

        OpenOfficeConnection connection = new SocketOpenOfficeConnection(host, Integer.parseInt(port));
        // Connecting happens before the try, so a refused connection propagates as
        // ConnectException without a disconnect call.
        connection.connect();
        try
        {
            DocumentConverter converter = new OpenOfficeDocumentConverter(connection);
            converter.convert(inFile, outFile);
        } finally
        {
            // Disconnect runs once connected, so a failed conversion also closes the connection.
            connection.disconnect();
        }


    }

    /**
     * 将文档转化为指定格式后解析为HTML格式文本
     * 
     * @param sourceFilePath
     *            需要转化的文件路径
     * @param destFormat
     *            目标文档格式
     */
    public String convert(String sourceFilePath, String destFormat) throws Exception
    {
        String s = null;
        File outputFile = null;
        try
        {
            if (destFormat == null)
            {
                throw new Exception("需要转化的目标格式不能为空！");
            }
            File inputFile = new File(sourceFilePath);
            if (!inputFile.exists())
            {
                throw new Exception("需要转化的文件没有找到！");
            }
            // The extension carries the target format; for destFormat "html" the file is named
            // like document123.html in the system temp directory.
            outputFile = File.createTempFile("document", "." + destFormat);
            convert(inputFile, outputFile);
            String hTMLContent = outputFile.getAbsolutePath();
            // Must run after the conversion, since it reads the file the converter has just
            // written.
            Map mapSource = getExtFile(hTMLContent);// 得到转化后文档中图片名称与图片路径的对应关系
            String htmlStr = CMyFile.readFile(hTMLContent, CharsetDetector.detect(hTMLContent));// 读取转化后的.html文档，
                                                                                                // 保存到字符串字段中
            htmlStr = HTMLContent.saveHTMLContentFromOut(htmlStr, mapSource);// 将.html中的转化前和转化后的图片名称进行匹配替换
            HTMLContent hTMLCnt  = new HTMLContent(htmlStr);
            s = hTMLCnt.parseHTMLContent(null);
        } catch (UnsupportedClassVersionError e)
        {
            throw new WCMException("您的JDK版本过低，使用OpenOffice服务需要升级JDK版本到1.5及以上版本！", e);
        } catch (Exception e)
        {
            // 加入判断OpenOffice是否启动
            if (e instanceof ConnectException == true)
                throw new ConnectException("连接OpenOffice服务器失败，请检查OpenOffice是否已安装或者是否已经启动该服务！");
            else
                throw new WCMException("在转化文件[" + sourceFilePath + "]到格式[" + destFormat + "]过程中出现错误！", e);
        } finally
        {
            // An exception thrown from this finally replaces any exception already propagating
            // from the catch blocks.
            try
            {
                if (outputFile != null)
                {
                    outputFile.delete();
                }
            } catch (Exception e)
            {
                throw new WCMException("从OpenOffice中创建文档，删除临时文件出现错误！", e);
            }
        }
        // Reached only when no exception was thrown, so s holds the parsed HTML text.
        return s;
    }

    // 得到转化后文档中图片名称与图片路径的对应关系
    private Map getExtFile(String inputFileName) throws CMyException
    {
        // Keys are lower-cased image names, so later lookups can match regardless of case; a
        // repeated name keeps the last path.
        Map map = new HashMap();
        String stringsOrig = CMyFile.readFile(inputFileName, CharsetDetector.detect(inputFileName));// 读取转化后的原文件
        // （.html）,保存到stringsOrig中
        // 提取出文件所在目录
        String extfile = CMyFile.extractFilePath(inputFileName);
        // Guarantees a trailing separator, so appending a file name below yields a full path.
        extfile = CMyString.setStrEndWith(extfile, File.separatorChar);

        // 解析文本html文件
        HtmlElement html = new HtmlElement();
        html.fromString(stringsOrig);
        List imgs = html.getElementsByName("img");// 得到被转化里面的所有的图片对象
        HtmlElement attr;
        for (int i = 0; i < imgs.size(); i++)
        {
            attr = (HtmlElement) imgs.get(i);
            String str = attr.getAttributeValue("src");

            // A relative src such as "../images/pic1.png" is reduced to its last segment
            // "pic1.png"; a plain src such as "pic1.png" is kept and joined to the output
            // directory.
            if ( (str != null) && (str.indexOf("../") != -1))
            {
                String[] s = str.split("/");
                str = s[s.length - 1];
            }
            String path = extfile + str;
            map.put(str.toLowerCase(), path);
        }
        return map;

    }

    /**
     * 将文档转化为HTML格式文本
     * 
     * @param sourceFilePath
     *            需要转化的文档
     * @return 转化后的文档
     */
    public String convert2Html(String sourceFilePath) throws Exception
    {
        return convert(sourceFilePath, "html");
    }

    /**
     * Converts a fixed sample path and prints the resulting HTML text.
     */
    public static void main(String[] args) throws Exception
    {
        OpenOfficeConverter converter = new OpenOfficeConverter();
        System.out.println(converter.convert2Html("D:\\test.doc"));
    }

}
