/*
 * Turns a picture tag into a TRS_APPENDIX in PIC mode, renaming PICINDEX to INDEX when PICINDEX is
 * present.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.ITagFormatter;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.infra.common.WCMException;

public class WCMTagFormatterPicture implements ITagFormatter {
	public void standardize(TagItem item) throws WCMException {
		item.setName("TRS_APPENDIX");
		String sPicIndex = item.getAttribute("PICINDEX");
		if(null != sPicIndex){
			item.setAttribute("INDEX", sPicIndex);
			item.removeAttribute("PICINDEX");
		}
		item.setAttribute("MODE", "PIC");
		// MEMO is rewritten as a boolean, which defaults to false when absent.
		item.setAttribute("MEMO", item.getBooleanAttribute("MEMO", false));
	}
}
