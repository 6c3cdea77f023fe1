/*
 * Fills TEMPNAME from the tag's text when TEMPNAME is absent or blank.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.ITagFormatter;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;

public class WCMTagFormatterTemplate implements ITagFormatter {
	public void standardize(TagItem item) throws WCMException {
		String sTemplate = item.getAttribute("TEMPNAME");
		// Returns early when TEMPNAME is non-blank or the text is null; otherwise the text is
		// stored exactly as given.
		if ((sTemplate != null && (sTemplate = sTemplate.trim()).length() != 0)
				|| (sTemplate = item.getText()) == null) {
			return;
		}
		item.setAttribute("TEMPNAME", sTemplate);
	}
}
