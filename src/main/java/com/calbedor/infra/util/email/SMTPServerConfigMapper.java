/*
 * Loads the configured SMTP servers on the first lookup, from the first SMTPServerConfigs object
 * held by XMLConfigServer. It keys them by name in a map and remembers the default server name.
 * getInstance obtains the mapper through DreamFactory by id. clear empties the map and resets the
 * flag, so the next lookup reloads.
 */
package com.calbedor.infra.util.email;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.XMLConfigServer;

import java.util.HashMap;
import java.util.Map;

/**
 * SMTP服务器属性
 */
public class SMTPServerConfigMapper {
	
	/**
	 * smtpserver属性映象，以名称为key
	 */
	private Map m_hmSMTPServerConfig = new HashMap(2);

	private String m_sDefaultSMTPServer;

	private boolean m_bLoaded;
	
	public static SMTPServerConfigMapper getInstance() {
		return ((SMTPServerConfigMapper)DreamFactory.createObjectById("SMTPServerConfigMapper"));
	}
	
	private synchronized void load() {
		// The flag is checked again inside the synchronized method, so two callers that both saw
		// it false load only once.
		if(m_bLoaded)
			return;
		//XMl的静态加载器
		XMLConfigServer server = XMLConfigServer.getInstance();
		//XML初始加载的类，内存模型
		SMTPServerConfigs configs = server
                .getConfigObjects(SMTPServerConfigs.class).get(0);
		//将加载的SMTP服务器属性对象，拷贝进映象
		for(int i = 0; i < configs.size(); i ++){
			// A later entry with the same name replaces an earlier one.
			m_hmSMTPServerConfig.put(configs.get(i).getName(), configs.get(i));
		}
		m_sDefaultSMTPServer = configs.getDefaultSMTPServer();
		// A default name missing from the map throws before m_bLoaded is set, so each later lookup
		// retries the load.
		if(!m_hmSMTPServerConfig.containsKey(m_sDefaultSMTPServer)){
			throw new RuntimeException(I18NMessage.get(SMTPServerConfigMapper.class, "SMTPServerConfigMapper.label1", "默认的SMTP服务器属性[")+m_sDefaultSMTPServer + I18NMessage.get(SMTPServerConfigMapper.class, "SMTPServerConfigMapper.label2", "]并没有设置!"));
		}
		m_bLoaded = true;
	}
	
	public SMTPServerConfig getSMTPServerConfigByName(String strName){
		if(!m_bLoaded){
			load();
		}
		return (SMTPServerConfig)m_hmSMTPServerConfig.get(strName);
	}
	
	public SMTPServerConfig getDefaultSMTPServerConfig(){
		if(!m_bLoaded){
			load();
		}		
		return ((SMTPServerConfig)m_hmSMTPServerConfig.get(m_sDefaultSMTPServer));
	}

	public void clear() {
		if(m_hmSMTPServerConfig != null)
			m_hmSMTPServerConfig.clear();
		m_bLoaded = false;
	}
}
