/*
 * Marks the start and end of an upgrade and reports whether one is in progress.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.util.CMyException;

public interface IUpdateFixStatus {

	/*
	 * 记录wcm正在升级开始
	 */
	void recodeBeginUpgrade() throws CMyException;

	/*
	 * 记录wcm升级完成
	 */
	void recodeEndUpgrade()  throws CMyException;

	/*
	 * 是否正在升级
	 */
	boolean isUpgrading()  throws CMyException;

}
