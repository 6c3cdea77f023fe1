/*
 * Converts channel synchronization objects and lists to XML. The source and target channel ids
 * become Name and Id attributes on their elements. All other properties go through the base
 * conversion unchanged.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;

/**
 * 将栏目同步对象的栏目属性转换成XML
 */
public class ChannelSynToXML extends BaseWCMObjectToXML {

	public ChannelSynToXML() {}

	/**
	 * Both ids share one branch in getSpecialProperty, so they convert identically.
	 */
	private static final int SRC_CHANNEL = 1;
	private static final int TO_CHANNEL = 2;

	protected String[][] getSpecialElementAttributes(MethodContext mthctx, BaseObj baseobj)
	{
		return null;
	}

	protected String[][] getSpecialProperty(MethodContext mthctx, BaseObj baseobj, int propertyid, Object propertyVal)
			throws ConvertException {
		switch(propertyid) {
		case SRC_CHANNEL:
		case TO_CHANNEL:
			try {
				// A null lookup result shows a localized unknown label while Id keeps the raw
				// value. Two rows make the base class write them as attributes with no element
				// text.
				Channel oSrcChnl = Channel.findById(((Number)propertyVal).intValue());
				
				return new String[][] {
					{"Name", oSrcChnl == null ? I18NMessage.get(ChannelSynToXML.class, "ChannelSynToXML.label1", "未知") : oSrcChnl.getDispDesc()},
					{"Id", propertyVal.toString()}
				};
			} catch(WCMException e)	{
				// A lookup error aborts the whole conversion with code 1103 rather than falling
				// back to the plain value.
				throw new ConvertException(1103, I18NMessage.get(ChannelSynToXML.class, "ChannelSynToXML.label2", "转换Channel属性发生异常！"));
			}
		}
		// Ids other than the two channel ids return null, leaving the plain value.
		return null;
	}

	protected String[][] getSpecialRootAttributes(MethodContext mthctx, BaseObjs baseobjs) {
		return null;
	}

	protected String[][] getSpecialRootAttributes(MethodContext mthctx, BaseObj baseobj) {
		return null;
	}

	/**
	 * Called lazily by the base class on its first lookup; names are matched ignoring case.
	 */
	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("SrcChannel", SRC_CHANNEL);
		registerHostSpecialProperty("ToChannel", TO_CHANNEL);
	}
	
	public String[] registerTargetClassName() {
		return new String[]{ChannelSyn.class.getName(), ChannelSyns.class.getName()};
	}

}
