/*
 * Builds merged approval comments for flow documents and splits them again. Both public builders
 * set up a WCMFilter for worked flow docs, newest WorkTime first, and pass it to makeComments.
 * makeComments joins each non-blank PostDesc as "~~name~~comment". parseComments reverses this. An
 * unmarked comment is paired with the doc's post user name, and a marked one is split into
 * alternating names and comments.
 */
package com.calbedor.cms.process;

import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class FlowEngineHelper {

    /**
     * 获取串/并行合并的意见
     */
    public static String makeTogetherComments(int groupId) throws WCMException {
        // Selects docs with Flag 10 whose previous doc is a worked child of the given group.
        WCMFilter filter = new WCMFilter("", "Flag=? and PreFlowDocId in(select FlowDocId from WCMFlowDoc where Worked=1 and ParentId=? )", "WorkTime Desc",
                "FlowDocId,PostUser,PostDesc");
        // Values bind to the placeholders in order, Flag first and then ParentId.
        filter.addSearchValues(10);
        filter.addSearchValues(groupId);
        return makeComments(filter);

    }

    /**
     * 将意见拼接为 "~~用户~~意见" 的序列
     */
    private static String makeComments(WCMFilter filter) throws WCMException {
        FlowDocs docs = new FlowDocs(null);
        // Reads at most 100 docs, so only the 100 newest comments can appear in the result.
        docs.setMaxSize(100);
        docs.setMaxBufferSize(101);
        docs.open(filter);
        // Reserves about 100 characters per doc to limit buffer growth.
        StringBuffer cmt = new StringBuffer(docs.size() * 100);
        int size = docs.size();
        for (int i = 0; i < size; i++) {
            FlowDoc doc = (FlowDoc) docs.getAt(i);
            if (doc != null) {
                String postDesc = doc.getPostDesc();
                // The trimmed text replaces postDesc, and blank comments are skipped, so no empty
                // name and comment pair is written.
                if(postDesc != null && (postDesc=postDesc.trim()).length()!=0)
                {
                    cmt.append("~~");
                    // parseComments expects neither the name nor the comment to contain "~~", or
                    // the pairs would shift.
                    cmt.append(doc.getPostUserTrueName());
                    cmt.append("~~");
                    cmt.append(postDesc);
                }
            }
        }
        return cmt.toString();
    }

    /**
     * 获取单步拆分的意见
     */
    public static String makeSeperateComments(FlowDoc doc) throws WCMException {
        // Matches worked docs for the same content object that have WorkModal 11.
        WCMFilter filter = new WCMFilter("", "ObjType=? and ObjId=? and WorkModal=? and Worked=1", "WorkTime Desc",
                "FlowDocId,PostUser,PostDesc");
        filter.addSearchValues(doc.getContentType());
        filter.addSearchValues(doc.getContentId());
        filter.addSearchValues(11);
        return makeComments(filter);
    }

    /**
     * For "~~u1~~a~~u2~~b" the leading marker is removed, and the split gives [u1, a, u2, b].
     * Blank text returns null.
     */
    public static String []parseComments(FlowDoc doc){
        String postDesc = doc.getPostDesc();
        if(postDesc == null || (postDesc=postDesc.trim()).length() == 0)
            return null;
        if(!postDesc.startsWith("~~"))
        {
            return new String[]{doc.getPostUserTrueName(),postDesc};
        }
        // Removing the leading marker first keeps split from producing an empty first element.
        postDesc = postDesc.substring("~~".length()) ;
        return postDesc.split("~~");
    }

    public static void main(String[] args){

        String postDesc = "~~user1~~121313123~~user2~~1213";
        if(!postDesc.startsWith("~~"))
            System.out.println(I18NMessage.get(FlowEngineHelper.class, "FlowEngineHelper.label1", "单人"));
        // For the sample text, the split gives four parts: two names and two comments.
        System.out.println(postDesc.substring("~~".length()).split("~~").length);
    }
}
