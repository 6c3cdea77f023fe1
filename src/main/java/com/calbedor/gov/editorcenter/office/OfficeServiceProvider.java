/*
 * Provides two service methods that turn an uploaded office file into HTML. The admin method reads
 * the file name, site id and channel id from the MethodContext, rejects ids that do not resolve,
 * and checks the user's right under a key built from the site's media type. The editor method
 * reads only the file name. Both end in the private method, which checks the file's first ten
 * bytes against known header strings, then requires FilesMan.isValidFile to accept the name for
 * ST, P0 or U0, and only then hands conversion to the IOfficeDocMgr obtained from DreamFactory.
 */
package com.calbedor.gov.editorcenter.office;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightEditorCenterObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Title       : 从office文件生成HTML
 */
public class OfficeServiceProvider implements ISelfDefinedServiceProvider
{
	private static Logger logger = Logger.getLogger(OfficeServiceProvider.class);

	/**
	 * Resolved by id through DreamFactory once per provider instance; m_oOfficeMgr performs the
	 * actual conversion.
	 */
	private IOfficeDocMgr m_oOfficeMgr = (IOfficeDocMgr) DreamFactory.createObjectById("IOfficeDocMgr");
	protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");;
	
	/**
	 * Appended to the media-type word to form the operation key, e.g. media type 1 gives
	 * web.daibian.createfromoffice.
	 */
	private static final String SUFFIX = ".daibian.createfromoffice";
	
	/**
	 * 从Office文件创建Html
	 */
	private String createHTMLFromOffice(String sOfficeFile) throws Exception
	{
		// 验证文件是否有效
		if(!isValidOfficeFile(sOfficeFile))
		{
			// The header check runs first, so a file that cannot be read fails with the
			// WCMException from isValidOfficeFile rather than this ParameterError.
			throw new ParameterError("文件格式无效！");
		}
		// 是否是临时文件或者正式文件，万一有非法的地址，截取很可能有问题
		if(!FilesMan.isValidFile(sOfficeFile,"ST")&&!FilesMan.isValidFile(sOfficeFile,"P0")&&!FilesMan.isValidFile(sOfficeFile,"U0"))
			throw new ParameterError("待处理的文件无效！["+sOfficeFile+"]");

		// The converter's result is returned unchanged.
		String sHTMLFile = m_oOfficeMgr.createHTMLFromOffice(sOfficeFile);

		return sHTMLFile;
	}
	
	/**
	 * 从Office文件创建Html: admin
	 */
	public String createHTMLFromOffice(MethodContext _oMethodContext) throws Exception
	{
		String sOfficeFile = _oMethodContext.getValue("OfficeFile");
		int siteId = _oMethodContext.getValue("SITEID", 0);
		int channelId = _oMethodContext.getValue("CHANNELID", 0);
		WebSite site = WebSite.findById(siteId);
		Channel channel = Channel.findById(channelId);
		// A null from either lookup rejects the request before any permission or file work.
		if(site==null||channel==null) //链接地址无效
			throw new ParameterError("传入的参数错误！[siteId="+siteId+",channelId="+channelId+"]");
		User loginUser = ContextHelper.getLoginUser();
		
		//先判站点的2级权限，再判站点的默认频道
		String officeOprKey = toOfficeOprKey(site.getMediaType());
		// Access is granted when any one of three holds: administrator, right on the module
		// object, or right on the channel; the remaining checks are skipped once one succeeds.
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(),officeOprKey )
				&& !m_oAuthServer.hasRight(loginUser, channel,officeOprKey ))
			throw new AuthError("您没有权限进行从office创建的操作！");
		return createHTMLFromOffice(sOfficeFile);
	}
	
	/**
	 * 从Office文件创建Html
	 */
	public String createHTMLFromOfficeInEditor(MethodContext _oMethodContext) throws Exception{
		String sOfficeFile = _oMethodContext.getValue("OfficeFile");
		// Only the file checks in the private method apply on this path; no site, channel or
		// permission check is made here.
		return createHTMLFromOffice(sOfficeFile); 
	}
	

	/**
	 * 验证文件是否有效
	 */
	private boolean isValidOfficeFile(String sOfficeFile) throws WCMException {
		// Built the same way as in OfficeDocMgr: the mapped prefix followed by the file name.
		String filePath = FilesMan.getFilesMan().mapFilePath(sOfficeFile,
				0)
				+ sOfficeFile;
		InputStream fis = null;
		try {
			fis = new FileService(filePath).getInputStream();
			byte[] bytes = new byte[10];
			// The ten-byte buffer becomes a 20-character hex string, the same length as each
			// OfficeFileHeadMessage value.
			fis.read(bytes, 0, bytes.length);
			String headFile = bytesToHexString(bytes);
			return isValidOfFile(headFile);
		} catch (IOException e) {
			// Any I/O failure is rethrown as a WCMException naming the file.
			throw new WCMException("读取文件[" + sOfficeFile + "]失败！");
		} finally {
			if (fis != null) {
				try {
					// Errors from close are ignored so they cannot replace the result or exception
					// of the try block.
					fis.close();
				} catch (Exception _e) {
				}
			}
		}
	}

	/**
	 * 字节转换成16进制
	 */
	private String bytesToHexString(byte[] byteArr) {
		StringBuilder stringBuilder = new StringBuilder();
		if (byteArr != null && byteArr.length > 0) {
			for (byte bytes : byteArr) {
				// Masking stops sign extension: byte -1 becomes 255 and then "ff" instead of
				// "ffffffff".
				int num = bytes & 0xFF;
				String hv = Integer.toHexString(num);
				// Single-digit values are padded, so byte 10 gives "0a" and every byte adds
				// exactly two characters.
				if (hv.length() < 2) {
					stringBuilder.append(0);
				}
				stringBuilder.append(hv);
			}
			return stringBuilder.toString();
		} else
			return null;
	}

	/**
	 * Accepted header strings, each twenty hex characters, which is ten bytes.
	 */
	private static enum OfficeFileHeadMessage {
		DOC_WPS_XLS("d0cf11e0a1b11ae10000"), DOCX_XLSX_1("504b0304140006000800"), DOCX_XLSX_2(
				"504b03040a0000000000");

		public final String value;

		private OfficeFileHeadMessage(String value) {
			this.value = value;
		}
	}

	/**
	 * 验证office文件
	 */
	private boolean isValidOfFile(String headValue) {
		for (OfficeFileHeadMessage file : OfficeFileHeadMessage.values()) {
			// The match is case-insensitive, and a null header never matches, so it ends with
			// false.
			if (file.value.equalsIgnoreCase(headValue))
				return true;
		}
		return false;
	}
	
	 /**
	  * Supplies the module-level object for the permission check; being protected, a subclass can
	  * return a different object.
	  */
	 protected CMSObj getModuleRightObj() throws WCMException
	    {
	        return RightEditorCenterObj.createNewInstance();
	    }

	/**
	 * Maps the site media type to its word plus SUFFIX, e.g. 2 gives app.daibian.createfromoffice;
	 * no other media type gets a suffixed key.
	 */
	private String toOfficeOprKey(int mediaType) {
		String result="";
		if(siteMediaType.APP.math(mediaType)){
			result=siteMediaType.APP.desc+SUFFIX;
		}
		else if(siteMediaType.WEB.math(mediaType))
			result=siteMediaType.WEB.desc+SUFFIX;
		return result;
	}
	
	public enum siteMediaType{
		WEB("web",1),APP("app",2);
		public final String desc;
		public final int value;
		private  siteMediaType(String desc,int value){
			this.desc=desc;
			this.value=value;
		}
		/**
		 * True when the given media type code equals this constant's value.
		 */
		public boolean math(int val){
			return value==val;
		}
	}
}
