/*
 * Holds the key names for the extra JSON properties of chat contacts and chat history; GROUP,
 * LASTMASSAGE and SENDERNAME also name the switches checked before those properties are built.
 */
package com.calbedor.gov.im;

/**
 * IM模块常量.
 *
 */
public class IMConstants {
    
    /**
     * JSON特殊属性的字段名
     *
     */
    public class FieldName {
        
        /**
         * 私有构造函数.
         */
        private FieldName() {
            
        }
        
        public static final String SENDERNAME     = "SenderName";
        public static final String GROUP          = "GROUP";
        public static final String CHATGROUPNAME  = "CHATGROUPNAME";
        public static final String SOURCEGROUPID  = "SOURCEGROUPID";
        public static final String TRUEUSERNAME   = "TRUEUSERNAME";
        public static final String TRUEUSERID     = "TRUEUSERID";
        public static final String LASTMASSAGE    = "LASTMASSAGE";
        public static final String SYSNAME    = "SYSNAME";
        
    }
    
}
