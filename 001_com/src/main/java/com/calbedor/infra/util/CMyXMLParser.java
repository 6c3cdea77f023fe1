/*
 * Parses XML text, a resource file or an open stream into a CMyXMLElement tree by feeding a SAX
 * parse through a CMyXMLHandler and returning the root it built. The string and file entry points
 * each reduce to streamToElement, which wraps the stream in an InputSource and calls
 * CMyJAXPXMLParser without validation. A null or blank encoding becomes utf-8 at every step, and
 * blank content or a null stream yields null instead of an error.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.store.FileService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class Name   :XMLParser.java
 * Function     :根据不同的解析方式完成不同的功能 1）将XML内容解析成一个XML元素对象。
 */
public class CMyXMLParser {

    /**
     * 缺省的InputSouce的systemId
     */
    private static final String SYSTEM_ID = "http://www.vendor.example";

    /**
     * 通过Stream得到解析XML需要的InputSource的对象。
     *
     * @param _is        内容数据流对象。
     * @param _sEncoding 使用的编码。
     * @return
     */
    private static InputSource getInputSource(InputStream _is,
        String _sEncoding) {
        // The fixed system id is set on every source, so every parse sees the same base
        // identifier.
        InputSource inputSource = new InputSource(_is);
        inputSource.setSystemId(SYSTEM_ID);

        // A null or blank encoding falls back to utf-8, the same default getInputStream uses, so
        // the bytes and the declared encoding agree.
        String sEncoding = "";
        if (_sEncoding != null && _sEncoding.trim().length() > 0) {
            sEncoding = _sEncoding;
        } else {
            sEncoding = "utf-8";
        }
        inputSource.setEncoding(sEncoding);
        return inputSource;
    }

    /**
     * 通过输入流将源换成元素.
     *
     * @param is          输入流。
     * @param handler     处理流的对象，在这里其实就是CMyXMLHandler对象。
     * @param validating  是否校验。
     * @throws Exception（如果初始化错误会抛出此RuntimExecpt）
     */
    private static void parseXMLFile(InputSource is, DefaultHandler handler,
        boolean validating) throws Exception {
        try {
            // SAX errors are rethrown as SAXException with the original as cause; configuration
            // and IO errors are wrapped in a plain Exception after their message is printed.
            CMyJAXPXMLParser.parseXMLFile(is, handler, validating);
        } catch (SAXException e) {
            e.printStackTrace();
            throw new SAXException("test", e);
        } catch (ParserConfigurationException e) {
            System.out.println(
                "ParserConfigurationException:" + e.getMessage());
            throw new Exception(e);
        } catch (IOException e) {
            System.out.println("IOException:" + e.getMessage());
            throw new Exception(e);
        }
    }

    /**
     * 根据字符串解析成输入流供xml解析
     *
     * @param _sValue 字符串的内容。
     * @param _sEncoding
     * @return
     * @throws Exception
     */
    private static InputStream getInputStream(String _sValue, String _sEncoding)
        throws Exception {

        String sEncoding = "";
        if (_sEncoding != null && _sEncoding.trim().length() > 0) {
            sEncoding = _sEncoding;
        } else {
            sEncoding = "utf-8";
        }

        try {
            // The string is encoded with the same encoding that getInputSource later declares, so
            // a parse with "GBK" both writes and reads GBK bytes; an unknown encoding name fails
            // here.
            byte[] bytes = _sValue.getBytes(sEncoding);
            return new ByteArrayInputStream(bytes);
        } catch (Exception ex) {
            throw new Exception("Failed to convert string into utf-8 stream.",
                ex);
        }
    }

    /**
     * 将字符串的内容解析成XML元素
     *
     * @param _sContent
     * @return
     * @throws Exception
     */
    public static CMyXMLElement strToElement(String _sContent) throws Exception {
        // Passing a null class makes streamToElement use the default CMyXMLHandler.
        return strToElement(_sContent, null);
    }

    /**
     * 将字符串的内容解析成XML元素
     *
     * @param _sContent
     * @param _class     转化类，如果为null那么缺省采用CMyXMLHandler
     * @return
     * @throws Exception
     */
    public static CMyXMLElement strToElement(String _sContent,
        Class _class) throws Exception {
        // The empty encoding resolves to utf-8 downstream.
        return strToElement(_sContent, _class, "");
    }

    /**
     * 将字符串的内容解析成XML元素
     *
     * @param _sContent
     * @param _sEncoding
     * @param _class     转化类，如果为null那么缺省采用CMyXMLHandler
     * @return
     * @throws Exception
     */
    public static CMyXMLElement strToElement(String _sContent, Class _class,
        String _sEncoding) throws Exception {
        // Null or whitespace-only content returns null before any stream is built.
        if (_sContent == null || _sContent.trim().length() <= 0) {
            return null;
        }
        InputStream is = getInputStream(_sContent, _sEncoding);
        return streamToElement(is, _class, _sEncoding);
    }

    /**
     * 将资源文件的内容解析成XML元素
     *
     * @param _sResourceFileName 资源文件名称。
     * @return
     * @throws WCMException
     */
    public static CMyXMLElement fileToElement(String _sResourceFileName)
        throws WCMException {
        return fileToElement(_sResourceFileName, null);
    }

    /**
     * 将资源文件的内容解析成XML元素
     *
     * @param _sResourceFileName 资源文件名称。
     * @param _class             转化类。
     * @return
     * @throws WCMException
     */
    public static CMyXMLElement fileToElement(String _sResourceFileName,
        Class _class) throws WCMException {
        // Passes an empty encoding, which getInputSource turns into utf-8.
        return filtToElement(_sResourceFileName, _class, "");
    }

    /**
     * 将资源文件的内容解析成XML元素
     *
     * @param _sResourceFileName
     * @param _class             转化类
     * @return
     * @throws WCMException
     */
    public static CMyXMLElement filtToElement(String _sResourceFileName,
        Class _class, String _sEncoding) throws WCMException {

        // A null or blank resource name returns null and reads nothing.
        if (_sResourceFileName == null || _sResourceFileName.trim().length() <= 0) {
            return null;
        }

        InputStream is = null;

        try {
            is = new FileService(
                CMyFile.mapResouceFullPath(_sResourceFileName)).getInputStream();
        } catch (Exception e) {
            // Failure to map or open the resource is reported as code 53, while a failure while
            // parsing it is reported below as code 150; both messages embed the resource name
            // between the two localized labels.
            throw new WCMException(53,
                I18NMessage.get(CMyXMLParser.class, "CMyXMLParser.label1",
                    "读取配置文件[")
                    + _sResourceFileName
                    + I18NMessage.get(CMyXMLParser.class, "CMyXMLParser.label2",
                        "]失败！"),
                e);
        }

        /*读取配置文件完毕*/

        try {
            // Any parse error, including a null result path, is wrapped into WCMException 150 with
            // the cause kept.
            return streamToElement(is, _class, _sEncoding);
        } catch (Exception e) {
            throw new WCMException(150,
                I18NMessage.get(CMyXMLParser.class, "CMyXMLParser.label3",
                    "解析配置文件[")
                    + _sResourceFileName
                    + I18NMessage.get(CMyXMLParser.class, "CMyXMLParser.label2",
                        "]失败！"),
                e);
        }

    }

    /**
     * 根据stream解析出XML元素。
     *
     * @param _isContent
     * @param _class     转化类，如果为null那么缺省采用CMyXMLHandler
     * @return
     * @throws Exception
     */
    public static CMyXMLElement streamToElement(InputStream _isContent, Class _class,
        String _sEncoding) throws Exception {

        if (_isContent == null) {
            return null;
        }

        // Choosing the handler before parsing matters because the handler accumulates the element
        // tree during the SAX callbacks.
        CMyXMLHandler myHandler = null;
        if (_class == null) {
            myHandler = new CMyXMLHandler();
        } else {
            myHandler = new CMyXMLHandler(_class);
        }

        InputSource inputSource = CMyXMLParser.getInputSource(_isContent,
            _sEncoding);
        // Validation is always off on this path.
        parseXMLFile(inputSource, myHandler, false);
        // The root is read only after the parse finishes; the handler holds it from the callbacks.
        return myHandler.getRootConfig();
    }
}
