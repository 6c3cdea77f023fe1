/*
 * Converts Watermark and Watermarks objects to XML, adding special output for two properties.
 * registerHostSpecialProperties maps LIBID and WMPICTURE to the ids that getSpecialProperty tests.
 * The site id becomes an Id and Name pair, and the picture file name becomes its source name plus
 * a mapped path.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.wcm.photo.Watermark;
import com.calbedor.wcm.photo.Watermarks;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;

/**
 * 水印
 */
public class Watermark2Xml extends BaseWCMObjectToXML
{

	/**
	 * 站点
	 */
	private static final int PROP_LIBID = 1;
	/**
	 * 水印图片
	 */
	private static final int PROP_WMPICTURE = 2;

	@Override
	protected String[][] getSpecialElementAttributes(MethodContext context, BaseObj obj)
	{
		return null;
	}

	@Override
	protected String[][] getSpecialProperty(MethodContext context, BaseObj obj, int nPropId, Object objValue)
			throws ConvertException
	{
		try
		{
			if(nPropId == PROP_LIBID)
			{
				// The value must be a Number, since it is cast before the lookup.
				int iLibId = ((Number) objValue).intValue();
				WebSite webSite = WebSite.findById(iLibId);
				// A missing site still yields its Id, with a fallback label as the Name instead of
				// an error.
				if(webSite == null)
					return new String[][]
									   {
											{"Id", String.valueOf(iLibId)},
											{"Name", I18NMessage.get(Watermark2Xml.class,"Watermark2Xml.label1","未知")}
									   };
				return new String[][]
				                   {
										{"Id", String.valueOf(iLibId)},
										{"Name", webSite.getDesc()}
				                   };
			}
			else if(nPropId == PROP_WMPICTURE)
				return mapFile((String)objValue);
		}
		catch (WCMException e)
		{
			// Lookup errors from WebSite.findById are wrapped so that callers see a
			// ConvertException.
			throw new ConvertException(I18NMessage.get(Watermark2Xml.class,"Watermark2Xml.label2","转换数据失败！"), e);
		}

		// Property ids other than the two registered ones fall through to null.
		return null;
	}
	
	/**
	 * 映射文件名称。
	 * @param sFileName 文件名称
	 * @return String[][]映射信息
	 */
	private String[][] mapFile(String sFileName)
	{
		// Folders come from the name's first eight and first ten characters, so "ABCDEFGHIJK.jpg"
		// maps to "/webpic/ABCDEFGH/ABCDEFGHIJ/ABCDEFGHIJK.jpg"; the name needs at least ten
		// characters, or substring throws.
		String sMapName = "/webpic/" + sFileName.substring(0,8) + "/" + sFileName.substring(0,10) + "/" + sFileName;
		return new String[][]{
			{"SRCNAME", sFileName},
			{"MAPNAME", sMapName}
		};
		
	}

	@Override
	protected String[][] getSpecialRootAttributes(MethodContext context, BaseObjs objs)
	{
		return null;
	}

	@Override
	protected String[][] getSpecialRootAttributes(MethodContext context, BaseObj obj)
	{
		return null;
	}

	@Override
	protected void registerHostSpecialProperties()
	{
		registerHostSpecialProperty("LIBID", PROP_LIBID);
		registerHostSpecialProperty("WMPICTURE", PROP_WMPICTURE);
	}

	public String[] registerTargetClassName()
	{
		return new String[]{Watermark.class.getName(), Watermarks.class.getName()};
	}
}
