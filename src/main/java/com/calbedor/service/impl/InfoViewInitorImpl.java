/*
 * Produces the initial field values for a form as the text of a JavaScript object literal. init
 * walks every binding in the shared configuration and asks a class named by the binding for its
 * value. If no class is named, it uses the built-in getFieldValue, which knows a fixed set of
 * names: user, channel, first group, current date and current time. Empty or null values are left
 * out. Names and values are passed through CMyString.filterForJs before they are put into the
 * quoted literal.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.InfoViewConfig;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.config.BindingBean;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IInfoViewInitor;
import com.calbedor.service.IInfoViewInitorValue;
import com.calbedor.service.InfoViewContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 表单信息初始化
 */
public class InfoViewInitorImpl implements IInfoViewInitor {

    private InfoViewMgr m_oInfoViewMgr = null;
    private InfoViewConfig m_oInfoViewConfig = null;

    /**
     * Creates a new instance of InfoViewInitor
     */
    public InfoViewInitorImpl() {
        this.m_oInfoViewMgr = (InfoViewMgr) DreamFactory.createObjectById("InfoViewMgr");
        this.m_oInfoViewConfig = m_oInfoViewMgr.getInfoViewConfig();
    }

    @Override
    public Object init(InfoViewContext _oContext) throws WCMException {
        // Every configured binding is used, regardless of which view the context refers to.
        List lstBinding = this.m_oInfoViewConfig.getInfoviewBindings();

        //给客户端使用的javascript对象
        String sRetValue = "{";

        // Tracks whether an entry has been written yet, so that a separator goes only between
        // entries; with no usable bindings the result is "{}".
        boolean bFirst = true;
        Iterator iter = lstBinding.iterator();
        while (iter.hasNext()) {
            BindingBean oBean = (BindingBean) iter.next();

            String sClassName = oBean.getClassname();

            String sValue;
            if (sClassName != null) { //如果为空，表示使用内置的信息绑定类
                try {
                    // The class is loaded and instantiated on every call, with no caching, and it
                    // needs a public no-argument constructor.
                    Class oClass = Class.forName(sClassName);
                    IInfoViewInitorValue oInitorClass = (IInfoViewInitorValue) oClass.newInstance();

                    sValue = (String) oInitorClass.getFieldValue(_oContext, oBean);
                } catch (Exception ex) {
                    // Any failure here aborts the whole init, not just this binding. That includes
                    // a missing class, a class of the wrong type, a non-String value or an
                    // exception thrown inside getFieldValue.
                    throw new WCMException(I18NMessage.get(InfoViewInitorImpl.class, "InfoViewInitorImpl.label1", "无法找到类[") + sClassName + I18NMessage.get(InfoViewInitorImpl.class,
                            "InfoViewInitorImpl.label2", "],或者此类不是接口[IInfoViewInitor]的实现类"));
                }
            } else {
                sValue = (String) getFieldValue(_oContext, oBean);
            }

            // A binding whose value is null or empty produces no key at all, not an empty string.
            if (sValue == null || sValue.length() == 0) continue;

            if (!bFirst) sRetValue += (",\n");
            // For example, bindings UserName="admin" and GroupName="g1" give
            // {UserName:"admin",\nGroupName:"g1"}.
            sRetValue += (CMyString.filterForJs(oBean.getName()) + ":\"" + CMyString.filterForJs(sValue) + "\"");
            bFirst = false;
        }

        sRetValue += "}";

        return sRetValue;
    }

    /**
     * Matches the binding name case-insensitively against the built-in names. A known name with
     * nothing to report, such as no logged-in user or a user with no groups, falls through to the
     * final null, as does any unknown name.
     */
    public Object getFieldValue(InfoViewContext _oContext, BindingBean _oBean) throws WCMException {
        String sBeanName = _oBean.getName();

        // 当前用户
        if ("UserName".equalsIgnoreCase(sBeanName)) {
            User oUser = _oContext.getUser();
            if (oUser != null) return oUser.getName();
        }

        // 当前栏目名称
        else if ("ChannelName".equalsIgnoreCase(sBeanName))
            return _oContext.getChannel().getName();

            // 当前用户所属的第一个组
        else if ("GroupName".equalsIgnoreCase(sBeanName)) {
            User oUser = _oContext.getUser();
            if (oUser != null) {
                Groups groups = oUser.getGroups();
                // Only the group at index 0 is used, so the result depends on the order getGroups
                // returns.
                if (groups != null && groups.size() > 0)
                    return ((Group) groups.getAt(0)).getName();
            }
        }

        // 当前日期
        else if ("CurrDate".equalsIgnoreCase(sBeanName)) {
            // Uses the binding's format, with yyyy-MM-dd passed to showNull as the fallback
            // pattern.
            String sFormat = CMyString.showNull(_oBean.getFormat(), "yyyy-MM-dd");
            Date oCurrDate = new Date();
            // A new formatter is built per call, and a malformed format pattern will make its
            // constructor throw.
            SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat(sFormat);

            return oSimpleDateFormat.format(oCurrDate);
        }

        // 当前时间
        else if ("CurrTime".equalsIgnoreCase(sBeanName)) {
            // Same as CurrDate, but the fallback pattern includes hours, minutes and seconds.
            String sFormat = CMyString.showNull(_oBean.getFormat(), "yyyy-MM-dd HH:mm:ss");
            Date oCurrTime = new Date();
            SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat(sFormat);

            return oSimpleDateFormat.format(oCurrTime);
        }

        // A null here makes init omit this binding.
        return null;
    }

}
