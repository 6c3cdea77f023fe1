/*
 * When the request's switch is on, adds the title of the related document to the JSON property map
 * of a Relation. The title is fetched by the relation's related-document id. Failures are logged
 * and reported as warnings, and the key is then left unset.
 */
package com.calbedor.gov.editorcenter.document.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Relation;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.editorcenter.document.DocumentConstants;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.Map;

import org.apache.log4j.Logger;

public class SpecialJSONPropertyForRelation implements ISpecialJSONPropertyParser{
	private static Logger logger = Logger.getLogger(SpecialJSONPropertyForRelation.class);
	
	@Override
	public void transformSpecialPropertyMap(BaseObj _obj, Map<String, Object> _hProperties)
    {
		dowithRelDocTitle(_obj,_hProperties);
    }

	private void dowithRelDocTitle(BaseObj _obj, Map<String, Object> _hProperties) {
		// The title is added only when the request's special-JSON switch for it is "true".
		if(!Boolean.TRUE.toString().equalsIgnoreCase((String)WCMJSONHelper.getJSONSpecial(DocumentConstants.FieldName.DOCRELNEWS_RELDOCTITLE))){
			return;
		}
		try {
			Relation relation = null;
			if(_obj instanceof Relation){
				relation = (Relation)_obj;
				// The related document is loaded by id on every call. If the lookup or getTitle
				// throws, for example because the document cannot be found, control goes to the
				// catch below.
				String relDocTile = Document.findById(relation.getRelDocId()).getTitle();
				_hProperties.put(DocumentConstants.FieldName.DOCRELNEWS_RELDOCTITLE, relDocTile);
			}
		} catch (Exception e) {
			// The warning is filed under the system-management module, with the relation's id in
			// the message. Nothing is rethrown, so JSON conversion carries on without the title.
			logger.error("处理相关新闻失败！",e);
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "处理相关新闻失败, 相关新闻ID="+_obj.getId(), e);
		}
	}

	@Override
	public String[] registerClassNames()
	{
		// Registers the parser for Relation objects only.
		return new String[] { Relation.class.getName() };
	}
}
