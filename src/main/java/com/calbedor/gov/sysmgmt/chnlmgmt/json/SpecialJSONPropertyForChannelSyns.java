/*
 * Adds derived fields to the JSON property map of ChannelSyn objects, but only when the
 * CHANNELSYNS special flag is on. registerClassNames binds the parser to ChannelSyn, and
 * transformSpecialPropertyMap passes each object to dowithChannelSyns. That method copies the
 * source and target channel IDs, adds their channel descriptions, and extracts the transmit type
 * from ATTRIBUTE.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.editorcenter.document.json.SpecialJSONPropertyForChnlDoc;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.Map;

import org.apache.log4j.Logger;

public class SpecialJSONPropertyForChannelSyns implements ISpecialJSONPropertyParser{
	private static Logger logger = Logger.getLogger(SpecialJSONPropertyForChnlDoc.class);
	@Override
	public void transformSpecialPropertyMap(BaseObj obj, Map<String, Object> hProperties) {
		dowithChannelSyns(obj,hProperties);
	}
	
	private boolean isSpecialJsonOpen(String sKey) {
		// True only when the special value for the key is the string true in any letter case; a
		// missing value gives false.
		return Boolean.TRUE.toString().equalsIgnoreCase((String) WCMJSONHelper.getJSONSpecial(sKey));
	}
	
	@Override
	public String[] registerClassNames() {
		return new String[] { ChannelSyn.class.getName() };
	}
	
	
	private void dowithChannelSyns(BaseObj obj, Map<String, Object> hProperties) {
		if (!isSpecialJsonOpen("CHANNELSYNS"))
			return;
		String srcChannel = String.valueOf(obj.getProperty("SRCCHANNEL"));
		String toChannel = String.valueOf(obj.getProperty("TOCHANNEL"));
		hProperties.put("SRCCHANNELID", srcChannel);
		hProperties.put("TOCHANNELID", toChannel);
		// A WCMException from either lookup is logged and raised as a system warning without
		// rethrowing, so TRANSMITTYPE is still set; if the source lookup throws, the target name
		// is not added.
		try {
			hProperties.put("SRCCHANNELNAME", Channel.findById(Integer.parseInt(srcChannel)).getDesc());
			hProperties.put("TOCHANNELNAME", Channel.findById(Integer.parseInt(toChannel)).getDesc());
		}catch (WCMException e) {
			logger.error("获取源栏目名称失败！",e);
			SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					SystemWarn.RESPONSE.oper,
					SystemWarn.RESPONSE.type,
					"获取源栏目名称失败,栏目分发聚合对象[ID="+obj.getId()+"]",
					e);
		}
		String transmitType = String.valueOf(obj.getProperty("ATTRIBUTE"));
		// Keeps the segment after the first equals sign; for example, an ATTRIBUTE of a=2 stores
		// 2.
		String[] transmitTypeValue =  transmitType.split("=");
		hProperties.put("TRANSMITTYPE", transmitTypeValue[1]);
	}
}
