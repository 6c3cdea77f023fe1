package com.calbedor.cms.content;

/**
 * 正文或模板中一个图片（附件）的处理记录：页面中的地址、保存后的文件名、附件ID和发布后的地址。
 */
public class ImgRec {

	/** 页面中原来的地址 */
	public String src = null;

	/** 保存后的文件名 */
	public String oldSrc = null;

	/** 附件（素材）ID */
	public int oldId = 0;

	/** 发布后的地址 */
	public String pubSrc = null;
}
