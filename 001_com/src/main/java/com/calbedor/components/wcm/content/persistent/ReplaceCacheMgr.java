/*
 * Keeps a shared cache of replace content strings, keyed by channel id and replace name, and keeps
 * it in step with add, delete and modify events for objects whose WCM type is 105. init loads
 * every Replace once through the system user, then stores a marker under the bare class-name key
 * so later init calls return at once. reinit runs clear, which does nothing, so the marker stays
 * and reinit does not reload. getReplaceContent reads the cache directly and returns whatever is
 * stored under the key.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.HashMap;
import java.util.Map;

public class ReplaceCacheMgr
        implements ICacheMgr {
    private static final char CHAR_UNDERSCORE = '_';
    private static final String PROPERTY_REPLACENAME = "REPLACENAME";
    private static final String PROPERTY_REPLACECONTENT = "REPLACECONTENT";
    /**
     * Static, so every instance reads and writes the one cache object the factory returns for id
     * "cache".
     */
    private static Cache cache = (Cache) DreamFactory.createObjectById("cache");

    /**
     * Null or blank names throw WCMException code 10. A name is not trimmed, so " foot" and "foot"
     * give different keys; with channel 7 and name "foot" the key is the class name followed by
     * "7_foot".
     */
    String getReplaceContent(int _nChannelId, String _sReplaceName)
            throws WCMException {
        assertNameNotEmpty(_sReplaceName);

        return (String) cache.get(makeKey(_nChannelId, _sReplaceName));
    }

    public void notifyOnAddObj(BaseObj _oObjAdded)
            throws WCMException {
        if (notified(_oObjAdded)) {
            Replace replace = (Replace) _oObjAdded;
            cache.set(makeKey(replace), replace.getContent());
        }
    }

    public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
            throws WCMException {
        if (notified(_oObjDeleted)) {
            Replace replace = (Replace) _oObjDeleted;
            cache.clear(makeKey(replace));
        }
    }

    public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
            throws WCMException {
        if (notified(_oObjModified)) {
            Replace replace = (Replace) _oObjModified;
            // The four branches cover every pair of the two flags, so after the first branch at
            // least one property has changed.
            boolean bChanngedName = replace.isChangeProperty("REPLACENAME");
            boolean bChannedCont = replace.isChangeProperty("REPLACECONTENT");
            if ((!bChanngedName) && (!bChannedCont)) {
                return;
            } else if ((bChanngedName) && (!bChannedCont)) {
                String sNewName = replace.getNewPropertyAsString("REPLACENAME");
                String sNewKey = makeKey(replace.getChnlId(), sNewName);
                cache.clear(makeKey(replace));
                cache.set(sNewKey, replace.getContent());
                return;
            } else if ((!bChanngedName) && (bChannedCont)) {
                String sNewCont = replace.getNewPropertyAsString(
                        "REPLACECONTENT");
                cache.set(makeKey(replace), sNewCont);
                return;
            } else if ((bChanngedName) && (bChannedCont)) {
                String sNewName = replace.getNewPropertyAsString("REPLACENAME");
                String sNewKey = makeKey(replace.getChnlId(), sNewName);
                String sNewCont = replace.getNewPropertyAsString(
                        "REPLACECONTENT");
                cache.clear(makeKey(replace));
                cache.set(sNewKey, sNewCont);
                return;
            }
        }
    }

    public void clear() {
    }

    /**
     * Null input and any WCM type other than 105 return false, so all three notify methods ignore
     * those objects.
     */
    private boolean notified(BaseObj _object) {
        if (_object == null) {
            return false;
        }

        int nWCMType = _object.getWCMType();

        return 105 == nWCMType;
    }

    /**
     * Synchronized and rechecks the marker, so two threads calling init at once do not both load
     * the table. Null entries in the result are skipped.
     */
    private synchronized void loadReplaces()
            throws WCMException {
        Replaces replaces;
        if (cache.exists(getKey())) {
            return;
        }

        replaces = Replaces.openWCMObjs(User.getSystem(), null);
        Map mapReplaces = new HashMap(replaces.size(), 1.0F);
        Replace replace = null;

        for (int i = 0; i < replaces.size(); i++) {
            replace = (Replace) replaces.getAt(i);
            if (replace == null) {
                continue;
            }
            cache.set(makeKey(replace), replace.getContent());
        }
    }

    private String getKey() {
        return ReplaceCacheMgr.class.getName();
    }

    /**
     * No separator sits between the class name and the channel id; the underscore divides channel
     * from name, e.g. channel 12 and name "a" give the class name followed by "12_a".
     */
    private String makeKey(Replace _replace) {
        return getKey() + _replace.getChnlId() + '_' + _replace.getName();
    }

    private String makeKey(int _nChannelId, String _sReplaceName) {
        return getKey() + _nChannelId + '_' + _sReplaceName;
    }

    private void assertNameNotEmpty(String _name)
            throws WCMException {
        if ((_name == null) || (_name.trim().length() == 0)) {
            throw new WCMException(10,
                    I18NMessage.get(
                            com.calbedor.components.wcm.content.persistent.ReplaceCacheMgr.class,
                            "ReplaceCacheMgr.label1",
                            "无效的替换内容对象的名称!"));
        }
    }

    /**
     * The marker is set only after loadReplaces returns, so if loading throws, the next init tries
     * again. The method returns true whenever it does not throw.
     */
    public boolean init()
            throws WCMException {
        if (cache.exists(getKey())) {
            return true;
        }

        loadReplaces();
        cache.set(getKey(), "true");
        return true;
    }

    public boolean reinit()
            throws WCMException {
        clear();
        return init();
    }
}
