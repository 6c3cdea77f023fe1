package com.calbedor.scm.sdk.crawler.impl;

import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.OAuthObjUtil;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.Platform;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs the crawler of each account named in the parameter "AccountIds" (comma-separated) and
 * stores what it fetches through WeiboVisitorImpl. The other parameters (PageIndex, PageSize,
 * PageNum, PageFlag) are passed to the crawler. Only platforms with a crawler are crawled
 * (Tencent); other accounts are skipped with a log line.
 */
public class SCMWeiboCrawlerHelper {

	private static final Logger logger = Logger.getLogger(SCMWeiboCrawlerHelper.class);

	/**
	 * Does nothing when the map is null or AccountIds is missing or blank. Blank ids between
	 * commas are skipped, and a repeated id is crawled again.
	 */
	public void execute(Map<String, Object> _oParams) throws Exception {
		Object oIds = _oParams == null ? null : _oParams.get("AccountIds");
		if (oIds == null || CMyString.isEmpty(oIds.toString())) {
			return;
		}
		// One parameter set is built from the whole map and shared by every crawler of this run.
		ExtraParams oExtraParams = new ExtraParams();
		oExtraParams.setParams(_oParams);
		String[] arIds = oIds.toString().split(",");
		for (int i = 0; i < arIds.length; i++) {
			if (CMyString.isEmpty(arIds[i].trim())) {
				continue;
			}
			// A non-numeric id throws here, outside the try, and ends the run for the ids after
			// it.
			Account oAccount = Account.findById(Integer.parseInt(arIds[i].trim()));
			if (oAccount == null) {
				continue;
			}
			SCMWeiboCrawler oCrawler = createCrawler(oAccount);
			if (oCrawler == null) {
				logger.debug("平台[" + oAccount.getPlatform() + "]没有微博抓取器，忽略账号[" + oAccount.getId() + "]");
				continue;
			}
			oCrawler.setExtraParams(oExtraParams);
			// A failing crawl is logged and the next account still runs.
			try {
				oCrawler.execute(new WeiboVisitorImpl(oAccount));
			} catch (Exception e) {
				logger.error("抓取账号[" + oAccount.getId() + "]的微博失败！", e);
			}
		}
	}

	/**
	 * Platform is matched case-insensitively; null means the account has no crawler.
	 */
	private SCMWeiboCrawler createCrawler(Account _oAccount) throws Exception {
		if (Platform.TencentPlatFormName.equalsIgnoreCase(_oAccount.getPlatform())) {
			return new TencentWeiboCrawler(OAuthObjUtil.constructOAuth(_oAccount));
		}
		return null;
	}
}
