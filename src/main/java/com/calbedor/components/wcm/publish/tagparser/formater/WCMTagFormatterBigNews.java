/*
 * After the shared document-list handling, the tag becomes a TRS_OUTLINE with CHANNELTYPE 2 and
 * takes its ID from CHANNEL, replacing any ID the base class set from PARENT; CHANNEL is then
 * removed.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;

public class WCMTagFormatterBigNews extends WCMTagFormatterDocumentsBase {
	private static final String[] REMOVE_ATTRIBUTE_NAMES_FOR_BIGNEWS = new String[] { "CHANNEL" };

	protected void standardizeSelf(TagItem item) throws WCMException {
		item.setAttribute("CHANNELTYPE", 2);
		item.setAttribute("ID", item.getAttribute("CHANNEL"));
		item.setName("TRS_OUTLINE");
		for (int i = 0; i < REMOVE_ATTRIBUTE_NAMES_FOR_BIGNEWS.length; i++) {
			item.removeAttribute(REMOVE_ATTRIBUTE_NAMES_FOR_BIGNEWS[i]);
		}
	}
}
