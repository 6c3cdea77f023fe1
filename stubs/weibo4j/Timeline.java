// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j;

import weibo4j.model.Paging;
import weibo4j.model.PostParameter;
import weibo4j.model.Status;
import weibo4j.model.StatusWapper;
import weibo4j.model.WeiboException;

/**
 * Reading and writing statuses.
 */
public class Timeline extends Weibo {

	public Status showStatus(String _sId) throws WeiboException {
		return new Status(client.get(url("statuses/show.json"), new PostParameter[] { p("id", _sId) }));
	}

	public Status UpdateStatus(String _sText) throws WeiboException {
		return new Status(client.post(url("statuses/update.json"), new PostParameter[] { p("status", _sText) }));
	}

	public Status Destroy(String _sId) throws WeiboException {
		return new Status(client.post(url("statuses/destroy.json"), new PostParameter[] { p("id", _sId) }));
	}

	public Status Repost(String _sId, String _sText, int _nIsComment) throws WeiboException {
		return new Status(client.post(url("statuses/repost.json"),
				new PostParameter[] { p("id", _sId), p("status", _sText), p("is_comment", _nIsComment) }));
	}

	public StatusWapper getHomeTimeline(int _nBaseApp, int _nFeature, Paging _oPaging) throws WeiboException {
		return new StatusWapper(client.get(url("statuses/home_timeline.json"),
				new PostParameter[] { p("base_app", _nBaseApp), p("feature", _nFeature) }, _oPaging));
	}

	public StatusWapper getMentions(Paging _oPaging, int _nFilterByAuthor, int _nFilterBySource, int _nFilterByType)
			throws WeiboException {
		return new StatusWapper(client.get(url("statuses/mentions.json"), new PostParameter[] {
				p("filter_by_author", _nFilterByAuthor), p("filter_by_source", _nFilterBySource),
				p("filter_by_type", _nFilterByType) }, _oPaging));
	}

	public StatusWapper getRepostByMe(Paging _oPaging) throws WeiboException {
		return new StatusWapper(client.get(url("statuses/repost_by_me.json"), null, _oPaging));
	}

	public StatusWapper getUserTimelineByUid(String _sUid, Paging _oPaging, int _nBaseApp, int _nFeature)
			throws WeiboException {
		return new StatusWapper(client.get(url("statuses/user_timeline.json"), new PostParameter[] {
				p("uid", _sUid), p("base_app", _nBaseApp), p("feature", _nFeature) }, _oPaging));
	}
}
