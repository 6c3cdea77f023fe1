/*
 * Converts extended field definitions and their lists to XML with one special property. The
 * FieldType property, registered under FIELD_TYPE, expands into an Id holding the raw type value
 * and a Name holding the field's type description. All other hooks return null, so everything else
 * follows the base conversion.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;

/**
 * 扩展成员定义XML转换器。
 * 
 * 
 */
public class ExtFieldToXML extends BaseWCMObjectToXML {
	private static final int FIELD_TYPE = 1;

	protected String[][] getSpecialElementAttributes(
			MethodContext oMethodContext, BaseObj obj) {
		return null;
	}

	protected String[][] getSpecialProperty(MethodContext oMethodContext,
			BaseObj obj, int iKey, Object obData) throws ConvertException {
		ExtendedField oExtendedField = (ExtendedField) obj;
		switch (iKey) {
		case FIELD_TYPE:
			// Any failure building the pair, including a null type value, is rethrown as
			// ConvertException with a localized message.
			try {
				return new String[][] { { "Id", obData.toString() },
						{ "Name", oExtendedField.getTypeDesc() } };
			} catch (Exception e) {
				throw new ConvertException(I18NMessage.get(ExtFieldToXML.class,"ExtFieldToXML.label1","转换FieldType属性发生异常!"), e);
			}
		}
		// Keys other than FIELD_TYPE yield null.
		return null;
	}

	public String[] registerTargetClassName() {
		return new String[] { ExtendedFields.class.getName(),
				ExtendedField.class.getName() };
	}

	protected String[][] getSpecialRootAttributes(MethodContext oMethodContext,
			BaseObjs objs) {
		return null;
	}

	protected String[][] getSpecialRootAttributes(MethodContext oMethodContext,
			BaseObj obj) {
		return null;
	}

	@Override
	protected void registerHostSpecialProperties() {
		this.registerHostSpecialProperty("FieldType", FIELD_TYPE);
	}

}
