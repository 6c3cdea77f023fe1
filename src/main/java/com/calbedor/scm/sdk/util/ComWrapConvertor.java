/*
 * Serialises a CommentWrapper, or a single Comment wrapped as a list of one, into dom4j XML. The
 * output has a root named after the wrapper's simple class name, a TotalNumber child, and one
 * comment node per entry built by parseComment. The AccountId in the method context selects an
 * Account whose platform drives content translation. A missing id or a failed lookup returns a
 * plain message instead of XML. Other exceptions are printed, and the partly built root is
 * returned.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.text.SimpleDateFormat;
import java.util.List;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 评论包装类转换器，用于将CWF的评论包装类转换成XML格式
 */
public class ComWrapConvertor implements IXMLConvertor {
	/*
	 * 评论包装转xml方法
	 */
	public String toXmlString(MethodContext context, Object obj)
			throws ConvertException {
		CommentWrapper cwp = null;
		Element element = null;
		try {
			// a single comment (what createComment answers) is converted as a list of one
			if (obj instanceof Comment) {
				obj = new CommentWrapper(java.util.Collections.singletonList((Comment) obj), 1);
			}
			cwp = (CommentWrapper) obj;
			// After the wrapping above, the root is named CommentWrapper for both input types; a
			// null or unrelated object fails here and ends with a null result.
			element = DocumentHelper.createElement(this.makeTagName(obj
					.getClass()));
			if (cwp == null || cwp.getComments() == null
					|| cwp.getComments().size() == 0) {
				// An empty list yields just the empty root, without TotalNumber or any account
				// lookup.
				return element.asXML();
			}
			List<Comment> listComments = cwp.getComments();
			int nAccountId = context.getValue("AccountId", 0);

			if (nAccountId == 0) {
				return "未传入正确的账号！";
			}
			Account account = null;
			try {
				account = Account.findById(nAccountId);
			} catch (WCMException e) {
				return "查询账号失败！";
			}
			String sPlatform = account.getPlatform();

			// 转换分页信息
			Element tt = element.addElement("TotalNumber");
			String sTotalNumber = cwp.getTotalNumber() + "";
			try {
				// The total goes through a string and back through Long, and 0 is written if it is
				// not numeric.
				tt.addText(Long.valueOf(sTotalNumber).toString());
			} catch (NumberFormatException e) {
				tt.addText("0");
			}

			// 转换评论
			for (int i = 0; i < listComments.size(); i++) {
				// parseComment returns the element it was given, so element stays the root.
				element = parseComment(element, listComments.get(i), "comment",
						sPlatform);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(element == null){
			return null;
		}
		return element.asXML();
	}

	@Override
	public String[] registerTargetClassName() {
		return new String[] { CommentWrapper.class.getName(), Comment.class.getName() };
	}

	@SuppressWarnings("unchecked")
	private String makeTagName(Class cls) {
		String clsName = cls.getName();
		int nIndex = clsName.lastIndexOf('.');
		if (nIndex >= 0)
			clsName = clsName.substring(nIndex + 1);

		return clsName;
	}

	// 将Comment转化为XML节点
	public static Element parseComment(Element element, Comment comment,
			String sType, String sPlatform) {
		// 添加comment节点
		Element etComment = element.addElement(sType);
		// CommentId
		Element it = etComment.addElement("CmmentId");
		it.setText(comment.getCommentId());

		// 内容节点
		Element rt = etComment.addElement("CONTENT");
		String sContent = "";
		CDATA cdt = null;
		try {
			sContent = CMyContentTranslate.microContentTranslate(
					comment.getContent(), sPlatform, true);
			cdt = DocumentHelper.createCDATA(sContent);
		} catch (WCMException e) {
			e.printStackTrace();
		}
		rt.add(cdt);
		// 微博用户信息
		Element thispt = etComment.addElement("MicroUser");
		thispt.addElement("UserName").add(
				DocumentHelper.createCDATA(comment.getUser().getName()));
		thispt.addElement("UserHeadPic").add(
				DocumentHelper.createCDATA(comment.getUser().getHead()));
		Element mt = etComment.addElement("IsCreateDate");
		try {
			SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A date that cannot be formatted is printed and leaves IsCreateDate empty.
			mt.setText(fm.format(comment.getCreateDate()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 回复的正文
		Element this_et = etComment.addElement("ReplyMiconContent");
		if ((comment.getReplyMicroContent()) != null) {
			// The CDATA is seeded with the translated text and then overwritten with the reply's
			// own content.
			cdt = DocumentHelper.createCDATA(sContent);
			cdt.setText(comment.getReplyMicroContent().getContent());
			this_et.add(cdt);

		}
		// 回复id
		this_et = etComment.addElement("ReplyMiconContentId");
		// This node and the MicroCrUser/UserName nodes below are always added, and are left empty
		// when there is no reply.
		if ((comment.getReplyMicroContent()) != null) {
			cdt = DocumentHelper.createCDATA(sContent);
			cdt.setText(comment.getReplyMicroContent().getId());
			this_et.add(cdt);

		}

		// 回复的微博创建人
		Element this_et1 = etComment.addElement("MicroCrUser");
		Element this_et2 = this_et1.addElement("UserName");
		if ((comment.getReplyMicroContent()) != null
				&& comment.getReplyMicroContent().getUser() != null) {
			this_et2.add(DocumentHelper.createCDATA(comment
					.getReplyMicroContent().getUser().getName()));
		}
		return element;
	}
}
