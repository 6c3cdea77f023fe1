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
}
