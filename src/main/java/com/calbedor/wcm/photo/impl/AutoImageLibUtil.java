/*
 * Imports an image file into the photo library when auto import is on, taking target kinds,
 * watermark and convert format from the library configuration. A lazily created single instance
 * fills static config and manager fields, and saveImage is the entry point, which swallows every
 * failure.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IImageLibMgr;
import com.calbedor.wcm.photo.ImageInfo;
import com.calbedor.wcm.photo.Watermark;

import org.apache.log4j.Logger;

/**
 * 图片自动入库工具类
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AutoImageLibUtil {

	private static Logger s_logger = Logger.getLogger(AutoImageLibUtil.class);

	private static IImageLibConfig m_conf;
	private static IImageLibMgr m_manager;

	private AutoImageLibUtil() {
		m_conf = (IImageLibConfig) DreamFactory
				.createObjectById("IImageLibConfig");
		m_manager = (IImageLibMgr) DreamFactory
				.createObjectById("IImageLibMgr");
	}

	private static class InstanceHolder {
		/**
		 * Created on the first saveImage call; the constructor fills the static fields that save0
		 * reads.
		 */
		static AutoImageLibUtil INSTANCE = new AutoImageLibUtil();
	}

	static public void saveImage(String _fn, User _user) {
		try {
			InstanceHolder.INSTANCE.save0(_fn, _user);
		} catch (Exception e) {
			// Failures are logged only with debug enabled, so a failed import is otherwise silent
			// to the caller.
			if (s_logger.isDebugEnabled()) {
				s_logger.error("Debug auto save fail:\n", e);
			}
		}
	}

	private void save0(String _fn, User _user) throws Exception {
		if (!m_conf.isAutoEnable())
			return;

		String fn = _fn;
		User user = _user;

		ImageInfo imageInfo = new ImageInfo();

		// image info
		imageInfo.setImageKindId(m_conf.getRelatedKindId());
		imageInfo.setOtherImageKinedId(m_conf.getOtherRelatedKindIds());
		imageInfo.setImageFileName(fn);
		imageInfo.setSrcFileName(fn);

		// 水印属性
		int nMarkId = m_conf.getRelatedWaterMarkId();
		Watermark mark = Watermark.findById(nMarkId);

		// When no watermark is found for the configured id, marking is turned off instead of
		// failing the import.
		if (mark != null) {
			imageInfo.setAddMark(true);
			imageInfo.setMarkImageFile(mark.getWMPicture());
			imageInfo.setMarkPos(m_conf.getRelatedWaterMarkPos());
		} else {
			imageInfo.setAddMark(false);
		}

		imageInfo.setConvertToImageType(m_conf.getDefaultConvertImageFileExt());

		// The user context is set just before saving, so the manager works as the given user.
		ContextHelper.initContext(user);

		imageInfo = m_manager.saveImageInfo(imageInfo);

		imageInfo = null;
	}
}
