/*
 * Declares three bridge calls that publish a WXMessage, preview it to a recipient, or preview a
 * channel's material by id, each returning an ApiResult.
 */
package com.calbedor.gov.editorcenter.weixin;

import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessage;

public interface IWechatBridge {
	
	public ApiResult publish(WXMessage msg) throws Exception;
	
	public ApiResult preview(WXMessage msg, String to) throws Exception;
	
	public ApiResult previewSucai(Channel channel, int sucaiId, String to) throws Exception;
	
}
