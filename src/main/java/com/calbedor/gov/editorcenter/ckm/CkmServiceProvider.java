/*
 * Turns document text into a summary or a keyword string using the CKM server singleton, and wraps
 * the result in an ApiResult. Both public methods read the "DocContent" value from the request
 * context and pass it to one shared helper. The helper picks slot 0 (summary) or slot 1 (keywords)
 * from the two-element array the server returns. Empty input, a null array or an array of any
 * other length yields an empty string instead of an error.
 */
package com.calbedor.gov.editorcenter.ckm;

import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.components.ckm.TRSCKMServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

/**
 * 内容管理相关的服务端控件
 * 
 */
public class CkmServiceProvider implements ISelfDefinedServiceProvider {

	private static Logger logger = Logger.getLogger(CkmServiceProvider.class);

	/**
	 * 通过CKM自动获取内容中的关键词
	 * 
	 * @param _oMethodContext
	 * @return
	 * @throws WCMException
	 */
	public ApiResult extractKeywords(MethodContext _oMethodContext) throws WCMException {
		final String _sDocContent = _oMethodContext.getValue("DocContent");
		// Index 1 selects the keywords slot of the server's two-element result.
		return extractAbstractOrKeywords(_sDocContent, 1);
	}

	/**
	 * 通过CKM自动获取内容中的摘要
	 * 
	 * @param _oMethodContext
	 * @return
	 * @throws WCMException
	 */
	public ApiResult extractSummary(MethodContext _oMethodContext) throws WCMException {
		final String _sDocContent = _oMethodContext.getValue("DocContent");
		// Index 0 selects the summary slot of the same result.
		return extractAbstractOrKeywords(_sDocContent, 0);
	}

	private ApiResult extractAbstractOrKeywords(final String _sDocContent, int abstractOrKeywordsIndex) throws WCMException {
		if (CMyString.isEmpty(_sDocContent)) {
			return new ApiResult().data("");
		}
		// The server is called only when there is non-empty text.
		final String[] abstractAndKeywords = TRSCKMServer.getInstance().extractAbstractAndKeywords(_sDocContent);
		String detail = "";
		// This guard keeps the index from going out of bounds; if the check fails, detail stays
		// "".
		if (abstractAndKeywords != null && abstractAndKeywords.length == 2) {
			detail = abstractAndKeywords[abstractOrKeywordsIndex];
		}
		return new ApiResult().data(detail);
	}
}
