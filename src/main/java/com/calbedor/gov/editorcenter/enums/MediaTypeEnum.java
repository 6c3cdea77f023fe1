/*
 * Enumerates publishing channels, each with a display label, a numeric code and a right-type
 * string. The three static lookups scan values() in declaration order and return the first entry
 * whose code matches.
 */
package com.calbedor.gov.editorcenter.enums;

public enum MediaTypeEnum
{
	/**
	 * The codes are 1–4 for the single channels, with ALL given 9999.
	 */
	ALL("全渠道", 9999,"all"), WEBSITE("网站", 1,"web"), APP("APP", 2,"app"), WEIXIN("微信", 3,"weixin"), WEIBO("微博", 4,"weibo");
	public final String desc;
	public final int value;
	public final String righttype;

	private MediaTypeEnum(String name, int value, String _sRightType)
	{
		this.desc = name;
		this.value = value;
		this.righttype = _sRightType;
	}

	public static String getMediaTypeDesc(int mediaType)
	{
		MediaTypeEnum[] mediaTypeEnums = values();
		for (MediaTypeEnum e : mediaTypeEnums)
		{
			if (e.value == mediaType)
			{
				return e.desc;
			}
		}
		// An unknown code gives an empty description, whereas the other two lookups return null
		// for it.
		return "";
	}

	public static String getMediaTypeRightType(int mediaType)
	{
		MediaTypeEnum[] mediaTypeEnums = values();
		for (MediaTypeEnum e : mediaTypeEnums)
		{
			if (e.value == mediaType)
			{
				return e.righttype;
			}
		}
		// Returns null for a code with no entry. For example, 5 matches nothing.
		return null;
	}
	
	public static MediaTypeEnum valueToEnum(int mediaType)
	{
		MediaTypeEnum[] mediaTypeEnums = values();
		for (MediaTypeEnum e : mediaTypeEnums)
		{
			if (e.value == mediaType)
			{
				return e;
			}
		}
		// Callers must handle null for codes outside the declared set.
		return null;
	}
}
