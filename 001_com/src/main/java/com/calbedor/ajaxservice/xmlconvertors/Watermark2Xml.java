/*
 * Supplies watermark-specific values when Watermark and Watermarks objects are converted to XML
 * through the BaseWCMObjectToXML hooks. Two property names are registered with ids, and
 * getSpecialProperty maps each id to name/value pairs: the library id becomes its Id and site
 * description, and the picture file name becomes its source name and mapped path. The other hooks
 * add nothing.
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

public class Watermark2Xml extends BaseWCMObjectToXML {
	private final static int PROP_LIBID = 1;
	private final static int PROP_WMPICTURE = 2;
	
	@Override
	protected String[][] getSpecialElementAttributes(MethodContext _context,
			BaseObj _currObject) {
		return null;
	}

	@Override
	protected String[][] getSpecialRootAttributes(MethodContext _context,
			BaseObjs _pObjectList) {
		return null;
	}

	@Override
	protected String[][] getSpecialRootAttributes(MethodContext _context,
			BaseObj _oBaseObject) {
		return null;
	}

	@Override
	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("LIBID", PROP_LIBID);
		registerHostSpecialProperty("WMPICTURE", PROP_WMPICTURE);
	}

	@Override
	protected String[][] getSpecialProperty(MethodContext _context,
			BaseObj _currObj, int _nPropertyId, Object _currValue)
			throws ConvertException {
		try {
			if ( _nPropertyId == PROP_LIBID ) {
				// The raw value must be numeric; when no site has that id, the Id is still emitted
				// with a localized fallback name instead of failing.
				int libId = ((Number)_currValue).intValue();
				WebSite lib = WebSite.findById(libId);
				if ( lib == null ) {
					return new String[][] {
						{ "Id", String.valueOf( libId ) },
						{ "Name", I18NMessage.get(Watermark2Xml.class,"Watermark2Xml.label1","未知")}
					};
				}
				return new String[][] {
					{ "Id", String.valueOf( libId ) },
					{ "Name", lib.getDesc() }
				};				
			} else if (_nPropertyId == PROP_WMPICTURE){
				return mapFile( (String)_currValue );
			} else {
				return null;
			}
		} catch ( WCMException e ) {
			throw new ConvertException(I18NMessage.get(Watermark2Xml.class,"Watermark2Xml.label2","转换数据失败！"),e);
		}
		
	}

	private String[][] mapFile(String _fn) {
		// Builds the mapped path from the first eight and first ten characters of the name, so the
		// name needs at least ten characters; for example ABCDEFGHIJ.png maps to
		// /webpic/ABCDEFGH/ABCDEFGHIJ/ABCDEFGHIJ.png.
		String fn = "/webpic/" + _fn.substring( 0, 8 ) + "/" + _fn.substring( 0, 10 ) + "/" + _fn;
		return new String[][] {
			{ "SRCNAME", _fn }, { "MAPNAME", fn }
		};
	}

	@Override
	public String[] registerTargetClassName() {
		return new String[]{Watermark.class.getName(), Watermarks.class.getName()};
	}

}
