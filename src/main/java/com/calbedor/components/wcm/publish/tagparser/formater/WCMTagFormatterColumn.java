/*
 * Maps a column tag by its trimmed ID. PICCONTENT yields a picture TRS_APPENDIX with PICINDEX
 * renamed to INDEX. Any other ID yields a TRS_DOCUMENT whose FIELD is derived from that ID. Both
 * branches remove ID only after it has been read.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.ITagFormatter;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.List;

public class WCMTagFormatterColumn implements ITagFormatter {
	public void standardize(TagItem item) throws WCMException {
		String sId = item.getAttributeTrim("ID");
		if ("PICCONTENT".equalsIgnoreCase(sId)) {
			item.setName("TRS_APPENDIX");
			item.setAttribute("MODE", "PIC");
			String sPicIndex = item.getAttribute("PICINDEX");
			if(null != sPicIndex){
				item.setAttribute("INDEX", sPicIndex);
				item.removeAttribute("PICINDEX");
			}
			item.removeAttribute("ID");
		} else {
			item.setName("TRS_DOCUMENT");
			if (sId != null && sId.length() > 0) {
				String sField = sId;
				if ("DOCCONTENT".equals(sId.toUpperCase())) {
					sField = "DOCHTMLCON";
				}
				String sSecondTitle = item.getAttribute("NUM");
				// Example: ID=doccontent first maps to DOCHTMLCON, and a non-empty NUM then
				// switches it back to DOCCONTENT; ID=DOCHTMLCON with a non-empty NUM also ends up
				// as DOCCONTENT.
				if ("DOCHTMLCON".equals(sField.toUpperCase()) && !CMyString.isEmpty(sSecondTitle)) {
					sField = "DOCCONTENT";
				}
				item.setAttribute("FIELD", sField);
			}
			// The AUTOCOLOR default applies only to DOCTITLE columns. It is true when any tag
			// returned by findParentItems is named TRS_OUTLINE or TRS_DOCUMENTS, ignoring case.
			if ((CMyString.isEmpty(item.getAttribute("AUTOCOLOR")))
					&& "DOCTITLE".equalsIgnoreCase(sId)) {
				item.setAttribute("AUTOCOLOR",
						parentIsOutline(item));
			}
			if(CMyString.isEmpty(item.getAttribute("AUTOFORMAT"))){
				item.setAttribute("AUTOFORMAT",false);
			}
			item.removeAttribute("ID");
		}
	}

	private boolean parentIsOutline(TagItem oColTag)  {
		List oParentList = oColTag.findParentItems();
		int count = oParentList.size();
		for (int i = 0; i < count; i++) {
			TagItem oTemp = (TagItem) oParentList.get(i);
			if ("TRS_OUTLINE".equalsIgnoreCase(oTemp.getName())
					|| "TRS_DOCUMENTS".equalsIgnoreCase(oTemp.getName())) {
				return true;
			}
		}
		return false;
	}
}
