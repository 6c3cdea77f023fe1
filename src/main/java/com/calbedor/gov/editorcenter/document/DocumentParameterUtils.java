/*
 * Static helpers that read record ids from a MethodContext and load the matching channel
 * documents, documents or channel. Single ids come from RecID, DocID and ChannelID, with a default
 * of 0. Id lists come from RecIDs and DocIDs as the raw parameter string and are passed to
 * findByIds with a null first argument.
 */
package com.calbedor.gov.editorcenter.document;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class DocumentParameterUtils {

	private static Logger logger = Logger.getLogger( DocumentParameterUtils.class );

	public static ChnlDoc getChnlDoc(MethodContext _oMethodContext) throws WCMException {
		// The lookup result is returned as is, with no null check, so callers must handle a
		// missing record.
		return ChnlDoc.findById(_oMethodContext.getValue("RecID", 0));
	}

	public static ChnlDocs getChnlDocs(MethodContext _oMethodContext) throws ParameterError, WCMException {
		return ChnlDocs.findByIds(null, _oMethodContext.getValue("RecIDs"));
	}

	public static Document getDocument(MethodContext _oMethodContext) throws ParameterError, WCMException {
		return Document.findById(_oMethodContext.getValue("DocID", 0));
	}

	public static Documents getDocuments(MethodContext _oMethodContext) throws ParameterError, WCMException {
		return Documents.findByIds(null, _oMethodContext.getValue("DocIDs"));
	}
	
	public static Channel getChannel(MethodContext _oMethodContext) throws ParameterError, WCMException {
		return Channel.findById(_oMethodContext.getValue("ChannelID", 0));
	}
}
