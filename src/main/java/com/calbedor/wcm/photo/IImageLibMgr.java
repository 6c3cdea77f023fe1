package com.calbedor.wcm.photo;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 图片库管理：保存图片（缩放、加水印）、从文档附件导入图片、记录文档对图片库图片的引用。
 * 由DreamFactory以"IImageLibMgr"创建（实现类ImageLibMgrImpl）
 */
public interface IImageLibMgr {

	/**
	 * 给图片文件加水印
	 * @param _sImageFile 图片文件
	 * @param _sWaterMarkFile 水印图片文件
	 * @param _pWarterMarkPos 水印位置
	 */
	public void addWaterMark(String _sImageFile, String _sWaterMarkFile, int[] _pWarterMarkPos) throws Exception;

	/**
	 * 保存图片信息：生成各缩放尺寸的图片并保存图片文档
	 */
	public ImageInfo saveImageInfo(ImageInfo _imageInfo) throws WCMException;

	/**
	 * 删除文档对指定图片的引用
	 */
	public void deleteDocumentQuoteImage(int _nDocumentId, int _nImageId) throws WCMException;

	/**
	 * 删除文档对图片的引用，给定的图片ID（逗号分隔）除外
	 */
	public void deleteDocumentQuoteImage(int _nDocumentId, String _sExcludeImageIds) throws WCMException;

	/**
	 * 删除文档对图片的全部引用
	 */
	public void deleteDocumentQuoteImage(int _nDocumentId) throws WCMException;

	/**
	 * 引用了指定图片的文档
	 */
	public Documents getDocumentsQuoteImage(int _nImageId) throws WCMException;

	/**
	 * 记录文档引用了指定图片
	 */
	public void recordDocumentQuoteImage(int _nDocumentId, int _nImageId) throws WCMException;

	/**
	 * 栏目或站点下文档的图片附件
	 */
	public Appendixes getImageAppendixes(WCMFilter _extraFilter, BaseChannel _oChannelOrSite, boolean _bIncludeImported) throws WCMException;

	/**
	 * 将文档的图片附件导入图片库
	 */
	public ImageInfo importImageAppendix(User _currUser, int _nAppendixId, ImageInfo _imageInfo) throws WCMException;
}
