// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j;

import weibo4j.model.Comment;
import weibo4j.model.CommentWapper;
import weibo4j.model.Paging;
import weibo4j.model.PostParameter;
import weibo4j.model.WeiboException;

/**
 * Reading and writing comments.
 */
public class Comments extends Weibo {

	public Comment createComment(String _sComment, String _sId) throws WeiboException {
		return new Comment(client.post(url("comments/create.json"),
				new PostParameter[] { p("comment", _sComment), p("id", _sId) }));
	}

	public Comment createComment(String _sComment, String _sId, int _nCommentOri) throws WeiboException {
		return new Comment(client.post(url("comments/create.json"),
				new PostParameter[] { p("comment", _sComment), p("id", _sId), p("comment_ori", _nCommentOri) }));
	}

	public Comment destroyComment(String _sCid) throws WeiboException {
		return new Comment(client.post(url("comments/destroy.json"), new PostParameter[] { p("cid", _sCid) }));
	}

	public Comment replyComment(String _sCid, String _sId, String _sComment, Integer _nWithoutMention,
			Integer _nCommentOri) throws WeiboException {
		return new Comment(client.post(url("comments/reply.json"), new PostParameter[] { p("cid", _sCid),
				p("id", _sId), p("comment", _sComment), p("without_mention", _nWithoutMention),
				p("comment_ori", _nCommentOri) }));
	}

	public CommentWapper getCommentById(String _sId, Paging _oPaging, Integer _nFilterByAuthor) throws WeiboException {
		return new CommentWapper(client.get(url("comments/show.json"),
				new PostParameter[] { p("id", _sId), p("filter_by_author", _nFilterByAuthor) }, _oPaging));
	}

	public CommentWapper getCommentByMe(Paging _oPaging, Integer _nFilterBySource) throws WeiboException {
		return new CommentWapper(client.get(url("comments/by_me.json"),
				new PostParameter[] { p("filter_by_source", _nFilterBySource) }, _oPaging));
	}

	public CommentWapper getCommentToMe(Paging _oPaging, Integer _nFilterByAuthor, Integer _nFilterBySource)
			throws WeiboException {
		return new CommentWapper(client.get(url("comments/to_me.json"), new PostParameter[] {
				p("filter_by_author", _nFilterByAuthor), p("filter_by_source", _nFilterBySource) }, _oPaging));
	}

	public CommentWapper getCommentMentions(Paging _oPaging, Integer _nFilterByAuthor, Integer _nFilterBySource)
			throws WeiboException {
		return new CommentWapper(client.get(url("comments/mentions.json"), new PostParameter[] {
				p("filter_by_author", _nFilterByAuthor), p("filter_by_source", _nFilterBySource) }, _oPaging));
	}
}
