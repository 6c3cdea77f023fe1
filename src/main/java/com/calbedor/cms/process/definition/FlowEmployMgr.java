/*
 * Reads and changes the bindings between flows and employers, the objects identified by type and
 * id that use a flow. Queries go through FlowEmploys or Flows with WCMFilter conditions, most of
 * them run as the user from ContextHelper. setFlow creates or updates the single binding of an
 * employer, and setEmployersOfFlow calls it for each listed employer. clearEmploysOfFlow deletes
 * rows with direct SQL on a connection from DBManager. The two SQL constants are EXISTS fragments
 * meant to be embedded in the WHERE clauses of other queries.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import org.apache.log4j.Logger;

public class FlowEmployMgr {
	private static final Logger logger = Logger.getLogger(FlowEmployMgr.class
			.getName());

	// flow was employed by me.
	public static final String SQL_QUERY_FLOW_USED = "EXISTS(SELECT employ.FLOWID FROM "
			+ FlowEmploy.DB_TABLE_NAME
			+ " employ WHERE "
			+ "employ.EMPLOYERTYPE=? And "
			+ "employ.EMPLOYERID=? AND "
			+ "employ.FLOWID=WCMFLOW.FLOWID"
			+ ")";

	// tables who use this flow.
	public static final String SQL_QUERY_USEING_FLOW = "EXISTS(SELECT employ.EMPLOYERID FROM "
			+ FlowEmploy.DB_TABLE_NAME
			+ " employ WHERE "
			+ "employ.FLOWID=? " + " AND employ.EMPLOYERTYPE=? " + " AND employ.EMPLOYERID=";

	public FlowEmploys getEmploysOf(BaseObj baseObj) throws WCMException {
		if (baseObj == null) {
			throw new WCMException(10,
					"Valid publish folder required!");
		}

		// A null object is rejected with code 10; otherwise the call delegates with the object's
		// type number and id.
		return getEmploysOfEmployer(baseObj.getWCMType(), baseObj.getId());
	}

	public FlowEmploys getEmploysOfEmployer(int employerType, int employerId)
			throws WCMException {
		try {
			StringBuffer whereBuf = new StringBuffer();
			// The ids are written into the WHERE text as integers, and ordering by FLOWEMPLOYID
			// descending puts the newest binding first.
			whereBuf.append("EMPLOYERID=").append(employerId);
			whereBuf.append(" AND EMPLOYERTYPE=").append(employerType);
			WCMFilter filter = new WCMFilter("", whereBuf.toString(),
					"FLOWEMPLOYID desc");
			whereBuf.setLength(0);

			FlowEmploys flowEmploys = new FlowEmploys(ContextHelper
					.getLoginUser());
			flowEmploys.open(filter);
			return flowEmploys;
		} catch (Exception ex) {
			// Any failure, including one from open, is rethrown as code 1100 with the cause
			// attached.
			throw new WCMException(1100,
					"Failed to query flow employs of the specified employer!",
					ex);
		}
	}

	public void setFlow(BaseObj aEmployer, int nFlowId) throws WCMException {
		setFlow(aEmployer.getWCMType(), aEmployer.getId(), nFlowId);
	}

	/**
	 * Binds the employer to the flow, creating the employ record or
	 * updating the existing one.
	 */
	public void setFlow(int employerType, int employerId, int flowId)
			throws WCMException {
		User user = ContextHelper.getLoginUser();
		// Page index 1 and size 1, together with the one-row limit below, load at most one
		// existing binding for the employer.
		FlowEmploys employs = new FlowEmploys(user, 1, 1);
		try {
			WCMFilter filter = new WCMFilter("", "EMPLOYERID=? AND EMPLOYERTYPE=?",
					"");
			// Search values are bound in placeholder order: employer id first, then employer type.
			filter.addSearchValues(employerId);
			filter.addSearchValues(employerType);
			filter.setMaxRowNumber(1);

			employs.open(filter);
			// When there is no binding yet, a new one is created and inserted as the current user.
			if (employs.isEmpty()) {
				FlowEmploy employ = new FlowEmploy();
				employ.setEmployer(employerType, employerId);
				employ.setFlow(flowId);
				employ.insert(user);
				return;
			}

			FlowEmploy employ = (FlowEmploy) employs.getAt(0);

			// An existing binding is rewritten only when its flow differs and the user may edit
			// it; otherwise the call returns with no change and no error.
			if (employ.getFlowId() != flowId) {
				if (employ.canEdit(user)) {
					employ.setFlow(flowId);
					employ.update(user);
				}
			}

		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to set the employer flow!", ex);
		} finally {
			// The loaded set is cleared whether the call succeeds or fails.
			employs.clear();
		}

	}

	public Flows getEmployedFlows(BaseObj aEmployer) throws WCMException {
		try {
			// SQL_QUERY_FLOW_USED is correlated with WCMFLOW.FLOWID, so it selects the flows that
			// have a binding for this employer; the type and then the id fill its two placeholders
			// in order.
			WCMFilter filter = new WCMFilter("", SQL_QUERY_FLOW_USED, "");
			filter.addSearchValues(aEmployer.getWCMType());
			filter.addSearchValues(aEmployer.getId());
			// At most one flow is returned.
			filter.setMaxRowNumber(1);
			Flows employedFlows = new Flows(ContextHelper.getLoginUser());
			employedFlows.open(filter);

			return employedFlows;
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to fetch the employed flows of the specified employer.", ex);
		}
	}

	public Flow getFlow(BaseObj aEmployer) throws WCMException {
		return getEmployedFlow(aEmployer);
	}

	/**
	 * @return the flow used by the employer, or null if there is none
	 */
	private Flow getEmployedFlow(BaseObj aEmployer) throws WCMException {
		if (aEmployer == null) {
			return null;
		}

		Flows employedFlows = null;
		try {
			employedFlows = getEmployedFlows(aEmployer);
			// An employer without a binding gives null; otherwise the single loaded flow is
			// returned.
			if (employedFlows.isEmpty()) {
				return null;
			}

			return (Flow) employedFlows.getAt(0);
		} finally {
			if (employedFlows != null) {
				// The set is cleared after the flow is taken from it, and also when an error
				// occurs.
				employedFlows.clear();
			}

		}
	}

	public FlowEmploys getEmployers(Flow aFlow, WCMFilter aFilter)
			throws WCMException {
		if (aFlow == null) {
			throw new WCMException(10,
					"Valid flow required!");
		}

		try {
			// The flow id condition comes first, and mergeWith folds in the caller's optional
			// filter.
			WCMFilter filter = new WCMFilter("", "FLOWID=" + aFlow.getId(), "");
			if (aFilter != null) {
				filter.mergeWith(aFilter);
			}

			return FlowEmploys.openWCMObjs(ContextHelper.getLoginUser(), filter);
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to fetch the folders who use the specified flow.",
					ex);
		}
	}

	public int clearEmploysOfEmployer(BaseObj aEmployer) throws WCMException {
		if (aEmployer == null) {
			throw new WCMException(10,
					"Valid publish element required!");
		}

		return clearEmploysOfEmployer(aEmployer.getWCMType(), aEmployer.getId());
	}

	/**
	 * @return the number of deleted records
	 */
	public int clearEmploysOfEmployer(int employerType, int employerId)
			throws WCMException {
		User user = ContextHelper.getLoginUser();
		FlowEmploys employs = new FlowEmploys(user, 1, 1);
		WCMFilter filter = new WCMFilter("", "", "");
		filter.setWhere("EMPLOYERID=? AND EMPLOYERTYPE=?");
		// Because of the one-row limit, only the first matching binding is deleted. The result is
		// what delete returns for it, or 0 when no binding is found.
		filter.setMaxRowNumber(1);
		filter.addSearchValues(employerId);
		filter.addSearchValues(employerType);
		employs.open(filter);
		if (employs.isEmpty()) {
			return 0;
		}

		FlowEmploy thisEmploy = (FlowEmploy) employs.getAt(0);
		if (thisEmploy != null) {
			return thisEmploy.delete(user);
		} else {
			return 0;
		}
	}

	public int clearEmploysOfFlow(Flow aFlow) throws WCMException {
		if (aFlow == null) {
			throw new WCMException(10,
					"Valid flow required!");
		}

		return clearEmploysOfFlow(aFlow.getId());
	}

	/**
	 * @return the number of deleted records
	 */
	public int clearEmploysOfFlow(int nFlowId) throws WCMException {
		// Deletes every binding of the flow in one statement and returns the affected row count,
		// which is 0 when there were none.
		String strDeleteSQL = "DELETE FROM " + FlowEmploy.DB_TABLE_NAME
				+ " WHERE FLOWID=?";

		java.sql.Connection conn = null;
		java.sql.PreparedStatement prepStmt = null;
		DBManager db = DBManager.getDBManager();
		try {
			conn = db.getConnection();
			prepStmt = conn.prepareStatement(strDeleteSQL);

			prepStmt.setInt(1, nFlowId);
			return prepStmt.executeUpdate();
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					"Failed to clear flow employs records!", ex);
		} finally {
			if (prepStmt != null) {
				try {
					// A close failure is only logged, so the connection is still handed back
					// through freeConnection below.
					prepStmt.close();
				} catch (Exception ignored) {
					logger.error("Failed to close prepared statement",
							ignored);
				}
			}
			if (conn != null) {
				db.freeConnection(conn);
			}
		}
	}

	/**
	 * Opens into baseObjs the objects of the given employer type that use
	 * the flow; tableAlias is the alias of their table in the query.
	 */
	public BaseObjs getChannelsUseingFlow(Flow flow, BaseObjs baseObjs,
			int employerType, String tableAlias, WCMFilter filter)
			throws WCMException {
		String tabChannels = tableAlias;
		String strIDField = baseObjs.getIdFieldName();// eg: Channels --> ID

		// The capacity covers the fragment, the alias, the id field, and the dot and parenthesis
		// added below.
		StringBuffer buf = new StringBuffer(
				SQL_QUERY_USEING_FLOW.length() + tabChannels.length()
						+ strIDField.length() + 3);

		// SQL_QUERY_USEING_FLOW ends with an open EMPLOYERID= comparison, and appending the alias,
		// the id field and the closing parenthesis completes it. With alias ch and id field
		// CHANNELID, the tail reads employ.EMPLOYERID=ch.CHANNELID), which links each outer row to
		// its binding.
		buf.append(SQL_QUERY_USEING_FLOW + tabChannels + "." + strIDField + ")");

		WCMFilter usingFilter = new WCMFilter(null, buf.toString(), null);

		// The flow id and then the employer type fill the fragment's two placeholders in order;
		// the caller's filter is merged after them.
		usingFilter.addSearchValues(flow.getId());
		usingFilter.addSearchValues(employerType);

		usingFilter.mergeWith(filter);
		baseObjs.open(usingFilter);

		return baseObjs;
	}

	public void setEmployersOfFlow(User loginUser, int nFlowID,
			int nEmployerType, int[] arrEmployerID) throws WCMException {
		String strWhere = "FlowId=? and EmployerType=?";
		WCMFilter filter = new WCMFilter("", strWhere, "");
		filter.addSearchValues(nFlowID);
		filter.addSearchValues(nEmployerType);

		FlowEmploys flowEmploys = FlowEmploys.openWCMObjs(loginUser, filter);
		flowEmploys.setPageSize(flowEmploys.size());

		// drop the employs whose employer is not in the given list
		for (int i = flowEmploys.size() - 1; i >= 0; i--) {
			// Walking from the end keeps the indices of the bindings not yet visited stable while
			// remove shortens the set.
			FlowEmploy flowEmploy = (FlowEmploy) flowEmploys.getAt(i);
			if (flowEmploy == null) {
				continue;
			}

			int j = 0;
			for (; j < arrEmployerID.length; j++) {
				if (flowEmploy.getEmployerId() == arrEmployerID[j]) {
					break;
				}
			}

			// j reaches the array length only when no listed id matched; for example, a binding
			// for employer 7 with the list {3, 5} is removed.
			if (j == arrEmployerID.length) {
				flowEmploys.remove(flowEmploy);
			}
		}

		// bind every given employer to the flow
		for (int i = 0; i < arrEmployerID.length; i++) {
			// Each listed employer is then bound to the flow: a missing binding is created, and
			// one pointing to another flow is updated when the user may edit it.
			setFlow(nEmployerType, arrEmployerID[i], nFlowID);
		}
	}

}
