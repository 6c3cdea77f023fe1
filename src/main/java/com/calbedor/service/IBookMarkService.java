package com.calbedor.service;

import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.common.bookmark.BookMark;
import com.calbedor.components.common.bookmark.BookMarks;
import com.calbedor.components.common.bookmark.MarkKind;
import com.calbedor.components.common.bookmark.MarkKinds;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;

/**
 * 书签处理服务类
 * 
 *
 */
public interface IBookMarkService {
	/**
	 * 保存书签
	 * 
	 * @param bookMark 书签
	 */
	BookMark save(BookMark bookMark) throws WCMException;

	/**
	 * 删除书签
	 * 
	 * @param bookMarkId 要删除的书签Id
	 */
	boolean deleteBookMark(int bookMarkId) throws WCMException;

	/**
	 * 删除书签
	 * 
	 * @param ids 要删除的书签Id，用逗号分隔
	 */
	boolean deleteBookMark(String ids) throws WCMException;

	/**
	 * 删除书签类别
	 * 
	 * @param mrkKindId 要删除的书签类别Id
	 */
	boolean deleteMarkKind(int mrkKindId) throws WCMException;

	/**
	 * 删除书签类别（多个）
	 * 
	 * @param ids 要删除的书签类别Id，用逗号分隔
	 */
	boolean deleteMarkKind(String ids) throws WCMException;

	/**
	 * 根据书签类别获取书签列表
	 * 
	 * @param markKindId 书签类别Id
	 */
	BookMarks getBookMarks(int markKindId, WCMFilter filter) throws WCMException;

	/**
	 * 根据书签类别获取书签列表
	 */
	BookMarks getBookMarks(WCMFilter filter) throws WCMException;

	/**
	 * 根据书签类别获取书签列表
	 */
	BookMarks getBookMarks(int markKindId) throws WCMException;

	/**
	 * 获取指定书签类别的子类别
	 * 
	 * @param parentId 父书签类别Id
	 *
	 */
	MarkKinds getChildren(int parentId, WCMFilter filter) throws WCMException;

	/**
	 * 获取用户共享的以及共享给用户的书签
	 * 
	 * @param sourceUser 用户源
	 * @param filter
	 */
	BookMarks getSharedBookMarks(User sourceUser, WCMFilter filter) throws WCMException;

	/**
	 * 获取用户共享的以及共享给用户的书签类别
	 * 
	 * @param sourceUser 用户源
	 * @param filter
	 */
	MarkKinds getSharedMarkKinds(User sourceUser, WCMFilter filter) throws WCMException;

	/**
	 * 保存书签类别
	 * 
	 * @param markKind 书签类别
	 */
	MarkKind save(MarkKind markKind) throws WCMException;

	/**
	 * 获取书签类别或书签共享的用户
	 * 
	 * @param bookMarkId 书签类别或书签ID
	 * @param objectType 对象类型 BookMark/MarkKind
	 */
	public Users getSharedUsers(int bookMarkId, int objectType) throws WCMException;

	/**
	 * 获取书签类别或书签共享的部门
	 * 
	 * @param bookMarkId 书签类别或书签ID
	 * @param objectType 对象类型 BookMark/MarkKind
	 *
	 */
	public Groups getSharedGroups(int bookMarkId, int objectType) throws WCMException;

	/**
	 * 共享给指定用户或部门
	 * 
	 * @param markKindId 书签类别
	 * @param userIds 用户 (多个用逗号分割)
	 * @param shareType 共享类型
	 * @param groupIds 部门或用户组
	 */
	public void shareTo(int markKindId, String userIds, int shareType, String groupIds) throws WCMException;

	/**
	 * 将书签移动到另一类型下
	 * 
	 * @param bookMarkId
	 * @param parentId
	 */
	public void moveBookMark(int bookMarkId, int parentId) throws WCMException;

	/**
	 * 批量书签移动到另一类型下
	 * 
	 * @param bookMarkIds
	 * @param parentId
	 */
	public void moveBookMark(String bookMarkIds, int parentId) throws WCMException;

	/**
	 * 批量书签移动到另一类型下
	 * 
	 * @param bookMarkId
	 * @param parentId
	 * @return 移动报告结果
	 * @throws WCMException
	 */
	public Reports moveBookMarks(String bookMarkId, int parentId) throws WCMException;

	/**
	 * 将书签类别移动到另一类型下
	 * 
	 * @param markKindId
	 * @param parentId
	 */
	public void moveMarkKind(int markKindId, int parentId) throws WCMException;

	/**
	 * 批量将书签类别移动到另一类型下
	 * 
	 * @param markKindIds
	 * @param parentId
	 */
	public void moveMarkKind(String markKindIds, int parentId) throws WCMException;

	/**
	 * 取消书签（书签类别）共享
	 * 
	 * @param bookMkId 书签ID
	 * @param userIds 用户，多个逗号分割
	 */
	public void cancelShares(int bookMkId, String userIds) throws WCMException;
}
