package com.calbedor.scm.domain;

import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import java.util.Map;

/**
 * Domain manager, answered by SCMMicroContentMgr (bean id "ISCMMicroContentMgr").
 */
public interface ISCMMicroContentMgr {

	public boolean delete(SCMMicroContent scmMicroContent) throws Exception;

	public boolean delete(Account account, String id) throws Exception;

	public MicroContent findById(Account account, String microContentId) throws Exception;

	public MicroContentWrapper queryHomeTimeline(Account account, int page, int count, Map param) throws Exception;

	public MicroContentWrapper queryMentions(Account account, int page, int count, Map param) throws Exception;

	public MicroContentWrapper queryUserTimeline(Account account, int page, int count, Map param) throws Exception;

	public MicroContentWrapper queryUserTimelineByType(Account account, int page, int count, int resultType, Map param) throws Exception;

	public SCMMicroContents querySCMMicroContents(WCMFilter filter) throws Exception;

	public boolean forwardMicroContent(Accounts accounts, String commentText, String microContentId, Map param) throws Exception;

	public void saveRetweededMC(Account account, int srcSCMMicroContentId, String microContentId, Map param) throws Exception;

	public SCMMicroContent getTopOne() throws Exception;

	public SCMMicroContent save(SCMMicroContent scmMicroContent, Accounts accounts, Map param) throws Exception;

	public void createMicroContent(Accounts accounts, SCMMicroContent scmMicroContent, Map param) throws Exception;

	public Accounts findPostedAccounts(SCMMicroContent scmMicroContent) throws Exception;

	public void changeFlowStatus(SCMMicroContent microContent, Status newStatus) throws WCMException;
}
