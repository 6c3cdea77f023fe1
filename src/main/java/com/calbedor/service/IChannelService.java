package com.calbedor.service;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.ContentLink;
import com.calbedor.components.wcm.content.persistent.ContentLinks;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Replace;
import com.calbedor.components.wcm.content.persistent.Replaces;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;

import java.util.List;

/**
 * 栏目处理相关的远程服务类
 * 
 *
 */
public interface IChannelService {
	/**
	 * 获取节点下的栏目、文档
	 * 
	 * @param parentChannel 父栏目
	 * @param oNodeType 节点类型，目前支持两种： Constant.RS_CHANNEL 和 Contant.RS_DOCUMENT, 可以通过组合的方式一起传递参数（如：上述两个例子的组合的方式：
	 *            <pre>
	 * Constant.RS_CHANNEL&Contant.RS_DOCUMENT&...  
	 * <pre>  
	 * @param publishStatus 发布状态: Constant.PUBLISH_STATUS_TOBEPUBLISHED,Constant.PUBLISH_STATUS_PUBLISHED
	 * @return 
	 * @throws WCMException 
	 */
	public List getChildren(BaseChannel parentChannel, int oNodeType, int publishStatus) throws WCMException;

	/**
	 * 获取节点下指定类型的栏目、文档
	 * 
	 * @param parentChannel 父栏目
	 * @param oNodeType 节点类型，目前支持两种： Constant.RS_CHANNEL 和 Contant.RS_DOCUMENT, 可以通过组合的方式一起传递参数（如：上述两个例子的组合的方式：
	 *            <pre>
	 * Constant.RS_CHANNEL&Contant.RS_DOCUMENT&...  
	 * <pre>  
	 * @param types 类型
	 * @return 
	 * @throws WCMException 
	 */
	public List getChildren(BaseChannel parentChannel, int oNodeType, int[] types) throws WCMException;

	/**
	 * 获取节点下的栏目、文档
	 * 
	 * @param parentChannel 父栏目
	 * @param oNodeType 节点类型，目前支持两种： Constant.RS_CHANNEL 和 Contant.RS_DOCUMENT, 可以通过组合的方式一起传递参数（如：上述两个例子的组合的方式：
	 *            <pre>
	 * Constant.RS_CHANNEL&Contant.RS_DOCUMENT&...  
	 * <pre>  
	 * @param notTypes 排除的类型
	 * @param contentType 内容类型
	 * @return 
	 * @throws WCMException 
	 */
	public List getChildren(BaseChannel parentChannel, int oNodeType, int[] notTypes, StringBuffer contentType) throws WCMException;

	/**
	 * 获取节点下的栏目、文档
	 * 
	 * @param parentChannel 父栏目
	 * @param publishStatus
	 * @throws WCMException 
	 */
	public List getChildren(BaseChannel parentChannel, int publishStatus) throws WCMException;

	/**
	 * 获取指定父节点下的子节点
	 * 
	 * @param parentChannel 父栏目
	 * @throws WCMException 
	 */
	public List getChildren(BaseChannel parentChannel) throws WCMException;

	/**
	 * 获取指定channel的回收站栏目列表
	 * 
	 * @param parentChannel 父栏目
	 * @return 回收站栏目列表
	 * @throws WCMException 
	 */
	public Channels getRecycleChannels(BaseChannel parentChannel) throws WCMException;

	/**
	 * 获取指定栏目的回收站栏目列表
	 * 
	 * @param parentChannel 父栏目
	 * @return 回收站栏目列表
	 * @throws WCMException 
	 */
	public Channels getRecycleChannels(BaseChannel parentChannel, WCMFilter filter) throws WCMException;

	/**
	 * 获取指定栏目的文档列表
	 * 
	 * @param parentChannelId 父栏目ID
	 * @return 文档列表
	 * @throws WCMException 
	 */
	public Documents getDocuments(int parentChannelId) throws WCMException;

	/**
	 * 获取指定栏目的文档列表
	 * 
	 * @param parentChannelId 父栏目ID
	 * @return 文档列表
	 * @throws WCMException 
	 */
	public Documents getDocuments(int parentChannelId, WCMFilter filter) throws WCMException;

	/**
	 * 获取指定栏目的文档列表
	 * 
	 * @param parentChannel 父栏目
	 * @return 文档列表
	 * @throws WCMException 
	 */
	public Documents getDocuments(BaseChannel parentChannel) throws WCMException;

	/**
	 * 获取指定栏目的文档列表
	 * 
	 * @param parentChannel 父栏目
	 * @return 文档列表
	 * @throws WCMException 
	 */
	public Documents getDocuments(BaseChannel parentChannel, WCMFilter filter) throws WCMException;

	/**
	 * 获取指定栏目的回收站文档列表
	 * 
	 * @param parentChannelId 父栏目ID
	 * @return 文档列表
	 * @throws WCMException 
	 */
	public Documents getRecycleDocuments(int parentChannelId) throws WCMException;

	/**
	 * 获取指定栏目的回收站文档列表
	 * 
	 * @param parentChannelId 父栏目ID
	 * @return 文档列表
	 * @throws WCMException 
	 */
	public Documents getRecycleDocuments(int parentChannelId, WCMFilter filter) throws WCMException;

	/**
	 * 获取指定栏目的回收站文档列表
	 * 
	 * @param parentChannel 父栏目
	 * @return 文档列表
	 * @throws WCMException 
	 */
	public Documents getRecycleDocuments(BaseChannel parentChannel, WCMFilter filter) throws WCMException;

	/**
	 * 通过指定IDs删除栏目
	 * 
	 * @param strIds 栏目IDs
	 * @param bRealDelete 是否真实删除 false : 移动到回收站
	 * @return 删除是否成功
	 * @throws WCMException 
	 */
	public boolean delete(String strIds, boolean bRealDelete) throws WCMException;

	/**
	 * 删除指定的栏目集合
	 * 
	 * @param channels 栏目集合
	 * @param bRealDelete 是否真实删除 false : 移动到回收站
	 * @return 删除是否成功
	 * @throws WCMException 
	 */
	public boolean delete(Channels channels, boolean bRealDelete) throws WCMException;

	/**
	 * 删除指定栏目
	 * 
	 * @param channel 栏目
	 * @param bRealDelete 是否真实删除 false : 移动到回收站
	 * @return 删除是否成功
	 * @throws WCMException 
	 */
	public boolean delete(BaseChannel channel, boolean bRealDelete) throws WCMException;

	/**
	 * 保存指定栏目
	 * 
	 * @param channel 栏目
	 * @return 保存成功的对象
	 * @throws WCMException 
	 */
	public BaseChannel save(BaseChannel channel) throws WCMException;

	/**
	 * 获取指定栏目同步的栏目列表(此栏目对当前栏目有同步作用)
	 * 
	 * @param channel 当前同步栏目
	 * @return 栏目列表
	 * @throws WCMException 
	 */
	public Channels getSynSrcChannel(Channel channel) throws WCMException;

	/**
	 * 获取指定栏目同步到的栏目列表(当前栏目同步到的所有栏目)
	 * 
	 * @param channel 当前同步栏目
	 * @return 栏目列表
	 * @throws WCMException 
	 */
	public Channels getSynToChannel(Channel channel) throws WCMException;

	/**
	 * 保存指定关联关系
	 * 
	 * @param replaceObj 关联关系对象
	 * @return 保存成功的关联关系对象
	 * @throws WCMException 
	 */
	public Replace saveReplace(Replace replaceObj) throws WCMException;

	/**
	 * 删除指定关联关系
	 * 
	 * @param replaceObj 关联关系对象
	 * @return 删除成功与否
	 * @throws WCMException 
	 */
	public boolean deleteReplace(Replace replaceObj) throws WCMException;

	/**
	 * 删除指定关联关系
	 * 
	 * @param replaceObjs 关联关系对象
	 * @return 删除成功与否
	 * @throws WCMException 
	 */
	public boolean deleteReplace(Replaces replaceObjs) throws WCMException;

	/**
	 * 获取指定栏目的关联关系列表
	 * 
	 * @param channel 指定栏目
	 * @return 对应的关联关系列表
	 * @throws WCMException 
	 */
	public Replaces getReplaces(Channel channel, WCMFilter filter) throws WCMException;

	/**
	 * 还原指定栏目（从回收站中还原）
	 * 
	 * @param channel 指定栏目
	 * @throws WCMException 
	 */
	public void restore(BaseChannel channel) throws WCMException;

	/**
	 * 还原栏目列表中的栏目（从回收站中还原）
	 * 
	 * @param channels 指定栏目集合
	 * @throws WCMException 
	 */
	public void restore(Channels channels) throws WCMException;

	/**
	 * 还原站点列表中的站点（从回收站中还原）
	 * 
	 * @param sites 指定站点集合
	 * @throws WCMException 
	 */
	public void restore(WebSites sites) throws WCMException;

	/**
	 * 将当前栏目移动到指定站点的指定位置
	 * 
	 * @param currentChannel 当前栏目
	 * @param copyToSite 目标站点
	 * @param pos 位置
	 * @throws WCMException 
	 */
	public void moveTo(Channel currentChannel, WebSite copyToSite, int pos) throws WCMException;

	/**
	 * 将当前栏目移动到指定栏目的指定位置
	 * 
	 * @param currentChannel 当前栏目
	 * @param copyToChannel 目标栏目
	 * @param pos 位置
	 * @throws WCMException 
	 */
	public void moveTo(Channel currentChannel, Channel copyToChannel, int pos) throws WCMException;

	/**
	 * 将当前站点移动到指定站点的指定位置
	 * 
	 * @param currentSite 当前站点
	 * @param copyToSite 目标站点
	 * @param pos 位置
	 * @throws WCMException 
	 */
	public void moveTo(WebSite currentSite, WebSite copyToSite, int pos) throws WCMException;

	/**
	 * 获取站点列表
	 * 
	 * @return 站点列表
	 * @throws WCMException 
	 */
	public WebSites getWebSites(WCMFilter filter) throws WCMException;

	/**
	 * 获取指定用户可见区域内的站点
	 * 
	 * @param user 指定用户
	 * @return 站点列表
	 * @throws WCMException 
	 */
	public WebSites getUserSites(User user, WCMFilter filter) throws WCMException;

	/**
	 * 获取指定站点可见区域内的用户
	 * 
	 * @param webSite 指定站点
	 * @return 用户列表
	 * @throws WCMException 
	 */
	public Users getSiteUsers(WebSite webSite, WCMFilter filter) throws WCMException;

	/**
	 * 将用户集合放入站点可见空间内
	 *
	 * @param userIds 用户IDs，多个用逗号分割
	 * @param webSite 指定站点
	 * @throws WCMException 
	 */
	public void addUsersToSite(String userIds, WebSite webSite) throws WCMException;

	/**
	 * 将站点集合放入用户可见空间内
	 * 
	 * @param webSiteIds 站点IDs，多个用逗号分割
	 * @param user 指定用户
	 * @throws WCMException 
	 */
	public void addSitesToUser(String webSiteIds, User user) throws WCMException;

	/**
	 * 将用户集合从站点可见空间内移除
	 * 
	 * @param strIds 用户IDs，多个用逗号分割
	 * @param targetSite 指定站点
	 * @throws WCMException 
	 */
	public void removeUsersFromSite(String strIds, WebSite targetSite) throws WCMException;

	/**
	 * 将站点集合从用户可见空间内移除
	 * 
	 * @param strIds 站点IDs，多个用逗号分割
	 * @param user 指定用户
	 * @throws WCMException 
	 */
	public void removeSitesFromUser(String strIds, User user) throws WCMException;

	/**
	 * 判断当前栏目是否对当前用户可见
	 * 
	 * @param user 用户
	 * @param channel 栏目
	 * @return
	 * @throws WCMException 
	 */
	public boolean isVisible(User user, BaseChannel channel) throws WCMException;

	/**
	 * 判断当前栏目下是否有所选权限
	 * 
	 * @param user 用户
	 * @param channel 栏目
	 * @param access 权限
	 * @return
	 * @throws WCMException 
	 */
	public boolean isVisible(User user, BaseChannel channel, int access) throws WCMException;

	/**
	 * 从模版文件导入栏目
	 * 
	 * @param strTemplateFile 模版文件
	 * @param strTemplatePath 模版路径
	 * @param parentChannel 指定导入栏目的父栏目
	 * @return 创建报告
	 * @throws WCMException 
	 */
	public Reports importFromFile(String strTemplateFile, String strTemplatePath, BaseChannel parentChannel) throws WCMException;

	/**
	 * 导出栏目结构
	 * 
	 * @param currentChannel 当前栏目
	 * @param bIncludePage 是否包含页面
	 * @param bIncludeIndexPage 是否包含首页、索引页
	 * @return
	 * @throws WCMException 
	 */
	public String export(BaseChannel currentChannel, boolean bIncludePage, boolean bIncludeIndexPage) throws WCMException;

	/**
	 * 导出栏目结构
	 * 
	 * @param sites 站点
	 * @param bIncludePage 是否包含页面
	 * @param bIncludeIndexPage 是否包含首页、索引页
	 * @return
	 * @throws WCMException 
	 */
	public String export(WebSites sites, boolean bIncludePage, boolean bIncludeIndexPage) throws WCMException;

	/**
	 * 导出栏目结构
	 * 
	 * @param channels 栏目
	 * @param bIncludePage 是否包含页面
	 * @param bIncludeIndexPage 是否包含首页、索引页
	 * @return
	 * @throws WCMException 
	 */
	public String export(Channels channels, boolean bIncludePage, boolean bIncludeIndexPage) throws WCMException;

	/**
	 * 导出栏目结构
	 * 
	 * @param channels 栏目IDs
	 * @param bIncludePage 是否包含页面
	 * @param bIncludeIndexPage 是否包含首页、索引页
	 * @return
	 * @throws WCMException 
	 */
	public String exportChannels(String channels, boolean bIncludePage, boolean bIncludeIndexPage) throws WCMException;

	/**
	 * 导出栏目结构
	 * 
	 * @param sites 站点IDs
	 * @param bIncludePage 是否包含页面
	 * @param bIncludeIndexPage 是否包含首页、索引页
	 * @return
	 * @throws WCMException 
	 */
	public String exportSites(String sites, boolean bIncludePage, boolean bIncludeIndexPage) throws WCMException;

	/**
	 * 获取内容级关联列表
	 * 
	 * @param site
	 * @param filter
	 * @return
	 * @throws WCMException 
	 */
	public ContentLinks getContentLinks(WebSite site, WCMFilter filter) throws WCMException;

	/**
	 * 保存内容级关联
	 * 
	 * @param contentLink
	 * @return
	 * @throws WCMException 
	 */
	public ContentLink saveContentLink(ContentLink contentLink) throws WCMException;

	/**
	 * 删除内容级关联
	 * 
	 * @param contentLink
	 * @throws WCMException 
	 */
	public void deleteContentLink(ContentLink contentLink) throws WCMException;

	/**
	 * 批量删除内容级关联
	 * 
	 * @param contentLinks
	 * @throws WCMException 
	 */
	public void deleteContentLinks(ContentLinks contentLinks) throws WCMException;

	/**
	 * 保存栏目同步关联对象
	 * 
	 * @param channelSyn
	 * @return
	 * @throws WCMException 
	 */
	public ChannelSyn saveChannelSyn(ChannelSyn channelSyn) throws WCMException;

	/**
	 * 批量保存栏目同步关联对象
	 * 
	 * @param channelSyn
	 * @param multipleChnlDocIds
	 * @return
	 * @throws WCMException 
	 */
	public ChannelSyns saveChannelSyns(ChannelSyn channelSyn, String multipleChnlDocIds) throws WCMException;

	/**
	 * 删除单个栏目同步关联
	 * 
	 * @param threadId
	 * @throws WCMException 
	 */
	public void deleteChannelSyn(int threadId) throws WCMException;

	/**
	 * 批量删除同步关联
	 * 
	 * @param multipleChnlDocIds
	 * @throws WCMException 
	 */
	public void deleteChannelSyns(String multipleChnlDocIds) throws WCMException;

	/**
	 * 获取指定栏目的同步关联
	 * 
	 * @param chnlDocId
	 * @param filter
	 * @return
	 * @throws WCMException 
	 */
	public ChannelSyns getChannelSyns(int chnlDocId, WCMFilter filter) throws WCMException;

	/**
	 * 获取回收站中的站点
	 * 
	 * @param filter (过滤不合条件的站点)
	 * @return 站点
	 * @throws WCMException 
	 */
	public WebSites getRecycleSites(WCMFilter filter) throws WCMException;

	/**
	 * 根据指定栏目ID创建栏目
	 * 
	 * @param channelId 栏目ID
	 * @throws WCMException 
	 */
	public Reports createFrom(int channelId, boolean sameLevel) throws WCMException;

	/**
	 * 根据站点创建站点
	 * 
	 * @param webSite 站点
	 * @throws WCMException 
	 */
	public Reports createFrom(WebSite webSite, boolean sameLevel) throws WCMException;

	/**
	 * 通过栏目ID创建栏目到指定的栏目下
	 * 
	 * @param channelId
	 * @param channel
	 * @throws WCMException 
	 */
	public Reports createFrom(int channelId, BaseChannel channel) throws WCMException;

	/**
	 * 通过栏目创建栏目到指定的栏目下
	 * 
	 * @param channel
	 * @param parent
	 * @throws WCMException 
	 */
	public Reports createFrom(Channel channel, BaseChannel parent) throws WCMException;

	/**
	 * 将部门集合放入站点可见空间内
	 * 
	 * @param groupIds 部门IDs，多个用逗号分割
	 * @param webSite 指定站点
	 * @throws WCMException 
	 */
	public void addGroupsToSite(String groupIds, WebSite webSite) throws WCMException;

	/**
	 * 将角色集合放入站点可见空间内
	 * 
	 * @param roleIds 角色IDs，多个用逗号分割
	 * @param webSite 站点
	 * @throws WCMException 
	 */
	public void addRolesToSite(String roleIds, WebSite webSite) throws WCMException;

	/**
	 * 将角色集合从站点可见空间内移除
	 * 
	 * @param roleIds 角色IDs，多个用逗号分割
	 * @param webSite 站点
	 * @throws WCMException 
	 */
	public void removeRolesFromSite(String roleIds, WebSite webSite) throws WCMException;

	/**
	 * 将站点集合放入部门可见空间内
	 * 
	 * @param webSiteIds 站点IDs，多个用逗号分割
	 * @param group 部门
	 * @throws WCMException 
	 */
	public void addSitesToGroup(String webSiteIds, Group group) throws WCMException;

	/**
	 * 将部门集合从站点可见空间内移除
	 * 
	 * @param groupIds 部门IDs，多个用逗号分割
	 * @param webSite 站点
	 * @throws WCMException 
	 */
	public void removeGroupsFromSite(String groupIds, WebSite webSite) throws WCMException;

	/**
	 * 将站点集合从部门可见空间内移除
	 * 
	 * @param webSiteIds 站点IDs，多个用逗号分割
	 * @param group 部门
	 * @throws WCMException 
	 */
	public void removeSitesFromGroup(String webSiteIds, Group group) throws WCMException;

	/**
	 * 获取站点可见空间内的部门
	 * 
	 * @param webSite 站点
	 * @param filter
	 */
	public Groups getSiteGroups(WebSite webSite, WCMFilter filter) throws WCMException;

	/**
	 * 获取站点可见空间内的角色
	 * 
	 * @param webSite 站点
	 * @param filter
	 */
	public Roles getSiteRoles(WebSite webSite, WCMFilter filter) throws WCMException;

	/**
	 * 新建/编辑扩展字段
	 * 
	 * @param channel 当前栏目
	 * @param extField 扩展字段对象
	 * @param bToChilds 递归到子类
	 * @throws WCMException
	 */
	public ContentExtField saveExtField(BaseChannel channel, ContentExtField extField, boolean bToChilds) throws WCMException;

	/**
	 * 删除指定栏目内的扩展字段
	 * 
	 * @param channel
	 * @param strIds
	 * @param bToChilds 递归到子类
	 * @throws WCMException
	 */
	public void deleteExtFields(BaseChannel channel, String strIds, boolean bToChilds) throws WCMException;

	/**
	 * 删除指定栏目内的扩展字段
	 * 
	 * @param channel
	 * @param extField
	 * @param bToChilds
	 * @throws WCMException 
	 */
	public void deleteExtFiled(BaseChannel channel, ContentExtField extField, boolean bToChilds) throws WCMException;

	/**
	 * 获取指定栏目内的扩展字段列表
	 * 
	 * @param channel
	 * @param filter
	 * @return
	 * @throws WCMException 
	 */
	public ContentExtFields getExtFields(BaseChannel channel, WCMFilter filter) throws WCMException;

	/**
	 * 设置指定ID站点的成员
	 * 
	 * @param siteId 站点ID
	 * @param objectType 对象类型
	 * @param members 成员IDs
	 * @throws WCMException 
	 */
	public void setSiteMembers(int siteId, int objectType, String members) throws WCMException;

	/**
	 * 设置指定站点的成员
	 * 
	 * @param webSite 站点
	 * @param objectType 对象类型
	 * @param members 成员IDs
	 * @throws WCMException 
	 */
	public void setSiteMembers(WebSite webSite, int objectType, String members) throws WCMException;

	/**
	 * 清空指定栏目的回收站内容
	 * 
	 * @param parentChannelId
	 * @throws WCMException 
	 */
	public void emptyRecycleBin(int parentChannelId) throws WCMException;

	/**
	 * 还原回收站内容
	 * 
	 * @param parentChannelId
	 * @throws WCMException 
	 */
	public void restoreAllInRecycleBin(int parentChannelId) throws WCMException;
}
