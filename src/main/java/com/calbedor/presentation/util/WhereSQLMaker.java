package com.calbedor.presentation.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 根据页面参数描述（PageParameters中search="true"的参数）和请求中的参数值组装检索条件。
 * 条件中的值都以参数（?）给出，由getSearchValues取得，顺序与条件中的?一致。
 */
@SuppressWarnings("rawtypes")
public class WhereSQLMaker {
	private static Logger logger = Logger.getLogger(WhereSQLMaker.class);

	/** 允许的比较操作符 */
	private static final String[] OPERATORS = { "=", "<>", "!=", ">", "<", ">=", "<=", "like" };

	private PageParameters m_oPageParameters;

	private String m_sWhereSQL = "";

	private WCMFilter m_oValues = new WCMFilter();

	public WhereSQLMaker(PageParameters _oPageParameters) {
		m_oPageParameters = _oPageParameters;
	}

	/**
	 * 逐个检索参数组装条件（用and连接）；请求中没有值或值等于排除值的参数不参加检索
	 */
	public void makeWhereSQL(RequestHelper _oRequestHelper) throws WCMException {
		StringBuffer sbWhere = new StringBuffer();
		// Values are reset on each call so repeated calls do not pile up bound values.
		m_oValues = new WCMFilter();
		// Without page parameters the condition stays empty and no values are bound.
		int nSize = (m_oPageParameters == null) ? 0 : m_oPageParameters.size();
		for (int i = 0; i < nSize; i++) {
			PageParameter oParameter = (PageParameter) m_oPageParameters.get(i);
			if (oParameter == null || !oParameter.isSearch()) {
				continue;
			}
			String sValue = _oRequestHelper.getString(oParameter.getName());
			// The exclude value is compared with the untrimmed request value; only the bound value
			// is trimmed.
			if (CMyString.isEmpty(sValue) || sValue.equals(oParameter.getExcludeValue())) {
				continue;
			}
			String sField = CMyString.isEmpty(oParameter.getSearchField()) ? oParameter.getName() : oParameter.getSearchField();
			// Only letters, digits, underscore and dot are allowed, because the field name goes
			// into the SQL text unbound.
			if (sField == null || !sField.trim().matches("[\\w.]+")) {
				logger.warn(I18NMessage.get(WhereSQLMaker.class, "WhereSQLMaker.label1", "检索字段名无效，忽略：") + sField);
				continue;
			}
			// An unsupported operator throws and ends the whole condition, while a bad field or
			// value only drops that parameter.
			String sOperator = getOperator(oParameter.getSearchOperator());
			String sType = CMyString.isEmpty(oParameter.getSearchType()) ? oParameter.getType() : oParameter.getSearchType();
			// The value is added before the condition text, so a failed conversion adds neither
			// and the ? marks stay aligned with the values.
			if (!addValue(sType, sOperator, sValue.trim(), oParameter.getName())) {
				continue;
			}
			if (sbWhere.length() > 0) {
				sbWhere.append(" and ");
			}
			sbWhere.append(sField.trim()).append(' ').append(sOperator).append(" ?");
		}
		m_sWhereSQL = sbWhere.toString();
	}

	private String getOperator(String _sOperator) throws WCMException {
		if (CMyString.isEmpty(_sOperator)) {
			return "=";
		}
		String sOperator = _sOperator.trim().toLowerCase();
		for (int i = 0; i < OPERATORS.length; i++) {
			if (OPERATORS[i].equals(sOperator)) {
				return sOperator;
			}
		}
		throw new WCMException(10, I18NMessage.get(WhereSQLMaker.class, "WhereSQLMaker.label2", "不支持的检索操作符：") + _sOperator);
	}

	/**
	 * 按类型加入一个检索值；值不能转换为该类型时返回false（该条件不参加检索）
	 */
	private boolean addValue(String _sType, String _sOperator, String _sValue, String _sName) {
		try {
			if ("like".equals(_sOperator)) {
				// like ignores the type and matches anywhere: "abc" is bound as "%abc%".
				m_oValues.addSearchValues("%" + _sValue + "%");
			} else if (PageParameter.TYPE_INT.equals(_sType)) {
				m_oValues.addSearchValues(Integer.parseInt(_sValue));
			} else if (PageParameter.TYPE_LONG.equals(_sType)) {
				m_oValues.addSearchValues(Long.parseLong(_sValue));
			} else if (PageParameter.TYPE_FLOAT.equals(_sType)) {
				m_oValues.addSearchValues(Float.parseFloat(_sValue));
			} else if (PageParameter.TYPE_DOUBLE.equals(_sType)) {
				m_oValues.addSearchValues(Double.parseDouble(_sValue));
			} else if (PageParameter.TYPE_DATE.equals(_sType) || PageParameter.TYPE_TIME.equals(_sType)
					|| PageParameter.TYPE_DATETIME.equals(_sType)) {
				CMyDateTime dtValue = new CMyDateTime();
				dtValue.setDateTimeWithString(_sValue);
				m_oValues.addSearchValues(dtValue);
			} else {
				m_oValues.addSearchValues(_sValue);
			}
			return true;
		} catch (Exception e) {
			logger.warn(I18NMessage.get(WhereSQLMaker.class, "WhereSQLMaker.label3", "检索参数的值与类型不符，忽略：") + _sName + "=" + _sValue);
			return false;
		}
	}

	public String getWhereSQL() {
		return m_sWhereSQL;
	}

	/**
	 * 条件中?对应的值
	 */
	public List getSearchValues() {
		return m_oValues.getSearchValues();
	}
}
