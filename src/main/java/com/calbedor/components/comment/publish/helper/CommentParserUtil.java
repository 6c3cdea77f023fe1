/*
 * Builds a CommentParserEntity from a document and a parsed tag item, and requires a topic title
 * whenever the tag names a topic.
 */
package com.calbedor.components.comment.publish.helper;

import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 
 * 主题组件解析类的解析器
 */
public class CommentParserUtil {

	public static CommentParserEntity getCommentParserEntity(Document doc,TagItem item) throws WCMException{
		// A missing TOPICID attribute gives 0, meaning no topic, and topicTitle then stays null.
		int topicId=item.getIntAttribute("TOPICID", 0);
		String topicTitle=null;
		if(topicId!=0){
			topicTitle=item.getAttribute("TOPICTITLE");
			if (CMyString.isEmpty(topicTitle)){
				// For example, TOPICID="5" with no TOPICTITLE throws a message made of the two
				// localized parts around 5.
				throw new WCMException(I18NMessage.get(CommentParserUtil.class, "CommentParserUtil.label1", "文档主题[")+topicId+I18NMessage.get(CommentParserUtil.class, "CommentParserUtil.label2", "]的标题不能为空!"));
			}
		}
		// The site id is read through the document's channel, while the channel id is read from
		// the document directly.
		return new CommentParserEntity(doc.getChannel().getSiteId(),doc.getChannelId(),doc.getId(),doc.getTitle(),topicId,topicTitle);
	}
}
