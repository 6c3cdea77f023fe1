package com.calbedor.components.wcm.publish.domain;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;

public interface IPreNextDocuments
{
	/**
	 * Returns the documents before and after doc in the channel's order, at most nMaxCount each
	 * side.
	 */
	Documents[] getPreNextDocuments(Channel chnl, Document doc, int nMaxCount) throws WCMException;

	/**
	 * The same, with the documents further limited by the SQL condition sWhere (WCMCHNLDOC columns,
	 * or WCMDOCUMENT columns written "WCMDOCUMENT.X"); null or empty for no limit.
	 */
	Documents[] getPreNextDocuments(Channel chnl, Document doc, int nMaxCount, String sWhere) throws WCMException;
}
