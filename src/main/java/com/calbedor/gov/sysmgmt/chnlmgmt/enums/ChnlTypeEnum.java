/*
 * Pairs the channel type codes 0 and 11 with descriptions; match tests a raw stored code against
 * one constant.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.enums;

public enum ChnlTypeEnum {
    NORMAL(0,"普通栏目"),LINK(11,"连接栏目");

    public final int value;
    public final String desc;

    private ChnlTypeEnum(int value,String desc){
        this.value=value;
        this.desc=desc;
    }

    public boolean match(int chnlType){
    	return (value == chnlType);
    }
}
