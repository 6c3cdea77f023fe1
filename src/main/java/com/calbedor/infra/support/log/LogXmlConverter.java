/*
 * Turns a log record into a dom4j element for export. The base converter emits the nine fields
 * listed in VALUEABLE_FIELDS. Each tag is then renamed to a localized label, and coded values (log
 * type, operation type, result) are replaced by readable descriptions. getChildElement adds the
 * logs whose TopId equals this log's id as one nested element, and returns null when there are
 * none. Both overridden methods first reject anything that is not a Log.
 */
package com.calbedor.infra.support.log;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;

import org.dom4j.Element;

/**
 * 日志对象转换成XML对象 功能：日志导出
 */
public final class LogXmlConverter extends BaseObjToXmlConverter
{

    /**
     * Nested logs are found with the filter TopId=<this id>. The whole child collection becomes a
     * single element, so the returned array has length one whenever it is not null.
     */
    protected Element[] getChildElement(BaseObj obj) throws WCMException
    {
        assertIsLogInstance(obj);
        Log log = (Log) obj;
        Logs logs = Logs.openWCMObjs(new WCMFilter("", "TopId=" + log.getId(), ""));
        if (logs.isEmpty() == true)
            return null;
        Element re[] = new Element[1];
        re[0] = toXmlElement(logs, null);
        re[0].setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label1", "触发的操作"));
        return re;
    }

    protected Element toXmlElement(BaseObj obj, String theProperties) throws WCMException
    {
        assertIsLogInstance(obj);
        // The theProperties argument is not passed on. VALUEABLE_FIELDS fixes which fields appear,
        // and every lookup below expects its tag under PROPERTIES.
        Element _re = super.toXmlElement(obj, VALUEABLE_FIELDS);
        _re.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label2", "操作日志"));
        Element _elmProp = _re.element(TAG_PROPERTIES);
        _elmProp.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label3", "日志信息"));

        Element _t = _elmProp.element("LOGTYPE");
        _t.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label4", "日志类型"));
        _t.setText(getOperDesc(_t.getText()));

        _t = _elmProp.element("LOGOBJNAME");
        _t.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label5", "操作对象"));

        _t = _elmProp.element("LOGOPTYPE");
        _t.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label6", "操作类型"));
        _t.setText(getOperTypeDesc(_t.getText()));

        _t = _elmProp.element("LOGUSER");
        _t.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label7", "操作用户"));

        _t = _elmProp.element("LOGUSERIP");
        _t.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label8", "操作用户IP"));

        _t = _elmProp.element("LOGOPTIME");
        _t.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label9", "操作时间"));

        _t = _elmProp.element("EXECTIME");
        _t.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label10", "操作耗时"));
        // EXECTIME is stored as a bare number, for example 120 becomes "120ms".
        _t.setText(_t.getText() + "ms");

        _t = _elmProp.element("LOGRESULT");
        _t.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label11", "操作结果"));

        _t.setText(getOperResultDesc(_t.getText()));

        _t = _elmProp.element("LOGDESC");
        _t.setName(I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label12", "操作详细描述"));

        return _re;
    }

    private void assertIsLogInstance(BaseObj obj) throws WCMException
    {
        if (obj == null || (obj instanceof Log) == false)
        {
            throw new WCMException(10, "isn't a log instance!");
        }
    }

    /**
     * Blank text gives the unknown label. Otherwise the number is parsed and looked up in LogType,
     * and a type that is not found also yields the unknown label.
     */
    private String getOperDesc(String objTypeStr) throws WCMException
    {
        if (emptyString(objTypeStr) == true)
            return UNKOWN_DESC;
        LogType o = LogType.findById(Integer.parseInt(objTypeStr));
        return (o != null) ? o.getDesc() : UNKOWN_DESC;
    }

    private String getOperTypeDesc(String opTypeStr) throws WCMException
    {
        // Expects numeric text. A negative id makes findById return null and so the unknown label,
        // while 0 returns OperType's placeholder, whose description is its own unknown text.
        OperType t = OperType.findById(Integer.parseInt(opTypeStr));
        return (t != null) ? t.getDesc() : UNKOWN_DESC;
    }

    private String getOperResultDesc(String str)
    {
        if (emptyString(str) == true)
            return UNKOWN_DESC;
        // Only 1 counts as success. 0, 2 or any other number is reported as failure, and blank
        // text as unknown.
        int re = Integer.parseInt(str);
        if (re == 1)
            return I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label13", "成功");
        return I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label14", "失败");
    }

    private boolean emptyString(String str)
    {
        if (str == null || str.trim().length() == 0)
            return true;
        return false;
    }

    /**
     * Shared fallback text for blank input and failed lookups.
     */
    private static final String UNKOWN_DESC = I18NMessage.get(LogXmlConverter.class, "LogXmlConverter.label15", "未知");

    private static final String TAG_PROPERTIES = "PROPERTIES";

    // 类型,操作对象,操作类型,操作者,操作用户IP,操作时间,执行时间,操作结果,描述
    private static final String VALUEABLE_FIELDS = "LOGTYPE,LOGOBJNAME,LOGOPTYPE,LOGUSER,LOGUSERIP,LOGOPTIME,EXECTIME,LOGRESULT,LOGDESC";
}
