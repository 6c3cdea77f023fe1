/*
 * Converts workflow documents (FlowDoc) and their collections (FlowDocs) to XML by extending the
 * generic BaseWCMObjectToXML convertor. registerHostSpecialProperties binds property names to the
 * integer indexes declared here. getSpecialProperty then builds the custom rows for each bound
 * property. makeElementFromBaseObj adds a Comments child after the base class builds each element.
 * The root and element attribute hooks add nothing.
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

public class FlowDocToXML extends BaseWCMObjectToXML
{
	/**
	 * These indexes only link the registrations in registerHostSpecialProperties to the cases in
	 * getSpecialProperty, so each pair must be changed together.
	 */
	private static final int FLAG = 1;

	private static final int NODEID = 2;

	private static final int PRENODEID = 3;

	private static final int TOUSERS = 4;

	private static final int TOUSERID = 5;

	private static final int POSTDESC = 6;

	private static final int POSTUSER = 7;// FlowDoc的发起人为user对象

	/**
	 * 获得指定编号的特殊属性的信息
	 * 
	 * @param ctx
	 *            用户指定的上下文对象
	 * @param host
	 *            需要进行转换的WCMObject
	 * @param nIndex
	 *            注册的特殊属性编号
	 * @param value
	 *            属性的原始值
	 * @return 该属性生成的元素和属性信息
	 */
	protected String[][] getSpecialProperty(MethodContext ctx, BaseObj host, int nIndex,
			Object value) throws ConvertException
	{
		// The host is cast without a check, so this convertor relies on only receiving FlowDoc
		// hosts.
		FlowDoc doc = (FlowDoc) host;
		switch (nIndex)	{
		case FLAG:
			return new String[][]{
					{
						"Name",doc.getFlagDesc()
					},
					{
						"Id",String.valueOf(doc.getFlag())
					}
			};	
		// NODEID and PRENODEID return a Name row and an Id row, or null when the node is absent;
		// lookup failures are wrapped in ConvertException.
		case NODEID:
			try
			{
				FlowNode node = doc.getNode();
				if (node == null) return null;
				return new String[][]{
						{
							"Name",node.getName()
						},
						{
							"Id", String.valueOf(node.getId())
						}
				};
			}
			catch (Exception e)
			{
				throw new ConvertException(I18NMessage.get(FlowDocToXML.class, "FlowDocToXML.label1", "\u6784\u9020\u5f53\u524d\u8282\u70b9\u5931\u8d25\uff01"), e);
			}
		case PRENODEID:
			try
			{
				FlowNode prenode = doc.getPreNode();
				if (prenode == null) return null;
				return new String[][]{
						{
							"Name",prenode.getName()
						},
						{
							"Id",String.valueOf(prenode.getId())
						}
				};
			}
			catch (Exception e)
			{
				throw new ConvertException(I18NMessage.get(FlowDocToXML.class, "FlowDocToXML.label1", "\u6784\u9020\u5f53\u524d\u8282\u70b9\u5931\u8d25\uff01"), e);
			}
		case TOUSERS:
			try
			{
				return new String[][]{
					{
							doc.getToUserTrueNames()
					}
				};
			}
			catch (Exception e)
			{
				throw new ConvertException(I18NMessage.get(FlowDocToXML.class, "FlowDocToXML.label2", "\u6784\u9020\u63a5\u53d7\u7528\u6237\u5931\u8d25\uff01"), e);
			}
		case TOUSERID:
			// When a recipient id list is present this property yields null, and it yields the
			// recipient names only when the list is empty or null.
			if (doc.getToUserIds() != null && doc.getToUserIds().length() > 0) { return null; }
			try
			{
				return new String[][]{
					{
							doc.getToUserNames()
					}
				};
			}
			catch (Exception e)
			{
				throw new ConvertException(I18NMessage.get(FlowDocToXML.class, "FlowDocToXML.label2", "\u6784\u9020\u63a5\u53d7\u7528\u6237\u5931\u8d25\uff01"), e);
			}
		case POSTDESC:
			// The raw value's length only sizes the buffer. The output text comes entirely from
			// the parsed comment pairs, each written as "user:\n" followed by "content\n".
			StringBuffer sb = new StringBuffer(value.toString().length());
			String[] comments = FlowEngineHelper.parseComments(doc);
			if (comments != null) for (int i = 0; i < comments.length; i++)
			{
				sb.append(comments[i]);
				sb.append(":\n");
				// Skips from the user entry to its content entry in the flat alternating array
				// from parseComments.
				i++;
				sb.append(comments[i]);
				sb.append("\n");
			}		
			return new String[][]{
				{
						sb.toString()
				}
			};	
		case POSTUSER:// 取得流转发起的对象(user)
			User u =  doc.getPostUser();
			String postUserName = u.getName();
			String postUserTure = u.getTrueName();
			// The true name replaces the login name only when it is non-null and non-empty.
			if(postUserTure!=null&&!"".equals(postUserTure)) 
				postUserName = postUserTure;			
			return new String[][]{
					{
						postUserName
					}
			};
		}
		// Indexes that are not registered fall through to null.
		return null;
	}

	protected String[][] getSpecialRootAttributes(MethodContext ctx, BaseObj firstElement)
	{
		return null;
	}

	protected String[][] getSpecialElementAttributes(MethodContext ctx, BaseObj host)
	{
		return null;
	}


	protected void registerHostSpecialProperties()
	{
		registerHostSpecialProperty("Flag", FLAG);		
		// Some properties pass a third name along with the index; ToUserId and ToUsers are
		// separate registrations that share the same TOUSERS/ToUsers naming.
		registerHostSpecialProperty("NodeId", NODEID,"Node");
		registerHostSpecialProperty("PreNodeId", PRENODEID,"PreNode");
		registerHostSpecialProperty("ToUsers", TOUSERS);
		registerHostSpecialProperty("PostDesc", POSTDESC);
		registerHostSpecialProperty("ToUserId", TOUSERID,"ToUsers");
		registerHostSpecialProperty("Postuser", POSTUSER);
	}

	/**
	 * Registers both the single document class and its collection class with this convertor.
	 */
	public String[] registerTargetClassName()
	{
		return new String[]{
				FlowDoc.class.getName(),FlowDocs.class.getName()
		};
	}

	@Override
	protected String[][] getSpecialRootAttributes(MethodContext ctx, BaseObjs host)
	{
		return null;
	}

	@Override
	protected Element makeElementFromBaseObj(MethodContext ctx, String elementName, BaseObj host,
			boolean isWillChildNode, String[] specialElementAttributes) throws ConvertException
	{
		FlowDoc doc = (FlowDoc) host;		
		// The base element is built first; the Comments child is added after it, in the same
		// User/Content layout FlowContentsToXML uses.
		Element eleResult = super.makeElementFromBaseObj(ctx,elementName,host,isWillChildNode,specialElementAttributes);
		Element eleComments = eleResult.addElement("Comments");
		String[] comments = FlowEngineHelper.parseComments(doc);
		if (comments != null) for (int i = 0; i < comments.length; i++)
		{
			// 添加评论
			Element eleComment = eleComments.addElement("Comment");
			eleComment.addElement("User").addCDATA(comments[i]);
			i++;
			eleComment.addElement("Content").addCDATA(comments[i]);
		}		
		return eleResult;		
	}
	
	
}
