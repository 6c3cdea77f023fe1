package com.calbedor.wcm.photo;

/**
 * 图片库常量：水印位置。位置数组中可含多个固定位置；自定义位置时数组为
 * {MARKPOS_SELF_DEFIND, 纵向偏移, 横向偏移, 参照宽度, 参照高度}
 */
public class ImageLibConstants {
	/** 左上角 */
	public static final int MARKPOS_LEFT_TOP = 1;

	/** 右下角 */
	public static final int MARKPOS_RIGHT_BOTTOM = 2;

	/** 中间 */
	public static final int MARKPOS_CENTER_MIDDLE = 3;

	/** 自定义位置 */
	public static final int MARKPOS_SELF_DEFIND = 4;
}
