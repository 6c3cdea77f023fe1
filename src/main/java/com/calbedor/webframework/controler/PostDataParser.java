/*
 * Parses a posted XML batch of service calls into call names and their parameter maps, using a SAX
 * handler driven by a small status machine. startElement and endElement move m_nCurrStatusId
 * through find and record states, and characters buffers text only in the record states. Each
 * closed method element appends 'serviceId.method' and an empty map through addServiceName, and
 * the parameter elements that follow fill that map. The name and parameter arrays stay parallel by
 * index, and the find methods read them after parse returns. Elements that break the expected
 * structure are logged rather than thrown, so parsing continues.
 */
package com.calbedor.webframework.controler;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.io.CharArrayWriter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <p>Title: xml文件读取器</p>
 */

public class PostDataParser extends DefaultHandler {

    private static Logger logger = Logger.getLogger(PostDataParser.class);

    /**
     * Holds the text of the element being recorded; SAX may split text across several characters
     * calls, so the chunks are appended here and read when the element ends.
     */
    private CharArrayWriter m_oCharWriterTemp = new CharArrayWriter();

    /**
     * Holds the method's type attribute until the method element closes, then the combined
     * 'serviceId.method' string.
     */
    private String m_sCurrServiceName = null;

    private String[] m_pServiceNames = new String[0];

    /**
     * Parameters of each service call, parallel to m_pServiceNames.
     */
    private HashMap[] m_pParameters = new HashMap[0];

    /**
     * Current parsing state, one of the STATUS_ constants; startElement, endElement and characters
     * all read it and the first two change it.
     */
    private int m_nCurrStatusId = 0;

    /**
     * Expected order: opening post-data moves START to METHOD_FIND, and opening method moves to
     * METHOD_RECORD. Closing it moves to PARAMETERS_FIND, opening parameters moves to
     * PARAMETER_FIND, and each child moves to PARAMETER_RECORD and back. Closing parameters
     * returns to METHOD_FIND, and closing post-data gives END.
     */
    private final static int STATUS_START = 0;

    private final static int STATUS_METHOD_FIND = 1;

    private final static int STATUS_METHOD_RECORD = 2;

    private final static int STATUS_PARAMETERS_FIND = 3;

    private final static int STATUS_PARAMETER_FIND = 4;

    private final static int STATUS_PARAMETER_RECORD = 5;

    private final static int STATUS_END = 10;

    /**
     * Turns off loading of external entities and DTDs.
     */
    private static void disableExternalEntities(XMLReader reader) throws SAXException {
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // A reader that does not recognize one of these features throws a SAXException subclass,
        // which parse wraps in WCMException.
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * @param sFile String
     * @throws WCMException
     */
    public void parse(String sFile) throws WCMException {
        try {
            // Asks for the Xerces SAX parser by class name, so that class must be on the
            // classpath; the FileReader below decodes the file with the platform default charset.
            XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            disableExternalEntities(reader);
            reader.setContentHandler(this);
            reader.parse(new InputSource(new FileReader(sFile)));
        } catch (Exception e) {
            // Any failure, including a missing file, an unsupported feature or malformed XML,
            // surfaces as WCMException with the cause attached.
            throw new WCMException(I18NMessage.get(PostDataParser.class, "PostDataParser.label1", "解析文件失败!"), e);
        }
    }

    /**
     * @param oSource InputSource
     * @throws WCMException
     */
    public void parse(InputSource oSource) throws WCMException {
        try {
            XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            disableExternalEntities(reader);
            reader.setContentHandler(this);
            reader.parse(oSource);
        } catch (Exception e) {
            throw new WCMException(I18NMessage.get(PostDataParser.class, "PostDataParser.label2", "解析输入流失败!"), e);
        }
    }

    /**
     * Returns the parameters of the first call matching service and method.
     *
     * @param m_Service String
     * @param m_Method String
     * @return HashMap
     */
    public HashMap findParameters(String m_Service, String m_Method) {
        for (int i = 0; i < m_pServiceNames.length; i++) {
            // Matching is case-insensitive on the joined 'service.method' string, and the first
            // call in document order wins.
            if (m_pServiceNames[i].equalsIgnoreCase(m_Service + "." + m_Method)) {
                return m_pParameters[i];
            }
        }
        return null;
    }
    /**
     * Returns the parameters of every call matching service and method.
     *
     * @param m_Service String
     * @param m_Method String
     * @return HashMap[]
     */
    public HashMap[] findArrayParameters(String m_Service, String m_Method) {
    	ArrayList tempList = new ArrayList();
        for (int i = 0; i < m_pServiceNames.length; i++) {
            if (m_pServiceNames[i].equalsIgnoreCase(m_Service + "." + m_Method)) {
                tempList.add(m_pParameters[i]);
            }
        }
        // Returns an empty array rather than null when no call matches.
        HashMap[] hashmaps = new HashMap[tempList.size()];
        tempList.toArray(hashmaps);
        return hashmaps;
    }
    /**
     * @param m_nIndex int
     * @return HashMap
     */
    public HashMap findParameters(int m_nIndex) {
        // Indexes count calls in document order from zero; an index at or past the number of calls
        // gives null.
        if (m_nIndex >= m_pParameters.length) {
            return null;
        }
        return m_pParameters[m_nIndex];
    }

    /**
     * @param m_nIndex int
     * @return String
     */
    public String findServiceId(int m_nIndex) {
        if (m_nIndex >= m_pServiceNames.length) {
            return null;
        }
        // Splits at the first dot, so for a stored name 'a.b.c' this returns 'a' and
        // findMethodName returns 'b.c'.
        int nPosIndex = m_pServiceNames[m_nIndex].indexOf(".");
        return m_pServiceNames[m_nIndex].substring(0, nPosIndex);
    }

    /**
     * @param m_nIndex int
     * @return String
     */
    public String findMethodName(int m_nIndex) {
        if (m_nIndex >= m_pServiceNames.length) {
            return null;
        }
        int nPosIndex = m_pServiceNames[m_nIndex].indexOf(".");
        return m_pServiceNames[m_nIndex].substring(nPosIndex + 1);
    }

    /**
     * @param ch char[]
     * @param start int
     * @param length int
     * @throws SAXException
     */
    public void characters(char ch[], int start, int length)
            throws SAXException {
        // text is only collected while a method or parameter value is being read
        if (m_nCurrStatusId == STATUS_METHOD_RECORD
            || m_nCurrStatusId == STATUS_PARAMETER_RECORD) {
            m_oCharWriterTemp.write(ch, start, length);
        }
    }

    /**
     * @param uri String
     * @param localName String
     * @param name String
     * @param atts Attributes
     * @throws SAXException
     */
    public void startElement(String uri, String localName, String name, Attributes atts)
            throws SAXException {
        // Each opening tag is accepted only in the state that expects it; in PARAMETER_FIND any
        // tag, whatever its name, is taken as a parameter.
        if (localName.equalsIgnoreCase("post-data") &&
            m_nCurrStatusId == STATUS_START) {
            m_nCurrStatusId = STATUS_METHOD_FIND;
        } else if (localName.equalsIgnoreCase("METHOD") &&
                   m_nCurrStatusId == STATUS_METHOD_FIND) {
            // Attributes.getValue returns null when 'type' is absent, which later yields a name
            // ending in '.null'.
            m_sCurrServiceName = atts.getValue("type");
            m_nCurrStatusId = STATUS_METHOD_RECORD;
        } else if (localName.equalsIgnoreCase("parameters") &&
                   m_nCurrStatusId == STATUS_PARAMETERS_FIND) {
            m_nCurrStatusId = STATUS_PARAMETER_FIND;
        } else if (m_nCurrStatusId == STATUS_PARAMETER_FIND) {
            m_nCurrStatusId = STATUS_PARAMETER_RECORD;
        } else {
        	// An unexpected tag is logged with its name and attributes, and the state is left as
        	// it was.
        	logger.error(I18NMessage.get(PostDataParser.class, "PostDataParser.label3", "不符合规则的数据结构，暂时不直接抛出异常继续操作!上下文信息如下："));
        	logger.error("TagName:" + localName);
        	logger.error("_attributes:" + atts);
        }
        // Clears text left from earlier elements, such as whitespace between tags, before
        // recording a new value.
        if (m_nCurrStatusId == STATUS_METHOD_RECORD ||
            m_nCurrStatusId == STATUS_PARAMETER_RECORD) {
            m_oCharWriterTemp.reset();
        }
    }

    /**
     * @param uri String
     * @param localName String
     * @param name String
     * @throws SAXException
     */
    public void endElement(String uri, String localName, String name) throws
            SAXException {
        switch (m_nCurrStatusId) {
            case STATUS_METHOD_RECORD:
                // the element text is the service id, the "type" attribute the method
                m_sCurrServiceName = m_oCharWriterTemp.toString() + "." + m_sCurrServiceName;
                m_nCurrStatusId = STATUS_PARAMETERS_FIND;

                addServiceName();

                break;
            case STATUS_PARAMETER_RECORD:
                // The last map always exists here, because PARAMETER_RECORD is reached only after
                // a method element closed and addServiceName appended one. The element name is the
                // key and its text the value, so a repeated name overwrites the earlier value.
                m_pParameters[m_pParameters.length - 1].put(localName,
                        m_oCharWriterTemp.toString());
                m_nCurrStatusId = STATUS_PARAMETER_FIND;
                break;
            default:

                // Other closing tags change state only for post-data and parameters; closing
                // parameters returns to METHOD_FIND so the next method element is accepted.
                if (localName.equalsIgnoreCase("post-data")) {
                    m_nCurrStatusId = STATUS_END;
                } else if (localName.equalsIgnoreCase("parameters")) {
                    m_nCurrStatusId = STATUS_METHOD_FIND;
                }
        }
    }

    /**
     * Appends the current service name and a new, empty parameter map.
     */
    private void addServiceName() {

        // Grows both arrays by one element and copies the old contents, so index i of the names
        // and of the parameters always refers to the same call. Example: with two calls stored,
        // nTempCnt is 2, the new arrays have length 3, and the new call lands at index 2.
        int nTempCnt = m_pServiceNames.length;

        String[] pServiceTemp = new String[nTempCnt + 1];
        if (nTempCnt > 0) {
            System.arraycopy(m_pServiceNames, 0, pServiceTemp, 0, nTempCnt);
        }
        pServiceTemp[nTempCnt] = m_sCurrServiceName;

        m_pServiceNames = pServiceTemp;

        HashMap[] pParameterTemp = new HashMap[nTempCnt + 1];
        if (nTempCnt > 0) {
            System.arraycopy(m_pParameters, 0, pParameterTemp, 0, nTempCnt);
        }
        pParameterTemp[nTempCnt] = new HashMap(3);

        m_pParameters = pParameterTemp;
    }

    /**
     * @param args String[]
     */
    public static void main(String[] args) {
        try {
            // Parses a sample file, prints each call with its parameters, then prints lookups by
            // index 1 and by a service and method pair.
            PostDataParser parser = new PostDataParser();

            parser.parse("c:/data.xml");

            for (int i = 0; i < parser.m_pServiceNames.length; i++) {
                String str = parser.m_pServiceNames[i];
                System.out.println(str);
                System.out.println(parser.m_pParameters[i]);
            }

            System.out.println(parser.findServiceId(1));
            System.out.println(parser.findMethodName(1));
            System.out.println(parser.findParameters(1));

            System.out.println(parser.findParameters("wcm6_channel", "changeorder2"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
