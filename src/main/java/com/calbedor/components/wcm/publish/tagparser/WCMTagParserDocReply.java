/*
 * Parses the TRS_DOCREPLY tag, which prints one field of a document reply, by default its title.
 * The host is the oldest reply, by creation time, to the object found by the inherited host
 * lookup. The tag's attribute description is built once and cached in a static TagBeanInfo. No
 * special properties are registered and no automatic link is produced.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserCMSObjBase;
import com.calbedor.components.wcm.content.persistent.DocReply;
import com.calbedor.components.wcm.content.persistent.DocReplys;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class WCMTagParserDocReply extends TagParserCMSObjBase {

	public WCMTagParserDocReply() {
		super();
	}

	/**
	 * 注册主对象所有特殊属性<br>
	 * 暂时不去注册特殊属性(可以输出所有的普通属性替代所有特殊属性)
	 */
	protected void registerHostSpecialProperties() {
	}

	/**
	 * 对于属于主对象特殊属性的响应处理<br>
	 * 暂时还不对其进行处理
	 * 
	 * @param nID
	 * @param tcx
	 * @return String[]
	 */
	protected String[] parseHostSpecialProperty(int nID, PublishTagContext tcx)
			throws WCMException {
		return null;
	}

	/**
	 * 获得模板标签属性信息<br>
	 * 注意:一定要保持与书签对象的操作属性名称一致
	 * 
	 * @return TagBeanInfo
	 */
	public TagBeanInfo getBeanInfo() {
		// The description is kept in a static field shared by all instances, so later calls return
		// the same object built on the first call.
		if (s_TagBeanInfo == null) {
			TagBeanInfo oTag = new TagBeanInfo();
			oTag.setName("TRS_DOCREPLY");
			oTag.setDesc("TRS_DOCREPLY");

			oTag.setType(TagBeanInfo.BodyType.IGNORE);// 该标签没有标签体

			TagBeanAttrInfo attributeInfo = null;
			attributeInfo = new TagBeanAttrInfo();
			attributeInfo.setName("FIELD"); // 字段
			attributeInfo.setType(TagBeanAttrInfo.Type.STRING);
			// If FIELD is omitted, RETITLE, the reply subject, is printed.
			attributeInfo.setDefaultValue("RETITLE");// 默认输出回复主题
			oTag.addAttrInfo(attributeInfo);

			attributeInfo = new TagBeanAttrInfo();
			attributeInfo.setName("NUM");// 输出某条回复的设置,默认0
			attributeInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attributeInfo.setDefaultValue("0");
			oTag.addAttrInfo(attributeInfo);

			attributeInfo = new TagBeanAttrInfo();
			attributeInfo.setName("DATEFORMAT");// 日期格式
			attributeInfo.setType(TagBeanAttrInfo.Type.STRING);
			attributeInfo.setDefaultValue("yyyy-MM-dd HH:mm:ss");
			oTag.addAttrInfo(attributeInfo);

			attributeInfo = new TagBeanAttrInfo();
			attributeInfo.setName("AUTOFORMAT");// 是否自动抽取
			attributeInfo.setEnumValue(new String[] { "true", "false" });
			attributeInfo.setDefaultValue("true");
			oTag.addAttrInfo(attributeInfo);

			attributeInfo = new TagBeanAttrInfo();
			attributeInfo.setName("AUTOFORMATTYPE");// 抽取格式
			attributeInfo.setType(TagBeanAttrInfo.Type.STRING);
			attributeInfo.setEnumValue(new String[] { "HTML", "HTMLValue",
					"JAVASCRIPT", "XML" });
			attributeInfo.setDefaultValue("HTML");
			oTag.addAttrInfo(attributeInfo);

			attributeInfo = new TagBeanAttrInfo();
			attributeInfo.setName("TRUNCATEDFLAG");// 被截断附加字符串
			attributeInfo.setType(TagBeanAttrInfo.Type.STRING);
			attributeInfo.setDefaultValue("...");
			oTag.addAttrInfo(attributeInfo);
			s_TagBeanInfo = oTag;
		}
		return s_TagBeanInfo;
	}

	public static void main(String[] args) {
	}

	/**
	 * Return auto link url or null if no link will be created
	 * 
	 * @param tcx
	 * @return String
	 */
	protected String getAutoLinkUrl(PublishTagContext tcx) throws WCMException {
		// Returning null means the tag output never gets an automatic link.
		return null;
	}

	/**
	 * 找到主对象
	 * 
	 * @param tcx
	 * @return CMSObj
	 */
	protected CMSObj findHost(PublishTagContext tcx) throws WCMException {
		//调用父类获取上级对象TRS_DOCUMENT得到的对象是CMSObj
		CMSObj upperHost = super.findHost(tcx);

		// The filter selects replies whose ReDocId equals the upper host's id, and ascending
		// CrTime order puts the oldest reply first.
		WCMFilter oFilter = new WCMFilter("", "ReDocId="
				+ upperHost.getId(), "CrTime asc"); // OrderBy默认按照回复时间升序排列方便取得第一条记录
		// Only one row is fetched, so the host is the oldest reply. For example, with replies
		// created at 9:00 and 10:00, the 9:00 reply is the host.
		oFilter.setMaxRowNumber(1);

		// The reply query runs under the system user.
		DocReplys tmpReplys = new DocReplys(User.getSystem());
		tmpReplys.open(oFilter);// 执行查询
		// When the document has no replies, the host is null.
		if (tmpReplys.isEmpty())
			return null;

		// 否则返回查询到的第一条记录
		return (DocReply) tmpReplys.getAt(0);
	}

	/**
	 * 标签的类型(公共属性)
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
}
