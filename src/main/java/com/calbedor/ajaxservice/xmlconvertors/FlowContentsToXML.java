/*
 * Serializes workflow content items (IFlowContent), given as one item or an array, into an XML
 * string for the XML convertor framework. toXmlString pages an array through CPager, writes the
 * paging attributes on the root via setPageAttributes, and builds one FlowContent element per item
 * with toXMLElement. That method fills in the item's current FlowDoc, and the status text for that
 * FlowDoc comes from makeProcessInfo. The MethodContext is optional and supplies the page size,
 * the page index and the date format. The login user from ContextHelper decides the Right value of
 * each item.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.FlowEngineHelper;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 将IFlowContent的对象数组转换为XML格式
 */
public class FlowContentsToXML implements IXMLConvertor
{
	private static Logger logger = Logger.getLogger(FlowContentsToXML.class);

	/**
	 * The framework looks this convertor up by class name, so an empty array is built only to get
	 * the JVM name of the IFlowContent[] type, which main also prints.
	 */
	public String[] registerTargetClassName()
	{
		IFlowContent[] fcs = new IFlowContent[0];
		return new String[]{
			fcs.getClass().getName()
		};
	}

	public String toXmlString(MethodContext ctx, Object objValue) throws ConvertException
	{
		try
		{
			Element eleResult = null;
			// With no context these defaults stand: page 1 and a non-positive page size, which
			// setPageAttributes treats as "no paging" when writing attributes.
			int currPage = 1;// 当前页
			int pageSize = -1;// 每页数
			if (objValue instanceof IFlowContent[])
			{
				IFlowContent[] fcs = (IFlowContent[]) objValue;
				if (ctx != null)
				{
					pageSize = ctx.getValue("PAGESIZE", -1);
					currPage = ctx.getPageIndex();
				}

				eleResult = DocumentHelper.createElement("FlowContents");
				CPager pager = new CPager(pageSize);
				pager.setCurrentPageIndex(currPage);
				pager.setItemCount(fcs.length);
				// Num is set from the full array length, so null entries skipped below are still
				// counted.
				setPageAttributes(pager, eleResult);
				// The pager's item indexes are 1-based, hence fcs[i - 1]; for example page 2 of
				// size 10 reads items 11..20, which are array slots 10..19.
				for (int i = pager.getFirstItemIndex(); i <= pager.getLastItemIndex(); i++)
				{
					IFlowContent fc = fcs[i - 1];
					if (fc != null)
					{
						eleResult.add(toXMLElement(ctx, fc));
					}
				}
			}
			else if (objValue instanceof IFlowContent)
			{
				// A single item yields a bare FlowContent element with no FlowContents wrapper and
				// no paging attributes.
				eleResult = toXMLElement(ctx, (IFlowContent) objValue);
			}
			else
			{
				throw new ConvertException(I18NMessage.get(FlowContentsToXML.class,
						"FlowContentsToXML.label1", "\u4e0d\u652f\u6301\u7684\u7c7b\u578b[") + objValue.getClass().getName()
						+ "]!");
			}

			return eleResult.asXML();
		}
		catch (WCMException wcme)
		{
			// Any WCMException from reading flow data or localized text is wrapped, so callers
			// only see ConvertException.
			throw new ConvertException(I18NMessage.get(FlowContentsToXML.class,
					"FlowContentsToXML.label2", "\u5c06FlowContent\u8f6c\u6362\u4e3aXML\u5931\u8d25"), wcme);
		}
	}

	/**
	 * 给Element设置分页属性,Num，PageSize，CurrPageIndex，PageCount
	 * 
	 * @param pager
	 *            分页类，保证与传入的Element一一对应
	 * @param eleResult
	 */
	private void setPageAttributes(CPager pager, Element eleResult)
	{
		// Num is always written; PageSize, PageCount and CurrPageIndex are written only for a
		// positive page size, so with the default -1 the root carries Num alone.
		eleResult.addAttribute("Num", String.valueOf(pager.getItemCount()));
		if (pager.getPageSize() <= 0)
			return;
		eleResult.addAttribute("PageSize", String.valueOf(pager.getPageSize()));
		eleResult.addAttribute("PageCount", String.valueOf(pager.getPageCount()));
		eleResult.addAttribute("CurrPageIndex", String.valueOf(pager.getCurrentPageIndex()));
	}

	/**
	 * 将IFlowContent对象转换为一个Element
	 * 
	 * @return 转换得到的FlowContent元素
	 * @throws WCMException
	 */
	private Element toXMLElement(MethodContext ctx, IFlowContent fc) throws WCMException
	{
		// Child elements are always emitted in the same order; text that may contain markup goes
		// into CDATA, and numeric and flag values go in as plain text.
		Element result = DocumentHelper.createElement("FlowContent");
		// 设置各个子节点
		result.addElement("Title").addCDATA(CMyString.transDisplay(fc.getDesc()));
		result.addElement("ContentType").addText(String.valueOf(fc.getContentType()));
		result.addElement("ContentId").addText(String.valueOf(fc.getId()));
		result.addElement("DeletePage").addCDATA(fc.getDeletePage());
		result.addElement("EditPage").addCDATA(fc.getContentAddEditPage());
		result.addElement("ShowPage").addCDATA(fc.getContentShowPage());
		result.addElement("Status").addCDATA(fc.getStatusDesc());
		result.addElement("CrUser").addCDATA(fc.getSubinstance().getCrUserName());
		result.addElement("CrTime").addCDATA(
				convertDateTimeValueToString(ctx, fc.getSubinstance().getCrTime()));
		// StartTime is optional, while CrTime is always written from the subinstance.
		if (fc.getStartTime() != null)
		{
			result.addElement("StartTime").addCDATA(
					convertDateTimeValueToString(ctx, fc.getStartTime()));
		}
		result.addElement("ProcessInfo").addCDATA(makeProcessInfo(fc.getFlowDoc()));
		// IsEnd is 1 exactly when there is no FlowDoc, and in that case none of the FlowDoc
		// children below are written.
		result.addElement("IsEnd").addText(fc.getFlowDoc() == null ? "1" : "0");
		if (fc.getFlowDoc() != null)
		{
			FlowDoc fd = fc.getFlowDoc();

			result.addElement("FlowDocId").addText(String.valueOf(fd.getId()));
			result.addElement("PostUser")
					.addCDATA(fd.getRealPostUserNames());
			
			String postuserid = null;
			User u = fd.getPostUser();
			// A missing post user is written as id "0" rather than leaving the element out.
			postuserid = u==null?"0":String.valueOf(u.getId());
			result.addElement("PostUserId").addCDATA(postuserid);
			result.addElement("PostTime").addCDATA(
					convertDateTimeValueToString(ctx, fd.getPostTime()));
			result.addElement("ToUsers").addCDATA(fd.getToUserNames());
			result.addElement("FlagId").addText(String.valueOf(fd.getFlag()));
			result.addElement("FlagDesc").addText(fd.getFlagDesc());
			// 标志值2表示返工
			result.addElement("Reworked").addText(fd.getFlag() == 2 ? "1" : "0");			
			result.addElement("Received").addText(fd.isReceived() ? "1" : "0");
			result.addElement("Accepted").addText(fd.isAccepted() ? "1" : "0");
			result.addElement("Worked").addText(fd.isWorked() ? "1" : "0");
			result.addElement("WorkModal").addText(String.valueOf(fd.getWorkModal()));
			FlowNode node = fd.getNode();
			if (node != null)
			{
				result.addElement("NodeId").addText(String.valueOf(node.getId()));
				result.addElement("NodeName").addText(String.valueOf(node.getName()));
			}
			User user = ContextHelper.getLoginUser();
			int right = 0;
			// Right is nonzero only while the doc is unworked, has a node and is addressed to the
			// login user; it then takes the node's doc actions value, otherwise it is 0.
			if (node != null && !fd.isWorked() &&
					user.getId() == fd.getToUserId())
				right = node.getDocActionsAsInt();
			result.addElement("Right").addText(String.valueOf(right));
			Element eleComments = result.addElement("Comments");
			String[] comments = FlowEngineHelper.parseComments(fd);
			// parseComments returns a flat array of alternating user and content entries, so each
			// pass reads two slots; e.g. [u1, c1, u2, c2] gives two Comment elements.
			if (comments != null) for (int i = 0; i < comments.length; i++)
			{
				// 添加评论
				Element eleComment = eleComments.addElement("Comment");
				eleComment.addElement("User").addCDATA(comments[i]);
				// This second increment, together with the loop's own, moves i to the next user
				// entry.
				i++;
				eleComment.addElement("Content").addCDATA(comments[i]);
			}
		}
		return result;
	}

	/**
	 * 构造流转信息
	 * 
	 * @param fd
	 * @return 构造的流转信息
	 * @throws WCMException
	 */
	private String makeProcessInfo(FlowDoc fd) throws WCMException
	{
		// A null FlowDoc means the flow has ended, and a fixed localized message is returned.
		if (fd == null)
			return I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label3", "\u6d41\u8f6c\u7ed3\u675f");
		// The time pattern is itself localized, so post, work, accept and receive times follow the
		// locale's format.
		String TIME_FORMAT = I18NMessage.get(FlowContentsToXML.class,
				"FlowContentsToXML.label4", "yy\u5e74MM\u6708dd\u65e5 HH:mm");

		// A positive single recipient id picks the one-recipient wording. Otherwise the text is
		// built per child doc.
		if (fd.getToUserId() > 0)
		{// 指定了单个接收人，返回移交给该人员处理的信息
			// Checks run in order worked, received and accepted, received only, not received, so a
			// worked doc reports its WorkTime property even if it was also received.
			if (fd.isWorked())
			{
				return fd.getPostUserName() + "[" + fd.getPostTime().toString(TIME_FORMAT)
						+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label5", "]\u4ea4\u7ed9")
						+ fd.getToUserNames() + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label6", "\u7684\u4e8b\u60c5\u5df2\u4e8e[")
						+ fd.getPropertyAsDateTime("WorkTime").toString(TIME_FORMAT)
						+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label7", "]\u5904\u7406\u5b8c\u6210\uff01");// 已处理
			}
			if (fd.isReceived())
			{
				if (fd.isAccepted())// 领取任务后进行处理
				{
					return fd.getPostUserName() + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label8", "\u5df2\u4e8e[")
							+ fd.getPostTime().toString(TIME_FORMAT)
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label5", "]\u4ea4\u7ed9")
							+ fd.getToUserNames()
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label9", "\u5904\u7406\uff0c") + fd.getToUserNames()
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label8", "\u5df2\u4e8e[")
							+ fd.getAcceptTime().toString(TIME_FORMAT)
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label10", "]\u51b3\u5b9a\u5f00\u59cb\u5904\u7406");// 已决定开始处理
				}
				else
					// 收到任务但未确认是否进行处理
					return fd.getPostUserName()
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label8", "\u5df2\u4e8e[") + fd.getPostTime().toString(TIME_FORMAT)
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label5", "]\u4ea4\u7ed9") + fd.getToUserNames()
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label9", "\u5904\u7406\uff0c") + fd.getToUserNames()
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label8", "\u5df2\u4e8e[") + fd.getReceiveTime().toString(TIME_FORMAT)
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label11", "]\u6536\u5230\uff0c\u4f46\u5c1a\u672a\u51b3\u5b9a\u662f\u5426\u5904\u7406");
			}
			// 接收人尚未收到
			return fd.getPostUserName() + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label8", "\u5df2\u4e8e[")
					+ fd.getPostTime().toString(TIME_FORMAT) + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label5", "]\u4ea4\u7ed9") + fd.getToUserNames()
					+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label12", "\u5904\u7406\uff0c\u4f46") + fd.getToUserNames() + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label13", "\u5c1a\u672a\u6536\u5230");
		}
		else
		{
			// With no single recipient and no recipient id list there is nothing to report, so an
			// empty string is returned.
			if (CMyString.isEmpty(fd.getToUserIds()))
				return "";
			// 多个接收人，逐个列出子文档的处理情况
			FlowDocs fds = fd.getChildren(null, null);
			// The capacity is only a sizing hint of 200 characters per child; the buffer grows as
			// needed.
			StringBuffer sbResult = new StringBuffer(fds.size() * 200);
			sbResult.append(fd.getPostUserName() + "[" + fd.getPostTime().toString(TIME_FORMAT)
					+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label5", "]\u4ea4\u7ed9") + fd.getToUserNames() + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label15", "\u7684\u4e8b\u60c5 "));
			boolean isFirst = true;
			FlowDoc fddetail;
			User user;
			for (int i = 0, s = fds.size(); i < s; i++)
			{
				fddetail = (FlowDoc) fds.getAt(i);
				// Children without a doc or without a target user are skipped entirely and get no
				// separator.
				if (fddetail == null)
					continue;
				user = fddetail.getToUser();
				if (user == null)
					continue;
				// isFirst makes the separator go only between reported children, never before the
				// first.
				if (isFirst)
					isFirst = false;
				else
					sbResult.append("\uff1b");
				// Each child is described by the same worked, received and accepted, received
				// only, not received order used for a single recipient.
				if (fddetail.isWorked())// 已经处理
					sbResult.append(user.getName() + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label8", "\u5df2\u4e8e[") + fddetail.getPropertyAsDateTime("WorkTime").toString(TIME_FORMAT)
							+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label16", "]\u5904\u7406\u5b8c\u6210"));
				else if (fddetail.isReceived())// 已经收到
					if (fddetail.isAccepted())
						sbResult.append(user.getName() + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label8", "\u5df2\u4e8e[") + fddetail.getAcceptTime().toString(TIME_FORMAT)
								+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label10", "]\u51b3\u5b9a\u5f00\u59cb\u5904\u7406"));
					else
						sbResult.append(user.getName() + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label8", "\u5df2\u4e8e[") + fddetail.getReceiveTime().toString(TIME_FORMAT)
								+ I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label11", "]\u6536\u5230\uff0c\u4f46\u5c1a\u672a\u51b3\u5b9a\u662f\u5426\u5904\u7406"));
				else
					// 还没有收到
					sbResult.append(user.getName() + I18NMessage.get(FlowContentsToXML.class, "FlowContentsToXML.label13", "\u5c1a\u672a\u6536\u5230"));
			}
			return sbResult.toString();
		}
	}

	private String convertDateTimeValueToString(MethodContext ctx, CMyDateTime dtValue)
	{
		// The default pattern is used when there is no context or the context has no
		// DateTimeFormat value.
		String dtFormat = "yyyy-MM-dd HH:mm:ss";
		if (ctx != null)
		{
			dtFormat = ctx.getValue("DateTimeFormat");
			if (dtFormat == null)
				dtFormat = "yyyy-MM-dd HH:mm:ss";
		}
		return dtValue.toString(dtFormat);
	}
	
	/**
	 * Prints the JVM name of an IFlowContent array type, the same string registerTargetClassName
	 * returns.
	 */
	public static void main(String[] args) {
		IFlowContent[] cs = new IFlowContent[3];
		 System.out.println(cs.getClass().getName()); 
	}
}
