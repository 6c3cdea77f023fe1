package com.calbedor.components.common.message.notify;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 事件通知中心：某事件（如"Publish.WhenTaskFailed"）有没有订阅者、订阅者是谁。
 * <p>
 * 订阅写在系统配置中：配置项"NOTIFY.事件名"的值为以逗号分隔的接收用户名；
 * 配置项"NOTIFY_SENDTYPES"为通知的发送方式（缺省为站内消息"Message"）。
 * </p>
 */
public class NotificationServer {
	private static Logger s_logger = Logger.getLogger(NotificationServer.class);

	/** 事件订阅配置项的前缀 */
	public static final String CONFIG_PREFIX = "NOTIFY.";

	/** 通知发送方式的配置项 */
	public static final String CONFIG_SENDTYPES = "NOTIFY_SENDTYPES";

	/**
	 * Created eagerly, once, when the class is loaded.
	 */
	private static NotificationServer s_instance = new NotificationServer();

	public static NotificationServer getInstance() {
		return s_instance;
	}

	/**
	 * 事件是否有订阅者（需要发送通知）
	 * 
	 * @param _sEventName 事件名
	 */
	public boolean needNotifyForEvent(String _sEventName) {
		return !CMyString.isEmpty(getReceiverNames(_sEventName));
	}

	/**
	 * 事件订阅者的用户名，以逗号分隔；没有时为空串
	 */
	public String getReceiverNames(String _sEventName) {
		if (CMyString.isEmpty(_sEventName))
			return "";
		// Read errors are logged and treated as no subscribers, so needNotifyForEvent then returns
		// false.
		try {
			return CMyString.showNull(ConfigServer.getServer().getSysConfigValue(
					CONFIG_PREFIX + _sEventName, ""));
		} catch (Exception e) {
			s_logger.error("Failed to read the subscribers of event "
					+ _sEventName, e);
			return "";
		}
	}

	/**
	 * 事件的订阅用户（不存在的用户名被忽略）
	 */
	public Users getReceivers(String _sEventName) throws com.calbedor.infra.common.WCMException {
		Users users = new Users(null);
		String[] arNames = CMyString.split(getReceiverNames(_sEventName), ",");
		for (int i = 0; arNames != null && i < arNames.length; i++) {
			// Names are trimmed and blanks skipped, so "a, ,b" yields two names.
			String sName = arNames[i].trim();
			if (sName.length() == 0)
				continue;
			User user = User.findByName(sName);
			if (user == null) {
				s_logger.warn("Unknown subscriber [" + sName + "] of event "
						+ _sEventName);
				continue;
			}
			// A name listed twice gives one user.
			if (users.indexOf(user.getId()) < 0)
				users.addElement(user);
		}
		return users;
	}

	/**
	 * 通知的发送方式
	 */
	public String getSendTypes() {
		try {
			String sTypes = ConfigServer.getServer().getSysConfigValue(
					CONFIG_SENDTYPES, "Message");
			// An empty value falls back to "Message", as a read error does.
			return CMyString.isEmpty(sTypes) ? "Message" : sTypes;
		} catch (Exception e) {
			return "Message";
		}
	}
}
