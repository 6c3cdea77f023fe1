/*
 * Compares SimpleDoc entries by release time, for sorting related documents.
 */
package com.calbedor.components.wcm.publish.tagparser;

import java.util.Comparator;

/**
 * Orders SimpleDoc entries by release time.
 */
class SimpleDocComparator implements Comparator{

    /**
     * Sorts by ascending release time, with 0 (no time) before any real time, so 500, 0, 200
     * become 0, 200, 500. Equal times compare as 0, so Collections.sort keeps their original
     * order.
     */
    public int compare(Object o1, Object o2) {
        SimpleDoc doc1 = (SimpleDoc) o1;
        SimpleDoc doc2 = (SimpleDoc) o2;
        if (doc1._reltime == 0 && doc2._reltime == 0)
            return 0;
        else if (doc2._reltime == 0)
            return 1;
        else if (doc1._reltime == 0)
            return -1;
        long diff = doc1._reltime - doc2._reltime;
        if (diff > 0)
            return 1;
        else if (diff == 0)
            return 0;
        return -1;
    }

}
