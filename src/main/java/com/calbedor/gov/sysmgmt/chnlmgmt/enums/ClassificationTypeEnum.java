/*
 * Ties each classification type code to a media type value from MediaTypeEnum, so a stored type
 * code can be turned into a media type.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.enums;

import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;

public enum ClassificationTypeEnum {
	WEB_SITE("网站站点",11,MediaTypeEnum.WEBSITE.value),APP_SITE("APP站点",21,MediaTypeEnum.APP.value),WEIXIN_ACCOUNT("微信账号",33,MediaTypeEnum.WEIXIN.value);
	public final String desc;
	public final int cType;
	public final int mediaType;
	private ClassificationTypeEnum(String desc,int cType,int mediaType){
		this.desc=desc;
		this.cType=cType;
		this.mediaType=mediaType;
	}
	/**
	 * Checks constants in declaration order; 21 yields MediaTypeEnum.APP.value, while an unmatched
	 * code yields 0.
	 */
	public static int cTypeToMediaType(int cType){
		ClassificationTypeEnum values[] = ClassificationTypeEnum.values();
		for(ClassificationTypeEnum enumValue :values){
			if(enumValue.cType==cType){
				return enumValue.mediaType;
			}
		}
		return 0;
	}
}
