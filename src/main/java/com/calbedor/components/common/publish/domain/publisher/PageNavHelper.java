/*
 * Builds the HTML pagination bar for multi-page output from extra attributes of the page context.
 * Page indexes start at 0: page 0 links to sURLPre.sExt and page n links to sURLPre_n.sExt. Page
 * numbers are shown in groups of NAV_PAGES, with optional head, tail, previous, next and
 * group-jump links.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.infra.util.CMyString;

/**
 * NAV_TARGET : 如果为空不构造分页 NAV_IDPRE : 分页id前缀待选 NAV_SHOWPRENEXT NAV_SHOWHT
 * NAV_PAGES
 */
public class PageNavHelper {
	public static String makeNav(PublishPageContext context, String sURLPre,
			String sExt, int iTotalCount, int iCurrentPage) {
		String sTarget = context.getExtraAttribute("NAV_TARGET");
		// An empty NAV_TARGET means no pagination bar is wanted, so an empty string is returned.
		if (CMyString.isEmpty(sTarget)) // 是否需要创建分页条
		{
			return "";
		}
		String sIdPre = context.getExtraAttribute("NAV_IDPRE");
		boolean bShowPreNext = "true".equals(context
				.getExtraAttribute("NAV_SHOWPRENEXT"));
		boolean bShowHT = "true".equals(context.getExtraAttribute("NAV_SHOWHT"));
		boolean bShowGroup;
		int iPageSize = 5;
		try {
			// A missing or unparsable NAV_PAGES keeps the group size at 5 but turns off the
			// group-jump links.
			iPageSize = Integer.parseInt(context.getExtraAttribute("NAV_PAGES"));
			bShowGroup = true;
		} catch (Exception ex) {
			bShowGroup = false;
		}
		String sExtraAttr = context.getExtraAttribute("NAV_EXTRA");
		if (sExtraAttr == null)
			sExtraAttr = "";
		// The target attribute is added only if NAV_EXTRA does not already mention target, in any
		// letter case.
		if (sExtraAttr.toLowerCase().indexOf("target") == -1)
			sExtraAttr = sExtraAttr + "target='" + sTarget + "'";
		String sCurrExtraAttr = context.getExtraAttribute("NAV_CURREXTRA");
		if (sCurrExtraAttr == null)
			sCurrExtraAttr = "";
		// Index of the group that holds the current page: with current page 7 and group size 5,
		// the group is 1, covering pages 5 to 9.
		int iPreN = iCurrentPage / iPageSize;
		StringBuffer sb = new StringBuffer(256);
		String sTag;
		//创建首页链接
		if (bShowHT && iCurrentPage > 0) {
			sb.append("<a id='").append(sIdPre).append("head");
			sb.append("' ").append(sExtraAttr);
			sb.append(" href='");
			sTag = sURLPre;
			sb.append(sTag).append('.').append(sExt);
			sTag = context.getExtraAttribute("NAV_HEADDESC");
			sb.append("'>").append(sTag).append("</a>");
		}
		//创建上 *页链接
		if (bShowGroup && iPreN > 0) {
			sb.append("<a id='").append(sIdPre).append("pregroup");
			sb.append("' ").append(sExtraAttr);
			sb.append(" href='");
			sb.append(sURLPre);
			// Links to the last page of the previous group: for group 1 of size 5, that is 5*1-1 =
			// 4.
			sb.append('_').append(iPageSize * iPreN - 1);
			sb.append('.').append(sExt);
			sb.append("'>上").append(iPageSize).append("页</a>");
		}
		//创建上一页
		if (bShowPreNext && iCurrentPage > 0) {
			sb.append("<a id='").append(sIdPre).append(iCurrentPage - 1);
			sb.append("' ").append(sExtraAttr);
			sb.append(" href='");
			sb.append(sURLPre);
			// The link to page 0 carries no suffix, matching the name of the first page.
			if (iCurrentPage - 1 > 0)
				sb.append('_').append(iCurrentPage - 1);
			sb.append('.').append(sExt);
			sTag = context.getExtraAttribute("NAV_PREDESC");
			sb.append("'>").append(sTag).append("</a>");
		}
		//创建 页号链接
		int iStart = iPreN * iPageSize;
		// Stops at the group end or at the total count: with 8 pages total and group 1, it shows
		// indexes 5, 6 and 7, labelled 6, 7 and 8.
		for (int i = 0; i < iPageSize && iStart < iTotalCount; i++, iStart++) {
			// The current page is rendered as a span using NAV_CURREXTRA, not as a link.
			if (iStart == iCurrentPage) {
				sb.append("<span id='").append(sIdPre).append(iStart);
				sb.append("' ").append(sCurrExtraAttr);
				sb.append(">").append(iStart + 1).append("</span>");
			} else {
				sb.append("<a id='").append(sIdPre).append(iStart);
				sb.append("' ").append(sExtraAttr);
				sb.append(" href='");
				sb.append(sURLPre);
				if (iStart > 0)
					sb.append('_').append(iStart);
				sb.append('.').append(sExt);
				sb.append("'>").append(iStart + 1).append("</a>");
			}
		}
		//下一页
		if (iCurrentPage < iTotalCount - 1) {
			if (bShowPreNext) {
				sb.append("<a id='").append(sIdPre).append(iCurrentPage + 1);
				sb.append("' ").append(sExtraAttr);
				sb.append(" href='");
				sb.append(sURLPre);
				sb.append('_').append(iCurrentPage + 1);
				sb.append('.').append(sExt);
				sTag = context.getExtraAttribute("NAV_NEXTDESC");
				sb.append("'>").append(sTag).append("</a>");
			}
			//下 *页
			if (bShowGroup && iStart < iTotalCount) {
				sb.append("<a id='").append(sIdPre).append("nextgroup");
				sb.append("' ").append(sExtraAttr);
				sb.append(" href='");
				sb.append(sURLPre);
				iStart = (iPreN + 2) * iPageSize;
				if (iStart > iTotalCount)
					iStart = iTotalCount;
				sb.append('_').append(iStart - 1);
				sb.append('.').append(sExt);
				sb.append("'>下").append(iPageSize).append("页</a>");
			}
		}
		//末页
		if (bShowHT && iCurrentPage != iTotalCount - 1) {
			sb.append("<a id='").append(sIdPre).append("tail");
			sb.append("' ").append(sExtraAttr);
			sb.append(" href='");
			sb.append(sURLPre).append('_').append(iTotalCount - 1);
			sb.append('.').append(sExt);
			sTag = context.getExtraAttribute("NAV_TAILDESC");
			sb.append("'>").append(sTag).append("</a>");
		}
		return sb.toString();
	}

}
