/*
 * Converts appendix objects and lists to XML on top of the base convertor and adds two special
 * properties. The file property becomes FileName and URL attributes, and the document id becomes
 * Id and DocTitle attributes. Any failure in either case returns null, so the element keeps its
 * plain value.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class AppendixToXML extends BaseWCMObjectToXML {

	public AppendixToXML(){}
	
	/**
	 * Ids registered for AppFile and AppDocId; they must be above 0 for the base class to treat
	 * the property as special.
	 */
	private static final int APP_FILE = 1, APPDOCID = 2;
	private static Logger s_logger = Logger.getLogger(AppendixToXML.class);
	
	protected String[][] getSpecialElementAttributes(MethodContext mtx, BaseObj bo)	{
		return null;
	}

	protected String[][] getSpecialProperty(MethodContext mtx, BaseObj bo, int propertyid, Object propertyVal) {
		Appendix oApp = (Appendix)bo;
		switch(propertyid) {

		case APP_FILE:
			// 只有附件标记为20或30时才输出文件名和URL
			switch(oApp.getFlag()) {
			// Other flags, or an empty file name, return null, so the element is written with its
			// plain value.
			case 20:
			case 30:
				String sFileName = null;
				sFileName = (String)propertyVal;
				if(sFileName == null || sFileName.length() == 0)
					break;
				try	{
					// Two rows make the base class write both as attributes and leave the element
					// text empty; the URL is the mapped path followed by the file name.
					return new String[][] {
						{"FileName", sFileName},
						{"URL", FilesMan.getFilesMan().mapFilePath(sFileName, 1)+sFileName
						}
					};
				} catch(Exception e) {
					if(s_logger.isDebugEnabled())
						s_logger.debug("map file path fail!", e);     
				}
				break;
			default:
				break;
			}			
			break;
		case APPDOCID:
			try	{
				// The value must be a Number; if the cast or lookup throws, the catch leads to the
				// final null.
				int nDocId = ((Number)propertyVal).intValue();
				Document doc = Document.findById(nDocId, "DocId,DocTitle");
				return new String[][] {
						{"Id", String.valueOf(nDocId)},
						{"DocTitle", doc.getTitle()}
					};
			} catch(Exception e) {
				if(s_logger.isDebugEnabled())
					s_logger.debug("map file path fail!", e);
			}
			break;
		default:
			break;
		}
		
		return null;
	}

	protected String[][] getSpecialRootAttributes(MethodContext mctx, BaseObjs bos) {
		return null;
	}

	protected String[][] getSpecialRootAttributes(MethodContext mtx, BaseObj bo) {
		return null;
	}

	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("AppFile", APP_FILE);
		registerHostSpecialProperty("AppDocId", APPDOCID);
		
	}
	public String[] registerTargetClassName() {
		return new String[]{Appendix.class.getName(), Appendixes.class.getName()};
	}

}
