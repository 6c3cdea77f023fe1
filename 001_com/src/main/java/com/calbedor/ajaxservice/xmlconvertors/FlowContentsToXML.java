/*
 * Turns either an array of IFlowContent or a single IFlowContent into an XML string built with
 * dom4j. For an array, toXmlString builds a CPager from the method context's page size and page
 * index, writes its paging values onto a FlowContents root, and emits only the items in the
 * current page. Each item becomes a FlowContent element through toXMLElement. When the item has a
 * FlowDoc, that element also carries the flow step's posting, status, right value and comments.
 * makeProcessInfo builds the readable trail text, and convertDateTimeValueToString formats every
 * date with the context's DateTimeFormat.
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
 * 功能说明：将IFlowContent对象转换为XML
 */

public class FlowContentsToXML implements IXMLConvertor {
	/**
	 * 日志处理器
	 */
	private static Logger logger = Logger.getLogger(FlowContentsToXML.class);

	/*
	 * （非 Javadoc）
	 * 
	 * @see
	 * com.calbedor.webframework.xmlserver.IXMLConvertor#registerTargetClassName()
	 */
	@Override
	public String[] registerTargetClassName() {
		// 通过空数组取得IFlowContent[]的类名
		IFlowContent[] flowContents=new IFlowContent[0];
		// An array's runtime class name is the JVM form, such as
		// "[Lcom.calbedor.cms.process.IFlowContent;", so a zero-length array is enough to obtain
		// the key this converter is registered under.
		return new String[] { flowContents.getClass().getName() };
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see
	 * com.calbedor.webframework.xmlserver.IXMLConvertor#toXmlString(com.calbedor.webframework
	 * .context.MethodContext, java.lang.Object)
	 */
	@Override
	public String toXmlString(MethodContext _methodContext, Object _result)
			throws ConvertException {
		try {
			Element elRoot = null;

			if (_result instanceof IFlowContent[]) {
				// 数组型
				IFlowContent[] pFlowContents = (IFlowContent[]) _result;
				// Defaults used without a context: a page size of -1 makes setPageAttributes write
				// only Num.
				int nPageSize = -1;
				int nPageIndex = 1;

				// 存在上下文
				if (_methodContext != null) {
					// PAGESIZE falls back to -1 when absent, which keeps the non-positive,
					// Num-only attribute case.
					nPageSize = _methodContext.getValue("PAGESIZE", -1);
					nPageIndex = _methodContext.getPageIndex();
				}

				elRoot = DocumentHelper.createElement("FlowContents");
				
				CPager currPager = new CPager(nPageSize);
				currPager.setCurrentPageIndex(nPageIndex);
				currPager.setItemCount(pFlowContents.length);

				setPageAttributes(currPager, elRoot);

				// Pager item indexes are used as 1-based, hence the i-1 below; for example, if the
				// pager yields items 11 through 20, array slots 10 through 19 are read.
				for (int i = currPager.getFirstItemIndex(); i <= currPager
						.getLastItemIndex(); i++) {
					IFlowContent flowContent = pFlowContents[i-1];
					// Null entries are skipped, but they still count toward Num, because the item
					// count was set from the full array length.
					if (flowContent != null) {
						elRoot.add(toXMLElement(_methodContext, flowContent));
					}
				}
			} else if (_result instanceof IFlowContent) {
				// 单个的FlowContent
				elRoot = toXMLElement(_methodContext, (IFlowContent) _result);
			} else {
				// 错误类型
				throw new ConvertException(I18NMessage.get(
						FlowContentsToXML.class, "FlowContentsToXML.label1",
						"不支持的类型[")
						+ _result.getClass().getName() + "]!");

			}

			// elRoot is set on both accepted branches, and the other branch throws, so it is
			// assigned by this point.
			return elRoot.asXML();
		} catch (WCMException e) {
			// WCMException raised while building elements (FlowDoc lookups, comment parsing) is
			// rewrapped with a localized message.
			throw new ConvertException(I18NMessage.get(FlowContentsToXML.class,
					"FlowContentsToXML.label2", "将FlowContent转换为XML失败"), e);
		}
	}

	/**
	 * 将分页信息记录到Xml中
	 * 
	 * @param _pager
	 * @param _element
	 */
	private void setPageAttributes(CPager _pager, Element _element) {
		// Num is always written; the page attributes that follow depend on a positive page size.
		_element.addAttribute("Num", String.valueOf(_pager.getItemCount()));
		if (_pager.getPageSize() <= 0) {
			return;
		}
		_element.addAttribute("PageSize", String.valueOf(_pager.getPageSize()));
		_element.addAttribute("PageCount", String.valueOf(_pager.getPageCount()));
		_element.addAttribute("CurrPageIndex", String.valueOf(_pager
				.getCurrentPageIndex()));
	}

	/**
	 * Builds one FlowContent element. Creator data comes from getSubinstance(); the flow step
	 * fields are added only when getFlowDoc() returns non-null.
	 */
	private Element toXMLElement(MethodContext _methodContext,
			IFlowContent _flowContent) throws WCMException {
		Element elContent = DocumentHelper.createElement("FlowContent");

		// Only Title passes through CMyString.transDisplay; the other CDATA values are inserted as
		// returned.
		elContent.addElement("Title").addCDATA(
				CMyString.transDisplay(_flowContent.getDesc()));
		elContent.addElement("ContentType").addText(
				String.valueOf(_flowContent.getContentType()));
		elContent.addElement("ContentId").addText(
				String.valueOf(_flowContent.getId()));
		elContent.addElement("DeletePage").addCDATA(
				_flowContent.getDeletePage());
		elContent.addElement("EditPage").addCDATA(
				_flowContent.getContentAddEditPage());
		elContent.addElement("ShowPage").addCDATA(
				_flowContent.getContentShowPage());
		elContent.addElement("Status").addCDATA(_flowContent.getStatusDesc());
		elContent.addElement("CrUser").addCDATA(
				_flowContent.getSubinstance().getCrUserName());

		elContent
				.addElement("CrTime")
				.addCDATA(
						convertDateTimeValueToString(_methodContext, _flowContent
								.getSubinstance().getCrTime()));
		// StartTime is optional and is omitted entirely when null, while CrTime is always written.
		if (_flowContent.getStartTime() != null) {
			elContent.addElement("StartTime").addCDATA(
					convertDateTimeValueToString(_methodContext, _flowContent.getStartTime()));
		}
		elContent.addElement("ProcessInfo").addCDATA(
				makeProcessInfo(_flowContent.getFlowDoc()));
		// IsEnd is "1" exactly when there is no FlowDoc, the same case in which makeProcessInfo
		// returns the localized end-of-flow text.
		elContent.addElement("IsEnd").addText(
				_flowContent.getFlowDoc() == null ? "1" : "0");
		
		if (_flowContent.getFlowDoc() != null) {
			FlowDoc currFlowDoc = _flowContent.getFlowDoc();
			elContent.addElement("FlowDocId").addText(String.valueOf(currFlowDoc.getId()));
			// Post信息
			elContent.addElement("PostUser").addCDATA(
					currFlowDoc.getRealPostUserNames());

			String sPostUserIds = null;
			User postUser = currFlowDoc.getPostUser();
			// When there is no post user, PostUserId is written as "0" so the element is never
			// empty.
			if (postUser == null) {
				sPostUserIds = "0";
			} else {
				sPostUserIds = String.valueOf(postUser.getId());
			}

			elContent.addElement("PostUserId").addCDATA(sPostUserIds);
			elContent
					.addElement("PostTime")
					.addCDATA(
							convertDateTimeValueToString(_methodContext, 
									currFlowDoc.getPostTime()));

			// 接受用户，可能为空
			elContent.addElement("ToUsers").addCDATA(
					currFlowDoc.getToUserNames());

			// 标志，可能为待处理，可能被拒绝
			elContent.addElement("FlagId").addText(
					String.valueOf(currFlowDoc.getFlag()));
			elContent.addElement("FlagDesc").addText(currFlowDoc.getFlagDesc());
			// Reworked is derived from the flag: flag 2 gives "1", and any other flag gives "0".
			elContent.addElement("Reworked").addText(
					currFlowDoc.getFlag() == 2 ? "1" : "0");
			// 状态信息
			elContent.addElement("Received").addText(
					currFlowDoc.isReceived() ? "1" : "0"); // 已收到否
			elContent.addElement("Accepted").addText(
					currFlowDoc.isAccepted() ? "1" : "0");
			elContent.addElement("Worked").addText(
					currFlowDoc.isWorked() ? "1" : "0");

			elContent.addElement("WorkModal").addText(
					String.valueOf(currFlowDoc.getWorkModal()));

			FlowNode currNode = currFlowDoc.getNode();
			if (currNode != null) {
				elContent.addElement("NodeId").addText(
						String.valueOf(currNode.getId()));
				elContent.addElement("NodeName").addText(
						String.valueOf(currNode.getName()));
			}
			
			//获取当前用户
			User loginUser = ContextHelper.getLoginUser();
			
			// Right stays 0 unless the doc has a node, is not yet worked, and its ToUserId equals
			// the logged-in user's id. For example, login id 7, ToUserId 7 and an unworked doc
			// give the node's doc actions as an int.
			int nRightValue = 0;
			if (currNode != null && !currFlowDoc.isWorked()) {
				// 已经处理过的，不再需要权限
				if(loginUser.getId() == currFlowDoc.getToUserId()){
					nRightValue = currNode.getDocActionsAsInt();
				}				
			}

			elContent.addElement("Right").addText(String.valueOf(nRightValue));

			Element elComments = elContent.addElement("Comments");
			// parseComments yields a flat array alternating user and content. The inner i++ plus
			// the loop increment step by two, so ["a","ok","b","no"] gives two Comment elements.
			String[] pComments = FlowEngineHelper.parseComments(currFlowDoc);
			if (pComments != null) {
				for (int i = 0; i < pComments.length; i++) {
					Element elComment = elComments.addElement("Comment");

					elComment.addElement("User").addCDATA(pComments[i]);

					i++;
					elComment.addElement("Content").addCDATA(pComments[i]);
				}
			}
		}

		return elContent;
	}

	/**
	 * 得到流程轨迹信息
	 * 
	 * @param _flowDoc
	 * @return
	 * @throws WCMException
	 */
	private String makeProcessInfo(FlowDoc _flowDoc) throws WCMException {
		// A null FlowDoc means the flow has finished; the string matches IsEnd being "1".
		if (_flowDoc == null) {
			return I18NMessage.get(FlowContentsToXML.class,
					"FlowContentsToXML.label3", "流转结束");
		}

		// The display format is itself a localized message, so each language can supply its own
		// date pattern.
		String sDateFormat = I18NMessage.get(FlowContentsToXML.class,
				"FlowContentsToXML.label4", "yy年MM月dd日 HH:mm");

		// A positive ToUserId marks a single recipient. The text is chosen in this order: worked
		// (using the WorkTime property), received and accepted (accept time), received only
		// (receive time), not yet received.
		if (_flowDoc.getToUserId() > 0) {
			// 存在接受用户
			if (_flowDoc.isWorked()) {
				return _flowDoc.getPostUserName()
						+ "["
						+ _flowDoc.getPostTime().toString(sDateFormat)
						+ I18NMessage.get(FlowContentsToXML.class,
								"FlowContentsToXML.label5", "]交给")
						+ _flowDoc.getToUserNames()
						+ I18NMessage.get(FlowContentsToXML.class,
								"FlowContentsToXML.label6", "的事情已于[")
						+ _flowDoc.getPropertyAsDateTime("WorkTime").toString(
								sDateFormat)
						+ I18NMessage.get(FlowContentsToXML.class,
								"FlowContentsToXML.label7", "]处理完成！");
			}
			// 未处理
			if (_flowDoc.isReceived()) {
				// 接受否
				if (_flowDoc.isAccepted()) {
					// 处理
					return _flowDoc.getPostUserName()
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label8", "已于[")
							+ _flowDoc.getPostTime().toString(sDateFormat)
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label5", "]交给")
							+ _flowDoc.getToUserNames()
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label9", "处理，")
							+ _flowDoc.getToUserNames()
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label8", "已于[")
							+ _flowDoc.getAcceptTime().toString(sDateFormat)
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label10", "]决定开始处理");
				} else {
					// 未接受否
					return _flowDoc.getPostUserName()
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label8", "已于[")
							+ _flowDoc.getPostTime().toString(sDateFormat)
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label5", "]交给")
							+ _flowDoc.getToUserNames()
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label9", "处理，")
							+ _flowDoc.getToUserNames()
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label8", "已于[")
							+ _flowDoc.getReceiveTime().toString(sDateFormat)
							+ I18NMessage.get(FlowContentsToXML.class,
									"FlowContentsToXML.label11", "]收到，但尚未决定是否处理");
				}
			} else {
				// 未收到否
				return _flowDoc.getPostUserName()
						+ I18NMessage.get(FlowContentsToXML.class,
								"FlowContentsToXML.label8", "已于[")
						+ _flowDoc.getPostTime().toString(sDateFormat)
						+ I18NMessage.get(FlowContentsToXML.class,
								"FlowContentsToXML.label5", "]交给")
						+ _flowDoc.getToUserNames()
						+ I18NMessage.get(FlowContentsToXML.class,
								"FlowContentsToXML.label12", "处理，但")
						+ _flowDoc.getToUserNames()
						+ I18NMessage.get(FlowContentsToXML.class,
								"FlowContentsToXML.label13", "尚未收到");
			}
		}

		// 单个接受用户为空，则查找属下的流程信息
		if (CMyString.isEmpty(_flowDoc.getToUserIds())) {
			// No single recipient and no ToUserIds list leaves nothing to describe, so the trail
			// is empty.
			return "";
		} else {
			// With several recipients, each child FlowDoc carries one recipient's state; the text
			// opens with the poster, the post time and the recipient names, then appends a status
			// per child.
			FlowDocs flowDocs = _flowDoc.getChildren(null, null);
			// The capacity is only a presizing estimate of about 200 characters per child; the
			// buffer grows as needed.
			StringBuffer sbResult = new StringBuffer(flowDocs.size() * 200); // 按每条约200字预估容量
			sbResult.append(_flowDoc.getPostUserName()
					+ "["
					+ _flowDoc.getPostTime().toString(sDateFormat)
					+ I18NMessage.get(FlowContentsToXML.class,
							"FlowContentsToXML.label5", "]交给")
					+ _flowDoc.getToUserNames()
					+ I18NMessage.get(FlowContentsToXML.class,
							"FlowContentsToXML.label15", "的事情 "));

			// bFirst places the full-width "；" only between appended entries, so children that are
			// null or have no ToUser add neither text nor a separator.
			boolean bFirst = true;
			int nSize = flowDocs.size();
			// 遍历流程
			for (int i = 0; i < nSize; i++) {
				FlowDoc childFlowDoc = (FlowDoc) flowDocs.getAt(i);
				if (childFlowDoc != null) {
					User toUser = childFlowDoc.getToUser();

					if (toUser != null) {
						if (bFirst) {
							bFirst = false;
						} else {
							sbResult.append("；");
						}

						// 已处理
						if (childFlowDoc.isWorked()) {
							sbResult.append(toUser.getName()
									+ I18NMessage
											.get(FlowContentsToXML.class,
													"FlowContentsToXML.label8",
													"已于[")
									+ childFlowDoc.getPropertyAsDateTime(
											"WorkTime").toString(sDateFormat)
									+ I18NMessage.get(FlowContentsToXML.class,
											"FlowContentsToXML.label16",
											"]处理完成"));
						} else {
							// 未处理
							// 已接受, 未处理
							if (childFlowDoc.isReceived()) {
								if (childFlowDoc.isAccepted()) {
									sbResult.append(toUser.getName()
											+ I18NMessage.get(
													FlowContentsToXML.class,
													"FlowContentsToXML.label8",
													"已于[")
											+ childFlowDoc
													.getAcceptTime()
													.toString(sDateFormat)
											+ I18NMessage.get(
													FlowContentsToXML.class,
													"FlowContentsToXML.label10",
													"]决定开始处理"));
								} else {
									// 已收到, 但未接受
									sbResult.append(toUser.getName()
											+ I18NMessage.get(
													FlowContentsToXML.class,
													"FlowContentsToXML.label8",
													"已于[")
											+ childFlowDoc
													.getReceiveTime()
													.toString(sDateFormat)
											+ I18NMessage.get(
													FlowContentsToXML.class,
													"FlowContentsToXML.label11",
													"]收到，但尚未决定是否处理"));
								}
							} else {
								// 未收到
								sbResult.append(toUser.getName()
										+ I18NMessage.get(
												FlowContentsToXML.class,
												"FlowContentsToXML.label13",
												"尚未收到"));
							}
						}
					}
				}
			}

			return sbResult.toString();
		}
	}

	/**
	 * 将日期对象转换为字符串
	 * 
	 * @param _methodContext
	 * @param _dtValue
	 *            日期对象
	 * @return
	 */
	private String convertDateTimeValueToString(MethodContext _methodContext,
			CMyDateTime _dtValue) {
		// The default pattern applies without a context, and also when the context carries no
		// DateTimeFormat value.
		String sDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

		if (_methodContext != null) {
			sDateTimeFormat = _methodContext.getValue("DateTimeFormat");

			if (sDateTimeFormat == null) {
				sDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
			}
		}

		// _dtValue is dereferenced without a check; of the callers, only StartTime is tested for
		// null beforehand.
		String sDtValue = _dtValue.toString(sDateTimeFormat);

		return sDtValue;
	}

	/**
	 * A standalone entry point that prints the runtime class name of an IFlowContent array, the
	 * same value registerTargetClassName returns.
	 */
	public static void main(String[] args) {
		IFlowContent[] flowContents=new IFlowContent[3];
		System.out.println(flowContents.getClass().getName());
	}
}
