/*
 * Shared constants: an enum that gives true and false in boolean, string, int and char form, plus
 * a holder for a separator string.
 */
package com.calbedor.gov.common;

public class GovCommonConstants
{
    /**
     * Each constant carries the same truth value in four forms, so code can convert between them
     * by reading a field, e.g. TRUE.intValue is 1 and FALSE.charValue is '0'.
     */
    public static enum TrueOrFalse
    {

        /**
         * true代表为真
         */
        TRUE(true, "true", 1, '1'),
        
        /**
         * false代表为假
         */
        FALSE(false, "false", 0, '0');

        /**
         * 对应的boolean值
         * 
         */
        public final boolean boolValue;

        public final String stringValue;

        public final int intValue;

        public final char charValue;

        /**
         * 构造方法
         * 
         * @param _boolValue 对应的boolean值
         * @param _stringValue 对应的String值
         * @param _intValue 对应的Int值
         * @param _charValue 对应的Char值
         */
        private TrueOrFalse(boolean _boolValue, String _stringValue, int _intValue, char _charValue)
        {
            boolValue = _boolValue;
            stringValue = _stringValue;
            intValue = _intValue;
            charValue = _charValue;
        }
    }
    public class Separator {
        
        private Separator(){}
		/**
		 * Its value is a comma, so text joined or split with it is comma-separated.
		 */
		public static final String SEMICOLON = ",";

		
	}
}
