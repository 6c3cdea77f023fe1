/*
 * Fills in defaults for a channel tag: a missing or blank FIELD becomes CHNLDESC. When the field
 * is CHNLNAME or CHNLDESC in any case, AUTOLINK becomes true unless it already holds a non-blank
 * value.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.ITagFormatter;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;

public class WCMTagFormatterChannel implements ITagFormatter {
	public void standardize(TagItem item) throws WCMException {
		String sField = item.getAttribute("FIELD");
		boolean needAutoLink = false;
		if (sField != null) {
			sField = sField.trim();
			if (sField.length() == 0) {
				item.setAttribute("FIELD", "CHNLDESC");
				needAutoLink = true;
			} else {
				// Only this local copy is trimmed and upper-cased for the comparison; the stored
				// FIELD keeps its original spacing and case.
				sField = sField.toUpperCase();
				needAutoLink = sField.equals("CHNLNAME")
						|| sField.equals("CHNLDESC");
			}
		} else {
			item.setAttribute("FIELD", "CHNLDESC");
			needAutoLink = true;
		}
		if (needAutoLink) {
			String sAutoLink = item.getAttribute("AUTOLINK");
			if (sAutoLink == null) {
				item.setAttribute("AUTOLINK", true);
			} else {
				sAutoLink = sAutoLink.trim();
				if (sAutoLink.length() == 0) {
					item.setAttribute("AUTOLINK", true);
				}
			}
		}
	}
}
