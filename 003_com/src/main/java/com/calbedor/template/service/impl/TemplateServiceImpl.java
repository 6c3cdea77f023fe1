/*
 * Runs a remote template-editing service: clients log in for a random session id, then check
 * templates out as zip bytes, check edited zips back in, and fetch editor settings. Session ids
 * map to users in a static table shared by every instance, and validateUser must run first in each
 * operation because it sets the instance's current user, which the template lookups use for the
 * edit-permission check. Checkout records each template under the session id in a static map;
 * checkin unlocks one template and drops it from that list, and logout unlocks every template
 * still listed.
 */
package com.calbedor.template.service.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateImporter;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.template.TemplateRemoteException;
import com.calbedor.template.domain.TemplateXmlGenerator;
import com.calbedor.template.domain.XTemplateExporter;
import com.calbedor.template.domain.setting.ITemplateSetting;
import com.calbedor.template.domain.setting.TemplateSettingFactory;
import com.calbedor.template.service.ITemplateService;

import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.axis.encoding.Base64;
import org.apache.log4j.Logger;

public class TemplateServiceImpl implements ITemplateService
{
	private static Logger s_logger = Logger.getLogger(TemplateServiceImpl.class);
	/**
	 * Maps session id to the logged-in User; static, so every instance sees the same sessions.
	 */
	private static Hashtable m_htSession = new Hashtable();
	/**
	 * Session id to ArrayList of checked-out templates; created on first use by
	 * getUserLockedTemplates.
	 */
	private static Map s_hmUserLockedTemplates = null;
	private static final SecureRandom s_sessionRandom = new SecureRandom();
	/**
	 * Set by validateUser; getEditableTemplate reads it for canEdit and for opening templates, so
	 * it is only valid after validation.
	 */
	private User m_currLoginUser;

	/**
	 * Failure codes: 1 unknown user, 2 deleted or forbidden, 8 unsupported encoding, 3 wrong
	 * password; each exception carries a hint to log in again or check the encoding.
	 */
	public String login(String _sUserName, String _sPassword, String _sEncryptType, String _sRemoteIP) throws TemplateRemoteException
	{
		User oUser = User.findByName(_sUserName);
		if (oUser == null)
			throw new TemplateRemoteException(1, I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label1", "没有找到用户名为[") + _sUserName + I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label2", "]的用户！"), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label3", "请重新登录！"));

		if ((oUser.isDeleted()) || (oUser.isForbidden())) {
			throw new TemplateRemoteException(2, I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label4", "用户[") + _sUserName + I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label5", "]已经被删除或禁用！"), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label3", "请重新登录！"));
		}

		// An empty encrypt type means the password is plain text; "base64" in any letter case is
		// decoded with the platform default charset before comparison.
		if (!(CMyString.isEmpty(_sEncryptType))) {
			if (_sEncryptType.compareToIgnoreCase("Base64") != 0) {
				throw new TemplateRemoteException(8, I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label6", "不支持的口令编码方式[") + _sEncryptType + "]!", I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label7", "请检查输入的口令编码方式！"));
			}

			_sPassword = new String(Base64.decode(_sPassword));
		}

		if (!(oUser.passwordIs(_sPassword))) {
			throw new TemplateRemoteException(3, I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label4", "用户[") + _sUserName + I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label8", "]密码不正确！"), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label3", "请重新登录！"));
		}

		// session ids are random so they cannot be guessed from the user name and login time
		byte[] pSessionBytes = new byte[24];
		// 24 random bytes encode to a 32-character Base64 id with no padding, since 24 is a
		// multiple of 3.
		s_sessionRandom.nextBytes(pSessionBytes);
		String sSessionId = Base64.encode(pSessionBytes);
		// Each login adds a fresh entry, so one user can hold several sessions at once.
		m_htSession.put(sSessionId, oUser);
		ContextHelper.setLoginUser(oUser);
		return sSessionId;
	}

	public boolean logout(String _sUserSessionId) throws TemplateRemoteException {
		if (_sUserSessionId == null) {
			throw new TemplateRemoteException(0, I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label9", "传入SessionId为空！"), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label10", "操作失败！"));
		}

		// Code 0 is for a null id and code 4 for an unknown one; a second logout with the same id
		// gets code 4 because the entry is already gone.
		if (!(m_htSession.containsKey(_sUserSessionId))) {
			throw new TemplateRemoteException(4, I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label11", "用户尚未登录！"), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label10", "操作失败！"));
		}

		m_htSession.remove(_sUserSessionId);
		// The session entry goes first, then templates this session checked out are unlocked.
		logoutUserLockedTemplates(_sUserSessionId);
		return true;
	}

	public boolean checkin(String _sUserSessionId, String _sBaseChannelId, String _sPrimaryKey, byte[] _pTemplateZipContent) throws TemplateRemoteException
	{
		validateUser(_sUserSessionId, "checkin");
		String sFileName = "";
		IPublishFolder oTempImportFolder = null;
		Template oCurrTemplate = null;
		try
		{
			// The upload is saved to a new "ST"-prefixed zip file, and only its extracted file
			// name is passed to the importer below.
			sFileName = writeFile(_pTemplateZipContent, "zip");
			// A leading "S" is stripped, so "S12" and "12" both give site 12; text that is not
			// numeric throws and comes back as code 6.
			int nSiteId = Integer.parseInt(_sBaseChannelId.startsWith("S") ? _sBaseChannelId.substring(1) : _sBaseChannelId);

			// The primary key is used here as a slash-separated path that picks the target folder,
			// before it is trimmed below.
			oTempImportFolder = makeTemplateFolder(_sPrimaryKey, WebSite.findById(nSiteId));

			if (oTempImportFolder == null) {
				throw new WCMException("Cannot find the template folder with BaseChannelID[" + _sBaseChannelId + "]");
			}

			// An empty key or "0" (after trimming) skips the lookup, so no template is checked for
			// edit rights or unlocked afterwards.
			if ((!(CMyString.isEmpty(_sPrimaryKey))) && (!((_sPrimaryKey = _sPrimaryKey.trim()).equals("0")))) {
				oCurrTemplate = getEditableTemplate(_sPrimaryKey);
			}

			TemplateImporter oTempImporter = new TemplateImporter();

			Reports oReports = oTempImporter.importFromZip(oTempImportFolder, CMyFile.extractFileName(sFileName), 1, 1, null);

			// Import failures are logged and reported as false, not as an exception.
			if (!(oReports.getFailedReporter().isEmpty())) {
				s_logger.warn(oReports.getFailedReporter().toString());
				return false;
			}

			// Only after a clean import is the existing template unlocked and removed from the
			// session's checkout list.
			if (oCurrTemplate != null) {
				checkinUserLockedTemplates(_sUserSessionId, oCurrTemplate);
			}
		}
		catch (Throwable th)
		{
			// Every error, including bad ids and missing folders, becomes code 6 with the cause's
			// message.
			throw new TemplateRemoteException(6, th.getMessage(), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label12", "请重试！"));
		}

		if (s_logger.isDebugEnabled()) {
			debugByteWrite(_pTemplateZipContent, "checkin_" + ((oCurrTemplate == null) ? "" : oCurrTemplate.getName()));
		}

		return true; }

	public byte[] checkout(String _sUserSessionId, String _sPublishElementId, String _sPrimaryKey) throws TemplateRemoteException
	{
		validateUser(_sUserSessionId, "checkout");

		User oUser = (User) m_htSession.get(_sUserSessionId);
		Template oCurrTemplate = null;
		byte[] pTemplateZipContent = (byte[]) null;

		try
		{
			// The primary key must be a numeric template id here; the lookup throws when the
			// template is missing or the current user cannot edit it.
			oCurrTemplate = getEditableTemplate(Integer.parseInt(_sPrimaryKey));

			Exporter oExporter = new Exporter(oUser);
			pTemplateZipContent = oExporter.export(oCurrTemplate);
			if (s_logger.isDebugEnabled()) {
				debugByteWrite(pTemplateZipContent, "checkout");
			}

			// Registering the checkout is inside the try, so a failure here is also reported as
			// code 5.
			checkoutUserLockedTemplates(_sUserSessionId, oCurrTemplate);
		}
		catch (Throwable th) {
			throw new TemplateRemoteException(5, th.getMessage(), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label12", "请重试！"));
		}

		return pTemplateZipContent;
	}

	/**
	 * Same contract as checkout, but exports through XTemplateExporter to a managed file and reads
	 * its bytes back; the checkout is recorded after the try, so a failure there is not wrapped.
	 */
	protected byte[] checkoutOld(String _sUserSessionId, String _sPublishElementId, String _sPrimaryKey) throws TemplateRemoteException
	{
		validateUser(_sUserSessionId, "checkout");
		User oUser = (User) m_htSession.get(_sUserSessionId);

		Template oCurrTemplate = null;
		byte[] pTemplateZipContent = (byte[]) null;
		try
		{
			oCurrTemplate = getEditableTemplate(Integer.parseInt(_sPrimaryKey));
			XTemplateExporter exporter = new XTemplateExporter();
			Templates xTemplates = new Templates(oUser);
			xTemplates.addElement(oCurrTemplate);

			String fileName = exporter.export(xTemplates);

			FilesMan aFilesMan = FilesMan.getFilesMan();
			// mapFilePath gives the directory for the exported file name, and the name is appended
			// to form the full path.
			String sFilePath = aFilesMan.mapFilePath(fileName, 0) + fileName;

			pTemplateZipContent = CMyFile.readBytesFromFile(sFilePath);
		} catch (Throwable th) {
			throw new TemplateRemoteException(5, th.getMessage(), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label12", "请重试！"));
		}

		if (s_logger.isDebugEnabled()) {
			debugByteWrite(pTemplateZipContent, "checkout");
		}

		checkoutUserLockedTemplates(_sUserSessionId, oCurrTemplate);
		return pTemplateZipContent;
	}

	public String preview(String _sUserSessionId, String _sBaseChannelId, String _sPrimaryKey, byte[] _sTemplateZipContent, String _sConfig)
	{
		return null;
	}

	/**
	 * Collects content files from every setting the factory makes and zips them into one byte
	 * array; failures return code 20 with the full stack trace text rather than just the message.
	 */
	public byte[] getAllSettings(String _sUserSessionId) throws TemplateRemoteException {
		validateUser(_sUserSessionId, "getAllSettings");
		byte[] pZipFiles = (byte[]) null;

		try {
			ITemplateSetting[] templateSetting_Array = TemplateSettingFactory.getInstance().makeAllSettings();

			List arAllFiels2Zip = new ArrayList();
			for (int i = 0; i < templateSetting_Array.length; ++i) {
				arAllFiels2Zip.addAll(templateSetting_Array[i].getContentFiles());
			}

			pZipFiles = TemplateXmlGenerator.zipFiles(arAllFiels2Zip);
		} catch (Throwable th) {
			throw new TemplateRemoteException(20, CMyException.getStackTraceText(th), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label12", "请重试！"));
		}

		if (s_logger.isDebugEnabled()) {
			debugByteWrite(pZipFiles, "getAllSettings");
		}

		return pZipFiles;
	}

	/**
	 * Code 20 on failure carries only the message; the cause is logged first when debug is on.
	 */
	public byte[] getSettingByType(String _sUserSessionId, String _sSettingType) throws TemplateRemoteException
	{
		validateUser(_sUserSessionId, "getSettingByType");

		if (s_logger.isDebugEnabled()) {
			s_logger.info("getSettingByType...[" + _sSettingType + "]");
		}
		ITemplateSetting oTESetting = null;
		byte[] pContent = (byte[]) null;
		try
		{
			oTESetting = TemplateSettingFactory.getInstance().makeSettingByType(_sSettingType);
			pContent = oTESetting.getContent();
		} catch (Throwable th) {
			if (s_logger.isDebugEnabled()) {
				s_logger.info("get settings failed!", th);
			}
			throw new TemplateRemoteException(20, th.getMessage(), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label12", "请重试！"));
		}

		if (s_logger.isDebugEnabled()) {
			debugByteWrite(pContent, "getSettingByType");
		}

		return pContent;
	}

	public boolean confirm(String _sUserSessionId, String _sBaseChannelId, String _sPrimaryKey)
	{
		return false;
	}

	/**
	 * No session check is done here; the id is ignored and the factory's type list is returned,
	 * echoed to standard output when debug logging is on.
	 */
	public String[] getSettingTypeList(String _sUserSessionId) {
		String[] saTypes = TemplateSettingFactory.getInstance().getSettingTypes();
		if (!(s_logger.isDebugEnabled())) {
			return saTypes;
		}

		s_logger.info("the types list is :");
		for (int i = 0; i < saTypes.length; ++i) {
			System.out.println(saTypes[i]);
		}
		return saTypes;
	}

	public String[] getAllSites(String _sUserSessionId) {
		return null;
	}

	/**
	 * The caller name only decorates the debug log line, for example "Validating User When
	 * 'checkout'".
	 */
	protected void validateUser(String _sUserSessionId, String _sCallerName)
			throws TemplateRemoteException
			{
		String sLogInfo = "Validating User";
		sLogInfo = sLogInfo + (CMyString.isEmpty(_sCallerName) ? "" : new StringBuilder(" When '").append(_sCallerName).append("'").toString());
		if (s_logger.isDebugEnabled()) {
			s_logger.info(sLogInfo);
		}

		// Hashtable rejects null keys, so a null id raises NullPointerException here instead of
		// code 4.
		if (!(m_htSession.containsKey(_sUserSessionId))) {
			throw new TemplateRemoteException(4, I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label11", "用户尚未登录！"), I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label13", "请先登录到服务器！"));
		}

		// Also binds the user to ContextHelper, so calls made later in the same operation run as
		// this user.
		m_currLoginUser = (User) m_htSession.get(_sUserSessionId);
		ContextHelper.setLoginUser(m_currLoginUser);
			}

	protected void validateUser(String _sUserSessionId) throws TemplateRemoteException {
		validateUser(_sUserSessionId, null);
	}

	/**
	 * Returns the full path of the new file; an exception from close in the finally block replaces
	 * any exception thrown by write.
	 */
	private static String writeFile(byte[] _pFileContent, String _sFileExt) throws Throwable
	{
		FileOutputStream fos = null;
		try
		{
			String sFileName = FilesMan.getFilesMan().getNextFilePathName("ST", _sFileExt);
			fos = new FileOutputStream(sFileName);
			fos.write(_pFileContent);
			String str = sFileName;

			return str;
		} finally {
			try {
				if (fos != null) fos.close(); 
			}
			catch (Throwable th) { throw new RuntimeException(I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label14", "无法关闭磁盘I/O!"), th);
			}
		}
	}

	/**
	 * Creates or truncates the file at the given path, so a later call with the same path
	 * overwrites it.
	 */
	private static void writeSpecFile(byte[] _pFileContent, String _sFilePath)
			throws Throwable
			{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(_sFilePath);
			fos.write(_pFileContent);
		} finally {
			try {
				if (fos != null) fos.close(); 
			}
			catch (Throwable th) { throw new RuntimeException(I18NMessage.get(TemplateServiceImpl.class, "TemplateServiceImpl.label14", "无法关闭磁盘I/O!"), th);
			}
		}
			}

	/**
	 * No slash in the name means the site's root folder; otherwise the second-to-last segment
	 * names a channel, e.g. "S12/news/index.html" gives channel "news".
	 */
	public IPublishFolder makeTemplateFolder(String _sFormattedTempName, WebSite _oRootSite)
			throws WCMException
			{
		if (CMyString.isEmpty(_sFormattedTempName)) {
			throw new WCMException("The Formatted Template Name is dimmy!");
		}

		boolean bIsDirectlyBelong2Site = false;
		String sChannelName = "";
		try
		{
			if (_sFormattedTempName.indexOf("/") == -1)
				bIsDirectlyBelong2Site = true;
			else {
				String[] arAparts = _sFormattedTempName.split("/");
				// A name like "a/" splits to a single element, so index -1 throws and is reported
				// as the invalid-suffix error.
				sChannelName = arAparts[(arAparts.length - 2)];
			}
		}
		catch (Exception e) {
			throw new WCMException("The subfix of template name with[" + _sFormattedTempName + "] is invalid, for it's neither site or channel id without 'S' or 'C' flag!", e);
		}

		try
		{
			IPublishFolder oRootFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(_oRootSite);
			if (bIsDirectlyBelong2Site)
				return oRootFolder;

			// A channel name that does not exist in the site falls back to the site root folder
			// rather than failing.
			Channel oChannel = Channel.findByName(_oRootSite.getId(), sChannelName);
			if (oChannel == null) {
				return oRootFolder;
			}

			return (IPublishFolder) PublishElementFactory.makeElementFrom(oChannel);
		} catch (Exception e) {
			throw new WCMException("Failed to Parse the Formatted template name[" + _sFormattedTempName + "] for making template folder!", e);
		}
			}

	private Template getEditableTemplate(int _nTemplateId) throws WCMException {
		Template result = null;
		result = Template.findById(_nTemplateId);
		if (result == null) {
			throw new WCMException("Failed to find the template with [ID=" + _nTemplateId + "]");
		}

		if (!(result.canEdit(m_currLoginUser))) {
			throw new WCMException("The template[" + _nTemplateId + "] you're going to update is looked by User[" + result.getLockerUserName() + "]");
		}

		return result;
	}

	/**
	 * Keeps the last path segment and cuts it at the first dot, so "S12/news/index.html" looks up
	 * "index" and "a.b.c" looks up "a".
	 */
	private Template getEditableTemplate(String _sTemplateName) throws WCMException {
		String[] arAparts = _sTemplateName.split("/");
		_sTemplateName = arAparts[(arAparts.length - 1)];
		int nDotIndex = _sTemplateName.indexOf('.');
		_sTemplateName = (nDotIndex == -1) ? _sTemplateName : _sTemplateName.substring(0, nDotIndex);
		Template result = null;
		// Opens every template visible to the current user and takes the first whose name matches
		// exactly.
		Templates oTemps = Templates.openWCMObjs(m_currLoginUser, new WCMFilter(null, "", null));

		for (int i = 0; i < oTemps.size(); ++i) {
			Template oTemp = (Template) oTemps.getAt(i);
			if ((oTemp != null) && _sTemplateName.equals(oTemp.getName())) {
				result = oTemp;
				break;
			}
		}

		if (result == null) {
			throw new WCMException("Failed to find the template with [Name=" + _sTemplateName + "]");
		}

		// canEdit fails when another user holds the lock; that user's name goes into the message.
		if (!(result.canEdit(m_currLoginUser))) {
			throw new WCMException("The template[" + _sTemplateName + "] you're going to update is looked by User[" + result.getLockerUserName() + "]");
		}

		return result;
	}

	/**
	 * Debug-only dump of zip bytes to a file named by the operation and today's date, so later
	 * calls on the same day overwrite it; write errors are logged, not thrown.
	 */
	private void debugByteWrite(byte[] _biContent, String _sInfoName) {
		s_logger.info("begin to write file for '" + _sInfoName + "'");
		String sFilePath = "c:\\TE_" + _sInfoName + "_" + CMyDateTime.now().toString("yyyy-MM-dd") + ".zip";
		try {
			writeSpecFile(_biContent, sFilePath);
		} catch (Throwable th) {
			s_logger.info("ERROR!!!: failed to write file to [" + sFilePath + "] : " + th.getLocalizedMessage() );
		}

		s_logger.info("end to write file to [" + sFilePath + "]");
		s_logger.info("--------------------------------------------");
	}

	/**
	 * Appends even if the template is already listed, so checking out the same template twice
	 * lists it twice.
	 */
	private void checkoutUserLockedTemplates(String _sUserSessionId, Template _oTemplate)
	{
		if (!(getUserLockedTemplates().containsKey(_sUserSessionId))) {
			ArrayList arLockedTemplates = new ArrayList(1);
			arLockedTemplates.add(_oTemplate);
			getUserLockedTemplates().put(_sUserSessionId, arLockedTemplates);
		} else {
			ArrayList arLockedTemplates = (ArrayList) getUserLockedTemplates().get(_sUserSessionId);
			// An existing key with a null list is left as is and the template is not recorded.
			if (arLockedTemplates != null)
				arLockedTemplates.add(_oTemplate);
		}
	}

	/**
	 * The template is unlocked even when this session never listed it; only the first entry with
	 * the same id is removed, then the loop returns at once.
	 */
	private void checkinUserLockedTemplates(String _sUserSessionId, Template _oTemplate)
	{
		_oTemplate.unlock();
		if (!(getUserLockedTemplates().containsKey(_sUserSessionId))) {
			return;
		}
		ArrayList arLockedTemplates = (ArrayList) getUserLockedTemplates().get(_sUserSessionId);
		if ((arLockedTemplates == null) || (arLockedTemplates.size() == 0))
			return;
		for (int i = 0; i < arLockedTemplates.size(); ++i) {
			Template template = (Template) arLockedTemplates.get(i);
			if (_oTemplate.getId() == template.getId()) {
				arLockedTemplates.remove(template);
				return;
			}
		}
	}

	/**
	 * Unlocks every listed template and empties the list but keeps the session key in the map.
	 */
	private void logoutUserLockedTemplates(String _sUserSessionId)
	{
		if (!(getUserLockedTemplates().containsKey(_sUserSessionId))) {
			return;
		}
		ArrayList arLockedTemplates = (ArrayList) getUserLockedTemplates().get(_sUserSessionId);
		if ((arLockedTemplates == null) || (arLockedTemplates.size() == 0)) {
			return;
		}

		for (int i = 0; i < arLockedTemplates.size(); ++i) {
			Template template = (Template) arLockedTemplates.get(i);
			template.unlock();
		}

		arLockedTemplates.clear();
	}

	/**
	 * Creates the shared map on first use with an initial capacity of 5; all checkout bookkeeping
	 * goes through here.
	 */
	private Map getUserLockedTemplates() {
		if (s_hmUserLockedTemplates == null) {
			s_hmUserLockedTemplates = new HashMap(5);
		}
		return s_hmUserLockedTemplates;
	}
}
