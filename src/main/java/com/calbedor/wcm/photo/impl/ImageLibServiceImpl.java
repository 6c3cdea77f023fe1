/*
 * Serves image-library operations by delegating to document, channel and image-library manager
 * services, all obtained from DreamFactory in the constructor. Deleting and quoting keep the
 * manager's records of which documents quote which images in step with document changes. Imports
 * pass appendix ids, a copy of the image info and the current login user to the manager. Channel
 * listings call ContextHelper.initContext with the given user before asking for children under a
 * right index.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IChannelService;
import com.calbedor.service.IDocumentService;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IImageLibMgr;
import com.calbedor.wcm.photo.IImageLibService;
import com.calbedor.wcm.photo.ImageInfo;

import java.util.List;

/**
 * ImageLibService<br>
 * <b>功能说明</b> 图库图片操作类，可以查询图库中的图片，增加图库图片信息等操作 <br>
 */
public class ImageLibServiceImpl implements IImageLibService {

	private IImageLibConfig m_oImageLibConfig = null;
	private IChannelService	m_oChannelService = null;
	private IDocumentService m_oDocumentService = null;
	private IImageLibMgr m_oImageLibMgr = null;

	public ImageLibServiceImpl() {
		m_oImageLibConfig = (IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig");
		m_oChannelService = (IChannelService) DreamFactory.createObjectById("IChannelService");
		m_oDocumentService =(IDocumentService) DreamFactory.createObjectById("IDocumentService");
		m_oImageLibMgr = (IImageLibMgr) DreamFactory.createObjectById("IImageLibMgr");
	}

	public void deleteImage(String _sDocIds) throws WCMException
	{
		// Documents are deleted first; then each id in the comma-separated list has its quote
		// records removed.
		m_oDocumentService.delete(_sDocIds, null, false);
		int[] pDocumentIds = CMyString.splitToInt(_sDocIds, ",");
		for(int i = 0; i < pDocumentIds.length; i ++)
		{
			int nDocumentId = pDocumentIds[i];
			m_oImageLibMgr.deleteDocumentQuoteImage(nDocumentId);
		}
	}

	public void deleteImage(String _sDocIds, int _nChannelId) throws WCMException
	{
		// Unlike the single-argument overload, this one leaves quote records untouched.
		m_oDocumentService.delete(_sDocIds, Channel.findById(_nChannelId), false);
	}

	public List getChannels(User _user, int _nRightIndex) throws WCMException {
		ContextHelper.initContext(_user);
		// Children of the site configured for the image library.
		return m_oChannelService.getChildren(
				m_oImageLibConfig.getRelateSite(), _nRightIndex);
	}

	public List getChannels(User _user, int _nRightIndex, Channel _channel)
			throws WCMException {
		ContextHelper.initContext(_user);
		return m_oChannelService.getChildren(_channel, _nRightIndex);
	}

	public List getChannels(User _user, int _nRightIndex, Channel _channel,
			WCMFilter _filter) throws WCMException {
		// Always throws; callers must use the overloads without a filter.
		throw new WCMException(I18NMessage.get(ImageLibServiceImpl.class, "ImageLibServiceImpl.label1", "没有实现，依赖于WCM52！"));
	}

	public Documents getDocuments(BaseChannel _oChannel, WCMFilter _filter)
			throws WCMException {
		return m_oChannelService.getDocuments(_oChannel, _filter);
	}

	public Document saveImageDetail(Document _document) throws WCMException {
		return m_oDocumentService.save(_document, null, null);
	}

	public ImageInfo saveImageInfo(ImageInfo _imageInfo) throws WCMException {
		return m_oImageLibMgr.saveImageInfo(_imageInfo);
	}

	public void quoteImages(int _nDocId, String _sQuoteImageIds) throws WCMException
	{
		// The manager's delete runs with the given id string before the empty check, so it is
		// called even for null, empty or "null". Only after that are the ids recorded one by one.
		m_oImageLibMgr.deleteDocumentQuoteImage(_nDocId, _sQuoteImageIds);
		if(_sQuoteImageIds == null || _sQuoteImageIds.length() == 0 || "null".equals(_sQuoteImageIds))
			return;
		int[] pQuoteImageIds = CMyString.splitToInt(_sQuoteImageIds, ",");
		for(int i = 0; i < pQuoteImageIds.length; i ++)
		{
			int nImageId = pQuoteImageIds[i];
			m_oImageLibMgr.recordDocumentQuoteImage(_nDocId, nImageId);
		}
	}
	public Documents getDocumentsQuoteImage(int _nImageId) throws WCMException
	{
		return m_oImageLibMgr.getDocumentsQuoteImage(_nImageId);
	}

	public Appendixes getImageAppendixes(WCMFilter extraFilter, BaseChannel _oChannelOrSite, boolean _bIncludeImported) throws WCMException
	{
		return m_oImageLibMgr.getImageAppendixes(extraFilter,_oChannelOrSite,_bIncludeImported);
	}
	/**
	 * 同时导入多个图片
	 * */
	public ImageInfo[] importImageAppendix(String _sAppendixIds , ImageInfo _imageInfo) throws WCMException
	{
		int [] pAppendixId = CMyString.splitToInt(_sAppendixIds,",");
		ImageInfo[] pResult = new ImageInfo[pAppendixId.length];
		// Imports run from the last id to the first, but each result is stored at its own index:
		// for "5,7", id 7 fills pResult[1] before id 5 fills pResult[0].
		for(int i = pAppendixId.length-1;i>=0; i--)
		{
			try {
				// Each import receives its own clone of the template info instead of the shared
				// argument; a failed clone stops the remaining imports with a WCMException.
				pResult[i] = this.importImageAppendix(pAppendixId[i],(ImageInfo)_imageInfo.clone());
			} catch (CloneNotSupportedException e) {
				throw new WCMException(I18NMessage.get(ImageLibServiceImpl.class, "ImageLibServiceImpl.label2", "复制ImageInfo对象失败！"),e);
			}
		}
		return pResult;
	}
	public ImageInfo importImageAppendix(int _nAppendixId,ImageInfo _imageInfo) throws WCMException
	{
		// The current login user is passed to the manager together with the appendix id and the
		// info.
		User loginUser = ContextHelper.getLoginUser();
		return m_oImageLibMgr.importImageAppendix(loginUser,_nAppendixId,_imageInfo);
	}

	public void  clearQuotedImages(int _nDocId) throws WCMException
	{
		// The same single-argument cleanup that deleteImage applies to each deleted id.
		m_oImageLibMgr.deleteDocumentQuoteImage(_nDocId);
	}

}
