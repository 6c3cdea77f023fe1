/*
 * Locale service run as a BaseServer. On start it loads one ResourceBundle and one Locale for each
 * locale file that LocaleDefinitions finds, then caches every user's preferred Locale from
 * user-setting rows of object type -10000, and makes Locale.CHINA the JVM default. All static
 * entry points go through getServer, which takes the instance from DreamFactory and starts it
 * first if needed, so the static maps are filled before they are read. The current locale is the
 * logged-in user's cached preference, falling back to the JVM default, and string and date lookups
 * use the bundle of that locale.
 */
package com.calbedor.presentation.locale;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.customize.UserSetting;
import com.calbedor.components.wcm.customize.UserSettings;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/***
 * 系统支持多语种配置的服务类，该类提供对国际化转换支持的一系列服务。
 */
public final class LocaleServer extends BaseServer{
	/**
	 * 存在“偏好语言环境”的对象标识
	 */
	private static final int FAVOR_LOCALE_IDENTY = -10000;
	/**
	 * 系统默认语言环境资源文件的基本名称，也就是该名称在实际应用中使用
	 */
	private static final String BUNDLE_BASENAME = "locale.presentation";
	/**
	 * 用于缓存语言环境与本地资源的影射缓存，其中key==Locale实例（例如：zh_CN）；value==ResourceBundle实例。
	 */
	private static Map m_allBundles;
	/**
	 * Key is Locale.toString(), e.g. "zh_CN"; the base file without a suffix gives the key "",
	 * which getLanguageKeys leaves out.
	 */
	private static Map m_allLocales;
	/**
	 * 用于缓存用户的偏好语言设置，可以避免每次都从DB读取所带来的效率问题
	 */
	private static Map m_cachedFavorLocales;

	protected void doShutdown() {
		
	}

	/**
	 * loadBundlesAndLocales must run first because cacheFavorLocaleSetting resolves each stored
	 * value through m_allLocales; the default set afterwards is the fallback used by
	 * getFavorLocale.
	 */
	protected boolean doStart() throws WCMException {
		loadBundlesAndLocales();
		cacheFavorLocaleSetting();
		Locale.setDefault(Locale.CHINA);
		return true;
	}
	
	/**
	 * 从默认当前语言环境中获取指定名称的语言资源。
	 * 该方法适用于在程序中直接指定获取特定语言资源的情形，适用范围很小。
	 * @param name 语言资源关键字名称
	 * @param defvalue 如果将使用的语言环境资源中没有该关键字，则用该参数代替
	 */
	public static String getString(String name,String defvalue){
		try {
			// getBundle returns null when the current locale has no loaded bundle; the resulting
			// exception falls into the last catch and yields defvalue.
			String result = getServer().getBundle().getString(name);
			// The characters are read back as ISO-8859-1 bytes and decoded as GBK, so a properties
			// file holding raw GBK bytes comes out as proper Chinese text.
			return new String(result.getBytes("8859_1"),"GBK");
		}catch(MissingResourceException ignore){
			return defvalue;
		}catch(UnsupportedEncodingException ignore){
			return defvalue;
		}catch(Exception ignore) {
		    return defvalue;
        }
	}
	
	/**
	 * 从默认语言环境中获取指定名称的语言资源（日期时间对象），如果失败就产生当前日期时间对象。
	 * 该方法适用于在程序中直接指定获取某个特定语言资源的情形，适用范围很小。
	 * @param name 语言资源关键字名称
	 */
	public static CMyDateTime getDateTime(String name){
		// Created up front so that a missing key or a value not matching yyyy-MM-dd still returns
		// the current date and time.
		CMyDateTime dtObject = CMyDateTime.now();
		try {
			String strDateTime = getServer().getBundle().getString(name);
			dtObject.setDateTimeWithString(strDateTime,"yyyy-MM-dd");
			return dtObject;
		}catch(Exception ignore){return dtObject;} 
	}
	
	/**
	 * 获取当前正在使用的语言环境标识，该标识属于java.util.Locale类型，如zh_CN。
	 * @return 当前正在使用的语言环境标识
	 */
	public static Locale getCurrentLocale(){
		return getServer().getFavorLocale();
	}
	
	/**
	 * 设置指定用户的默认显示语言。
	 * @param languageKey 由特定语言编码由程序生成，如”zh_CN“。
	 */
	public static void setFavorLanguage(User currUser,String languageKey) throws WCMException{
		// The key must be one of the strings returned by getLanguageKeys, e.g. "zh_CN"; any other
		// key finds no Locale.
		Locale favorLocale = getServer().getLoaleByLanguageKey(languageKey);
		setFavorLocale(currUser,favorLocale);
	}
	
	/**
	 * 设置指定用户的默认显示语言。
	 */
	public static void setFavorLocale(User currUser,Locale favorLocale) throws WCMException{
		// 删除可能原先设置的语言环境
		getServer().deleteLocaleSettingIfExists(currUser);
		// 保存数据
		getServer().saveFavorLocaleSetting(currUser,favorLocale);
		// 更新缓存
		getServer().refreshFavorLocaleCached(currUser,favorLocale);
	}
	
	/**
	 * 获取当前用户的默认语言的关键字，如zh_CN。
	 * @return 当前用户的默认显示语言。
	 */
	public static String getFavorLanguageKey(){
		// Locale.toString joins the parts with underscores, e.g. Locale("zh","CN") gives "zh_CN".
		return getServer().getFavorLocale().toString();
	}
	/**
	 * 获取当前系统语言关键字的列表（大小写敏感）。例如：返回字符串[zh_CN,en_US]，对应locale/presentation_zh_CN.properties、locale/presentation_en_US.properties
	 * @return String[] 当前系统语言环境对应的所有语言关键字编码列表。
	 */
	public static String[] getLanguageKeys(){
		// Order follows HashMap iteration and is not sorted.
		Object language_list[] = getServer().m_allLocales.keySet().toArray();
		List return_strs = new ArrayList(language_list.length);
		String language_str = null;
		for(int i=0;i<language_list.length;i++){
			language_str = (String)language_list[i];
			if(language_str.length()==0){
				continue;
			}
			return_strs.add(language_str);
		}
		return (String[])return_strs.toArray(new String[return_strs.size()]);
	}

	/**
	 * 获取指定语言编码所对应的Locale对象
	 */
	private Locale getLoaleByLanguageKey(String languageKey){
		return (Locale)m_allLocales.get(languageKey);
	}
	
	/**
	 * Two file keys that parse to the same Locale share one entry in each map, the later one
	 * replacing the earlier.
	 */
	private void loadBundlesAndLocales(){
		//一次计算系统下所有可能多语言定义
		LocaleDefinitions localeDefs = new LocaleDefinitions();
		// key==资源文件名（不含扩展名）；value==Locale
		Map allLocales = localeDefs.caculateLocales();
		//初始化内部使用的所有Bundle缓存，为了快速返回结果
		m_allBundles = new HashMap(allLocales.size());
		m_allLocales = new HashMap(allLocales.size());
		// textId 就是资源文件名（不含扩展名）
		Set textIdSet = allLocales.keySet();
		ResourceBundle bundle = null;
		String textId = null;
		for (Iterator it = textIdSet.iterator(); it.hasNext();) {
			textId = (String) it.next();
			Locale locale = (Locale) allLocales.get(textId);
			m_allLocales.put(locale.toString(),locale);
			// The bundle is looked up through the class loader by the base name
			// locale.presentation, separately from the directory scan; ResourceBundle falls back
			// to a parent bundle when no exact match exists and throws MissingResourceException
			// when none is found.
			bundle = ResourceBundle.getBundle(BUNDLE_BASENAME,locale);
			m_allBundles.put(locale,bundle);
		}
	}
	
	/**
	 * Entries are keyed by user key; a stored value that is not a loaded locale key caches null,
	 * which getFavorLocale turns into the default. Rows whose owner is null are skipped.
	 */
	private void cacheFavorLocaleSetting() throws WCMException{
		UserSettings settings = findFavorLocaleSettings();
		m_cachedFavorLocales = new HashMap(settings.size());
		UserSetting currSetting = null;
		String localeStr = null;
		User currUser = null;
		Locale favorLocale = null;
		for(int i=0;i<settings.size();i++){
			currSetting = (UserSetting)settings.getAt(i);
			if(currSetting==null){
				continue;
			}
			currUser = currSetting.getOwner();
			localeStr = currSetting.getValue();
			favorLocale = (Locale)m_allLocales.get(localeStr);
			if(currUser!=null){
				m_cachedFavorLocales.put(currUser.getKey(),favorLocale);
			}
		}
	}
	
	private UserSettings findFavorLocaleSettings() throws WCMException{
		String condition = null;
		WCMFilter filter = null;
		// Selects the preference rows of every user, opened as the system user, so the whole cache
		// is filled in one query.
		condition = "ObjType=" + FAVOR_LOCALE_IDENTY;
		filter = new WCMFilter("",condition,"");
		return UserSettings.openWCMObjs(User.getSystem(), filter);
	}
	
	/**
	 * Removes this user's earlier preference rows so that only the row inserted next is found by
	 * findFavorLocaleSettings at the following start.
	 */
	private void deleteLocaleSettingIfExists(User currUser) throws WCMException{
		StringBuffer sqlbuf = new StringBuffer();
		sqlbuf.append("DELETE FROM WCMUserSetting");
		sqlbuf.append(" WHERE ");
		sqlbuf.append("UserId=").append(currUser.getId());
		sqlbuf.append(" AND ObjType=").append(FAVOR_LOCALE_IDENTY);
		DBManager.getDBManager().sqlExecuteUpdate(sqlbuf.toString());
	}
	
	private void saveFavorLocaleSetting(User currUser,Locale favorLocale) throws WCMException{
		UserSetting setting = UserSetting.createNewInstance();
		// objectId
		int currIdty = 10000;
		setting.setObjId(currIdty);
		// objectType
		setting.setObjType(FAVOR_LOCALE_IDENTY);
		// 编码形式，如zh_CN，作为查询
		setting.setValue(favorLocale.toString());
		setting.setUser(currUser);
		setting.insert(currUser);
	}
	
	private void refreshFavorLocaleCached(User currUser,Locale favorLocale){
		// Uses the same user key as cacheFavorLocaleSetting and getFavorLocale, so the new choice
		// applies to this user's next lookup without a restart.
		m_cachedFavorLocales.put(currUser.getKey(),favorLocale);
	}
	
	private ResourceBundle getBundle(){
		return (ResourceBundle)m_allBundles.get(getFavorLocale());
	}
	
	private Locale getFavorLocale(){
		Locale favorLocale = null;
		try{
			// 首先试图获取当前系统登录用户配置的默认语言
			User currUser = ContextHelper.getLoginUser();
			// If getting the login user or its key throws, the default is used; a user with no
			// cached preference gets null and falls to the default below.
			favorLocale = (Locale)m_cachedFavorLocales.get(currUser.getKey());
		}catch(Exception e){
			// 获取系统默认语言
			favorLocale = Locale.getDefault();
		}
		if(favorLocale == null){
			favorLocale = Locale.getDefault();
		}
		return favorLocale;
	}
	
	private static LocaleServer getServer(){
		// Every static call fetches the instance again from the factory and starts it on demand,
		// so callers need no explicit startup.
		LocaleServer localeServer = (LocaleServer)DreamFactory.createObjectById("LocaleServer");
		if (!localeServer.isStarted()){
			localeServer.startup();
		}
		return localeServer;
	}
}
