/*
 * Converts FlowDoc objects and FlowDocs collections to XML through the BaseWCMObjectToXML
 * framework. registerHostSpecialProperties maps property names to the integer ids declared as
 * constants. For each registered property, getSpecialProperty is consulted with its id and returns
 * the replacement values as rows of strings. makeElementFromBaseObj lets the base class build the
 * element, then appends a Comments child parsed from the doc's comment data.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.FlowEngineHelper;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;

import org.dom4j.Element;

/**
 * FlowDoc对象xml元素的转换器
 */
public class FlowDocToXML extends BaseWCMObjectToXML {
    /**
	 * 流程状态id为1，代表取流程状态的name与id属性，提取Id值
	 */
	private static final int FLAG = 1;
	/**
	 * 流程节点id为2，代表取流程节点的Id和name属性值，如果失败，会抛出ConvertException 代表构造流程节点失败
	 */
	private static final int NODEID = 2;
	/**
	 * 前一节点id为3，代表取前一节点的Id和name属性值
	 */
	private static final int PRENODEID = 3;
	/**
	 * 流转目标用户id为4，代表取流转目标用户的名称，如果取不到会抛出ConvertException 代表构造接收用户失败
	 */
	private static final int TOUSERS = 4;
	/**
	 * 接受用户的名称
	 */
	private static final int TOUSERID = 5;
	/**
	 * 批复意见
	 */
	private static final int POSTDESC = 6;
	/**
	 * 交稿人名称
	 */
	private static final int POSTUSER = 7;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calbedor.webframework.xmlserver.IXMLConvertor#registerTargetClassName()
     */
    @Override
    public String[] registerTargetClassName() {
        // Both the single-object class and its collection class map to this converter.
        String[] target = { FlowDoc.class.getName(), FlowDocs.class.getName() };
        return target;
    }

    @Override
    protected void registerHostSpecialProperties() {
        // 注册元素属里性
        this.registerHostSpecialProperty("Flag", FLAG);
        // NodeId, PreNodeId and ToUserId are registered with an extra name ("Node", "PreNode",
        // "ToUsers"); the other ids are registered with only a name and an id.
        this.registerHostSpecialProperty("NodeId", NODEID, "Node");
        this.registerHostSpecialProperty("PreNodeId", PRENODEID, "PreNode");
        this.registerHostSpecialProperty("ToUsers", TOUSERS);
        this.registerHostSpecialProperty("PostDesc", POSTDESC);
        this.registerHostSpecialProperty("ToUserId", TOUSERID, "ToUsers");
        this.registerHostSpecialProperty("Postuser", POSTUSER);
    }

    /**
     * Returns rows of either name/value pairs or single values for the given property id. It
     * returns null when the node is absent, when the id is not handled, or for ToUserId when
     * ToUserIds is non-empty.
     */
    @Override
    protected String[][] getSpecialProperty(MethodContext _methodContext,
            BaseObj _currObj, int _nPropertyId, Object _currValue)
            throws ConvertException {
        // The cast assumes every object routed here is a FlowDoc, which matches the registered
        // target classes.
        FlowDoc flowDoc = (FlowDoc) _currObj;

        switch (_nPropertyId) {
            case FLAG:
                return new String[][] {
                        { "Name", flowDoc.getFlagDesc() },
                        { "Id", String.valueOf(flowDoc.getFlag()) } };
            case NODEID:
                try {
                    FlowNode currNode = flowDoc.getNode();
                    // A missing node yields null rather than an error; only exceptions from the
                    // lookup itself become ConvertException.
                    if (currNode == null) {
                        return null;
                    }
                    return new String[][] {
                            { "Name", currNode.getName() },
                            { "Id", String.valueOf(currNode.getId()) } };
                } catch (Exception e) {
                    throw new ConvertException(I18NMessage.get(
                            FlowDocToXML.class, "FlowDocToXML.label1",
                            "构造当前节点失败！"), e);
                }
            case PRENODEID:
                try {
                    FlowNode currNode = flowDoc.getPreNode();
                    if (currNode == null) {
                        return null;
                    }
                    return new String[][] {
                            { "Name", currNode.getName() },
                            { "Id", String.valueOf(currNode.getId()) } };
                } catch (Exception e) {
                    // The previous-node failure reuses the current-node message key label1.
                    throw new ConvertException(I18NMessage.get(
                            FlowDocToXML.class, "FlowDocToXML.label1",
                            "构造当前节点失败！"), e);
                }
            case TOUSERS:
                try {
                    return new String[][] { { flowDoc.getToUserTrueNames() } };
                } catch (Exception e) {
                    throw new ConvertException(I18NMessage.get(
                            FlowDocToXML.class, "FlowDocToXML.label2",
                            "构造接受用户失败！"), e);
                }
            // ToUserId is replaced with ToUserNames only when ToUserIds is null or empty;
            // otherwise the break falls through to the final return null.
            case TOUSERID:
                if (flowDoc.getToUserIds() == null
                        || flowDoc.getToUserIds().length() <= 0) {
                    try {
                        return new String[][] { { flowDoc.getToUserNames() } };
                    } catch (Exception e) {
                        throw new ConvertException(I18NMessage.get(
                                FlowDocToXML.class, "FlowDocToXML.label2",
                                "构造接受用户失败！"), e);
                    }
                }
                break;
            case POSTDESC:
                // _currValue must be non-null, because its length only presizes the buffer. Each
                // comment pair is written as "user:\ncontent\n", so ["a","ok"] becomes "a:\nok\n".
                // The pair stepping is the same as in the Comments loop.
                StringBuffer sbResult = new StringBuffer(_currValue.toString()
                        .length());
                String[] pComments = FlowEngineHelper.parseComments(flowDoc);
                if (pComments != null) {
                    for (int i = 0; i < pComments.length; i++) {
                        sbResult.append(pComments[i]);
                        sbResult.append(":\n");

                        i++;
                        sbResult.append(pComments[i]);
                        sbResult.append("\n");
                    }
                }
                return new String[][] { { sbResult.toString() } };

            // The post user's true name is preferred, and the login name is used when the true
            // name is null or empty.
            case POSTUSER:
                User oPostUser = flowDoc.getPostUser();
                String sUserName = oPostUser.getName();
                String sUserTrueName = oPostUser.getTrueName();
                if (sUserTrueName != null && !"".equals(sUserTrueName)) {
                    sUserName = sUserTrueName;
                }
                return new String[][] { { sUserName } };
        }
        return null;
    }

    @Override
    protected String[][] getSpecialElementAttributes(MethodContext context,
            BaseObj object) {
        return null;
    }

    @Override
    protected String[][] getSpecialRootAttributes(MethodContext context,
            BaseObjs objects) {
        return null;
    }

    @Override
    protected String[][] getSpecialRootAttributes(MethodContext context,
            BaseObj object) {
        return null;
    }

	@Override
	protected Element makeElementFromBaseObj(MethodContext _methodContext,
			String _sTagName, BaseObj _baseObj, boolean _bLoadText,
			String[] _pSelectFields) throws ConvertException {
		FlowDoc currFlowDoc = (FlowDoc)_baseObj;
		// The base element is built first, so Comments is appended after all regular fields.
		// Comments is added even when parseComments returns null, leaving an empty element.
		Element elBaseObj = super.makeElementFromBaseObj(_methodContext, _sTagName, _baseObj, _bLoadText, _pSelectFields);
		
		Element elComments = elBaseObj.addElement("Comments");
		String[] pComments = FlowEngineHelper.parseComments(currFlowDoc);

		// 有意见才进行措施
		if (pComments != null) {
			// Same two-step pairing as elsewhere: the inner i++ moves from a user entry to its
			// content entry.
			for (int i = 0; i < pComments.length; i++) {
				Element elComment = elComments.addElement("Comment");
				
				// 用户名称
				elComment.addElement("User").addCDATA(pComments[i]);

				// 意见内容
				i++;
				elComment.addElement("Content").addCDATA(pComments[i]);
			}
		}
		return elBaseObj;
	}
}
