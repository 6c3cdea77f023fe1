/*
 * Builds SAX and DOM parser factories that reject DOCTYPE declarations and switch off external
 * general entities, external parameter entities and loading of external DTDs. The SAX factory also
 * has XInclude turned off, and the DOM factory keeps entity references unexpanded. parseXMLFile
 * runs a SAX parse with such a factory, and newDocumentBuilder gives a DOM builder from it. Each
 * feature is set in its own try block, and failures are logged as errors; an implementation that
 * rejects one feature still returns a factory with the other settings applied.
 */
package com.calbedor.infra.util;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 封装JAXP来进行xml的解析
 */
public class CMyJAXPXMLParser {
    private final static Logger logger = Logger.getLogger(CMyJAXPXMLParser.class);
    
    public static SAXParserFactory newSAXParserFactory() throws SAXNotRecognizedException, 
    													 	    SAXNotSupportedException,
    															ParserConfigurationException {
    	SAXParserFactory factory = SAXParserFactory.newInstance();
        // With this feature in effect, any document that contains a DOCTYPE is rejected outright,
        // which also blocks internal entity declarations. The settings that follow still apply if
        // this one is unsupported.
        enableFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl");
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        try {
            // This call may throw on older JAXP implementations, so Throwable is caught, logged
            // and the factory is still returned.
            factory.setXIncludeAware(false);
        }catch (Throwable t) {
        	logger.error("Fail to setXIncludeAware!", t);
        }
        return factory;
    }
    
    /**
     * Failures are logged rather than thrown, so a caller cannot tell from the return whether the
     * feature took effect.
     */
    private static void enableFeature(SAXParserFactory _factory, String _feature) {
    	try {
    		_factory.setFeature(_feature, true);
    	}catch (Throwable t) {
    		logger.error("Fail to set " + _feature + "!", t);
    	}
    }
    
    private static void disableFeature(SAXParserFactory _factory, String _feature) {
    	try {
    		_factory.setFeature(_feature, false);
    	}catch (Throwable t) {
    		logger.error("Fail to set " + _feature + "!", t);
    	}
    }
    
    /**
     * This is the DOM-factory counterpart of enableFeature and disableFeature, with the value
     * passed in.
     */
    private static void setDocumentBuilderFeature(DocumentBuilderFactory _factory, String _feature, boolean _value) {
    	try {
    		_factory.setFeature(_feature, _value);
    	}catch (Throwable t) {
    		logger.error("Fail to set " + _feature + "!", t);
    	}
    }
    
	/**
	 * When the DOCTYPE ban took effect, a document that declares a DTD is rejected even if
	 * validating is true. Parse errors and exceptions from the handler propagate to the caller.
	 */
	public static void parseXMLFile(InputSource is, DefaultHandler handler, boolean validating) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = newSAXParserFactory();
		factory.setValidating(validating);
		SAXParser parser = factory.newSAXParser();
		parser.parse(is, handler);
	}
	
	public static DocumentBuilderFactory newDocumentBuilderFactory(){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// same protection against external entities as the SAX factory
		setDocumentBuilderFeature(dbf, "http://apache.org/xml/features/disallow-doctype-decl", true);
		setDocumentBuilderFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
		setDocumentBuilderFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
		setDocumentBuilderFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references stay as nodes in the tree instead of being replaced by their text.
		dbf.setExpandEntityReferences(false);
		return dbf;
	}
	
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// Each call builds a fresh factory and builder, so callers need not share one builder
		// across threads.
		DocumentBuilder db = newDocumentBuilderFactory().newDocumentBuilder();
		return db;
	}
	
}
