/*
 * Tag parser that returns a fixed HTML block for a share widget as a single-element array. Its
 * script URL is chosen from the TYPE attribute, and the BSHAREUUID attribute is inserted into the
 * URL's query unchanged.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.infra.common.WCMException;

/**
 * bshare分享组件的标签解析器
 *
 */
public class WCMTagParserbShare extends BaseTagParser {
	//默认的分享样式，1表示使用buttonLite.js，其他值使用button.js
	private final int BSHARE_TYPE=1;
	
	public String[] parse(PublishTagContext _context) throws WCMException {
		// TYPE=1, or no TYPE attribute, selects buttonLite.js; any other number selects button.js.
		int nStyle = _context.getAttribute("TYPE",BSHARE_TYPE);		
		String uuid = _context.getAttributeTrim("BSHAREUUID");
		StringBuffer sBShareSrcSb = new StringBuffer();
		
		String sTypeStr="button.js";
        if(nStyle==1)
    	{
        	sTypeStr="buttonLite.js";
    	}
        String sBShareSrc="<DIV class=bshare-custom><A class=bshare-qzone title=分享到QQ空间 href='javascript:void(0);'></A><A class=bshare-sinaminiblog title=分享到新浪微博 href='javascript:void(0);'></A><A class=bshare-renren title=分享到人人网 href='javascript:void(0);'></A><A class=bshare-qqmb title=分享到腾讯微博 href='javascript:void(0);'></A><A class=bshare-douban title=分享到豆瓣 href='javascript:void(0);'></A><A class='bshare-more bshare-more-icon more-style-addthis' title=更多平台></A><SPAN class='BSHARE_COUNT bshare-share-count'>0</SPAN></DIV><SCRIPT type=text/javascript charset=utf-8 src='http://static.bshare.cn/b/"+sTypeStr+"#style=-1&amp;uuid="+uuid+"&amp;pophcol=2&amp;lang=zh'></SCRIPT><SCRIPT type=text/javascript charset=utf-8 src='http://static.bshare.cn/b/bshareC0.js'></SCRIPT><script type='text/javascript' charset='utf-8' src='http://static.bshare.cn/b/addons/bshareDrag.js?bp=bsharesync,sinaminiblog,qzone,renren,kaixin001&text=快来分享吧'></script>";
        
        // The buffer receives only this one string, so the returned array always holds exactly the
        // markup built above.
        sBShareSrcSb.append(sBShareSrc);
		return new String[]{sBShareSrcSb.toString()};
	}
}
