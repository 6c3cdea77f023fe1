package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.List;

/**
 * 子栏目的管理（缓存）：站点或栏目的子栏目列表、个数、位置
 */
public interface IChildrenMgr extends ICacheMgr {
	/**
	 * Takes one type here; the overload below takes several types.
	 */
	public List<Channel> listChildren(User _currUser, BaseChannel _parent, int _nType) throws WCMException;

	public List<Channel> listChildren(User _currUser, BaseChannel _parent, int[] _pTypes) throws WCMException;

	public int getChildrenSize(User _currUser, BaseChannel _parent) throws WCMException;

	/**
	 * _nIndex is a position in the parent's list of children.
	 */
	public Channel getChildAt(BaseChannel _parent, int _nIndex) throws WCMException;

	/**
	 * Position of the channel among its parent's children.
	 */
	public int getSiblingIndex(BaseChannel _channel) throws WCMException;

	/**
	 * 重新载入栏目（或站点）的子栏目缓存
	 */
	public void reloadChildren(BaseChannel _parent) throws WCMException;
}
