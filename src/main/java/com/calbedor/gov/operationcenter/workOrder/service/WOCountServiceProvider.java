/*
 * Exposes work-order statistics as web service methods that take a MethodContext and return an
 * ApiResult. Overall-count methods build their filter through setTotalFilterByUser, which narrows
 * it by the caller's roles, and return the manager's list of maps. Per-department methods build
 * the filter from the request alone and convert the manager's WOCountPageBean to JSON with
 * WOCountUtil. Export methods set download headers, pass the requested department names and the
 * response stream to the manager, and close that stream themselves.
 */
package com.calbedor.gov.operationcenter.workOrder.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.operationcenter.workOrder.util.WOCountPageBean;
import com.calbedor.gov.operationcenter.workOrder.util.WOCountUtil;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class WOCountServiceProvider implements ISelfDefinedServiceProvider
{
	/**
	 * Looked up by id from DreamFactory when the provider is constructed; every service method
	 * here calls through this one instance.
	 */
	private IWOCountMgr woCountMgr = (IWOCountMgr) DreamFactory.createObjectById("IWOCountMgr");

	/**
	 * 工单数量统计结果
	 */
	@SuppressWarnings("unchecked")
	public ApiResult countByTotalSolve(MethodContext methodContext) throws Exception
	{
		// The filter may carry a department and status condition depending on the caller's roles.
		WCMFilter vFilter = setTotalFilterByUser(methodContext);
		List<Map<String, Object>> resultList = woCountMgr.countByTotalSolve(vFilter);
		return new ApiResult().data(resultList);
	}

	/**
	 * 按部门查询
	 */
	public ApiResult countByDeptSolve(MethodContext methodContext) throws Exception
	{
		// Unlike the overall counts, this filter comes only from the request, so the caller's
		// roles do not narrow the per-department query.
		WCMFilter vFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMWORKORDER");
		WOCountPageBean _PageBean = woCountMgr.queryByDeptSolve(vFilter);
		JSONObject jsonobjects = WOCountUtil.pageBeanToJson(_PageBean);
		return new ApiResult().data(jsonobjects);
	}

	/**
	 * 工单状态统计
	 */
	@SuppressWarnings("unchecked")
	public ApiResult countByTypeTotal(MethodContext methodContext) throws Exception
	{
		WCMFilter vFilter = setTotalFilterByUser(methodContext);
		List<Map<String, Object>> resultList = woCountMgr.queryCountByType(vFilter);
		return new ApiResult().data(resultList);
	}

	/**
	 * 按部门查询
	 */
	public ApiResult countTypeByDept(MethodContext methodContext) throws Exception
	{
		WCMFilter vFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMWORKORDER");
		WOCountPageBean _PageBean = woCountMgr.queryTypeByDept(vFilter);
		JSONObject jsonobjects = WOCountUtil.pageBeanToJson(_PageBean);
		return new ApiResult().data(jsonobjects);
	}

	/**
	 * 按部门查询 统计结果导出
	 */
	public ApiResult exportByDeptSolve(MethodContext methodContext) throws Exception
	{
		HttpServletResponse response = methodContext.getServiceContext().getResponse();
		// The stream is fetched before the try so the finally block can close it; if
		// getOutputStream itself throws, that exception propagates unwrapped.
		ServletOutputStream outPut = response.getOutputStream();

		try
		{
			// Headers must be set before the manager writes anything, because once the response is
			// committed they can no longer change.
			response.setContentType("application/x-execl");
			// The file name is encoded with the platform default charset and its bytes re-read as
			// ISO-8859-1, so the header carries those raw bytes rather than Unicode characters.
			response.setHeader("Content-Disposition", "attachment;filename="
					+ new String("工单数量统计结果.xls".getBytes(), "ISO-8859-1"));
			// The department-name string goes to the manager as received, with no role check.
			String deptNames = methodContext.getValue("deptNames");

			woCountMgr.exportByDeptSolve(deptNames, outPut);
		}
		catch (Exception _e)
		{
			// Any failure, including one raised by the manager mid-write, is rethrown as a
			// WCMException whose message appends the original message; the original exception is
			// not attached as a cause.
			throw new WCMException("导出统计结果失败！！" + _e.getMessage());
		}
		finally
		{
			// Closing in finally ends the response body whether the export succeeded or failed.
			if (outPut != null)
				outPut.close();
		}

		// The spreadsheet has already been streamed, so the returned ApiResult carries no data.
		return new ApiResult();
	}

	/**
	 * 按部门查询 工单状态 导出
	 */
	public ApiResult exportTypeByDept(MethodContext methodContext) throws Exception
	{
		// Same header, write and close order as exportByDeptSolve; only the file name and the
		// manager call differ.
		HttpServletResponse response = methodContext.getServiceContext().getResponse();
		ServletOutputStream outPut = response.getOutputStream();

		try
		{
			response.setContentType("application/x-execl");
			response.setHeader("Content-Disposition",
					"attachment;filename=" + new String("工单状态统计结果.xls".getBytes(), "ISO-8859-1"));
			String deptNames = methodContext.getValue("deptNames");

			woCountMgr.exportTypeByDept(deptNames, outPut);
		}
		catch (Exception _e)
		{
			throw new WCMException("导出统计结果失败！！" + _e.getMessage());
		}
		finally
		{
			if (outPut != null)
				outPut.close();
		}

		return new ApiResult();
	}

	/**
	 * 督办单解决率和及时率统计结果
	 */
	@SuppressWarnings("unchecked")
	public ApiResult countByTotalSolveRate(MethodContext methodContext) throws Exception
	{
		WCMFilter vFilter = setTotalFilterByUser(methodContext);
		List<Map<String, Object>> resultList = woCountMgr.countByTotalSolveRate(vFilter);
		return new ApiResult().data(resultList);
	}

	/**
	 * 督办单按部门统计（解决率和及时率）
	 */
	public ApiResult countByDeptSolveRate(MethodContext methodContext) throws Exception
	{
		// Per-department supervision rates use the request filter only, with no role-based
		// narrowing.
		WCMFilter vFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMWORKORDER");
		WOCountPageBean _PageBean = woCountMgr.countByDeptSolveRate(vFilter);
		JSONObject jsonobjects = WOCountUtil.pageBeanToJson(_PageBean);
		return new ApiResult().data(jsonobjects);
	}

	/**
	 * 采用率统计结果
	 */
	public ApiResult countByUseRate(MethodContext methodContext) throws Exception
	{
		WCMFilter vFilter = setTotalFilterByUser(methodContext);
		List<Map<String, Object>> resultList = woCountMgr.queryByUseRate(vFilter);
		return new ApiResult().data(resultList);
	}

	/**
	 * 按部门查询 采用率
	 */
	public ApiResult countByDeptUseRate(MethodContext _MethodContext) throws Exception
	{
		WCMFilter vFilter = WCMServiceHelper.makeExtraWCMFilter(_MethodContext, "WCMWORKORDER");
		WOCountPageBean _PageBean = woCountMgr.queryByDeptUseRate(vFilter);
		JSONObject jsonobjects = WOCountUtil.pageBeanToJson(_PageBean);
		return new ApiResult().data(jsonobjects);
	}

	/**
	 * 按部门查询 采用率 导出
	 */
	public ApiResult exportByDeptUseRate(MethodContext methodContext) throws Exception
	{
		// Same export sequence as exportByDeptSolve: headers first, then the manager writes, then
		// the stream is closed.
		HttpServletResponse response = methodContext.getServiceContext().getResponse();
		ServletOutputStream outPut = response.getOutputStream();

		try
		{
			response.setContentType("application/x-execl");
			response.setHeader("Content-Disposition", "attachment;filename="
					+ new String("工单采用率统计结果.xls".getBytes(), "ISO-8859-1"));
			String deptNames = methodContext.getValue("deptNames");

			woCountMgr.exportByDeptUseRate(deptNames, outPut);
		}
		catch (Exception _e)
		{
			throw new WCMException("导出统计结果失败！！" + _e.getMessage());
		}
		finally
		{
			if (outPut != null)
				outPut.close();
		}

		return new ApiResult();
	}

	/**
	 * 按部门查询 解决率和及时率 导出
	 */
	public ApiResult exportByDeptSolveRate(MethodContext methodContext) throws Exception
	{
		HttpServletResponse response = methodContext.getServiceContext().getResponse();
		ServletOutputStream outPut = response.getOutputStream();

		try
		{
			response.setContentType("application/x-execl");
			response.setHeader("Content-Disposition", "attachment;filename="
					+ new String("工单解决率和及时率统计结果.xls".getBytes(), "ISO-8859-1"));
			String deptNames = methodContext.getValue("deptNames");

			woCountMgr.exportByDeptSolveRate(deptNames, outPut);
		}
		catch (Exception _e)
		{
			throw new WCMException("导出统计结果失败！！" + _e.getMessage());
		}
		finally
		{
			if (outPut != null)
				outPut.close();
		}

		return new ApiResult();
	}


	/**
	 * 按部门查询 导出
	 */
	public ApiResult exportByDeptProblemType(MethodContext methodContext) throws Exception
	{
		// Same export sequence; the manager receives the department names and writes the
		// problem-type spreadsheet.
		HttpServletResponse response = methodContext.getServiceContext().getResponse();
		ServletOutputStream outPut = response.getOutputStream();

		try
		{
			response.setContentType("application/x-execl");
			response.setHeader("Content-Disposition", "attachment;filename="
					+ new String("问题所属类别统计结果.xls".getBytes(), "ISO-8859-1"));
			String deptNames = methodContext.getValue("deptNames");

			woCountMgr.exportByDeptProblemType(deptNames, outPut);
		}
		catch (Exception _e)
		{
			throw new WCMException("导出统计结果失败！！" + _e.getMessage());
		}
		finally
		{
			if (outPut != null)
				outPut.close();
		}

		return new ApiResult();
	}

	/**
	 * 工单所属类别的统计结果
	 */
	public ApiResult countByProblemType(MethodContext methodContext) throws Exception
	{
		WCMFilter vFilter = setTotalFilterByUser(methodContext);
		List<Map<String, Object>> resultList = woCountMgr.countByProblemType(vFilter);
		return new ApiResult().data(resultList);
	}

	/**
	 * Per-department problem-type counts, using the request filter without role narrowing and
	 * returning the page bean as JSON.
	 */
	public ApiResult countByDeptProblemType(MethodContext _MethodContext) throws Exception
	{
		WCMFilter vFilter = WCMServiceHelper.makeExtraWCMFilter(_MethodContext, "WCMWORKORDER");
		WOCountPageBean _PageBean = woCountMgr.countByDeptProblemType(vFilter);
		JSONObject jsonobjects = WOCountUtil.pageBeanToJson(_PageBean);
		return new ApiResult().data(jsonobjects);
	}

	/**
	 * 根据人员的角色名限定查询范围：“审核员”不限，“分派员”和“处理员”只查本部门数据
	 */
	private WCMFilter setTotalFilterByUser(MethodContext methodContext) throws Exception
	{
		// A logged-in user is required; the condition below uses this user's group-names string as
		// the department value.
		User loginUser = ContextHelper.getLoginUser();
		String deptName = loginUser.getGroupNames();
		Roles roles = loginUser.getRoles();

		// This filter is returned when no listed role matches, so a user with only unrelated roles
		// gets the request filter unchanged.
		WCMFilter vFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMWORKORDER");
		// Roles are scanned from last to first, and an auditor role anywhere returns a fresh
		// unrestricted filter, dropping any condition set earlier in the scan: for roles [工单处理员,
		// 工单审核员] the auditor is seen first and returns at once, and for [工单审核员, 工单处理员] the
		// condition set at index 1 is discarded when index 0 is reached.
		for (int i = roles.size(); i > 0; i--)
		{
			Role role = (Role) roles.getAt(i - 1);
			if (role.getName().equals("工单审核员"))
			{
				return WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMWORKORDER");
			}
			else if (role.getName().equals("工单分派员") || role.getName().equals("工单处理员"))
			{
				// Single quotes in the department name are doubled so the value stays one SQL
				// string literal, and only work orders with STATUSID above 10 are kept; holding
				// both dispatcher and handler roles sets the same condition twice.
				vFilter.setWhere("DEPARTMENT ='" + (deptName == null ? null : deptName.replace("'", "''"))
						+ "' AND STATUSID > " + 10);
			}
		}
		return vFilter;
	}
}
