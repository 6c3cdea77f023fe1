package com.calbedor.scm.sdk.crawler;

import com.calbedor.scm.sdk.model.MicroContent;

/**
 * Visitor handed each micro-content a crawler fetches.
 */
public interface IWeiboVisitor {

	/**
	 * Called by a crawler's execute for every micro-content it fetches.
	 */
	public void visit(MicroContent _oMC);
}
