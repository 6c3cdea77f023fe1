/*
 * Emits a fixed block of share buttons, followed by the script tags that drive them, as the tag's
 * single output string. The TYPE attribute picks which button script is loaded, and BSHAREUUID is
 * placed into that script's URL options.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.infra.common.WCMException;

/**
 * b+分享
 */
public class WCMTagParserbShare extends BaseTagParser {

	/**
	 * Serves both as the default for TYPE and as the one value that selects the lite button
	 * script.
	 */
	private final int BSHARE_TYPE = 1; //使用精简按钮脚本的样式类型
	
	public String[] parse(PublishTagContext _context) throws WCMException {
		int nStyle = _context.getAttribute("TYPE", BSHARE_TYPE);
		// Trimmed and then inserted into the script URL as is.
		String uuid = _context.getAttributeTrim("BSHAREUUID");
		
		//构建返回实体分享
		StringBuffer sBShareSrcSb = new StringBuffer(); 
		
		//样式类型
		String sTypeStr = "button.js";
		// For example, TYPE=1 or no TYPE at all loads buttonLite.js, while TYPE=2 or any other
		// number loads button.js.
		if (nStyle == BSHARE_TYPE) {
			sTypeStr = "buttonLite.js";
		}
		// The script URL keeps its options after '#', with '&' written as "&amp;" because the text
		// is emitted inside HTML.
		String sBShareSrc =  new StringBuilder(
		       "<DIV class=bshare-custom>"+
		       "<A class=bshare-qzone title=分享到QQ空间 href='javascript:void(0);'></A>"+
		       "<A class=bshare-sinaminiblog title=分享到新浪微博 href='javascript:void(0);'></A>"+
		       "<A class=bshare-renren title=分享到人人网 href='javascript:void(0);'></A>"+
		       "<A class=bshare-qqmb title=分享到腾讯微博 href='javascript:void(0);'></A>"+
		       "<A class=bshare-douban title=分享到豆瓣 href='javascript:void(0);'></A>"+
		       "<A class='bshare-more bshare-more-icon more-style-addthis' title=更多平台></A>"+
		       "<SPAN class='BSHARE_COUNT bshare-share-count'>0</SPAN>"+
		       "</DIV>"+
		       "<SCRIPT type=text/javascript charset=utf-8 src='http://static.bshare.cn/b/")
	    .append(sTypeStr)
		.append("#style=-1&amp;uuid=")
	    .append(uuid)
		.append("&amp;pophcol=2&amp;lang=zh'></SCRIPT>"+
		"<SCRIPT type=text/javascript charset=utf-8 src='http://static.bshare.cn/b/bshareC0.js'></SCRIPT>"+
		"<script type='text/javascript' charset='utf-8' src='http://static.bshare.cn/b/addons/bshareDrag.js" +
		"?bp=bsharesync,sinaminiblog,qzone,renren,kaixin001&text=快来分享吧'></script>")
	    .toString();

        sBShareSrcSb.append(sBShareSrc);
        
		// The result always holds exactly one element containing the whole markup.
		return new String[] { sBShareSrcSb.toString()};
	}

}
