/*
 * Turns a PublishDistributionTargetType into a standalone TargetType XML element string. Name and
 * description become CDATA child elements, and then each named entry of the parameter list becomes
 * its own child element. That element's tag is the parameter name and its CDATA text is the
 * parameter's value.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.components.common.publish.config.PublishDistributionTargetType;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 分发目标类型XML转换器。
 * 
 * 
 */
public class DistributionTargetTypeToXML implements IXMLConvertor {

    public String[] registerTargetClassName() {
        return new String[] { PublishDistributionTargetType.class.getName() };
    }

    public String toXmlString(MethodContext oContext, Object oValue) {
        PublishDistributionTargetType oPublishDistributionTargetType = (PublishDistributionTargetType)oValue;
        Element elemTargetType = DocumentHelper.createElement("TargetType");
        elemTargetType.addElement("Name").addCDATA(oPublishDistributionTargetType.getName());
        elemTargetType.addElement("Desc").addCDATA(oPublishDistributionTargetType.getDesc());
        
        // 作为参数列表
        AttributesString oAttributesString = oPublishDistributionTargetType.getParameters();
        // Parameters are emitted in the order of the name list, so names A and B yield <A> and <B>
        // after Desc.
        List lstNames = oAttributesString.getNameList();
        int iLength = lstNames.size();
        for(int i = 0; i < iLength; i++) {
            String strName = (String)lstNames.get(i);
            // Null names are skipped because they cannot serve as element tags.
            if(strName != null) {
                elemTargetType.addElement(strName).addCDATA(oAttributesString.getAttributeValue(strName));
            }
        }

        // Only this element is serialized, with no XML declaration around it.
        return elemTargetType.asXML();
    }

}
