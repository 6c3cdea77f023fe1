/*
 * Enriches the property map built when an operation-log object is turned into JSON, adding up to
 * three derived values. Each value has its own switch in the JSON special settings and is skipped
 * when that switch is off. Every value that is switched on ends up in the map, falling back to an
 * empty string when the lookup fails, and the failure is logged.
 */
package com.calbedor.gov.common.log.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.log.Log;
import com.calbedor.infra.support.log.OperType;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @Description: 针对操作日志转json做处理
 */
public class SpecialJSONPropertyForLog implements ISpecialJSONPropertyParser {
    private static Logger logger = Logger.getLogger(SpecialJSONPropertyForLog.class);

    @Override
    public void transformSpecialPropertyMap(BaseObj _obj, Map<String, Object> _hProperties) {
        // The three steps write separate keys and read nothing from the map, so their order does
        // not affect the result.
        dowithLogUserGroup(_obj, _hProperties);
        dowithOprrTypeDesc(_obj, _hProperties);
        dowithObjName(_obj, _hProperties);
    }

    /**
     * A feature is on only when its JSON special setting equals "true" in any case; a missing
     * setting leaves it off.
     */
    private boolean isSpecialJsonOpen(String _sKey) {
        return Boolean.TRUE.toString().equalsIgnoreCase((String) WCMJSONHelper.getJSONSpecial(_sKey));
    }

    public void dowithLogUserGroup(BaseObj _obj, Map<String, Object> _hProperties) {
        if (!isSpecialJsonOpen("LOGUSERGROUP")) {
            return;
        }
        try {
            // A failed cast, a failed user lookup or a null result all land in the catch, so the
            // key is still written as "".
            Log log = (Log) _obj;
            // 204: 用户对象类型
            if (log.getObjType() == User.OBJ_TYPE) {
                User user = User.findById(log.getObjId());
                _hProperties.put("LOGUSERGROUP", user.getGroupNames());
            } else {
                _hProperties.put("LOGUSERGROUP", "");
            }
        } catch (Exception e) {
            _hProperties.put("LOGUSERGROUP", "");
            logger.error("获取部门失败！", e);
        }
    }
    public void dowithOprrTypeDesc(BaseObj _obj, Map<String, Object> _hProperties) {
        if (!isSpecialJsonOpen("OPERTYPEDESC")) {
            return;
        }
        try {
            Log log = (Log) _obj;
            // The log's operation type id is looked up as an OperType, and its description becomes
            // the value.
            _hProperties.put("OPERTYPEDESC", OperType.findById(log.getOpType()).getDesc());
        } catch (Exception e) {
            _hProperties.put("OPERTYPEDESC", "");
            logger.error("获取操作类型失败！", e);
        }
    }
    public void dowithObjName(BaseObj _obj, Map<String, Object> _hProperties) {
        if (!isSpecialJsonOpen("OBJNAME")) {
            return;
        }
        try {
            Log log = (Log) _obj;
            // The value depends only on the log's object type, not on the specific object id.
            _hProperties.put("OBJNAME", WCMTypes.getObjName(log.getObjType(), true));
        } catch (Exception e) {
            _hProperties.put("OBJNAME", "");
            logger.error("获取所属系统失败！", e);
        }
    }

    @Override
    public String[] registerClassNames() {
        // Log is the only class named here, which is why every method casts _obj to Log.
        return new String[]{Log.class.getName()};
    }
}
