package com.calbedor.components.wcm.wcmx.jsp;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CPager;

public class PageUtil
{
	/**
	 * 生成分页页码
	 * @param pager 分页对象
	 * @return 翻页html
	 */
	public static String getPageNumHtml(CPager pager)
	{
		return getPageNumHtml(pager, "#2D809F", "#FFFF00");
	}

	/**
	 * 生成分页页码
	 * @param pager 分页对象
	 * @param hlColor 当前页码背景色
	 * @param hlFontColor 当前页码字体颜色
	 * @return 翻页html
	 */
	public static String getPageNumHtml(CPager pager, String hlColor, String hlFontColor)
	{
		// The window is up to 20 numbers, starting 10 before the current page. For example, page
		// 15 of 30 shows pages 5 to 24. Page 28 of 30 is clamped to pages 11 to 30.
		int pageCount = pager.getPageCount();
		int pageIndex = pager.getCurrentPageIndex();
		String pageNumHtml = "";
		int startNo = 1;
		// 以当前页码为中心，生成20个页码链接
		if (pageIndex >= 11)
			startNo = pageIndex - 10;
		int endNo = startNo + 19;
		if (endNo >= pageCount)
		{
			endNo = pageCount;
			// Only a window that was already shifted is pulled back to keep 20 numbers, and it is
			// never pulled below page 1.
			if (startNo > 1)
			{
				startNo = endNo - 19;
				if (startNo < 1)
					startNo = 1;
			}
		}
		// The leading and trailing ellipses mark pages hidden outside the window.
		if (startNo > 1)
			pageNumHtml += "...&nbsp;";
		// With zero pages the loop does not run and only the markup around it remains.
		for (int i = startNo; i <= endNo; i++)
		{
			if (i == pageIndex)
				pageNumHtml += "<span style=\"background-color:" + hlColor + "\"><font color=\"" + hlFontColor + "\">" + i + "</font></span>" + "&nbsp;";
			else
				pageNumHtml += "<a href=\"javascript:gotoPage(" + i + ");\" class=\"black\">" + i + "</a>&nbsp;";
		}
		if (endNo < pageCount)
			pageNumHtml += "&nbsp;...";
		return pageNumHtml;
	}

	/**
	 * 生成分页信息
	 * @param pager 分页对象
	 * @param gotoPageHtml 跳转输入框
	 * @return 翻页html
	 */
	public static String getPageNextHtml(CPager pager, String gotoPageHtml)
	{
		return getPageNextHtml(pager, gotoPageHtml, "black", "../images/allow-first.gif", "../images/allow-next.gif", "../images/allow-prev.gif", "../images/allow-end.gif");
	}

	/**
	 * 生成分页信息
	 * @param gotoPageHtml
	 * @param pager
	 * @return 翻页html
	 */
	public static String getPageNextHtml(CPager pager, String gotoPageHtml, String LinkClass, String firstImg, String nextImg, String prevImg, String endImg)
	{
		int pageAllSize = pager.getPageCount();
		int pageIndex = pager.getCurrentPageIndex();
		String strNextPageHtml = "";
		// Zero pages shows only the goto box; a single page shows only a page count; several
		// pages show the goto box followed by the navigation links.
		// First/previous links appear past page 1, and next/last links appear before the final
		// page.
		if (pageAllSize == 0)
			strNextPageHtml += gotoPageHtml + "&nbsp;";
		else if(pageAllSize==1)
			strNextPageHtml += I18NMessage.get(PageUtil.class, "PageUtil.label1", "共 1 页&nbsp;");
		else
		{
			strNextPageHtml += gotoPageHtml + "&nbsp;";
			if (pageIndex > 1)
			{
				// The localized label supplies the closing ">" of the IMG tag, so translations
				// must keep that markup.
				strNextPageHtml += "<a href=\"javascript:gotoPage(1);\" class=\""
						+ LinkClass + "\"><IMG border=0 src=\"" + firstImg + "\""
						+  I18NMessage.get(PageUtil.class, "PageUtil.label2", ">首页</a>&nbsp;");
				strNextPageHtml += "<a href=\"javascript:gotoPage(" + pager.getPrePageIndex() + ");\" class=\"" + LinkClass +"\"><IMG border=0 src=\"" + prevImg
						+ "\"" +  I18NMessage.get(PageUtil.class, "PageUtil.label3", ">上一页</a>&nbsp;");
			}
			
			if(pageIndex < pageAllSize)
			{
				strNextPageHtml += "<a href=\"javascript:gotoPage(" + pager.getNextPageIndex() + ");\" class=\"" + LinkClass +"\""
						+  I18NMessage.get(PageUtil.class, "PageUtil.label4", ">下一页<IMG border=0 src=\"") + nextImg
						+ "\"></a>&nbsp;";
				// The last-page link always uses class "black" and ignores LinkClass.
				strNextPageHtml += "<a href=\"javascript:gotoPage(" + pageAllSize + ");\" class=\"black\"" 
						+  I18NMessage.get(PageUtil.class, "PageUtil.label5", ">尾页<IMG border=0 src=\"") + endImg
						+ "\"></a>";
			} 
		}

		return strNextPageHtml;
	}
}
