/*
 * Keeps stored rights in step with right templates and builds a nested map tree of operation keys
 * for display. syncRight finds or creates the one right tying a role to its object and copies the
 * template's value into it. syncRights does the same for every role-operated right whose role uses
 * a given template. queryOprKeys walks a module's operation roots and gets child operation types
 * from getOprTypesAndChildren, which asks the IAuthServer made in the constructor for each type's
 * operation configs. Empty branches are dropped at both levels.
 */
package com.calbedor.auth;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.config.OperationConfig;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.auth.AuthConstants;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GovRightMgr implements IGovRightMgr {

	private static Logger logger = Logger.getLogger(GovRightMgr.class);
	private IAuthServer m_oAuthServer;

	public GovRightMgr() {
		// Looked up from the factory by the id "IAuthServer"; only getOprTypesAndChildren uses it.
		m_oAuthServer = (IAuthServer) DreamFactory
				.createObjectById("IAuthServer");
	}

	@Override
	public Right syncRight(Role role) throws WCMException {
		RightTemplate rightTemplate = RightTemplate.findById(role
				.getRightTemplateId());
		// A missing template or one with id 0 is logged and yields null, so callers must handle a
		// null right.
		if (rightTemplate == null || rightTemplate.getId() == 0) {
			String logDesc = String.format("根据角色[%d]找不到对应的权限模板[%d]!",
					role.getId(), role.getRightTemplateId());
			logger.error(logDesc);
			return null;
		}
		Right right = findRightByRole(role);
		User loginUser = ContextHelper.getLoginUser();
		// A new right gets the role as operator and the role's own object as target, and is not
		// locked since nothing stored exists yet.
		if (right == null || right.getId() == 0) {
			// 如果没有找到这个权限，新建一个
			right = Right.createNewInstance();
			right.setOperator(role);
			right.setObject(role.getObjType(), role.getObjId());
		} else {
			// 如果已经存在这个权限，尝试锁定
			right.validCanEditAndLock(loginUser);
		}
		// If the value already matches the template, the method returns without saving.
		if (right.getNewValue() != null && right.getNewValue().equals(rightTemplate.getRightValue())) {
			return right;
		}
		right.setNewValue(rightTemplate.getRightValue());
		right.save(loginUser);
		
		return right;
	}

	/**
	 * 根据角色查询出它的权限
	 * 
	 * @param role
	 *            角色
	 * @return 如果找到了，返回这个权限对象，否则返回null
	 * @throws WCMException
	 */
	private Right findRightByRole(Role role) throws WCMException {
		// Empty table and order parts; the four search values below must be added in the same
		// order as the placeholders.
		WCMFilter filter = new WCMFilter("",
				"OPRTYPE = ? and OPRID = ? and OBJTYPE= ? and OBJID= ? ", "");
		filter.addSearchValues(role.getWCMType());
		filter.addSearchValues(role.getId());
		filter.addSearchValues(role.getObjType());
		filter.addSearchValues(role.getObjId());
		// Only the first matching row is fetched, so at most one right per role and object is
		// used.
		filter.setMaxRowNumber(1);
		Rights rights = Rights.openWCMObjs(null, filter);
		return rights == null || rights.isEmpty() ? null : (Right) rights
				.getAt(0);
	}

	@Override
	public Rights syncRights(RightTemplate rightTemplate) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		// The EXISTS subquery keeps only rights whose operator id is a role pointing at this
		// template.
		WCMFilter wcmFilter = new WCMFilter(
				"WCMRIGHT",
				" WCMRIGHT.OPRTYPE = ? AND EXISTS(SELECT 1 FROM WCMROLE WHERE WCMROLE.RIGHTTEMPLATEID = ? AND WCMRIGHT.OPRID = WCMROLE.ROLEID) ",
				"");
		// 操作者类型为角色
		wcmFilter.addSearchValues(203);
		wcmFilter.addSearchValues(rightTemplate.getId());
		Rights rights = Rights.openWCMObjs(loginUser, wcmFilter);
		int size = rights.size();
		Right right = null;
		for (int i = 0; i < size; i++) {
			right = (Right) rights.getAt(i);
			if (right == null)
				continue;
			// Each right is locked before saving; an exception stops the loop, and rights earlier
			// in the list stay saved.
			right.validCanEditAndLock(loginUser);
			right.setNewValue(rightTemplate.getRightValue());
			right.save(loginUser);
		}
		return rights;
	}
	
	@Override
	public List<Map<String, Object>> queryOprKeys(AuthConstants.WcmModule wcmModule,RightTemplate rightTemplate, int mediaType, boolean excludeUnauthorized) throws Exception {
		List<Map<String, Object>> oprKeys = new ArrayList<Map<String, Object>>();
		// A null or non-positive template id gives an empty list, never null.
		if(rightTemplate == null || rightTemplate.getId() <= 0){
			return oprKeys;
		}
		List<Map<String, Object>> oprTypes=null;
		Map<String, Object> oprRoots=null;
		for (AuthConstants.WcmModule.OprRoot oprRoot:wcmModule.oprRoots) {
			// Roots that don't support the given media type are skipped.
			if(!oprRoot.isMediaTypeSupported(MediaTypeEnum.valueToEnum(mediaType))) continue;
			oprTypes = getOprTypesAndChildren(oprRoot.value,rightTemplate,excludeUnauthorized);
			if(oprTypes == null || oprTypes.isEmpty()) continue;
			oprRoots = new HashMap<String, Object>();
			oprRoots.put("DISPNAME",RightTypeHelper.getRightTypeName(oprRoot.value));
			// NAME holds the OprRoot object itself, while TYPE holds the module's value.
			oprRoots.put("NAME", oprRoot);
			oprRoots.put("TYPE", wcmModule.value);
			oprRoots.put("CHILDREN", oprTypes);
			oprKeys.add(oprRoots);
		}
		return oprKeys;
	}
	
	/**
	 * 增加OprTypes和其children的返回值
	 * @param oprRoot
	 * @param rightTemplate 检测对应的权限
	 * @param excludeUnauthorized true将没有权限的oprkey忽略
	 * @return
	 * @throws WCMException
	 */
	private List<Map<String,Object>> getOprTypesAndChildren(String oprRoot,RightTemplate rightTemplate, boolean excludeUnauthorized) throws WCMException {
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		List<String> oprTypes = RightTypeHelper.getRightTypesChildren(oprRoot);
		// A null child list means the root isn't configured; this is logged at info level and an
		// empty list is returned.
		if(oprTypes == null){
			logger.info(String.format("配置文件中没有找到%s",oprRoot));
			return result;
		}
		for(String oprType : oprTypes){
			Map<String,Object> oprKeyMap = new HashMap<String,Object>();
			oprKeyMap.put("TYPE", oprRoot);
			oprKeyMap.put("NAME", oprType);
			oprKeyMap.put("DISPNAME", RightTypeHelper.getRightTypeName(oprType));
			List<OperationConfig> operationConfigs = m_oAuthServer.findOprKeysByRightTemplate(rightTemplate, oprType);
			List<Map<String,Object>> operationConfigMaps  = new ArrayList<Map<String,Object>>();
			// A type is added only if at least one config passes the filter. For example, with
			// excludeUnauthorized true, a type whose three configs all lack the right is dropped.
			// Types with no configs are always dropped.
			boolean oprKeysEmpty = true;
			for(OperationConfig operationConfig : operationConfigs){
				if(excludeUnauthorized && !operationConfig.isHasRight()){
					continue;
				}
				operationConfigMaps.add(operationConfig.toMap());
				oprKeysEmpty = false;
			}
			oprKeyMap.put("CHILDREN", operationConfigMaps);
			if(!oprKeysEmpty) result.add(oprKeyMap);
		}
		return result;
	}

}
