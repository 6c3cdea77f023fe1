/*
 * Lets an element report the folders that quote it, optionally loading their properties.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.infra.common.WCMException;

import java.util.Collection;

public interface IFolderQuoter {
	Collection getFoldersQuotingMe(boolean fetchProps) throws WCMException;
}
