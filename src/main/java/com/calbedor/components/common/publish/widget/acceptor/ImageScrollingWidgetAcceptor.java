/*
 * Decides whether the image-scrolling widget fits a slot. A channel whose description equals the
 * widget name is accepted at once. Otherwise the channel must be an image channel, the slot must
 * be at least half the global 页面宽度 wide, and the image-document count must pass the threshold test
 * below.
 */
package com.calbedor.components.common.publish.widget.acceptor;

import com.calbedor.components.common.publish.widget.Widget;
import com.calbedor.components.common.publish.widget.WidgetParameter;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class ImageScrollingWidgetAcceptor extends BaseWidgetAcceptor {

    private static Logger logger = Logger.getLogger(ImageScrollingWidgetAcceptor.class);

    public boolean accept(IWidgetAcceptorContext context) throws WCMException {
        if (findChannel(context).getDesc().equals(getWidgetName())) {
            return true;
        }
        if (!isImageChannel(context)) {
            return false;
        }

        float pageWidth = Float.parseFloat(getGlobalParam("页面宽度"));

        if (context.getWidth() < pageWidth / 2) {
            return false;
        }

        Widget widget = getWidget();
        int showCount = 5;
        WidgetParameter wParam = widgetParameterMgr.findParameterByName(widget, "显示个数");
        if (wParam != null) {
            showCount = Integer.parseInt(CMyString.showNull(wParam.getDefaultValue(), "5"));
        }

        //临界显示条数
        int boundDocCount = 10;
        String boundDocCountText = getExtraParam("临界显示条数");
        try {
            if (!CMyString.isEmpty(boundDocCountText)) {
                boundDocCount = Integer.parseInt(boundDocCountText);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("临界显示条数:" + boundDocCount);
            }
        } catch (Exception e) {
            logger.error("智能资源选择器[" + getWidgetName() + "]参数[临界显示条数]设置不合法[" + boundDocCountText + "]", e);
        }
        
        // Above the 临界显示条数 bound (default 10) the slot is taken whatever 显示个数 says. Otherwise at
        // least 显示个数 images are needed (default 5), so with the defaults 12 images accept, 7
        // accept and 3 reject.
        if (getImageDocsCount(context) > boundDocCount) {
            return true;
        } else if (getImageDocsCount(context) < showCount) {
            return false;
        }
        return true;
    }
}
