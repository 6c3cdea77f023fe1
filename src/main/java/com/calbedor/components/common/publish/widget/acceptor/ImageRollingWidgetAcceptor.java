/*
 * Decides whether the image-rolling widget fits a page slot, using limits read from the acceptor's
 * extra parameters with built-in defaults. accept() passes a channel whose description equals the
 * widget name straight away. Otherwise the slot's top position, the channel's image-document count
 * and the slot width must each fall inside their range; they are checked in that order and
 * checking stops at the first failure. The count and width checks also write the values the widget
 * renders with (显示个数, 图片宽度, 图片高度) into the context, so a rejected slot can leave some of them set.
 */
package com.calbedor.components.common.publish.widget.acceptor;

import com.calbedor.components.common.publish.widget.WidgetParameter;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.image.CMyImage;

import org.apache.log4j.Logger;

public class ImageRollingWidgetAcceptor extends BaseWidgetAcceptor {

    private static Logger logger = Logger.getLogger(ImageRollingWidgetAcceptor.class);

    /**
     * Inclusive range check of context.getTop() against 最小顶部位置 and 最大顶部位置, which default to 100
     * and 400. Both texts go through getExpressionEval, and a text that fails to evaluate is
     * logged while the default is kept.
     */
    private boolean verifyTop(IWidgetAcceptorContext context) {
        //最小顶部位置
        float lowTop = 100f;
        String lowTopText = getExtraParam("最小顶部位置");

        try {
            if (!CMyString.isEmpty(lowTopText)) {
                lowTop = getExpressionEval(lowTopText);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("最小顶部位置:" + lowTop);
            }
        } catch (Exception e) {
            logger.error("智能资源选择器[" + getWidgetName() + "]参数[最小顶部位置]设置不合法[" + lowTopText + "]", e);
        }

        //最大顶部位置 
        float maxTop = 400f;
        String maxTopText = getExtraParam("最大顶部位置");

        try {
            if (!CMyString.isEmpty(maxTopText)) {
                maxTop = getExpressionEval(maxTopText);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("最大顶部位置:" + maxTop);
            }
        } catch (Exception e) {
            logger.error("智能资源选择器[" + getWidgetName() + "]参数[最大顶部位置]设置不合法[" + maxTopText + "]", e);
        }

        //当前坐标 
        float top = context.getTop();
        if (logger.isDebugEnabled()) {
            logger.debug("获取当前资源的顶部位置:" + top);
        }

        if ((top < lowTop) || (top > maxTop)) {
            return false;
        }
        return true;
    }

	/**
	 * Accepts widths from 276 to 540 by default. It then derives the rendered image height from
	 * the aspect ratio of the first image in the column named by the widget's 图片来源 parameter,
	 * which defaults to "content".
	 */
	private boolean verifyWidth(IWidgetAcceptorContext context) throws WCMException {
		//最小宽度 
		float lowWidth = 276f;
		String lowWidthText = getExtraParam("最小宽度");
		
		try {
			if (!CMyString.isEmpty(lowWidthText)) {
				lowWidth = getExpressionEval(lowWidthText);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("最小宽度:" + lowWidth);
			}
		} catch (Exception e) {
			logger.error("智能资源选择器[" + getWidgetName() + "]参数[最小宽度]设置不合法[" + lowWidthText + "]", e);
		}
		
		//最大宽度 
		float maxWidth = 540f;
		String maxWidthText = getExtraParam("最大宽度");
		
		try {
			if (!CMyString.isEmpty(maxWidthText)) {
				maxWidth = getExpressionEval(maxWidthText);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("最大宽度:" + maxWidth);
			}
		} catch (Exception e) {
			logger.error("智能资源选择器[" + getWidgetName() + "]参数[最大宽度]设置不合法[" + maxWidthText + "]", e);
		}

		//当前宽度 
		int width = (int) context.getWidth();
		if (logger.isDebugEnabled()) {
			logger.debug("获取当前资源的宽度:" + width);
		}
		
		if ((width < lowWidth) || (width > maxWidth)) {
			return false;
		}
		
		// This is written before the image lookup, so it stays set even when no usable image is
		// found below.
		context.setWidgetParameter("图片宽度", String.valueOf(width));
		
		//图片实际的高度 
		String imageColName = "content";
		WidgetParameter wParam = widgetParameterMgr.findParameterByName(getWidget(), "图片来源");
        if (wParam != null) {
            imageColName = CMyString.showNull(wParam.getDefaultValue(), "content");
        }
        
        String file = findFirstImage(context, imageColName);
		if (CMyString.isEmpty(file)) {
			return false;
		}
		// A size of -1 in either dimension means the image could not be measured, and the slot is
		// rejected.
		int[] size = CMyImage.getImageSize(file);
		if (logger.isDebugEnabled()) {
			logger.debug("图片实际尺寸[" + size[0] + "," + size[1] + "]");
		}
		if ((size[0] == -1) || (size[1] == -1)) {
			return false;
		}

		//计算图片实际高度 
		int height = (int) ((1.0 * size[1] / size[0]) * width);
		context.setWidgetParameter("图片高度", String.valueOf(height));
		if (logger.isDebugEnabled()) {
			logger.debug("计算后的图片高度[" + height + "]");
		}
		return true;
	}

    /**
     * Checks getImageDocsCount against 最小显示个数 and 最大显示个数, which default to 1 and 6. These are
     * parsed as plain integers, not expressions, and unparsable text is logged while the default
     * is kept.
     */
    private boolean verifyImageNumber(IWidgetAcceptorContext context) throws WCMException {
        //最小显示条数 
        int lowNumber = 1;
        String lowNumberText = getExtraParam("最小显示个数");

        try {
            if (!CMyString.isEmpty(lowNumberText)) {
                lowNumber = Integer.parseInt(lowNumberText);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("最小显示个数:" + lowNumber);
            }
        } catch (Exception e) {
            logger.error("智能资源选择器[" + getWidgetName() + "]参数[最小显示个数]设置不合法[" + lowNumberText + "]", e);
        }

        //最大显示条数 
        int maxNumber = 6;
        String maxNumberText = getExtraParam("最大显示个数");

        try {
            if (!CMyString.isEmpty(maxNumberText)) {
                maxNumber = Integer.parseInt(maxNumberText);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("最大显示个数:" + maxNumber);
            }
        } catch (Exception e) {
            logger.error("智能资源选择器[" + getWidgetName() + "]参数[最大显示个数]设置不合法[" + maxNumberText + "]", e);
        }

        //当前栏目下的图片数 
        int number = getImageDocsCount(context);
        if (logger.isDebugEnabled()) {
            logger.debug("当前栏目下的图片数:" + number);
        }

        if ((number < lowNumber) || (number > maxNumber)) {
            return false;
        }
        
        //设置当前资源使用的图片数 
        int showNumber = maxNumber;
        WidgetParameter wParam = widgetParameterMgr.findParameterByName(getWidget(), "显示个数");
        if (wParam != null) {
            String value = wParam.getDefaultValue();
            if (!CMyString.isEmpty(value)) {
                showNumber = Integer.parseInt(value);
            }
        }
        context.setWidgetParameter("显示个数",  String.valueOf(Math.min(showNumber, maxNumber)));
        return true;
    }

    /**
     * The width check runs last, so the image file is only read when the top and count checks have
     * both passed.
     */
    public boolean accept(IWidgetAcceptorContext context) throws WCMException {
        if (findChannel(context).getDesc().equals(getWidgetName())) {
            return true;
        }

        if (!verifyTop(context)) {
            return false;
        }

        if (!verifyImageNumber(context)) {
            return false;
        }

        if (!verifyWidth(context)) {
            return false;
        }

        return true;
    }
}
