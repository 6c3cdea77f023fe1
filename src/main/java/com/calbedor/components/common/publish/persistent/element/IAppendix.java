/*
 * Marker type for an appendix; it declares no members.
 */
package com.calbedor.components.common.publish.persistent.element;

public interface IAppendix {

}
