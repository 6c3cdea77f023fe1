/*
 * Builds one client-side script string of option lists for a form view from its configured enum
 * definitions. The constructor fetches the shared view manager through DreamFactory and keeps its
 * configuration. enumScript looks up the creators for the context's view id and renders each one's
 * template for the current channel. It splits each rendered template into an options script and
 * then appends the script for the linked (chained) enum definition. Failures are logged per
 * definition, so the result holds whatever parts succeeded.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.components.infoview.InfoViewConfig;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.config.EnumCreator;
import com.calbedor.components.infoview.config.EnumsConfig;
import com.calbedor.components.infoview.config.InfoViewEnumHelper;
import com.calbedor.components.infoview.config.LinkedEnumCreator;
import com.calbedor.components.infoview.helper.InfoViewTemplateHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.service.IInfoViewEnumCreator;
import com.calbedor.service.InfoViewContext;

import org.apache.log4j.Logger;

public class InfoViewEnumCreatorImpl implements IInfoViewEnumCreator {
    private static Logger s_logger = Logger.getLogger(InfoViewEnumCreatorImpl.class);

    private InfoViewMgr m_oInfoViewMgr = null;
    private InfoViewConfig m_oInfoViewConfig = null;

    /**
     * Creates a new instance of InfoViewEnumCreatorImpl
     */
    public InfoViewEnumCreatorImpl() throws WCMException {
        this.m_oInfoViewMgr = (InfoViewMgr)DreamFactory.createObjectById("InfoViewMgr");
        // The configuration is read once here and reused by every enumScript call on this
        // instance.
        this.m_oInfoViewConfig = m_oInfoViewMgr.getInfoViewConfig();
    }

    @Override
    public Object enumScript(InfoViewContext _oContext)throws WCMException {
        int nInfoViewId = _oContext.getInfoViewId();
        StringBuffer sbResult = new StringBuffer();

        EnumsConfig oEnumsConfig = this.m_oInfoViewConfig.getEnumsConfig();
        // Creators are looked up per view id; a null array means the view has no plain enums, and
        // only the linked definition is then considered.
        EnumCreator[] arrCreators = oEnumsConfig.getEnumCreators(nInfoViewId);
        if (arrCreators != null) {
            int n = arrCreators.length;
            for (int i = 0; i < n; i ++) {
                EnumCreator oCreator = arrCreators[i];
                try {
                    // Template text is resolved for the request's channel, and the creator's cache
                    // key is passed alongside it.
                    String sTemplateContent = InfoViewTemplateHelper.getContent(_oContext.getChannelId(), oCreator.getTemplateContent()
                            , oCreator.getCacheKey());
                    // The rendered text is cut into entries with getSplitBy and each entry into
                    // parts with getValueSplitBy, and getKey is passed along with them.
                    String sScript = InfoViewEnumHelper.split2Options(oCreator.getKey(), sTemplateContent
                            , oCreator.getSplitBy(), oCreator.getValueSplitBy());
                    if (sScript != null) sbResult.append(sScript);
                } catch (WCMException ex) {
                    // Catching inside the loop means one broken creator is logged and skipped
                    // while later creators still run.
                    s_logger.error(ex);
                }
            }
        }

        // 联动定义
        LinkedEnumCreator oLinkedCreator = oEnumsConfig.getLinkedEnums(nInfoViewId);
        if (oLinkedCreator != null) {
            try {
                String sTemplateContent = InfoViewTemplateHelper.getContent(_oContext.getChannelId(), oLinkedCreator.getTemplateContent()
                        , oLinkedCreator.getCacheKey());
                // The linked definition is rendered after all plain enums, so its script always
                // comes last in the output.
                String sScript = InfoViewEnumHelper.parseChains2Script(sTemplateContent);
                if (sScript != null) sbResult.append(sScript);
            } catch (WCMException ex) {
                s_logger.error(ex);
            }
        }

        // Returns an empty string when the view has no creators or every one of them failed.
        return sbResult.toString();
    }

}
