/*
 * Decides whether a user, directly or through their roles, holds permission for operation codes on
 * a content object, and lists the granted operations, types, roots and objects. A permission is a
 * string of '0'/'1' flags indexed from 1, read from RightCacheMgr by object type, object id,
 * operator type and operator id. If a user has no value of their own, the values of their roles
 * are combined position by position. Operation codes are dotted: a root expands to its child
 * types, a type expands to configured keys, and keys map to flag positions through
 * RightConfigServer. Listing methods filter the configured operations by the computed flags, and
 * queryObjectsHasRight adds an EXISTS subquery on WCMRight to a caller's filter.
 */
package com.calbedor.auth;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.config.OperationConfig;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.gov.auth.AuthConstants;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAuthServer implements IAuthServer {
    /**
     * Source of every stored flag string read in this class, keyed by object type and id plus
     * operator type and id; each instance gets its own manager from the factory.
     */
    private RightCacheMgr m_oRightCacheMgr = (RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr");

    /**
     * 判断权限的入口，按操作码的层级分派
     *
     * @param operations
     *            : 为空时按无操作键判断
     *            : [33](1 -> 等同操作根)
     *            : [33.01](2 -> 等同操作类型)
     *            : [33.01.01](3 -> 等同操作键)
     *            : 其他层级视为无权限
     */
    private boolean hasRightRouter(User user, CMSObj obj, String... operations) throws WCMException {
        // A null or empty array checks the object with no operation key, which passes if any flag
        // in the value is set.
        if (operations == null || operations.length == 0) {
            return hasRightOnOprKey(user, obj);
        }
        // 以第一个操作码的层级决定判断方式
        int level = CMyString.split(operations[0], ".").length;
        // Only the first code's level is used, and every code goes to the same handler; for
        // example, "33.01" splits into two parts and is checked as an operation type.
        if (level == 3) {
            return hasRightOnOprKey(user, obj, operations);
        } else if (level == 2) {
            return hasRightOnOprType(user, obj, operations);
        } else if (level == 1) {
            return hasRightOnOprRoot(user, obj, operations);
        } else
            return false;
    }

    /**
     * Precondition: a non-null user with a non-zero id, or a WCMException is thrown. A null object
     * is replaced by the default object, so the lookup still has a type and id.
     */
    private boolean hasRightOnOprKey(User user, CMSObj obj, String... oprKey) throws WCMException {
        if (user == null || user.getId() == 0)
            throw new WCMException("指定的用户无效");
        if (obj == null)
            obj = RightDefaultObj.createNewInstance();

        // 若该对象类型存在特殊鉴权宿主，则交由其鉴权
        ISpecialAuthHost oSpecialAuthHost = SpecialAuthHostFactory.createSpecialAuthHost(obj.getWCMType());
        // When a special host exists for the object's type, its answer is final and the flag
        // string is never built.
        if (oSpecialAuthHost != null) {
            return oSpecialAuthHost.hasRight(user, obj, oprKey);
        }
        String sNewRightValue = makeRightValue(user, obj);
        return hasRight(sNewRightValue, oprKey);
    }

    private boolean hasRightOnOprType(User user, CMSObj obj, String... oprType) throws WCMException {
        // A null array re-enters the router with an empty operation list, which checks only that
        // some flag is set.
        if (oprType == null) {
            return hasRight(user, obj);
        }
        String[] pOprKeys = createOperKeysFromOprType(oprType);
        // A type with no configured keys, even among its direct children, denies access rather
        // than falling back to the any-flag check.
        if (pOprKeys.length == 0) {
            return false;
        }
        return hasRightOnOprKey(user, obj, pOprKeys);
    }

    private boolean hasRightOnOprRoot(User user, CMSObj obj, String... oprRoot) throws WCMException {
        // 若根操作码未指定，视为登陆即可
        if (oprRoot == null) {
            return hasRight(user, obj);
        }
        String[] oprKeys = createOprKeysFromOprRoot(oprRoot);
        if (oprKeys.length == 0) {
            return false;
        }
        return hasRightOnOprKey(user, obj, oprKeys);
    }

    @Override
    public boolean hasRight(User user, String... operations) throws WCMException {
        // Without an object, the check runs against the default object from RightDefaultObj.
        return hasRightRouter(user, RightDefaultObj.createNewInstance(), operations);
    }

    @Override
    public boolean hasRight(User user, CMSObj obj, String... oprKey) throws WCMException {
        return hasRightRouter(user, obj, oprKey);
    }

    @Override
    public boolean hasRight(String rightValue, String... oprKey) throws WCMException {
        // A null value never grants permission, even when no keys are requested.
        if (rightValue == null)
            return false;
        // 若操作键未指定，只要存在任一权限位即视为有权限
        if (oprKey == null || oprKey.length == 0) {
            return rightValue.indexOf("1") >= 0;
        }

        // All keys are checked for null before any is resolved, so a null anywhere fails the whole
        // call even if an earlier key would grant.
        for (String sOprKey : oprKey) {
            if (sOprKey == null)
                throw new WCMException("原子权限存在null值");
        }
        // Keys are alternatives: the first key whose flag is set returns true. Example: value
        // "0010" and a key configured at index 3 gives charAt(2) == '1', so true.
        for (String sOprKey : oprKey) {
            int nRightIndex = RightConfigServer.getInstance().getRightIndexByOperName(sOprKey);
            // Configured indexes start at 1, so zero or a negative index is a configuration error,
            // not a denial.
            if (nRightIndex <= 0)
                throw new WCMException("原子权限【" + sOprKey + "】在配置文件定义有误！RightIndex[" + nRightIndex + "]");

            // An index past the end of the value counts as unset for that key, so shorter values
            // simply lack the later permissions.
            if (nRightIndex <= rightValue.length() && '1' == rightValue.charAt(nRightIndex - 1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Groups queryGroupsHasRight(User user, WCMFilter filter) throws WCMException {
        if (user == null || user.getId() == 0)
            throw new WCMException("指定的用户无效");

        // Supplies an empty Groups collection so the generic query can create an element and read
        // its table and id field.
        Groups groups = new Groups(null);
        return (Groups) queryObjectsHasRight(user, groups, filter);
    }

    @Override
    public String makeRightValue(User user, CMSObj obj) throws WCMException {
        if (user == null || user.getId() == 0)
            throw new WCMException("指定的用户无效");
        if (obj == null)
            obj = RightDefaultObj.createNewInstance();

        // A value stored for the user itself takes precedence, and role values are used only when
        // the cache has nothing for the user.
        String sNewRightValue = m_oRightCacheMgr.getNewValue(obj.getWCMType(), obj.getId(), User.OBJ_TYPE, user.getId());
        if (sNewRightValue == null) {
            sNewRightValue = makeNewRightValueOnRolesOfUser(user, obj);
        }
        return sNewRightValue;
    }

    @Override
    public String makeRightValue(Role role, CMSObj obj) throws WCMException {
        if (role == null || role.getId() == 0)
            throw new WCMException("指定的角色无效");
        if (obj == null)
            obj = RightDefaultObj.createNewInstance();

        // Unlike the user overload, nothing is merged: the cached value for the role is returned
        // as is.
        return m_oRightCacheMgr.getNewValue(obj.getWCMType(), obj.getId(), Role.OBJ_TYPE, role.getId());
    }

    /**
     * Combines role values with a bitwise OR per position; roles that are null or have no stored
     * value are skipped.
     */
    private String makeNewRightValueOnRolesOfUser(User user, CMSObj obj) throws WCMException {
        StringBuffer sbResult = new StringBuffer();
        Roles roles = user.getRoles();
        for (int nIndex = 0, nSize = roles.size(); nIndex < nSize; nIndex++) {
            Role role = (Role) roles.getAt(nIndex);
            if (role == null) {
                // 容错，此处不抛异常
                continue;
            }
            String sNewRightValue = m_oRightCacheMgr.getNewValue(obj.getWCMType(), obj.getId(), Role.OBJ_TYPE, role.getId());
            if (sNewRightValue == null) {
                continue;
            }
            // The first non-empty role value seeds the buffer, and later values are OR-merged into
            // it.
            if (sbResult.length() > 0) {
                // merge
                for (int nRightValueIndex = 0, nRightValueLength = sNewRightValue.length(); nRightValueIndex < nRightValueLength; nRightValueIndex++) {
                    char cTemp = sNewRightValue.charAt(nRightValueIndex);
                    // When a role value is longer than the merged result, its remaining tail is
                    // appended. Example: "0101" merged with "110010" gives "1101" over four
                    // positions, then appends "10" to give "110110".
                    if (nRightValueIndex == sbResult.length()) {
                        sbResult.append(sNewRightValue.substring(nRightValueIndex));
                        break;
                    }
                    // A shorter role value leaves the result's later positions as they were.
                    if (cTemp == '1' && sbResult.charAt(nRightValueIndex) == '0')
                        sbResult.setCharAt(nRightValueIndex, cTemp);
                }
            } else {
                sbResult.append(sNewRightValue);
            }
        }
        // Returns null when no role added anything, so callers can tell "no stored value" apart
        // from an all-zero string.
        if (sbResult.length() <= 0)
            return null;

        return sbResult.toString();
    }

    @Override
    public BaseObjs queryObjectsHasRight(User user, BaseObjs objs, WCMFilter filter) throws WCMException {
        BaseObj obj = null;
        try {
            // A new element of the collection's class supplies the table name, id field and object
            // type used to build the subquery.
            obj = (BaseObj) objs.getElementClass().newInstance();
        } catch (Exception e) {
            throw new WCMException("指定的集合无效", e);
        }
        // 查询获取有权限的对象，按用户及其角色、对象类型及对象ID进行过滤
        WCMFilter rightFilter = new WCMFilter(obj.getDbTableName(), "", "");
        // Placeholder values are added in the same order as their '?' markers: the first pair is
        // 204 and the user's id.
        StringBuffer sbWhere = new StringBuffer("exists(select 1 from WCMRight b where ((b.OprType=? and b.OprId=?)");
        rightFilter.addSearchValues(204);
        rightFilter.addSearchValues(user.getId());
        Roles roles = user.getRoles();
        if (!roles.isEmpty()) {
            // Role ids are bound only when the user has roles; with none, the clause checks the
            // user's own rows alone.
            sbWhere.append(" or (b.OprType=? and b.OprId in(");
            rightFilter.addSearchValues(203);

            for (int nIndex = 0, nSize = roles.size(); nIndex < nSize; nIndex++) {
                sbWhere.append("?,");
                rightFilter.addSearchValues(roles.getIdAt(nIndex));
            }
            // Removes the trailing comma of the placeholder list, for example turning "?,?," into
            // "?,?" for two roles.
            sbWhere.setLength(sbWhere.length() - 1);
            sbWhere.append("))");
        }
        // Ties each WCMRight row to the outer row by comparing ObjId with the outer table's id
        // column, so only objects with a matching right row are returned.
        sbWhere.append(") and b.ObjType=? and b.ObjId=" + obj.getDbTableName() + "." + obj.getIdFieldName() + ")");
        rightFilter.addSearchValues(obj.getWCMType());

        rightFilter.setWhere(sbWhere.toString());
        // The caller's filter is merged after the right condition, so any criteria it carries
        // apply as well.
        rightFilter.mergeWith(filter);

        // The passed collection is opened with the combined filter and returned, so the caller
        // gets back the same instance, now filled.
        objs.open(rightFilter);
        return objs;
    }

    @Override
    public String[] createOperKeysFromOprType(String... oprType) throws WCMException {
        List<String> pOprKey = new ArrayList<>();
        // Flattens each type's configured key names in input order; a name reached through two
        // types appears twice.
        for (String sOprType : oprType) {
            List<OperationConfig> pOprConfigs = getOprConfigKeys(sOprType);
            for (int i = 0; i < pOprConfigs.size(); i++) {
                String sOprKey = pOprConfigs.get(i).getName();
                pOprKey.add(sOprKey);
            }
        }
        String[] pOprKeys = pOprKey.toArray(new String[0]);

        return pOprKeys;
    }

    /**
     * 通过权限根判断，获取权限类型，再获取操作权限键.
     */
    private String[] createOprKeysFromOprRoot(String... oprRoots) throws WCMException {
        List<String> oprKeys = new ArrayList<String>();
        for (String oprRoot : oprRoots) {
            // Each root expands to its direct child types, which are then expanded to keys through
            // the same path as a type code.
            String[] oprTypes = RightTypeHelper.getRightTypesChildren(oprRoot).toArray(new String[0]);
            oprKeys.addAll(Arrays.asList(createOperKeysFromOprType(oprTypes)));
        }

        return oprKeys.toArray(new String[0]);
    }

    /**
     * 通过配置文件获取操作权限，并按权限模板标记是否有权限
     */
    @Override
    public List<OperationConfig> findOprKeysByRightTemplate(RightTemplate rightTemplate, String oprType) throws WCMException {
        // 获取权限类型下的所有操作，并标记是否有权限
        List<OperationConfig> pResult = new ArrayList<OperationConfig>();

        // The flags are set on the configuration objects returned for the type, and those same
        // objects are placed in the result.
        List<OperationConfig> pOprTypes = getOprConfigKeys(oprType);
        String sRightValue = rightTemplate.getRightValue();
        for (OperationConfig config : pOprTypes) {
            int nRightIndex = config.getIndex();
            // A template with no value marks every operation as lacking permission.
            if (sRightValue != null && nRightIndex <= sRightValue.length() && '1' == sRightValue.charAt(nRightIndex - 1)) {
                config.setHasRight(true);
            } else {
                config.setHasRight(false);
            }
            pResult.add(config);
        }
        return pResult;
    }

    /**
     * 通过配置文件获取操作权限
     */
    @Override
    public List<OperationConfig> getOprConfigKeys(String oprType) throws WCMException {
        // 若本操作类型未配置操作码，则取其子类型的操作码
        List<OperationConfig> pOprConfigs = RightConfigServer.getInstance().getOperationConfigs(oprType);
        // Operations configured on the type itself win; children are consulted only when the type
        // has none.
        if (pOprConfigs != null && !pOprConfigs.isEmpty()) {
            return pOprConfigs;
        }

        // Only direct child types are searched, one level deep, and their operations are
        // concatenated in child order.
        List<String> pChildrenOprTypes = RightTypeHelper.getRightTypesChildren(oprType);
        pOprConfigs = new ArrayList<OperationConfig>();

        // 若也木有子节点，则取空的结果集即可
        if (pChildrenOprTypes == null) {
            return pOprConfigs;
        }

        for (int i = 0; i < pChildrenOprTypes.size(); i++) {
            String sChildOprType = pChildrenOprTypes.get(i);
            List<OperationConfig> pChildOprConfigs = RightConfigServer.getInstance().getOperationConfigs(sChildOprType);
            if (pChildOprConfigs != null && !pChildOprConfigs.isEmpty()) {
                pOprConfigs.addAll(pChildOprConfigs);
            }
        }
        return pOprConfigs;
    }

    /**
     * 根据权限类型进行判断，判断指定用户对指定对象是否有权限，如果有则返回具有权限的操作键
     *
     * @param user
     *            指定用户
     * @param obj
     *            指定对象
     * @param oprType
     *            权限类型
     */
    @Override
    public List<String> getHashRightKeysOnOprType(User user, CMSObj obj, String oprType) throws WCMException {
        List<String> pResult = new ArrayList<String>();

        // 获取单用户权限位
        String sRightValue = makeRightValue(user, obj);

        // Returning early when no flag is set avoids loading the configuration at all.
        if (sRightValue == null || sRightValue.indexOf('1') < 0) {
            // 单用户无权限位或没有权限位直接返回没有
            return pResult;
        }
        List<OperationConfig> pOprTypes = getOprConfigKeys(oprType);
        for (int i = 0; i < pOprTypes.size(); i++) {
            String sOprKey = pOprTypes.get(i).getName();
            int nRightIndex = pOprTypes.get(i).getIndex();

            // Index lookup matches hasRight(String, ...): flags count from 1 and indexes past the
            // end count as unset.
            if (nRightIndex <= sRightValue.length() && '1' == sRightValue.charAt(nRightIndex - 1)) {
                pResult.add(sOprKey);
            }
        }

        return pResult;
    }

    /**
     * 根据权限类型进行判断，返回指定用户对指定对象具有权限的操作配置
     */
    @Override
    public List<OperationConfig> getHashRightOprsOnOprType(User user, CMSObj obj, String oprType) throws WCMException {
        List<OperationConfig> pResult = new ArrayList<OperationConfig>();

        // 获取单用户权限位
        String sRightValue = makeRightValue(user, obj);

        if (sRightValue == null || sRightValue.indexOf('1') < 0) {
            // 单用户无权限位或没有权限位直接返回没有
            return pResult;
        }
        List<OperationConfig> pOprTypes = getOprConfigKeys(oprType);
        for (int i = 0; i < pOprTypes.size(); i++) {
            OperationConfig config = pOprTypes.get(i);

            int nRightIndex = config.getIndex();

            if (nRightIndex <= sRightValue.length() && '1' == sRightValue.charAt(nRightIndex - 1)) {
                // Only granted configurations are returned, each marked true on the object taken
                // from the configuration list.
                config.setHasRight(true);
                pResult.add(config);
            }
        }

        return pResult;
    }

    /**
     * 获取 指定操作根下的所有含权限的操作类型.
     */
    @Override
    public List<OperationConfig> getOprTypesHavingRight(User user, CMSObj obj, String oprRoot) throws WCMException {
        List<OperationConfig> result = new ArrayList<OperationConfig>();
        // 获取单用户权限位
        String sRightValue = makeRightValue(user, obj);
        // 单用户无权限位或没有权限位直接返回没有
        if (sRightValue == null || sRightValue.indexOf('1') < 0) {
            return result;
        }

        // Each granted child type becomes a new OperationConfig whose type is the root it came
        // from.
        String[] oprTypes = RightTypeHelper.getRightTypesChildren(oprRoot).toArray(new String[0]);
        for (int i = 0; i < oprTypes.length; i++) {
            String oprType = oprTypes[i];
            boolean hasRight = hasRightOnOprType(user, obj, oprType);
            if (hasRight) {
                String dispName = RightTypeHelper.getRightTypeName(oprType);
                OperationConfig operationConfig = new OperationConfig();
                operationConfig.setDispName(dispName);
                operationConfig.setName(oprType);
                operationConfig.setHasRight(true);
                operationConfig.setType(oprRoot);
                result.add(operationConfig);
            }
        }
        return result;
    }

    /**
     * 获取指定对象的权限根. 遍历权限根下的所有操作类型，获取所有操作键，只要其中任一个含权，就返回该操作根，否则返回空列表.
     */
    @Override
    public List<OperationConfig> getOprRootsHavingRight(User user, AuthConstants.WcmModule wcmModule, BaseObj baseObj) throws WCMException {
        List<OperationConfig> result = new ArrayList<OperationConfig>();
        // 遍历所有操作方法...
        boolean breakTopLoop = false;
        // breakTopLoop ends every loop after the first match, so the result holds at most one
        // root, the first one in module order that is granted.
        for (int i = 0; !breakTopLoop && i < wcmModule.oprRoots.length; i++) {
            String oprRoot = wcmModule.oprRoots[i].value;

            // Right rows are fetched again for each root; a null baseObj leaves the query
            // unrestricted by object.
            Rights rights = getRightsByUser(user, baseObj);
            for (int j = 0; !breakTopLoop && j < rights.size(); j++) {
                Right right = ((Right) rights.getAt(j));

                // 遍历获取有操作方法的所有操作键...
                String[] oprKeys = createOprKeysFromOprRoot(oprRoot);
                for (int k = 0; k < oprKeys.length; k++) {
                    // Each stored right row is tested on its own, so flags are not merged across
                    // the user's and roles' rows here.
                    boolean hasRight = hasRight(right.getNewValue(), oprKeys[k]);
                    if (hasRight) {
                        OperationConfig operationConfig = createOperationConfig(oprRoot, true);
                        result.add(operationConfig);
                        breakTopLoop = true;// 结束循环
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<OperationConfig> getOprRootsHavingRight(User user, AuthConstants.WcmModule wcmModule) throws WCMException {
        // Passing a null object makes the check consider the user's and roles' right rows for any
        // object.
        return getOprRootsHavingRight(user, wcmModule, null);
    }

    @Override
    public OperationConfig createOperationConfig(String oprRoot, boolean hasRight) throws WCMException {
        // The display name comes from RightTypeHelper, and no type is set on the result.
        String dispName = RightTypeHelper.getRightTypeName(oprRoot);
        OperationConfig operationConfig = new OperationConfig();
        operationConfig.setDispName(dispName);
        operationConfig.setName(oprRoot);
        operationConfig.setHasRight(hasRight);
        return operationConfig;
    }

    /**
     * 获取用户及其角色的权限
     */
    private Rights getRightsByUser(User user, BaseObj baseObj) throws WCMException {
        // Rows stored for the user come first, followed by each role's rows in role order.
        WCMFilter filter = buildRightFilter(user, baseObj);
        Rights userRights = Rights.openWCMObjs(null, filter);
        Roles roles = user.getRoles();
        for (int i = 0; i < roles.size(); i++) {
            Role role = ((Role) roles.getAt(i));
            filter = buildRightFilter(role, baseObj);
            Rights roleRights = Rights.openWCMObjs(null, filter);
            if (roleRights != null && !roleRights.isEmpty()) {
                userRights.addElements(roleRights);
            }
        }
        return userRights;
    }

    /**
     * 构建按操作者及对象过滤的权限查询条件
     */
    private WCMFilter buildRightFilter(BaseObj oprObj, BaseObj obj) {
        WCMFilter filter = new WCMFilter("", "", "");
        // Values are bound in marker order: operator type and id, then object type and id only
        // when an object is given.
        StringBuilder where = new StringBuilder("OPRTYPE = ? and OPRID = ?");
        // 操作
        filter.addSearchValues(oprObj.getWCMType());
        filter.addSearchValues(oprObj.getId());
        // 对象
        if (obj != null) {
            where.append(" AND OBJTYPE = ? AND OBJID = ?");
            filter.addSearchValues(obj.getWCMType());
            filter.addSearchValues(obj.getId());
        }
        filter.setWhere(where.toString());
        return filter;
    }

    @Override
    public boolean hasRightOnModule(User user, AuthConstants.WcmModule wcmModule) throws WCMException {

        // A null user or module yields false instead of an exception.
        if (user == null || wcmModule == null) {
            return false;
        }
        // 遍历角色
        Roles roles = user.getRoles();
        for (int i = 0; i < roles.size(); i++) {
            Role role = ((Role) roles.getAt(i));
            // 匹配权限模块与角色类型、id号..
            if (role.getObjType() == wcmModule.objType && role.getObjId() == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Map<String, Object>> queryOprKeysOnModule(AuthConstants.WcmModule wcmModule) throws WCMException {
        List<Map<String, Object>> oprKeys = new ArrayList<Map<String, Object>>();
        if (wcmModule == null) {
            return oprKeys;
        }
        // Builds a two-level tree of maps: each root holds its child types, and each type holds
        // its operations with every flag set to true.
        AuthConstants.WcmModule.OprRoot[] oprRoots = AuthConstants.WcmModule.getOprRoots(wcmModule);
        if (oprRoots == null || oprRoots.length == 0) {
            return oprKeys;
        }
        for (AuthConstants.WcmModule.OprRoot oprRoot : oprRoots) {
            List<Map<String, Object>> oprTypeMaps = new ArrayList<Map<String, Object>>();
            List<String> oprTypes = RightTypeHelper.getRightTypesChildren(oprRoot.value);
            if (oprTypes != null && !oprTypes.isEmpty()) {
                for (String oprType : oprTypes) {
                    Map<String, Object> oprTypeMap = new HashMap<String, Object>();
                    List<OperationConfig> children = getOprConfigKeys(oprType);
                    // Sets the flag on each configuration object before it is converted, so toMap
                    // carries the true value.
                    setHasRightAsTrue(children);
                    // Display names are left empty in the returned maps, both for types and for
                    // roots.
                    oprTypeMap.put("DISPNAME", "");
                    oprTypeMap.put("NAME", oprType);
                    oprTypeMap.put("TYPE", oprRoot.value);
                    oprTypeMap.put("CHILDREN", operationConfigsToMaps(children));
                    oprTypeMaps.add(oprTypeMap);
                }
            }
            Map<String, Object> oprRootMap = new HashMap<String, Object>();
            oprRootMap.put("DISPNAME", "");
            oprRootMap.put("NAME", oprRoot.value);
            // Roots carry an empty TYPE, while each type node names its root.
            oprRootMap.put("TYPE", "");
            oprRootMap.put("CHILDREN", oprTypeMaps);
            oprKeys.add(oprRootMap);
        }

        return oprKeys;
    }

    /**
     * A null list is ignored, and each configuration in the list is changed in place.
     */
    private void setHasRightAsTrue(List<OperationConfig> operationConfigs) {
        if (operationConfigs == null) {
            return;
        }

        for (OperationConfig operationConfig : operationConfigs) {
            operationConfig.setHasRight(true);
        }
    }

    private List<Map<String, Object>> operationConfigsToMaps(List<OperationConfig> operationConfigs) {
        if (operationConfigs == null) {
            // A null list stays null, so a type's CHILDREN value can be null as well as empty.
            return null;
        }

        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        for (OperationConfig operationConfig : operationConfigs) {
            Map<String, Object> map = operationConfig.toMap();
            maps.add(map);
        }

        return maps;
    }
}
