/*
 * Adds channel-derived entries to the property map built when a channel-document link is turned
 * into JSON. registerClassNames declares ChnlDoc as the handled class, and
 * transformSpecialPropertyMap runs two enrichers in turn. Each enricher is gated by its own
 * special-JSON switch for the current request and ignores objects that are not ChnlDoc. If one
 * fails, it logs and sends a warning instead of throwing, so the other enricher still runs.
 */
package com.calbedor.gov.editorcenter.document.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.editorcenter.document.DocumentConstants;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.Map;

import org.apache.log4j.Logger;

public class SpecialJSONPropertyForChnlDoc implements ISpecialJSONPropertyParser
{
	private static Logger logger = Logger.getLogger(SpecialJSONPropertyForChnlDoc.class);
	

	@Override
	public void transformSpecialPropertyMap(BaseObj _obj, Map<String, Object> _hProperties)
    {
		// The two steps write overlapping data under different keys (channel navigation and name),
		// so either can be switched on without the other.
		dowithOtherPublish(_obj,_hProperties);
		dowithPushingsAndDistributions(_obj,_hProperties);
    } 
	
	private void dowithPushingsAndDistributions(BaseObj obj, Map<String, Object> properties){
		// The switch key here is a literal string, while dowithOtherPublish takes its key from
		// DocumentConstants.
		if(!isSpecialJsonOpen("PUSHINGS_AND_DISTRIBUTIONS")){
			return;
		}
		try {
			if(obj instanceof ChnlDoc){
				ChnlDoc oChnlDoc = (ChnlDoc)obj;
				Channel oChannel = oChnlDoc.getChannel();
				String docStatusDesc = "";
				String chnlNav = oChannel.queryChnlNav();
				String chnlName = oChannel.getName();
				// The status description depends on both the link's status id and the media type
				// of the channel's site, so one status id can read differently per media type.
				docStatusDesc = DocumentConstants.DocStatusEnum.valueToDesc(oChnlDoc.getStatusId(),oChannel.getSite().getMediaType());
				// All three puts come after every lookup, so a failure in the lookups leaves none
				// of these keys in the map.
				properties.put("CHNLNAME",chnlName);
				properties.put("CHNLNAV", chnlNav);
				properties.put("DOCSTATUSDESC",docStatusDesc);
			}
		} catch (Exception e) {
			// Any exception from the channel, site or status lookups ends up here. It is logged
			// and reported as a warning tagged with the link's id, and the map is left without the
			// three keys.
			logger.error("处理报送情况失败！",e);
			SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "处理报送情况失败,chnldoc[ID="+obj.getId()+"]", e);
		}
	}

	private void dowithOtherPublish(BaseObj _obj, Map<String, Object> _hProperties) {
		if(!isSpecialJsonOpen(DocumentConstants.FieldName.OTHERPUBLISH)){
			return;
		}
		try {
			if(_obj instanceof ChnlDoc){
				Channel oChannel = ((ChnlDoc) _obj).getChannel();
				int mediaType = oChannel.getSite().getMediaType();
				String sitename = oChannel.getSite().getName();
				String chnlDesc = oChannel.queryChnlNav();
				String chnlName = oChannel.getName();
				// The media type goes in as a boxed int, not a string, so JSON consumers see a
				// number.
				_hProperties.put(DocumentConstants.FieldName.OTHERPUBLISH_MEDIATYPE, mediaType);
				_hProperties.put(DocumentConstants.FieldName.OTHERPUBLISH_CHNLDESC, chnlDesc);
				_hProperties.put(DocumentConstants.FieldName.OTHERPUBLISH_CHNLNAME, chnlName);
				// The deleted flag is set to the ENABLE value for every ChnlDoc handled, without
				// reading any stored state.
				_hProperties.put(DocumentConstants.FieldName.OTHERPUBLISH_DELETED, DocumentConstants.OtherPublish.ENABLE.value);
				_hProperties.put(DocumentConstants.FieldName.OTHERPUBLISH_SITENAME, sitename);
			}
		} catch (Exception e) {
			logger.error("处理渠道类型失败！",e);
			SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "处理渠道类型失败,chnldoc[ID="+_obj.getId()+"]", e);
		}
	}
	
	private boolean isSpecialJsonOpen(String _sKey)
    {
        // The value fetched for the key is cast to String and compared ignoring case, so "true" or
        // "TRUE" opens the switch. A null or any other string keeps it closed.
        return Boolean.TRUE.toString().equalsIgnoreCase((String)WCMJSONHelper.getJSONSpecial(_sKey));
    }

    @Override
	public String[] registerClassNames()
	{
		// Only objects of exactly this class name are routed to this parser.
		return new String[] { ChnlDoc.class.getName() };
	}
}
