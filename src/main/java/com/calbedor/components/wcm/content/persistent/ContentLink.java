package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 * 表示一个内容超链接对象的实现类.
 */
public class ContentLink extends CMSObj {
 /**
  * 对象的类型
  */
 public static final int OBJ_TYPE = 106;
 /**
  * 获得该对象在数据库中的表名.
  */
 public static final String DB_TABLE_NAME = "WCMCONTENTLINK";
 /**
  * 内容超链接Id在数据库中的名称.
  */
 public static final String DB_ID_NAME = "CONTENTLINKID";

	/**
	 * 获得该对象在数据库中的表名.
	 * @return 数据库表名 
	 */
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

 /**
  * 获得该对象的ID字段在数据库中的字段名.
  */
 @Override
 public String getIdFieldName() {
  return DB_ID_NAME;
 }

 /**
  * 获得该对象的类型.
  * @return 对象的类型
  */
 @Override
 public int getWCMType() {
  return OBJ_TYPE;
 }

 /**
  * 检查该对象是否有效
  */
 @Override
public boolean isValid() throws WCMException {
  // newName stays null when an update leaves LINKNAME unchanged, and then no normalisation takes
  // place.
  String newName = null;
  if(isAddMode()) { 
   if (getProperty("LINKNAME")==null)
    throw new WCMException(1106,I18NMessage.get(ContentLink.class,"ContentLink.label1","属性LINKNAME没有设置(ContentLink.isValid)"));

   if (getProperty("SITEID")==null)
    throw new WCMException(1106,I18NMessage.get(ContentLink.class,"ContentLink.label2","属性SITEID没有设置(ContentLink.isValid)"));
   
   if (getProperty("LINKURL")==null)
    throw new WCMException(1106,I18NMessage.get(ContentLink.class,"ContentLink.label3","属性LINKURL没有设置(ContentLink.isValid)"));
      
   newName = getPropertyAsString("LINKNAME");
  }
  else{
   if (!isModified()) throw new WCMException(1107,I18NMessage.get(ContentLink.class,"ContentLink.label4","对象属性没有更改(ContentLink.isValid)"));
   // On update only a changed LINKNAME is read, through its new value.
   if (isChangeProperty("LINKNAME")){
    newName = getNewPropertyAsString("LINKNAME");  
   }
  }

  // Link names are stored in upper case, so "Home" is saved as "HOME". An empty or null name is
  // left as it is.
  if(!CMyString.isEmpty(newName)) setProperty("LINKNAME",newName.toUpperCase());
  
  return true;
 }

 /**
  * 设置该内容链接的名称.
  * @param p_name 该内容链接的名称
  * @return 是否设置成功
  * @throws WCMException 如果在设置属性时出错
  */
 public boolean setName(String p_name) throws WCMException {
  return setPropertyWithString("LINKNAME", p_name);
 }

 /**
  * 获得该内容链接的名称.
  * @return 该内容链接的名称
  */
 public String getName() {
  return getPropertyAsString("LINKNAME");
 }
 
 /**
  * 设置该内容链接的链接地址.
  * @param p_url 该内容链接的链接地址
  * @return 是否设置成功
  * @throws WCMException 如果在设置属性时出错
  */
 public boolean setLinkUrl(String p_url) throws WCMException {
  return setPropertyWithString("LINKURL", p_url);
 }

 /**
  * 获得该内容链接的链接地址.
  * @return 该内容链接的链接地址
  */
 public String getLinkUrl() {
  return getPropertyAsString("LINKURL");
 }
 
 /**
  * 设置该内容链接的标题.
  * @param p_title 该内容链接的标题
  * @return 是否设置成功
  * @throws WCMException 如果在设置属性时出错
  */
 public boolean setLinkTitle(String p_title) throws WCMException {
  return setPropertyWithString("LINKTITLE", p_title);
 }

 /**
  * 获得该内容链接的标题.
  * @return 该内容链接的标题 
  */
 public String getLinkTitle() {
  return getPropertyAsString("LINKTITLE");
 }
 
 /**
  * 设置该内容链接所属站点的ID.
  * @param p_siteId 站点的ID
  * @return 是否设置成功
  * @throws WCMException 如果在设置属性时出错
  */
 public boolean setSiteId(int p_siteId) throws WCMException{
  return setProperty("SITEID", p_siteId);
 }
 
 /**
  * 获得该内容链接所属站点的ID.
  * @return 站点的ID 
  */
 public int getSiteId() {
  return getPropertyAsInt("SITEID",0);
 }
 
 /**
  * 获得该内容链接所属的站点.
  * @return 站点 
  */
 public WebSite getSite() throws WCMException {
  return WebSite.findById(getSiteId());
 }

 /**
  * 得到指定ID的内容超链接接口对象.<br>
  * @param p_id 指定的内容超链接对象ID.
  * @return 指定ID的内容超链接接口对象,如果ID小于等于0或没有查找到返回null
  */
 public static final ContentLink findById(int p_id) throws WCMException {
  // Unlike ContentExtField.findById, a missing row returns null here rather than throwing.
  if (p_id <= 0)  return null;
  return (ContentLink) findById(ContentLink.class, p_id);
 }

 /**
  * 产生一个新的内容超链接对象.
  * @return 新的内容超链接对象
  */
 public static final ContentLink createNewInstance() throws WCMException {
  return (ContentLink) createNewInstance(ContentLink.class);
 }

 /**
  * 根据指定的键查找对应的内容超链接对象.
  * @param key 指定的键
  * @return 对应的内容超链接对象
  * @throws WCMException 如果在查找时出错
  */
 public static final ContentLink findByKey(Object key) throws WCMException {
  return (ContentLink)findByKey(ContentLink.class,key);
 }

 /**
  * 返回该对象的表示名称.
  * @return 该对象的表示名称
  */
 @Override
 public String toString() {
  if(IS_ENGVERSION) return getName();
  return getName()+I18NMessage.get(ContentLink.class,"ContentLink.label5","[内容超链接-")+getId()+"]";
 }
 
 /**
  * 获取该内容超链接的类型值.
  * 
  * @return 内容超链接类型值
  */
 public int getLinkType() {
  return this.getPropertyAsInt("CONTENTLINKTYPE", 0);
 }

 /**
  * 设置内容超链接类型值.
  * 
  * @param p_linkType
  *            内容超链接类型值
  * @return 是否成功
  * @throws WCMException
  *             如果在设置属性时出错
  */
 public boolean setLinkType(int p_linkType) throws WCMException {
  return this.setProperty("CONTENTLINKTYPE", p_linkType);
 }
 
 /**
  * 返回内容超链接的类型名称.
  * 
  * @return 内容超链接的类型名称,如果类型对象不存在则返回"未知"
  * @throws WCMException
  *             如果在查找类型对象时出错
  */
 public String getLinkTypeName() throws WCMException{
  ContentLinkType ctl = ContentLinkType.findById(getLinkType());
  // A link type id with no matching record, including the default 0, yields the localised
  // "unknown" label.
  return ctl!=null?ctl.getTypeName():I18NMessage.get(ContentLink.class,"ContentLink.label6","未知");
 }
}
