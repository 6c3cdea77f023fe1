/*
 * Rewrites the tag as a TRS_DOCUMENT that outputs the _RECURL field and leaves its other
 * attributes as they are.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.ITagFormatter;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;

public class WCMTagFormatterRecPath implements ITagFormatter {
	public void standardize(TagItem item) throws WCMException {
		item.setName("TRS_DOCUMENT");
		item.setAttribute("FIELD", "_RECURL");
	}
}
