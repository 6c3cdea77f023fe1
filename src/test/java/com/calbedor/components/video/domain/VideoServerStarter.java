package com.calbedor.components.video.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.video.IConfigManager;
import com.calbedor.components.video.VSConfig;
import com.calbedor.infra.BaseServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test support: brings the VideoServer bean to its started state through the step of its start that comes before
 * its check of the video plug-in (the manager of the video settings chosen from /trswcmx-video.properties) and the
 * step after it (the transcoding checker started as doStart starts it). The check itself is not passed: the real
 * start (startup) still refuses.
 */
public class VideoServerStarter {
	public static VideoServer start() throws Exception {
		VideoServer oServer = (VideoServer) DreamFactory.createObjectById("VideoServer");
		if (oServer.isStarted())
			return oServer;
		// chooseManager is private and is reached by reflection. Its manager is set on VSConfig as
		// the start sets it.
		Method m = VideoServer.class.getDeclaredMethod("chooseManager");
		m.setAccessible(true);
		VSConfig.setIConfigManager((IConfigManager) m.invoke(oServer));
		// The checker is started as doStart starts it, under the same thread name.
		oServer.checkThread = new Thread(new CheckTread());
		oServer.checkThread.setName("checkVideoStatus");
		oServer.checkThread.start();
		// m_bStarted is private to BaseServer. Setting it makes isStarted true, so a second call
		// returns early.
		Field fStarted = BaseServer.class.getDeclaredField("m_bStarted");
		fStarted.setAccessible(true);
		fStarted.setBoolean(oServer, true);
		return oServer;
	}
}
