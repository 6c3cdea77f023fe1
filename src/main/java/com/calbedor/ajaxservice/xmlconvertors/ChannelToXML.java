package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMRightTypes;

import org.apache.log4j.Logger;

/**
 * 栏目转XML时的辅助：按栏目的类型过滤操作者在栏目上的权限值
 */
public class ChannelToXML
{
	private static Logger s_logger = Logger.getLogger(ChannelToXML.class);

	/**
	 * 过滤栏目上不可操作的权限：链接型栏目只是指向一个地址，没有子栏目、预览、发布、回收站和扩展字段，
	 * 其上的这些权限（WCMRightTypes.NOT_OPER_CHNL）被去掉；其他类型的栏目权限值不变
	 * @param _oRightValue 操作者在栏目上的权限值（就地修改）
	 * @param _oChannel 栏目
	 */
	public static void doFilterRight(RightValue _oRightValue, Channel _oChannel)
	{
		// Null arguments are ignored rather than rejected.
		if (_oRightValue == null || _oChannel == null)
			return;

		// Only link channels lose rights; any other type returns with the value untouched.
		if (_oChannel.getType() != Channel.TYPE_LINK)
			return;

		int[] pNotOperRights = WCMRightTypes.NOT_OPER_CHNL;
		for (int i = 0; i < pNotOperRights.length; i++)
		{
			// Clears each listed bit and leaves the others alone, so applying the filter twice
			// gives the same result.
			_oRightValue.setBit(pNotOperRights[i], false);
		}
		if (s_logger.isDebugEnabled())
			s_logger.debug("Rights of link channel[" + _oChannel.getId() + "] filtered to " + _oRightValue);
	}
}
