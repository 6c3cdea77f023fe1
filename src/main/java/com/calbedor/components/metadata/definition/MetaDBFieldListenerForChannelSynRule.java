package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyString;

import java.util.regex.Pattern;

/**
 * When a field's name changes, rewrites placeholders that use the old name in the channels
 * employing any view that uses the field. notifyOnModifyObj filters for MetaDBField targets whose
 * fieldName changed, reads the old and pending names, then walks views and their employer
 * channels. replace rewrites one channel attribute in memory, and the channel is saved after both
 * docTitle and docContent are processed.
 */
public class MetaDBFieldListenerForChannelSynRule implements IObjectLCListenerOnModify {


    /**
     * Both managers are fetched from DreamFactory once per listener instance, when the listener is
     * constructed.
     */
    private IMetaDataDefMgr m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
    private IMetaViewEmployerMgr m_MetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

    // 字段修改时，遍历全部使用了该字段的所有视图的所有操作对象，文档标题、文档内容中的字段替换为新字段名.
    @Override
    public void notifyOnModifyObj(BaseObj target,int nEventType) throws WCMException {
        // The listener may receive any modified object; anything other than a field is ignored.
        if (!(target instanceof MetaDBField)){
            return;
        }

        MetaDBField modifiedField = (MetaDBField) target;
        // Only a fieldName change matters; other edits leave the channels untouched.
        if (!modifiedField.isChangeProperty("fieldName")) {
            return;
        }

        // getPropertyAsString gives the stored name and getNewPropertyAsString the pending one, so
        // the event must arrive before the new value is committed.
        String oldFieldName = modifiedField.getPropertyAsString("fieldName");
        String newFieldName = modifiedField.getNewPropertyAsString("fieldName");
        MetaViews metaViews = m_oMetaDataDefMgr.getViewsUsingField(null, modifiedField);

        int size = metaViews.size();
        for (int i = 0; i < size; i++) {
            MetaView metaView = (MetaView) metaViews.getAt(i);
            if (metaView == null) {
                continue;
            }
            // Channels are fetched per view, so a channel employing two affected views is
            // rewritten and saved once for each.
            Channels channels = m_MetaViewEmployerMgr.getEmployers(metaView, null);
            int channelCount =channels.size();
            for (int k = 0; k < channelCount; k++) {
                Channel channel = (Channel) channels.getAt(k);
                if (channel == null) {
                    continue;
                }
                replace(channel, "docTitle", oldFieldName,newFieldName);
                replace(channel, "docContent", oldFieldName,newFieldName);
                // Saves every non-null channel, even when neither attribute contained the old
                // name.
                channel.save();
            }
        }
    }
    
    
    private void replace(Channel channel, String property, String oldFieldName, String newFieldName) throws WCMException {
        String value = channel.getAttributeValue(property);
        // Empty or null attribute values are left as they are.
        if(CMyString.isEmpty(value)){
            return;
        }
        // Case-insensitive, so with old "title" and new "headline", "${TITLE} - ${x}" becomes
        // "${headline} - ${x}"; the escaped "$" keeps the replacement literal instead of a group
        // reference.
        value = Pattern.compile("\\$\\{" + oldFieldName + "\\}", Pattern.CASE_INSENSITIVE).matcher(value).replaceAll("\\$\\{" + newFieldName +"\\}");
        channel.setAttribute(property, value);
    }
}
