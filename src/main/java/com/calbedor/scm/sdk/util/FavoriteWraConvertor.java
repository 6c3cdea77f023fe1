/*
 * Serialises a FavoriteWrapper, or a single Favorite wrapped as a list of one, into dom4j XML. The
 * output has a FavoriteWrapper root, a TotalNumber child and one MicroContent node for each
 * favourite that has content. The AccountId in the method context picks an Account whose platform
 * drives content translation. parseMicroContent builds each node, copies platform-specific picture
 * links into the MicroContent object itself, and recurses once per level into a retweeted post.
 * Errors inside a node are printed and leave that node partly filled.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.Favorite;
import com.calbedor.scm.sdk.model.FavoriteWrapper;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.Platform;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.util.List;

import org.dom4j.CDATA;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 收藏包装类转换器，用于将CWF的微博收藏包装类转换成XML格式
 */
public class FavoriteWraConvertor implements IXMLConvertor {

	/*
	 * 微博收藏包装转xml方法
	 */
	public String toXmlString(MethodContext context, Object obj)
			throws ConvertException {
		FavoriteWrapper fwp = null;
		Element element = null;
		// a single favourite (what createFavorite answers) is converted as a list of one
		if (obj instanceof Favorite) {
			obj = new FavoriteWrapper(java.util.Collections.singletonList((Favorite) obj), 1);
		}
		fwp = (FavoriteWrapper) obj;
		// After the wrapping above, the root is named FavoriteWrapper for either input type.
		element = DocumentHelper.createElement(this.makeTagName(obj.getClass()));
		if (fwp == null || fwp.getFavorites() == null
				|| fwp.getFavorites().size() == 0) {
			// An empty list returns only the empty root, before any account lookup.
			return element.asXML();
		}
		List<Favorite> listFavorites = fwp.getFavorites();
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
		element.addElement("TotalNumber").addText(
				fwp.getTotalNumber() + "");
		// 转换收藏
		for (int i = 0; i < listFavorites.size(); i++) {
			Favorite ft = listFavorites.get(i);
			// Null favourites and favourites without content add nothing.
			if (ft != null && ft.getMicroContent() != null) {
				element = parseMicroContent(element, ft.getMicroContent(),
						"MicroContent", sPlatform);
			}
		}
		return element.asXML();
	}

	@Override
	public String[] registerTargetClassName() {
		return new String[] { FavoriteWrapper.class.getName(), Favorite.class.getName() };
	}

	@SuppressWarnings("unchecked")
	private String makeTagName(Class cls) {
		String clsName = cls.getName();
		int nIndex = clsName.lastIndexOf('.');
		if (nIndex >= 0)
			clsName = clsName.substring(nIndex + 1);

		return clsName;
	}

	// 将MicroContent转化为XML节点
	public static Element parseMicroContent(Element element,
			MicroContent microContent, String sType, String sPlatform) {
		// Content lacking a source or a user is skipped, and the parent is returned unchanged.
		if (microContent.getSource() == null
				|| microContent.getUser() == null) {
			return element;
		}
		// 添加MicroContent节点
		Element etclsNode = element.addElement(sType);
		// 微博ID
		Element it = etclsNode.addElement("MicroContentId");
		it.setText(microContent.getId());
		// 内容节点
		Element rt = etclsNode.addElement("CONTENT");
		CDATA cdt = null;
		String sContent = "";
		try {
			sContent = CMyContentTranslate.microContentTranslate(
					microContent.getContent(), sPlatform, true);
			// 网易微博的图片地址以分隔符附在正文之后
			if (sPlatform.equals(Platform.T163PlatFormName)) {
				// For T163, the picture links follow the text after the marker. For example,
				// "hi!#T163#!p1!#T163#!p2x" keeps "hi" and drops the last character. It then
				// splits "p1!#T163#!p2" into p1 for the thumbnail and p2 for the middle and
				// original sizes. A marker at index 0 is not split.
				int iNum = sContent.indexOf("!#T163#!");
				if (iNum > 0) {
					String headPic = sContent.substring(iNum + 8,
							sContent.length() - 1);
					sContent = sContent.substring(0, iNum);
					// A single link is used for every picture size.
					String arrayPic[] = headPic.split("!#T163#!");
					// These setters change the passed MicroContent, so the picture nodes below
					// read the split links.
					microContent.setThumbnailPic(arrayPic[0]);
					microContent.setBmiddlePic(arrayPic[arrayPic.length > 1 ? 1 : 0]);
					microContent.setOriginalPic(arrayPic[arrayPic.length > 1 ? 1 : 0]);

				}
			}
			cdt = DocumentHelper.createCDATA(sContent);
		} catch (WCMException e) {
			e.printStackTrace();
		}
		try {
			// Every later step shares this try, so a failure, such as a null create date, stops
			// the node part way yet still returns element.
			rt.add(cdt);

			// 图片节点
			Element mch = etclsNode.addElement("ThumbnailPic");
			if (!CMyString.isEmpty(microContent.getThumbnailPic())) {
				mch.add(DocumentHelper.createCDATA(microContent
						.getThumbnailPic()));
			}
			mch = etclsNode.addElement("BmiddlePic");
			if (!CMyString.isEmpty(microContent.getBmiddlePic())) {
				mch.add(DocumentHelper.createCDATA(microContent.getBmiddlePic()));
			}
			mch = etclsNode.addElement("OriginalPic");
			if (!CMyString.isEmpty(microContent.getOriginalPic())) {
				mch.add(DocumentHelper.createCDATA(microContent
						.getOriginalPic()));
			}
			// 评论数、转发数
			it = etclsNode.addElement("CommentCount");
			it.setText(Integer.valueOf(microContent.getCommentCount())
					.toString());
			it = etclsNode.addElement("RepostCount");
			it.setText(Integer.valueOf(microContent.getRepostCount())
					.toString());
			// 将来源信息中的超链接替换掉
			it = etclsNode.addElement("Source");
			// Opening and closing anchor tags are removed from the source text before it is
			// wrapped in CDATA.
			it.add(DocumentHelper.createCDATA(microContent.getSource()
					.replaceAll("<a.*href[^>]*>", "").replaceAll("</a>", "")));
			// MicroUser节点
			Element mc = etclsNode.addElement("MicroUser");
			it = mc.addElement("UserName");
			rt = mc.addElement("UserHeadPic");
			it.add(DocumentHelper.createCDATA(microContent.getUser().getName()));
			rt.add(DocumentHelper.createCDATA(microContent.getUser().getHead()));
			// 是否被转载
			it = etclsNode.addElement("IsRetweeted");
			it.setText(Boolean.valueOf(microContent.isRetweeted()).toString());
			// 是否被收藏
			it = etclsNode.addElement("IsFavorited");
			it.setText(Boolean.valueOf(microContent.isFavorited()).toString());
			// 是否截断
			it = etclsNode.addElement("IsTruncated");
			it.setText(Boolean.valueOf(microContent.isTruncated()).toString());
			// 微博创建时间
			it = etclsNode.addElement("IsCreateDate");
			// The date is written with Date.toString, not with a fixed pattern.
			it.setText(microContent.getCreateDate().toString());
			// 被转载的节点
			if (microContent.isRetweeted()) {
				// The retweet becomes a RetweetedMicroContent child of this node; the returned
				// element is not needed because etclsNode is modified in place.
				if (microContent.getRetweetedMicroContent() != null)
					parseMicroContent(etclsNode,
							microContent.getRetweetedMicroContent(),
							"RetweetedMicroContent", sPlatform);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return element;
	}
}
