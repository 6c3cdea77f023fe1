/*
 * Rewrites a channel-list tag as TRS_CHANNELS, using a non-blank PARENT as its ID, and resets each
 * nested TRS_COLUMN or TRS_CHANNEL tag to a TRS_CHANNEL that shows CHNLDESC. The outer tag's link
 * attributes are copied down before the removal loop strips them, so that order must hold.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.ITagFormatter;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;

import java.util.Iterator;

public class WCMTagFormatterAllCata implements ITagFormatter {
	protected static final String[] IMPART_ATTRIBUTE_NAMES = new String[] {
		"TARGET", "LINKTEXT", "EXTRA","AUTOLINK"};
	protected static final String[] REMOVE_ATTRIBUTE_NAMES = new String[] {
		"TARGET", "LINKTEXT", "EXTRA","AUTOLINK",
		"PARENT"};

	public void standardize(TagItem item) throws WCMException {
		item.setName("TRS_CHANNELS");
		String parentId = item.getAttributeTrim("PARENT");
		if (parentId != null && parentId.length() > 0) {
			item.setAttribute("ID", parentId);
		}
		this.impartLinkAttributes(item);
		for (int i = 0; i < REMOVE_ATTRIBUTE_NAMES.length; i++) {
			item.removeAttribute(REMOVE_ATTRIBUTE_NAMES[i]);
		}
	}

	private void impartLinkAttributes(TagItem item) throws WCMException {
		Iterator itDocItems = item.findItems(new String[] { "TRS_COLUMN",
				"TRS_CHANNEL" });
		while (itDocItems.hasNext()) {
			TagItem docItem = (TagItem) itDocItems.next();
			docItem.clear();
			docItem.setName("TRS_CHANNEL");
			docItem.setAttribute("FIELD", "CHNLDESC");
			for (int i = 0; i < IMPART_ATTRIBUTE_NAMES.length; i++) {
				// Uses getAttribute, not the trimmed form, so values are copied exactly as given;
				// only attributes that are absent (null) are skipped.
				String sValue = item.getAttribute(IMPART_ATTRIBUTE_NAMES[i]);
				if (sValue != null) {
					docItem.setAttribute(IMPART_ATTRIBUTE_NAMES[i], sValue);
				}
			}
		}
	}
}
