/*
 * Startup and shutdown hooks for the video component. On start it installs the chosen
 * IConfigManager into VSConfig and, when PluginConfig enables video, runs CheckTread on a thread
 * named checkVideoStatus. On shutdown it stops that loop. The manager comes from
 * trswcmx-video.properties: a blank wcmvideo.iconfigmanager gives FileBasedIConfigManager, a class
 * name is instantiated reflectively, and a reflective failure falls back to
 * WCMConfigServerBasedManager.
 */
package com.calbedor.components.video.domain;

import com.calbedor.components.video.FileBasedIConfigManager;
import com.calbedor.components.video.IConfigManager;
import com.calbedor.components.video.VSConfig;
import com.calbedor.components.video.WCMConfigServerBasedManager;
import com.calbedor.components.video.util.SimpleConsoleLogger;
import com.calbedor.dl.util.PropertyUtil;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.presentation.plugin.PluginConfig;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * VideoServer: 启动时选择配置管理器，并启动检测视频转码状态的线程。
 */
public class VideoServer extends BaseConfigServer {
	/**
	 * Stays null when video is disabled at start, which is why doShutdown checks it before
	 * interrupting and joining.
	 */
	Thread checkThread;

	/**
	 * 关闭服务
	 */
	protected void doShutdown() {
		SimpleConsoleLogger.log("stop!");
		// Sets the shared static flag, wakes the checker from its hourly sleep and waits at most
		// 15 seconds for it to end.
		CheckTread.exit = true;
		try {
			if (checkThread != null) {
				checkThread.interrupt();
				checkThread.join(15000L);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		LOG.info("stop!");
	}

	/**
	 * 启动服务
	 */
	protected boolean doStart() throws WCMException {
		SimpleConsoleLogger.log("start!");
		//选择配置管理器的策略。
		VSConfig.setIConfigManager(chooseManager());
		
		// 启动检测视频转码状态的线程
		if (PluginConfig.isStartVideo()) {
			// CheckTread.exit is static and is not cleared here, so if doShutdown has already set
			// it in this JVM, the new loop ends at its first check.
			checkThread = new Thread(new CheckTread());
			checkThread.setName("checkVideoStatus");
			checkThread.start();
			LOG.info("start!");
		}
		return true;
	}
	
	/**
	 * 选择IConfigManager实现。
	 * 如果properties文件里没有wcmvideo.iconfigmanager，则使用FileBasedIConfigManager，
	 * 否则使用class.name指定的实现。如果出现exception，则使用WCMConfigServerBasedManager作为默认实现。
	 */
	private IConfigManager chooseManager(){
		Properties props = PropertyUtil.assertAndLoadFromResource("/trswcmx-video.properties");
		final String IMPL_KEY = "wcmvideo.iconfigmanager";
		String iConfigManagerImpl = props.getProperty(IMPL_KEY);
		// A value made only of whitespace counts as missing, and the file-based manager is used.
		if(iConfigManagerImpl == null || iConfigManagerImpl.trim().length() <= 0)
			return new FileBasedIConfigManager();
	
		IConfigManager iconfigmgr = null;
		try{
			// The class needs an accessible no-argument constructor and must implement
			// IConfigManager. A failed cast is not among the caught exceptions, so it propagates
			// out of doStart instead of falling back.
			iconfigmgr = (IConfigManager)Class.forName(iConfigManagerImpl.trim()).newInstance();
		}catch(ClassNotFoundException e){
			LOG.error(new StringBuffer(String.valueOf(I18NMessage.get(VideoServer.class, "VideoServer.label1", "wcmvideo.iconfigmanager配置不正确"))).append(iConfigManagerImpl).toString());
			iconfigmgr = new WCMConfigServerBasedManager();
		}catch(InstantiationException e){
			LOG.error(new StringBuffer(String.valueOf(I18NMessage.get(VideoServer.class, "VideoServer.label2", "wcmvideo.iconfigmanager初始化错误"))).append(iConfigManagerImpl).toString());
			iconfigmgr = new WCMConfigServerBasedManager();
		}catch(IllegalAccessException e){
			LOG.error(new StringBuffer(String.valueOf(I18NMessage.get(VideoServer.class, "VideoServer.label3", "wcmvideo.iconfigmanager权限错误"))).append(iConfigManagerImpl).toString());
			iconfigmgr = new WCMConfigServerBasedManager();
		}
		
		return iconfigmgr;
	}
    private static final Logger LOG = Logger.getLogger(VideoServer.class);

}
