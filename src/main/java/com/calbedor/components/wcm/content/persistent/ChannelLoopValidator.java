/*
 * Detects loops in a channel's parent chain. validEditModeChannel acts only on a pending PARENTID
 * change: it rejects a channel set as its own parent or a parent that does not exist, records the
 * channel's key, then walks the ancestors. validHasExistsChannel follows getParent upward, checks
 * each key against those already recorded, and throws on a repeat. Keys are kept in an instance
 * list that is never cleared, so each call on the same validator also sees the keys from earlier
 * calls.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

public class ChannelLoopValidator
{

	/**
	 * Holds the keys already visited; the keys come from getKey and are compared with indexOf,
	 * which uses equals.
	 */
	private List idList = new ArrayList();

	/**
	 * 判断当前频道是否形成无限循环
	 * <p> 例如： A 的爸爸是 B , B 的爸爸又是 A,会导致父子关系循环
	 * @param channel
	 * @throws WCMException
	 *             如果父子关系存在循环，则抛出异常：频道的父频道是该频道的子频道!
	 */
	public void validHasExistsChannel(Channel channel) throws WCMException
	{
		Channel parentChannel = channel.getParent();
		if (parentChannel == null)//站点不会形成死循环
			return;

		//如果被检测的频道存在于其父频道关系中，则提示父子关系存在回路
		if (this.idList.indexOf(channel.getKey()) >= 0)
		{
			throw new WCMException(1104,
					I18NMessage.get(ChannelLoopValidator.class, "ChannelLoopValidator.label1",
							"\u9891\u9053\u7684\u7236\u9891\u9053\u662f\u8be5\u9891\u9053\u7684\u5b50\u9891\u9053!"));
		}

		// 将当前频道存储到idList中，供父频道检测时使用
		this.idList.add(channel.getKey());
		// Recurses once per ancestor, so the recursion depth grows with the length of the parent
		// chain.
		validHasExistsChannel(parentChannel);
	}

	/**
	 * 在编辑模式时验证频道之间的Loop情况（记得在insert和update之前都检查一下）。
	 * @param channel
	 * @throws WCMException
	 *             如果父频道指定不存在，则抛出异常：父频道不存在 如果父子关系存在循环，则抛出异常：频道的父频道是该频道的子频道！
	 */
	public void validEditModeChannel(Channel channel) throws WCMException
	{
		if (!channel.isChangeProperty("PARENTID")) // 没有对父频道属性进行修改
			return;

		int parentId = channel.getNewPropertyAsInt("PARENTID", 0);

		// Choosing the channel itself as its parent is rejected before any lookup.
		if (parentId == channel.getId())
		{
			throw new WCMException(10, I18NMessage.get(
					ChannelLoopValidator.class, "ChannelLoopValidator.label2", "\u7236\u5b50\u5173\u7cfb\u5b58\u5728\u56de\u8def!"));
		}
		// A parent ID of 0 places the channel at the top level, so there is no chain to walk.
		if (parentId == 0) //移动到站点下不会构成无限循环
		{
			return;
		}
		Channel parentChannel = Channel.findById(parentId);
		if (parentChannel == null) // 无效的父频道
		{
			throw new WCMException(10, I18NMessage.get(
					ChannelLoopValidator.class, "ChannelLoopValidator.label3", "\u7236\u9891\u9053\u4e0d\u5b58\u5728"));
		}

		// The edited channel's key is recorded before the walk starts from its new parent, so
		// meeting that key again among the ancestors reports a loop.
		this.idList.add(channel.getKey());
		//验证当前父频道
		validHasExistsChannel(parentChannel);
	}
}
