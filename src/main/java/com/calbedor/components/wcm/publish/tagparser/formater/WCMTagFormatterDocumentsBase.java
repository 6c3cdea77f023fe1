/*
 * Shared handling for document-list tags. If the list's AUTOLINK is false, title children lose
 * their automatic link. Otherwise the list's link settings are pushed onto the child column chosen
 * by ALINK. The list's own link and display attributes are then stripped, PARENT becomes ID when
 * ID is absent, and standardizeSelf lets the subclass finish. The child step must come first,
 * since it reads attributes that the removal loop deletes.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.ITagFormatter;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.List;

public abstract class WCMTagFormatterDocumentsBase implements ITagFormatter {

	/**
	 * These values are copied from the list onto its linked child, but only where the child leaves
	 * them empty.
	 */
	protected static final String[] IMPART_ATTRIBUTE_NAMES = new String[] {
			"TARGET", "LINKTEXT", "EXTRA" };

	protected static final String[] REMOVE_ATTRIBUTE_NAMES = new String[] {
			"TARGET", "LINKTEXT", "EXTRA", "TYPE", "TRS_OUTLINE_DESC", "ICON",
			"ICO", "ALINK", "AUTOLINK" };

	public void standardize(TagItem item) throws WCMException {
		if (item.getBooleanAttribute("AUTOLINK", true) == false) {
			this.removeAutoLink(item);
		} else {
			this.impartLinkAttributes(item);
		}
		for (int i = 0; i < REMOVE_ATTRIBUTE_NAMES.length; i++) {
			item.removeAttribute(REMOVE_ATTRIBUTE_NAMES[i]);
		}

		// PARENT moves into ID only when ID is absent; when both are present, PARENT is kept.
		String sParentId = item.getAttribute("PARENT");
		if (item.getAttribute("ID") == null && sParentId != null) {
			item.setAttribute("ID", sParentId);
			item.removeAttribute("PARENT");
		}
		
		this.standardizeSelf(item);
	}
	
	protected abstract void standardizeSelf(TagItem item) throws WCMException;

	/**
	 * The children processed are the direct children, or, when a TRS_RECORD child exists, the
	 * children of every TRS_RECORD child; in that case other direct children are ignored.
	 */
	private void removeAutoLink(TagItem item) throws WCMException {
		List oChildItems = item.getChildren();
		if (oChildItems == null || oChildItems.isEmpty()) {
			return;
		}

		if (item.containsChild("TRS_RECORD")) {
			for (int i = 0; i < oChildItems.size(); i++) {
				Object oChild = oChildItems.get(i);
				if (!(oChild instanceof TagItem)) {
					continue;
				}
				TagItem oChildItem = (TagItem) oChild;
				if (oChildItem.getName().equalsIgnoreCase("TRS_RECORD")) {
					this.removeAutoLink(oChildItem.getChildren());
				}
			}
		} else {
			this.removeAutoLink(oChildItems);
		}

	}

	/**
	 * A child's field is FIELD when that is non-blank, otherwise ID. Example: a child with a blank
	 * FIELD and ID=DocTitle, and no AUTOLINK, gets AUTOLINK=false.
	 */
	private void removeAutoLink(List oChildItems) throws WCMException {
		if (oChildItems == null || oChildItems.isEmpty()) {
			return;
		}

		for (int i = 0; i < oChildItems.size(); i++) {
			Object oChild = oChildItems.get(i);
			if (!(oChild instanceof TagItem)) {
				continue;
			}
			TagItem oChildItem = (TagItem) oChild;
			String sField = oChildItem.getAttribute("FIELD");
			if (sField == null || (sField = sField.trim()).length() <= 0) {
				sField = oChildItem.getAttribute("ID");
			}

			if ("DOCTITLE".equalsIgnoreCase(sField) && oChildItem.getAttribute("AUTOLINK") == null) {
				oChildItem.setAttribute("AUTOLINK", false);
			}
		}
	}

	private void impartLinkAttributes(TagItem item) throws WCMException {
		List oChildItems = item.getChildren();
		if (oChildItems == null || oChildItems.isEmpty()) {
			return;
		}

		if (item.containsChild("TRS_RECORD")) {
			for (int i = 0; i < oChildItems.size(); i++) {
				Object oChild = oChildItems.get(i);
				if (!(oChild instanceof TagItem)) {
					continue;
				}
				TagItem oChildItem = (TagItem) oChild;
				if (oChildItem.getName().equalsIgnoreCase("TRS_RECORD")) {
					this.impartLinkAttributes(item, oChildItem.getChildren());
				}
			}
		} else {
			this.impartLinkAttributes(item, oChildItems);
		}

	}

	/**
	 * ALINK, trimmed and upper-cased, names the field to link, defaulting to DOCTITLE. Only
	 * TRS_COLUMN or TRS_DOCUMENT children whose own AUTOLINK is not false are considered, and a
	 * child's field is ID, then FIELD, then DOCID.
	 */
	private void impartLinkAttributes(TagItem item, List oChildItems)
			throws WCMException {
		if (oChildItems == null || oChildItems.isEmpty()) {
			return;
		}

		boolean bDocTitle = false;
		String sLinkToField = item.getAttribute("ALINK");
		if (sLinkToField == null
				|| (sLinkToField = sLinkToField.trim().toUpperCase()).length() == 0
				|| sLinkToField.equals("DOCTITLE")) {
			sLinkToField = "DOCTITLE";
			bDocTitle = true;
		}

		for (int i = 0; i < oChildItems.size(); i++) {
			Object oChild = oChildItems.get(i);
			if (!(oChild instanceof TagItem)) {
				continue;
			}
			TagItem oChildItem = (TagItem) oChild;
			if (!oChildItem.getBooleanAttribute("AUTOLINK", true)
					|| (!oChildItem.getName().equalsIgnoreCase("TRS_COLUMN") && !oChildItem
							.getName().equalsIgnoreCase("TRS_DOCUMENT"))) {
				continue;
			}

			String sCurField = oChildItem.getAttribute("ID");
			if (sCurField == null || sCurField.length() <= 0) {
				sCurField = oChildItem.getAttribute("FIELD");
			}
			if (sCurField == null || sCurField.length() <= 0) {
				sCurField = "DOCID";
			}

			if (bDocTitle) {
				if (!sCurField.equalsIgnoreCase("DOCTITLE")) {
					continue;
				}
			} else {
				// With a non-title ALINK, title columns are unlinked unless they explicitly say
				// AUTOLINK=true. Example: with ALINK=docpubtime, the DOCPUBTIME column is linked
				// and DOCTITLE gets AUTOLINK=false.
				if (sCurField.equalsIgnoreCase("DOCTITLE")) {
					if (!oChildItem.getBooleanAttribute("AUTOLINK", false)) {
						oChildItem.setAttribute("AUTOLINK", false);
					}
					continue;
				}
				if (!sLinkToField.equalsIgnoreCase(sCurField)) {
					continue;
				}
			}
			// standardize sends lists whose AUTOLINK reads false to removeAutoLink, so on this
			// path the list's AUTOLINK already read as true.
			if (item.getBooleanAttribute("AUTOLINK", true))
				oChildItem.setAttribute("AUTOLINK", true);
			for (int n = 0; n < IMPART_ATTRIBUTE_NAMES.length; n++) {
				String sInAttr = IMPART_ATTRIBUTE_NAMES[n];
				// The child's value wins; a list value is copied only when the child's is empty
				// and the list's is not.
				if (CMyString.isEmpty(oChildItem.getAttribute(sInAttr))) {
					String sValue = item.getAttribute(sInAttr);
					if (!CMyString.isEmpty(sValue)) {
						oChildItem.setAttribute(IMPART_ATTRIBUTE_NAMES[n],
								sValue);
					}
				}
			}
		}
	}
}
