// Stands in for the micro-content manager interface of the social-content server's client library (com.calbedor.scm.sdk).
package com.calbedor.scm.sdk;

import com.calbedor.scm.sdk.model.Count;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;

import java.util.Map;

/**
 * Micro-contents (posts) of one authorised account on one platform.
 */
public interface IMicroContentMgr {

	public MicroContent createMicroContent(String sContent, ExtraParams params) throws Exception;

	public MicroContent createMicroContent(String sContent, String sPicPaths, ExtraParams params) throws Exception;

	public boolean destroyMicroContent(String sMicroContentId) throws Exception;

	public MicroContent findById(String sMicroContentId) throws Exception;

	public Map<String, Count> getCount(String sIds) throws Exception;

	public MicroContentWrapper getHomeTimeline(int nPageIndex, int nPageSize, ExtraParams params) throws Exception;

	public MicroContentWrapper getMentions(int nPageIndex, int nPageSize, ExtraParams params) throws Exception;

	public MicroContentWrapper getUserTimeline(int nPageIndex, int nPageSize, ExtraParams params) throws Exception;

	public MicroContentWrapper getUserTimelineByType(int nType, int nPageIndex, int nPageSize, ExtraParams params) throws Exception;

	public MicroContent repostMicroContent(String sText, String sId, ExtraParams params) throws Exception;
}
