package com.calbedor.wcm.photo;

import com.calbedor.infra.common.WCMException;

/**
 * 图库服务：记录文档正文引用了哪些图库图片。
 * 实现类由DreamFactory以"IImageLibService"创建。
 */
public interface IImageLibService {
	/**
	 * 记录文档引用的图库图片（替换文档原有的引用记录）
	 * 
	 * @param _nDocId 引用图片的文档Id
	 * @param _sPhotoDocIds 被引用的图片文档Id，以逗号分隔
	 */
	public void quoteImages(int _nDocId, String _sPhotoDocIds)
			throws WCMException;

	/**
	 * 清除文档引用图库图片的记录
	 * 
	 * @param _nDocId 文档Id
	 */
	public void clearQuotedImages(int _nDocId) throws WCMException;
}
