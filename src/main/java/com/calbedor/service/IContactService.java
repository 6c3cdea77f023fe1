package com.calbedor.service;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.address.Contact;
import com.calbedor.components.common.address.ContactGrp;
import com.calbedor.components.common.address.ContactGrps;
import com.calbedor.components.common.address.Contacts;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 通讯录系统对外远程服务接口
 * 
 *
 */
public interface IContactService {
	/**
	 * 根据系统用户的ID添加到联系人
	 * 
	 * @param userId 系统用户ID
	 * @return 待添加的联系人
	 * @throws WCMException
	 */
	public Contact addContactFromSystemUser(int userId) throws WCMException;

	/**
	 * 根据系统用户对象添加到联系人
	 * 
	 * @param user 待添加的系统用户对象
	 * @return 待添加的联系人对象
	 * @throws WCMException
	 */
	public Contact addContactFromSystemUser(User user) throws WCMException;

	/**
	 * 添加联系人到指定群组
	 * 
	 * @param contactIds 联系人ID列表，多个联系人ID使用逗号分隔
	 * @param contactGroupId 指定群组ID
	 * 
	 * @throws WCMException
	 */
	public void addContact(String contactIds, int contactGroupId) throws WCMException;

	/**
	 * 添加联系人到指定群组
	 * 
	 * @param contactId 待添加联系人ID
	 * @param contactGroupId 指定群组ID
	 * @return 新添加的联系人对象
	 * @throws WCMException
	 */
	public Contact addContact(int contactId, int contactGroupId) throws WCMException;

	/**
	 * 添加联系人到指定群组
	 * 
	 * @param contact 待添加联系人对象
	 * @param contactGroup 指定群组
	 * @return 新添加的联系人对象
	 * @throws WCMException
	 */
	public Contact addContact(Contact contact, ContactGrp contactGroup) throws WCMException;

	/**
	 * 保存联系人到通讯录
	 * 
	 * @param contact 待保存的联系人对象
	 * @return 新添加的联系人对象
	 * @throws WCMException
	 */
	public Contact saveContact(Contact contact) throws WCMException;

	/**
	 * 从通讯录中删除联系人
	 * 
	 * @param contactIds 待删除的联系人ID列表，多个联系人ID使用逗号分隔
	 * @throws WCMException
	 */
	public void deleteContacts(String contactIds) throws WCMException;

	/**
	 * 从通讯录中删除联系人
	 * 
	 * @param contacts 待删除的联系人集合
	 * @throws WCMException
	 */
	public void deleteContacts(Contacts contacts) throws WCMException;

	/**
	 * 从通讯录中删除联系人
	 * 
	 * @param contactId 待删除联系人的ID
	 * @throws WCMException
	 */
	public void deleteContact(int contactId) throws WCMException;

	/**
	 * 从通讯录中删除联系人
	 * 
	 * @param contact 待删除的联系人对象
	 * @throws WCMException
	 */
	public void deleteContact(Contact contact) throws WCMException;

	/**
	 * 保存联系人群组
	 * 
	 * @param contactGroup 待保存的联系人群组对象
	 * @return 保存成功的联系人群组对象
	 * @throws WCMException
	 */
	public ContactGrp saveContactGroup(ContactGrp contactGroup) throws WCMException;

	/**
	 * 删除多个联系人群组
	 * 
	 * @param contactGroupIds 待删除的联系人群组ID列表，多个用逗号分隔
	 * @throws WCMException
	 */
	public void deleteContactGroups(String contactGroupIds) throws WCMException;

	/**
	 * 删除多个联系人群组
	 * 
	 * @param contactGroups 待删除的联系人群组集合
	 * @throws WCMException
	 */
	public void deleteContactGroups(ContactGrps contactGroups) throws WCMException;

	/**
	 * 删除一个联系人群组
	 * 
	 * @param contactGroupId 待删除的联系人群组ID
	 * @throws WCMException
	 */
	public void deleteContactGroup(int contactGroupId) throws WCMException;

	/**
	 * 删除一个联系人群组
	 * 
	 * @param contactGroup 待删除的联系人群组对象
	 * @throws WCMException
	 */
	public void deleteContactGroup(ContactGrp contactGroup) throws WCMException;

	/**
	 * 获取指定联系人对象所在的群组集合
	 * 
	 * @param contact 指定联系人对象
	 * @return 指定联系人对象所在的群组集合
	 * @throws WCMException
	 */
	public ContactGrps getGroups(Contact contact) throws WCMException;

	/**
	 * 获取所有联系人群组
	 * 
	 * @param filter 过滤联系人的条件
	 * @return 所有联系人群组
	 * @throws WCMException
	 */
	public ContactGrps getContactGroups(WCMFilter filter) throws WCMException;

	/**
	 * 根据指定过滤条件获取人员集合
	 * 
	 * @param filter 过滤条件
	 * @param contactGroup 群组
	 * @return 联系人列表
	 * @throws WCMException
	 */
	public Contacts getContacts(WCMFilter filter, ContactGrp contactGroup) throws WCMException;

	/**
	 * 根据指定过滤条件获取人员集合
	 * 
	 * @param filter 过滤条件
	 * @return 联系人列表
	 * @throws WCMException
	 */
	public Contacts getContacts(WCMFilter filter) throws WCMException;

	/**
	 * 将指定联系人从某个群组中删除（保留在通讯录）
	 * 
	 * @param contactId 待移除联系人ID
	 * @param contactGroupId 群组ID
	 * @throws WCMException
	 */
	public void removeContact(int contactId, int contactGroupId) throws WCMException;

	/**
	 * 将多个联系人从某个群组中删除（保留在通讯录）
	 * 
	 * @param contactIds 待移除联系人ID列表，多个使用逗号分隔
	 * @param contactGroupId 群组ID
	 * @throws WCMException
	 */
	public void removeContacts(String contactIds, int contactGroupId) throws WCMException;

	/**
	 * 将指定联系人从某个群组中删除（保留在通讯录）
	 * 
	 * @param contact 待移除联系人对象
	 * @param contactGroup 群组
	 * @throws WCMException
	 */
	public void removeContact(Contact contact, ContactGrp contactGroup) throws WCMException;

	/**
	 * 将指定联系人从一个群组移动到另一个群组中
	 * 
	 * @param contactId 待移动联系人ID
	 * @param fromContactGroupId 原群组ID
	 * @param toContactGroupId 目标群组ID
	 * @throws WCMException
	 */
	public void changeGroup(int contactId, int fromContactGroupId, int toContactGroupId) throws WCMException;

	/**
	 * 将指定联系人从一个群组移动到另一个群组中
	 * 
	 * @param contact 待移动联系人
	 * @param fromContactGroup 原群组
	 * @param toContactGroup 目标群组
	 * @throws WCMException
	 */
	public void changeGroup(Contact contact, ContactGrp fromContactGroup, ContactGrp toContactGroup) throws WCMException;
}
