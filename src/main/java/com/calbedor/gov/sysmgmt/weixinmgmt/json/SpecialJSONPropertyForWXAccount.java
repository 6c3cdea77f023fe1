/*
 * Adds a scaled head-image URL to the JSON property map built for a GovWxAccount, but only when
 * the JSON special flag for that field is on. transformSpecialPropertyMap hands off to
 * dowithHeadImgUrl. That method resolves the stored head-image name to an absolute file path and
 * asks ImgFileHelperForReadImg for a scaled copy, passing 600. It then turns the scaled file name
 * into a URL made of the domain host, the mapped relative path and the bare file name. If any step
 * fails, a warning is logged and the property is still put, as an empty string.
 */
package com.calbedor.gov.sysmgmt.weixinmgmt.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.gov.sysmgmt.weixinmgmt.GovWxAccountConstants;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccount;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.ImgFileHelperForReadImg;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpecialJSONPropertyForWXAccount implements
		ISpecialJSONPropertyParser {

	private static Logger logger = Logger.getLogger(SpecialJSONPropertyForWXAccount.class);
	

	@Override
	public void transformSpecialPropertyMap(BaseObj _obj,
			Map<String, Object> _hProperties) {
		
		dowithHeadImgUrl(_obj, _hProperties);
		
	}

	/**
	 * The flag counts as on only when the special value, cast to String, equals "true" in any
	 * letter case.
	 */
	private boolean isSpecialJsonOpen(String _sKey) {
		return Boolean.TRUE.toString().equalsIgnoreCase(
				(String) WCMJSONHelper.getJSONSpecial(_sKey));
	}

	public void dowithHeadImgUrl(BaseObj _obj, Map<String, Object> _hProperties) {
		if (!isSpecialJsonOpen(GovWxAccountConstants.FieldName.SCALEDHEADIMGURL)) {
			return;
		}

		// The cast matches the one class listed in registerClassNames.
		GovWxAccount wxAccount = (GovWxAccount) _obj;
		FilesMan filesMan = FilesMan.getFilesMan();
		String headImgName = wxAccount.getWxHeadImg();
		String scaledImgUrl = "";
		try {
			// The path mapped with mode 0 is put in front of the stored name to build the absolute
			// source path that is handed to the converter.
			String sSrcAbsolutFileName = filesMan.mapFilePath(headImgName,
					0) + headImgName;
			String scaledFileName = ImgFileHelperForReadImg.convert(
					sSrcAbsolutFileName, 600); // 获取到缩略图的名字：heihei_111.png
			scaledImgUrl = getUrlByFileName(scaledFileName, filesMan);
		} catch (Exception e) {
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc,
					LogUserUtil.getLogUser(), "生成头像缩略图", "生成失败",
					"生成微信头像缩略图失败！[图片名：" + headImgName + "]", e);
		}

		// Reached both on success and after a caught exception, so once the flag is on the key is
		// always present, holding "" if conversion failed.
		_hProperties.put(GovWxAccountConstants.FieldName.SCALEDHEADIMGURL, scaledImgUrl);
	}

	/**
	 * Example: "heihei.png" with scale "thumb" gives "heihei_thumb.png". An empty name, or a name
	 * that does not split into exactly two parts on dots (such as "a.b.png" or "readme"), gives
	 * "".
	 */
	private String getThumbName(String fileName, String scale) { // heihei_thumb.png
		if (!fileName.isEmpty()) {
			String[] strings = fileName.split("\\.");// 必须转义
			if (strings.length == 2) {
				return strings[0] + "_" + scale + "." + strings[1];
			}
		}
		return "";
	}

	private String getUrlByFileName(String scaledFileName, FilesMan filesService)
			throws WCMException {
		String domain = WCMServiceHelper.getDomainHost(); // 首先获取根目录
		String filePath = filesService.mapFilePath(scaledFileName,
				1); // 根据文件名获取路径（相对路径）
		// lastIndexOf gives -1 when there is no separator, so substring(0) keeps the whole name.
		// "/data/img/heihei_111.png" gives "heihei_111.png".
		int index = scaledFileName.lastIndexOf(File.separator); // 获取最后一个路径分割符号的位置
		String fileName = scaledFileName.substring(index + 1); // 文件名部分
		// The path mapped with mode 1 goes between the domain host and the file name.
		return domain + filePath + fileName;
	}

	@Override
	public String[] registerClassNames() {
		return new String[] { GovWxAccount.class.getName() };
	}

}
