/*
 * Collection type for watermark records, bound to the watermark table, id column and element
 * class. Static factories build an empty collection, one filled from an id string, or one opened
 * with a WCMFilter.
 */
package com.calbedor.wcm.photo;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Watermarks extends CMSBaseObjs {
    public Watermarks(User _currUser) {
        super(_currUser);
    }

    public Watermarks(User _currUser, int _initCapacity, int _incCapacity) {
        super(_currUser, _initCapacity, _incCapacity);
    }

    protected String getDbTableName() {
        return Watermark.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return Watermark.DB_ID_NAME;
    }

    public Class getElementClass() {
        return Watermark.class;
    }

    /**
     * 提取水印
     */
    public static final Watermarks findByIds(User _currUser, String _sIds) {
        // An empty or null id string yields an empty collection instead of null.
        Watermarks currWatermarks = createNewInstance(_currUser);
        if (_sIds == null || _sIds.length() <= 0)
            return currWatermarks;
        // The whole id string is handed to addElement as a single argument.
        currWatermarks.addElement(_sIds);
        return currWatermarks;
    }

    /**
     * 打开符合条件的水印集合
     */
    public static final Watermarks openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
        Watermarks currWatermarks = createNewInstance(_currUser);
        currWatermarks.open(_filter);
        return currWatermarks;
    }

    /**
     * 创建一个新的水印集合对象
     */
    public static Watermarks createNewInstance(User _currUser) {
        return new Watermarks(_currUser);
    }

    public BaseObjs newInstance() throws Exception {
        // Returns an empty collection bound to the same user.
        return new Watermarks(currUser);
    }

    public void deleteAll(boolean _bDrop) throws WCMException {
        // The drop flag is passed straight to removeAll.
        removeAll(_bDrop);
    }
}
