/*
 * Validates a method's request parameters against its configured page parameters and gathers the
 * converted values into a MethodContext. Subclasses supply raw values through getParameterValue.
 * On first use, getMethodContext runs doValidate, which builds a fresh context, checks each
 * configured parameter for presence, numeric range and length, and then converts and stores it by
 * its declared type. Every failure throws RequestParmasParseException with a localized message
 * naming the parameter. On each getMethodContext call, the names in
 * FrameworkConstants.KeywordedParams are then copied into the context as raw strings.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.webframework.FrameworkConstants;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.config.TRSPageParameter;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.server.RequestParmasParseException;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Subclasses only supply getParameterValue; all checking and conversion is shared here.
 */
public abstract class BaseValidator {
    //常用参数名定义
	/**
	 * 查询(模糊)的关键值
	 */
	public final static String PARAM_NAME_SEARCH_KEY = "SearchKey";
	/**
	 * 查询的(模糊)的字段(datatype)
	 */
	public final static String PARAM_NAME_SEARCH_TABLE = "SearchTable";
	/**
	 * 查询的(模糊)的字段
	 */
	public final static String PARAM_NAME_SEARCH_VALUE = "SearchValue";
	/**
	 * 排序关键字
	 */
	public final static String PARAM_NAME_ORDER_FIELD = "OrderField";
	/**
	 * 排序类型(升序，降序)
	 */
	public final static String PARAM_NAME_ORDER_TYPE = "OrderType";
    /**
     * 方法执行上下文
     */
    protected MethodContext m_oMethodContext = null;
    /**
     * 方法配置
     */
    protected MethodConfig m_oMethoConfig = null;
    /**
     * 日志输入类
     */
    protected static Logger logger = Logger.getLogger(BaseValidator.class);

    /**
     * The context stays null until validation runs, which lets getMethodContext trigger doValidate
     * lazily on its first call.
     */
    public BaseValidator(MethodConfig methoConfig) {
        m_oMethoConfig = methoConfig;
    }

    /**
     * 获取参数值
     * @param parameterName 参数名称
     * @return 参数值
     */
    protected abstract String getParameterValue(String parameterName);

    /**
     * 执行合法性验证
     */
    protected void doValidate() {
        // A new context is built on every run, so calling doValidate again discards any values
        // stored earlier.
        m_oMethodContext = new MethodContext(m_oMethoConfig);
        // When parameters are not required, no page parameter is read or checked, and the context
        // gets only the keyword parameters added later by getMethodContext.
        if (!m_oMethoConfig.isParamsRequired()) {
            return;
        }
        TRSPageParameter[] pPageParameters = m_oMethoConfig.getPageParameter();
        TRSPageParameter currPageParameter = null;
        for (int i = 0; i < pPageParameters.length; i++) {
            currPageParameter = pPageParameters[i];
            // Null slots are skipped. A name the context already holds, such as one stored by an
            // earlier entry with the same name, is not read again, so the first entry that stored
            // a value wins.
            if (currPageParameter == null || m_oMethodContext.containsParameter(currPageParameter.getName())) {
                continue;
            }
            // A null from the subclass means the parameter was not passed; an empty string counts
            // as passed.
            String sValue = getParameterValue(currPageParameter.getName());
            // 该参数为必填项
            if (currPageParameter.isRequired()) {
                // 未传入该参数
                if (sValue == null) {
                    // Only a required parameter with a null value fails here; an optional missing
                    // one still goes on to doValueValidate, which may apply its default.
                    throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label1","服务[") +
                            m_oMethoConfig.getServiceConfig().getServiceId() + "." +
                            m_oMethoConfig.toString() +
                            I18NMessage.get(BaseValidator.class,"BaseValidator.label2","]所需参数[") +
                            currPageParameter.getName() +
                            I18NMessage.get(BaseValidator.class,"BaseValidator.label3","]没有传入!"));
                }
            }
            // Range, length and type checks run for required and optional parameters alike.
            doValueValidate(currPageParameter, sValue);
        }
    }

    /**
     * 按配置的表单指定的条件验证
     * @param _currPageParameter 页面参数配置
     * @param _sValue 传入的参数值
     */
	private void doValueValidate(TRSPageParameter _currPageParameter,
                                 String _sValue) {
        String sValue = _sValue;
        // 参数值为空
        if (sValue == null) {
            // A missing value falls back to the configured default, which is not trimmed; if there
            // is no default, nothing is stored and no further check runs.
            sValue = _currPageParameter.getDefault();
            if (sValue == null) {
                return;
            }
        } else {
            // A passed value is trimmed before any check, so surrounding spaces never count toward
            // length or break number parsing.
            sValue = _sValue.trim();
        }
        String sParameterName = _currPageParameter.getName();
        // Both bounds compare as long. With min "1" and max "100", "0" throws below-minimum and
        // "150" above-maximum, while "abc", "1.5" or "" fail parsing and are reported as not an
        // integer. A bound that is not numeric gives the same message.
        try {
        //参数值最小值验证
        if (_currPageParameter.getMinValue() != null
                && _currPageParameter.getMinValue().length() > 0
                && Long.parseLong(sValue) < Long.parseLong(_currPageParameter.getMinValue())) {
            throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label4","页面参数[")+ _currPageParameter.getName()
                    + I18NMessage.get(BaseValidator.class,"BaseValidator.label5","]值[") + sValue + I18NMessage.get(BaseValidator.class,"BaseValidator.label6","]小于最小值[") + _currPageParameter.getMinValue()+ "]！");
        }
        //参数值最大值验证
        if (_currPageParameter.getMaxValue() != null
                && _currPageParameter.getMaxValue().length() > 0
                && Long.parseLong(sValue) > Long.parseLong(_currPageParameter.getMaxValue())) {
            throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label4","页面参数[") + _currPageParameter.getName()
                    + I18NMessage.get(BaseValidator.class,"BaseValidator.label5","]值[" )+ sValue + I18NMessage.get(BaseValidator.class,"BaseValidator.label7","]大于最大值[") + _currPageParameter.getMaxValue() + "]！");
        }
        } catch (NumberFormatException e) {
            throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label11","页面所需参数[") + _currPageParameter.getDesc() +"][" + _currPageParameter.getName()
                    +I18NMessage.get(BaseValidator.class,"BaseValidator.label12","]类型不对![") + sValue + I18NMessage.get(BaseValidator.class,"BaseValidator.label13","]不是整型数"), e);
        }
        //参数值长度最小值验证
        if (_currPageParameter.getMinLength() > 0
                && sValue.length() < _currPageParameter.getMinLength()) {
            throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label4","页面参数[") + _currPageParameter.getName()
                    + I18NMessage.get(BaseValidator.class,"BaseValidator.label8","]长度[") + sValue.length() + I18NMessage.get(BaseValidator.class,"BaseValidator.label9","]小于最小长度[") + _currPageParameter.getMinLength() + "]！");
        }
        //参数值长度最大值验证
        if (_currPageParameter.getMaxLength() > 0
                && sValue.length() > _currPageParameter.getMaxLength()) {
            throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label4","页面参数[") + _currPageParameter.getName()
                    +I18NMessage.get(BaseValidator.class,"BaseValidator.label8","]长度[") + sValue.length() + I18NMessage.get(BaseValidator.class,"BaseValidator.label10","]大于最大长度[") + _currPageParameter.getMaxLength() + "]！");
        }
        // The declared type is matched case-insensitively, so "Int" and "INT" both take the int
        // branch.
        String sType = _currPageParameter.getType().toLowerCase();
        switch (sType) {
            case "int":
                // 整型验证
                sValue = sValue.trim();
                // An empty value returns without storing anything, so an optional numeric
                // parameter sent empty stays absent from the context.
                if (sValue.length() == 0) {
                    return;
                }
                try {
                    m_oMethodContext.setValue(_currPageParameter.getName(), Integer.parseInt(sValue));
                    // This break sits inside the try, and the catch always throws, so control
                    // never falls through into the next case.
                    break;
                } catch (NumberFormatException e) {
                    throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label11","页面所需参数[") + _currPageParameter.getDesc() +"][" + _currPageParameter.getName()
                            +I18NMessage.get(BaseValidator.class,"BaseValidator.label12","]类型不对![") + sValue + I18NMessage.get(BaseValidator.class,"BaseValidator.label13","]不是整型数"), e);
                }
            case "long":
                // 长整型验证
                sValue = sValue.trim();
                if (sValue.length() == 0) {
                    return;
                }
                try {
                    m_oMethodContext.setValue(_currPageParameter.getName(), Long.parseLong(sValue));
                    break;
                } catch (NumberFormatException e) {
                    throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label11","页面所需参数[") + _currPageParameter.getDesc() +"]["+ _currPageParameter.getName()
                            +I18NMessage.get(BaseValidator.class,"BaseValidator.label12","]类型不对![") + sValue + I18NMessage.get(BaseValidator.class,"BaseValidator.label13","]不是整型数"), e);
                }
            case "float":
                // 浮点型验证
                sValue = sValue.trim();
                if (sValue.length() == 0) {
                    return;
                }
                try {
                    m_oMethodContext.setValue(_currPageParameter.getName(), Float.parseFloat(sValue));
                    break;
                } catch (NumberFormatException e) {
                    throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label11","页面所需参数[") + _currPageParameter.getDesc() + "]["+ _currPageParameter.getName()
                            +I18NMessage.get(BaseValidator.class,"BaseValidator.label12","]类型不对![") + sValue + I18NMessage.get(BaseValidator.class,"BaseValidator.label15","]不是浮点数"), e);
                }
            case "boolean":
                // 布尔型验证
                sValue = sValue.trim();
                if (sValue.length() == 0) {
                    return;
                }
                try {
                    // A single character must be "0" or "1" and is stored as that int. "2" throws
                    // the 0/1 message, while "x" fails parseInt and is reported as not an integer.
                    if (sValue.length() == 1) {
                        // 传入的是数字
                        int nValue = Integer.parseInt(sValue);
                        if (nValue == 1 || nValue == 0) {
                            m_oMethodContext.setValue(sParameterName, nValue);
                        } else {
                            throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label14","传入的布尔型参数不是0，1"));
                        }
                    } else {//传入的是true.false.TRUE.FALSE
                        // A longer value becomes 1 only for "true" in any case. Anything else,
                        // such as "yes" or "10", becomes 0 without an error, so booleans are
                        // always stored as an Integer.
                        m_oMethodContext.setValue(sParameterName, sValue.equalsIgnoreCase("true") ? 1 : 0);
                    }
                    break;
                } catch (NumberFormatException e) {
                    throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label11","页面所需参数[") + _currPageParameter.getDesc() +"]["+ _currPageParameter.getName()
                            +I18NMessage.get(BaseValidator.class,"BaseValidator.label12","]类型不对![") + sValue + I18NMessage.get(BaseValidator.class,"BaseValidator.label13","]不是整型数"), e);
                }
            case "string":
                // 字符型验证
                m_oMethodContext.setValue(_currPageParameter.getName(), sValue);
                break;
            case "date":
            case "datetime":
                //时间型验证
                sValue = sValue.trim();
                if (sValue.length() == 0) {
                    return;
                }
                CMyDateTime dtValue = null;
                // The last character is uppercased, so "3d" and "3D" are both read as relative to
                // today.
                char cValueEnd = sValue.toUpperCase().charAt(sValue.length() - 1);
                int nDateRangeType = -1;
                // 以Y、M、D结尾表示相对年、月、日的时间范围
                switch (cValueEnd) {
                    case 'Y':
                        // Codes 1, 2 and 3 tell getExactTime whether the number counts years,
                        // months or days.
                        nDateRangeType = 1;
                        break;
                    case 'M':
                        nDateRangeType = 2;
                        break;
                    case 'D':
                        nDateRangeType = 3;
                        break;
                    default:
                        try {
                            dtValue = new CMyDateTime();
                            // Any other ending is parsed as an absolute date or time, and a
                            // CMyException is reported as not a date.
                            dtValue.setDateTimeWithString(sValue);
                            break;
                        } catch (CMyException e) {
                            throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label11","页面所需参数[") + _currPageParameter.getDesc() + "][" + _currPageParameter.getName()
                                    + I18NMessage.get(BaseValidator.class,"BaseValidator.label12","]类型不对![") + sValue + I18NMessage.get(BaseValidator.class,"BaseValidator.label16","]不是日期型"), e);
                        }
                }
                if (nDateRangeType != -1) {
                    try {
                        // The number comes from the text before the suffix, so "7D" calls
                        // getExactTime(3, 7). "D" alone leaves an empty string that fails to
                        // parse, and any exception here is wrapped in the parse error.
                        dtValue = MethodContext.getExactTime(nDateRangeType, Integer.parseInt(sValue.substring(0, sValue.length() - 1)));
                    } catch (Exception e) {
                        throw new RequestParmasParseException(I18NMessage.get(BaseValidator.class,"BaseValidator.label11","页面所需参数[") + _currPageParameter.getDesc() + "][" + _currPageParameter.getName()
                                + I18NMessage.get(BaseValidator.class,"BaseValidator.label12","]类型不对![" )+ sValue + I18NMessage.get(BaseValidator.class,"BaseValidator.label16","]标示前字符不是数字！"), e);
                    }
                }
                m_oMethodContext.setValue(sParameterName, dtValue);
                break;
            // Unrecognized types still pass the range and length checks but store nothing.
            default:
                break;
        }
    }

    public MethodContext getMethodContext() {
        // Validation runs only on the first call; later calls reuse the stored context.
        if (m_oMethodContext == null) {
            doValidate();
        }
        // On every call, each keyword parameter is re-read and overwrites any entry with the same
        // name using its raw, untrimmed value, which is null when it was not passed.
        Map map = FrameworkConstants.KeywordedParams;
        Iterator keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String sParamName = (String) keys.next();
            m_oMethodContext.setValue(sParamName, getParameterValue(sParamName));
        }
        return m_oMethodContext;
    }
}
