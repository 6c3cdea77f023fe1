package com.calbedor.components.wcm.publish.tagparser;

/**
 * A document key paired with its release time, used for sorting.
 */
class SimpleDoc{
    public Object _key;
    /**
     * 0 means the document has no release time.
     */
    public long _reltime;
    public SimpleDoc(Object key, long reltime){
        _key = key;
        _reltime = reltime;
    }
}
