/*
 * Lazily loads a two-level list of name=description entries from a UTF-8 classpath resource into a
 * singleton, then returns them as a list or renders them as nested HTML for a tree view. Both
 * items() and toTreeHtml() first call ensureDataLoaded, which fills the shared list once under a
 * lock on that list. loadData skips blank and '#' lines and treats a leading tab as level 2. Item
 * equality and hashing use name and level only.
 */
package com.calbedor.bigfile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileHierarchy {
    
    /**
     * A line whose first raw character is this tab becomes a level-2 entry; any other kept line is
     * level 1.
     */
    private static final char CHAR_TAB = '\t';
    /**
     * With the leading slash, Class.getResourceAsStream resolves the name from the classpath root.
     */
    private static final String CONF = "/bigfile_hierarchy.properties";  //层级配置文件. 注意, 有 /
    private static final FileHierarchy INSTANCE = new FileHierarchy();
    private static final String ENCODING = "UTF-8";

    /**
     * Emptiness is the "not yet loaded" signal, so a resource with no entries is re-read on every
     * call.
     */
    private List items = new ArrayList(32);
    
    private FileHierarchy() {
        super();
    }
    
    public static FileHierarchy getInstance() {
        return (INSTANCE);
    }

    /**
     * Callers receive the same list instance that ensureDataLoaded fills.
     */
    public List items() throws Exception {
        ensureDataLoaded();
        return this.items;
    }
    
    /**
     * The outer check skips locking once loaded; the inner check under the lock stops a waiting
     * thread from appending a second copy after another thread has finished loading.
     */
    private void ensureDataLoaded() throws Exception {
        if (this.items.isEmpty()) {
            synchronized ( this.items) {
                if (this.items.isEmpty()) {  //其他线程可能已加载
                    loadData();
                }
            }
        }
    }

    /**
     * Items are emitted in file order: a level-1 item becomes a treeNodeOpen div followed by an
     * opening ul, and a level-2 item becomes a treeNodePage div. For A(1), b(2), c(2) the output
     * is div A, ul, firstnode div, div b, div c, /ul.
     */
    public String toTreeHtml() throws Exception {
        ensureDataLoaded();
        StringBuffer buff = new StringBuffer(512);
        boolean first = true;
        Item item;
        int size = this.items.size();
        for (int i = 0, iLen = size; i < iLen; i++) {
            item = (Item ) this.items.get(i);
            boolean isLevelOne = item.getLevel() == 1;
            // A ul is closed before each level-1 item except the first, which ends the previous
            // group.
            if (isLevelOne && i > 0) {
                buff.append("</ul>");
            }
            //for treeview
            if (first && !isLevelOne) {
                // The flag drops at the first level-2 item, so the hidden firstnode marker appears
                // once, just before that item's div.
                first = false;
                buff.append("<div id='firstnode' style='display:none'></div>");
            }
            buff.append("<div id='");
            // The id joins name and level, e.g. name "img" at level 2 gives "img_2".
            buff.append(item.getName())
                .append('_').append(item.getLevel());
            buff.append("' _value='").append(item.getName()).append("' class='");
            if (isLevelOne) {
                buff.append("treeNodeOpen");
            } else {
                buff.append("treeNodePage");
            }
            
            buff.append("'>");
            buff.append(item.getDesc());
            buff.append("</div>");
            if (isLevelOne) {
                buff.append("<ul>");
            } else if (i == size - 1) {
                buff.append("</ul>");
            }
        }
        return buff.toString();
    }

    /**
     * Parsed items go into a temporary list and reach the shared list only after the whole
     * resource is read, so an exception midway leaves the shared list empty.
     */
    private void loadData() throws Exception {
        BufferedReader reader = null;
        InputStreamReader isReader = null;
        InputStream is = null;
        Class clazz = FileHierarchy.class;
        try {
            is = clazz.getResourceAsStream(CONF);
            // Without the slash, Class.getResourceAsStream resolves the name relative to this
            // class's package; if both lookups fail, constructing the reader fails on the null
            // stream.
            if (is == null) {
                is = clazz.getResourceAsStream(CONF.substring(1));  //其他classloader可能
            }
            isReader = new InputStreamReader(is, ENCODING);
            reader = new BufferedReader(isReader);
            String line = null;
            List newItems = new ArrayList(32);
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() == 0) {  //空行
                    continue;
                }
                if (line.trim().charAt(0) == '#') {  //注释行
                    continue;
                }
                int level = 1;
                // Only the untrimmed first character is tested, so leading spaces do not mark
                // level 2, and level-1 lines keep any surrounding spaces.
                if (line.charAt(0) == CHAR_TAB) {
                    line = line.trim();
                    level = 2;
                }
              // "img=Images" gives name "img" and desc "Images"; a line without '=' makes index 1
              // throw, and a second '=' cuts off the rest of the description.
              String[] twotoken = line.split("=");  
                newItems.add(new Item(twotoken[0], twotoken[1], level));
            }
            this.items.addAll(newItems);
            newItems.clear();
        } finally {
            // Each close is in its own try, so one failure does not skip the others.
            if (reader != null) {
                try { reader.close(); } catch(Exception ignore) {}
            }
            if (isReader != null) {
                try { isReader.close(); } catch(Exception ignore) {}
            }
            if (is != null) {
                try { is.close(); } catch(Exception ignore) {}
            }
        }
    }

    /**
     * Immutable entry whose identity is name plus level; desc is ignored by equals and hashCode.
     */
    public static class Item {

        private final String name;
        private final String desc;
        private final int level;
        /**
         * Zero means not yet computed, so an item whose hash works out to 0 is recomputed on each
         * call.
         */
        private int hashCode = 0;

        public Item(String name, String desc, int level) {
            this.name = name;
            this.desc = desc;
            this.level = level;
        }

        public int hashCode() {
            if (hashCode == 0) {
                // Starts at 23 and folds in 37 times the running value: 37*23 = 851, then 37*851 +
                // name.hashCode(), then 37 times that plus level.
                int code = 23;
                code = 37 * code + name.hashCode();
                code = 37 * code + level;
                this.hashCode = code;
            }
            return this.hashCode;
        }

        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Item)) {
                return false;
            }
            Item item = (Item ) obj;
            return name.equals(item.getName())
                && (level == item.getLevel());
        }

        public final String getName() {
            return name;
        }

        public final String getDesc() {
            return desc;
        }

        public final int getLevel() {
            return level;
        }

        public String toString() {
            return name + "," + level;
        }

    }
    
    /**
     * Prints the parsed items and then the rendered HTML; any exception is swallowed.
     */
    public static void main(String[] args) {
        try {
            System.out.println(getInstance().items());
            System.out.println(getInstance().toTreeHtml());
        } catch (Exception ignore) {}
    }

}
