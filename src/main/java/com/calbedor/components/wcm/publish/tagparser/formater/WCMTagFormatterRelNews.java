/*
 * Related-news formatter built on the shared document-list handling. Its only own step changes a
 * MODE of RELWORDS, in any case, to KEYWORDS; other modes pass unchanged.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;

public class WCMTagFormatterRelNews extends WCMTagFormatterDocumentsBase {
	protected void standardizeSelf(TagItem item) throws WCMException {
		String sMode = item.getAttribute("MODE");
		if ("RELWORDS".equalsIgnoreCase(sMode)) {
			item.setAttribute("MODE", "KEYWORDS");
		}
	}
}
