/*
 * Converts a channel-name tag into a TRS_CHANNEL. PROPERTY supplies FIELD, or CHNLDESC when
 * PROPERTY is absent or blank, and NAME supplies ID, falling back to PARENT. The source attributes
 * are removed once they have been read.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.ITagFormatter;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;

public class WCMTagFormatterChnlName implements ITagFormatter {
	public void standardize(TagItem item) throws WCMException {
		String sField = null;
		String sProperty = item.getAttribute("PROPERTY");
		if (sProperty == null) {
			sField = "CHNLDESC";
		} else {
			sField = sProperty.trim();
			if (sField.length() == 0) {
				sField = "CHNLDESC";
			}
		}
		item.setAttribute("FIELD", sField);
		item.removeAttribute("PROPERTY");
		// AUTOLINK defaults to true only for the description field and only when it is absent; an
		// explicit value, even a blank one, is kept.
		if (sField.equalsIgnoreCase("CHNLDESC")
				&& item.getAttribute("AUTOLINK") == null) {
			item.setAttribute("AUTOLINK", true);
		}

		item.removeAttribute("CHNLNAME");

		String sId = item.getAttribute("NAME");
		if (sId == null) {
			sId = item.getAttribute("PARENT");
		} else {
			sId = sId.trim();
			if (sId.length() == 0) {
				sId = item.getAttribute("PARENT");
			}
		}
		// If NAME is blank or absent and PARENT is absent, null is what gets passed here as the
		// ID.
		item.setAttribute("ID", sId);
		item.removeAttribute("NAME");
		item.removeAttribute("PARENT");
		item.setName("TRS_CHANNEL");
	}
}
