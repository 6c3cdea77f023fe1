/*
 * Adds a derived property to the JSON output of MetaDataLog objects. When the operUserTrueName
 * special switch is on, the log's operating user name is looked up as a User and that user's true
 * name goes into the outgoing property map. registerClassNames binds this parser to MetaDataLog,
 * and transformSpecialPropertyMap is the entry point that delegates to the lookup.
 */
package com.calbedor.gov.common.log.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.common.log.MetaDataLog;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 关于日志的json处理
 */
public class SpecialJSONPropertyForMetaDataLog implements ISpecialJSONPropertyParser {
    public static final Logger logger = Logger.getLogger(SpecialJSONPropertyForMetaDataLog.class);
    @Override
    public void transformSpecialPropertyMap(BaseObj _obj, Map<String, Object> _hProperties) {
        doWithOperUserTruename(_obj,_hProperties);
    }

    private boolean isSpecialJsonOpen(String _sKey) {
        // A missing (null) setting counts as off, and only the string "true" in any letter case
        // turns the switch on.
        return Boolean.TRUE.toString().equalsIgnoreCase((String) WCMJSONHelper.getJSONSpecial(_sKey));
    }

    /**
     * 显示真实姓名
     */
    public void doWithOperUserTruename(BaseObj _obj, Map<String, Object> _hProperties) {
        if (!isSpecialJsonOpen("operUserTrueName")) {
            return;
        }
        // The cast relies on registerClassNames, which limits this parser to MetaDataLog, and the
        // user is found by login name.
        User user = User.findByName(((MetaDataLog) _obj).getOperUser());
        _hProperties.put("operUserTrueName", user.getTrueName());
    }

    @Override
    public String[] registerClassNames() {
        return new String[] { MetaDataLog.class.getName() };
    }
}
