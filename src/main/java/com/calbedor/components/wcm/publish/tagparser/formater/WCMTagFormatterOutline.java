/*
 * Document-list formatter that keeps the shared handling unchanged; its own finishing step does
 * nothing.
 */
package com.calbedor.components.wcm.publish.tagparser.formater;

import com.calbedor.components.common.publish.domain.tagparser.TagItem;

public class WCMTagFormatterOutline extends WCMTagFormatterDocumentsBase {

	protected void standardizeSelf(TagItem item) {
	}
}
