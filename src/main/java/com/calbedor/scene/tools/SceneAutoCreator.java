/*
 * Creates a site named by the localized scene-service label and fills it from a packaged zip, but
 * only if no such site exists yet. Create first searches sites by that name and returns the first
 * match's ID if there is one. Otherwise createSite saves the site and its folder publish config,
 * and the zip under WCM_PATH is copied to a managed path and imported into the site.
 * changeTempName then adjusts four imported templates, and copyImage copies the package's images
 * into the LV and LP directories. newSite and baseChannel are set during Create and read by
 * changeTempName, so these steps must run in this order.
 */
package com.calbedor.scene.tools;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.ITemplateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SceneAutoCreator {

	/**
	 * Sites whose name equals the scene label, as found by the last Create call.
	 */
	private WebSites oWebSites = null;
	private WebSite newSite = null;
	/**
	 * Full path of the packaged default_load.zip, built in Create.
	 */
	private String localPath = null;
	/**
	 * Managed copy of that zip, which is handed to the import.
	 */
	private String sNewFileName = null;
	/**
	 * The new site viewed as a channel; changeTempName resolves templates under it, so Create must
	 * set it first.
	 */
	private BaseChannel baseChannel = null;
	private ITemplateService currTemplateService = null;
	private WCMFolderPublishConfig currPublishConfig = null;

	public SceneAutoCreator() {
		// The template service is obtained from DreamFactory by id once per instance and used for
		// the zip import.
		currTemplateService = (ITemplateService) DreamFactory.createObjectById("ITemplateService");
	}
	
	// 创建新的场景式服务
	/**
	 * <p>1.如果数据库中已经存在场景式服务，就获取该站点的ID，退出程序。</p>
	 * <p>2.创建一个新的场景式服务，将数据包的内容导入到新站点下。</p>
	 * <p>3.将模板使用的文件拷贝到指定文件目录下，修改模板的数据，与新位置、新的业务过程、新的发布通道绑定起来。</p>
	 * <p>4.返回新的场景式站点ID</p>
	 */
	public int Create() throws Exception {
		// Create matches on the same label that createSite stores as the site name, so a repeat
		// call returns the existing site instead of creating a second one.
		WCMFilter oFilter = new WCMFilter("", "SITENAME=?", "");
		oFilter.addSearchValues(I18NMessage.get(SceneAutoCreator.class, "SceneAutoCreator.label1", "场景式服务"));
		this.oWebSites = WebSites.openWCMObjs(getLoginUser(), oFilter);

		// 如果已经存在场景式服务站点，就获取该站点的ID，退出程序
		if (!this.oWebSites.isEmpty()) {
			// If several sites share the name, the first one in the result is returned.
			return this.oWebSites.getIdAt(0);
		}

		// 创建场景式服务的站点
		int nNewSiteId = createSite();

		this.localPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		// 获得正确的路径格式
		this.localPath = CMyString.setStrEndWith(this.localPath, File.separatorChar);
		// For example, a WCM_PATH of /opt/wcm/ gives /opt/wcm/scene/data/default_load.zip on a
		// system whose separator is '/'.
		this.localPath = this.localPath + "scene" + File.separatorChar + "data" + File.separatorChar + "default_load.zip";

		// 将导入数据包拷贝到一个新的位置
		this.sNewFileName = FilesMan.getFilesMan().getNextFilePathName("U0", "zip");
		// The import reads this U0 copy, so the packaged zip under WCM_PATH stays as it is.
		CMyFile.copyFile(this.localPath, this.sNewFileName);

		// 将该数据包导入该站点
		baseChannel = (BaseChannel) this.newSite;
		this.currTemplateService.importFromZip(baseChannel, this.sNewFileName, 1, 1, null);

		// 修改模板的数据，与新位置、新的业务过程、新的发布通道绑定起来
		changeTempName();

		// 将模板使用的图片文件拷贝到指定文件目录下
		copyImage();

		// The returned ID comes from createSite, not from the import.
		return nNewSiteId;
	}

	/**
	 * 功能说明：在数据库中创建场景式站点
	 */
	private int createSite() throws WCMException {
		// The logged-in user is needed later to save the publish config.
		User oUser = getLoginUser();
		this.newSite = WebSite.createNewInstance();
		// 名称
		this.newSite.setName(I18NMessage.get(SceneAutoCreator.class, "SceneAutoCreator.label1", "场景式服务"));
		// 描述
		this.newSite.setDesc(I18NMessage.get(SceneAutoCreator.class, "SceneAutoCreator.label1", "场景式服务"));
		// 站点根目录
		this.newSite.setParent(0);
		// The site is saved before the publish config so that it has an ID to bind that config to.
		this.newSite.save();

		IPublishElement oChannel = PublishElementFactory.lookupElement(WebSite.OBJ_TYPE, newSite.getId());
		// The config wraps the publish element looked up by the new site's type and ID.
		this.currPublishConfig = new WCMFolderPublishConfig((IPublishFolder) oChannel);
		this.currPublishConfig.setFolderType(WebSite.OBJ_TYPE, newSite.getId());
		// 数据存放目录
		this.currPublishConfig.setDataPath("scene");
		// 发布域名
		this.currPublishConfig.setRootDomain("http://127.0.0.1:8080/pub/scene");
		this.currPublishConfig.canEdit(oUser);
		this.currPublishConfig.setDefineStatus(true);
		// 发布状态
		this.currPublishConfig.setStatusesCanDoPub("10,1,2");
		// 页面编码
		this.currPublishConfig.setPageEncoding("UTF-8");
		// The config is saved under the logged-in user after all the settings above are in place.
		this.currPublishConfig.save(oUser);

		return newSite.getId();
	}
	
	/**
	 * 功能说明：修改模板的数据，与新位置、新的业务过程、新的发布通道绑定起来
	 */
	public void changeTempName() throws CMyException {
		// The publish folder is built from baseChannel, so this method depends on Create having
		// set it.
		IPublishFolder oChannel = (IPublishFolder)PublishElementFactory.makeElementFrom(baseChannel);
		TemplateCacheMgr tempCacheMgr = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");

		// 修改scene_defaultIndex_HTML模板的数据
		//取得下图片
		String strLocalDir = ConfigServer.getServer().getInitProperty("WCM_PATH");
		strLocalDir = CMyString.setStrEndWith(strLocalDir, File.separatorChar);
		
		// The picture is copied to a fresh P0 gif path, and only the generated file name, not the
		// full path, is stored on the template.
		String strLocalPath = strLocalDir + "scene"+ File.separatorChar+"images"+ File.separatorChar + "moban.gif";
		String sNewFileName = FilesMan.getFilesMan().getNextFilePathName("P0", "gif");
		CMyFile.copyFile(strLocalPath, sNewFileName);
		String tempPicName = CMyFile.extractFileName(sNewFileName);
		//取得模板，更改模板参数
		Template oTempLoad = tempCacheMgr.lookupByName(oChannel, I18NMessage.get(SceneAutoCreator.class, "SceneAutoCreator.label2", "scene_defaultIndex_HTML"));
		oTempLoad.setDesc(I18NMessage.get(SceneAutoCreator.class, "SceneAutoCreator.label3", "场景式"));
		oTempLoad.setAttribute("TempPicName", tempPicName);
		oTempLoad.save();

		// 修改scene_documentList模板的数据
		oTempLoad = tempCacheMgr.lookupByName(oChannel, "scene_documentList");
		// Only the output file name changes for this template; its description and attributes stay
		// as imported.
		oTempLoad.setOutputFileName("documentlist");
		oTempLoad.save();

		// 修改scene_serviceProcess_XML模板的数据
		oTempLoad = tempCacheMgr.lookupByName(oChannel, "scene_serviceProcess_XML");
		oTempLoad.setOutputFileName("scene");
		oTempLoad.save();

		// 修改scene_defaultIndex_Flash模板的数据
		//取得下图片
		strLocalPath = strLocalDir + "scene"+ File.separatorChar+"images"+ File.separatorChar + "flash.gif";
		sNewFileName = FilesMan.getFilesMan().getNextFilePathName("P0", "gif");
		CMyFile.copyFile(strLocalPath, sNewFileName);
		String tempPicName2 = CMyFile.extractFileName(sNewFileName);
		//取得模板，更改模板参数
		oTempLoad = tempCacheMgr.lookupByName(oChannel, "scene_defaultIndex_Flash");
		oTempLoad.setDesc(I18NMessage.get(SceneAutoCreator.class, "SceneAutoCreator.label3", "场景式"));
		oTempLoad.setAttribute("TempPicName", tempPicName2);
		oTempLoad.save();
	}
	
	/**
	 * 功能说明：将场景式数据包中的图片目录拷贝到LV和LP配置的目录下
	 */
	public void copyImage() throws CMyException {
		String strLocalDir = ConfigServer.getServer().getInitProperty("WCM_PATH");
		strLocalDir = CMyString.setStrEndWith(strLocalDir, File.separatorChar);
		// The source is the images directory inside WCM_PATH/scene/data.
		String strLocalPath = strLocalDir + "scene" + File.separatorChar + "data" + File.separator + "images";
		
		// 信息列表对应的static目录
		String strLVPath = FilesMan.getFilesMan().getPathConfigValue("LV", 0).split(";")[0];
		strLVPath += File.separatorChar + "scene";
		
		File src = new File(strLocalPath);
		File dst = new File(strLVPath);
		// copy creates a folder named after src inside dst, so in that example the files land in
		// /data/lv/scene/images.
		copy(src, dst);
		
		// 信息内容列表对应的static目录
		String strLPPath = FilesMan.getFilesMan().getPathConfigValue("LP", 0).split(";")[0];
		strLPPath += File.separatorChar +"scene";	
		
		dst = new File(strLPPath);
		// The same source folder is copied again, this time under the first LP path.
		copy(src, dst);
	}

	/**
	 * 以下为工具方法
	 */
	// 删除指定名称的站点
	public void deleteAll() throws WCMException {
		WCMFilter oFilter = new WCMFilter("", "SITENAME=?", "");
		// This uses the same name filter as Create, so it removes every site that Create would
		// find.
		oFilter.addSearchValues(0, I18NMessage.get(SceneAutoCreator.class, "SceneAutoCreator.label1", "场景式服务"));
		WebSites oWebSites = WebSites.openWCMObjs(getLoginUser(), oFilter);
		if (oWebSites.size() != 0) {
			oWebSites.removeAll(true);
		}
	}

	/**
	 * Recursively copies src into dst under src's own name, creating folders with mkdirs;
	 * FileOutputStream overwrites any file already at the target. Read and write errors are
	 * printed and not rethrown, so the caller carries on after a failed file.
	 */
	public static void copy(File src, File dst) {
		File newFile = new File(dst, src.getName());
		if (src.isDirectory()) {
			newFile.mkdirs();
			// 递归复制当前文件夹中的所有内容
			File[] files = src.listFiles();
			for (int i = 0; i < files.length; i++) {
				copy(files[i], newFile);
			}
		} else {
			try {
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(newFile);
				// Copies in 1024-byte chunks, writing only the len bytes read each time.
				byte[] buf = new byte[1024];
				int len = 0;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				// 释放资源
				in.close();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

}
