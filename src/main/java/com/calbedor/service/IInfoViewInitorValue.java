package com.calbedor.service;

import com.calbedor.components.infoview.config.BindingBean;
import com.calbedor.infra.common.WCMException;

/**
 * 表单信息绑定的取值类：信息绑定配置了类名时，由该类给出绑定字段的初始值
 */
public interface IInfoViewInitorValue {
	/**
	 * @param _oContext 表单上下文（表单、栏目、用户）
	 * @param _oBean 信息绑定的配置
	 * @return 字段的初始值，为null或空串时不输出
	 */
	public Object getFieldValue(InfoViewContext _oContext, BindingBean _oBean) throws WCMException;
}
