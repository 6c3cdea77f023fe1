/*
 * Manages the style items that belong to a style, linked through STYLEOBJTYPE and STYLEOBJID.
 * Queries build a filter on the style's type and id, optionally merge a caller's filter into it,
 * and open a StyleItems set as the logged-in user; the map variants key the result by class name.
 * Deleting unused items turns a comma list of kept ids into a list of integers and removes every
 * other item of the style. A parallel set of methods handles items stored under a page style with
 * the fixed type 1 instead of the style's own type.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.HashMap;

public class StyleItemMgr implements IStyleItemMgr{
	
    /**
     * 删除风格项
     * @param user - 当前用户
     * @param styleItem - 风格项对象实例
     * @throws WCMException
     */
    public void delete(User user, StyleItem styleItem) throws WCMException{
        // A null item is ignored. A null user falls back to the logged-in user before deleting.
        if(styleItem==null){
            return;
        }
        if(user==null){
            user=getLoginUser();
        }
        styleItem.delete(user);
    }

    /**
     * 查询指定风格的风格项对象集合
     * @param pageStyle - 风格对象实例
     * @param filter - 附加的过滤器，可为null
     * @return StyleItems - 返回找到的风格项对象集合
     * @throws WCMException
     */
    public StyleItems queryStyleItems(BaseStyle pageStyle, WCMFilter filter) throws WCMException{
        User user = getLoginUser();
        // With no style, an empty set is returned instead of querying every item.
        if (pageStyle == null) {
            return StyleItems.createNewInstance(user);
        }
        WCMFilter newFilter = new WCMFilter("", "STYLEOBJTYPE=? and STYLEOBJID=?", "");
        newFilter.addSearchValues(pageStyle.getWCMType());
        newFilter.addSearchValues(pageStyle.getId());
        // The caller's filter only narrows the search; the type and id condition always stays in
        // place.
        if (filter != null) {
            newFilter.mergeWith(filter);
        }
        return StyleItems.openWCMObjs(user, newFilter);
    }

    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    /**
     * 将逗号分隔的ID串规范为只含整数的列表，非整数项被忽略
     */
    private static String toIdList(String ids) {
        StringBuilder idList = new StringBuilder();
        // Example: " 12, x,7," splits into " 12", " x" and "7" (split drops the trailing empty
        // part) and yields "12,7". Integer.parseInt accepts a leading minus, so -3 would be kept.
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            try {
                int id = Integer.parseInt(part);
                if (idList.length() > 0) {
                    idList.append(',');
                }
                idList.append(id);
            } catch (NumberFormatException e) {
                // 忽略非整数项
            }
        }
        return idList.toString();
    }

    /**
     * 根据过滤器查询风格项对象集合
     * @param filter - 指定的过滤器对象实例
     * @return StyleItems - 返回的风格项对象集合
     * @throws WCMException
     */
    public StyleItems query(WCMFilter filter) throws WCMException{
        return StyleItems.openWCMObjs(getLoginUser(), filter);
    }

    /**
     * 新增/更新风格项对象实例
     * @param user - 当前用户
     * @param pageStyle - 页面风格对象实例
     * @param styleItem - 风格项对象实例
     * @return StyleItem - 新增/更新后的风格项对象
     * @throws WCMException
     */
    public StyleItem save(User user, BaseStyle pageStyle, StyleItem styleItem) throws WCMException{
        // With no style, the item is bound to id 0 under the PageStyle type.
        int objId = 0;
        int objType = PageStyle.OBJ_TYPE;
        if (pageStyle != null) {
            objId = pageStyle.getId();
            objType = pageStyle.getWCMType();
        }
        styleItem.setStyleObjId(objId);
        styleItem.setStyleObjType(objType);
        styleItem.save(user);
        return styleItem;
    }

    @Override
    public void deleteUnuseStyleItems(BaseStyle pageStyle, String unUseStyleItemIds) throws WCMException {
        // A null or empty list deletes nothing. This check comes before the null-style check, so
        // an empty list with a null style does not throw.
        if (unUseStyleItemIds == null || unUseStyleItemIds.length() == 0) {
            return;
        }
        if (pageStyle == null) {
            throw new WCMException(20,
                    "风格为空，无法取出风格项！");
        }
        // If no entry parses as an integer, the method returns without deleting, so no empty
        // not-in clause is built.
        String idList = toIdList(unUseStyleItemIds);
        if (idList.length() == 0) {
            return;
        }
        // Example: "5,abc,9" gives STYLEITEMID not in (5,9), and every item of this style except 5
        // and 9 is deleted.
        String filterText = "STYLEITEMID not in ("
            + idList + ")";
        StyleItems styleItems = queryStyleItems(pageStyle, 
                new WCMFilter("", filterText, "", ""));
        for (int i = 0; i < styleItems.size(); i++) {
            delete(getLoginUser(), (StyleItem) styleItems.getAt(i));
        }
    }

    @Override
    public void delete(User user, BaseStyle pageStyle) throws WCMException {
        if (pageStyle == null) {
            return;
        }
        // The given user is passed straight to each item's delete, without the null fallback used
        // by the single-item delete.
        StyleItems styleItems = queryStyleItems(pageStyle, null);
        for (int i = 0; i < styleItems.size(); i++) {
            StyleItem styleItem = (StyleItem) styleItems.getAt(i);
            if (styleItem != null) {
                styleItem.delete(user);
            }
        }
    }

    @Override
    public HashMap queryStyleItemMap(BaseStyle pageStyle, WCMFilter filter)
            throws WCMException {
        StyleItems styleItems = queryStyleItems(pageStyle, filter);
        HashMap styleItemMap = new HashMap();
        for (int i = 0; i < styleItems.size(); i++) {
            StyleItem styleItem = (StyleItem) styleItems.getAt(i);
            if (styleItem != null) {
                // Items that share a class name overwrite one another, so the map keeps only the
                // last one read. A null style gives an empty map.
                styleItemMap.put(styleItem.getClassName(),
                        styleItem);
            }
        }
        return styleItemMap;
    }

    /* 页面样式——PageOtherStyle */
    public void deleteUnusePageOtherStyleItems(PageStyle pageStyle, String unUseStyleItemIds)
            throws WCMException {
        if (unUseStyleItemIds == null || unUseStyleItemIds.length() == 0) {
            return;
        }
        if (pageStyle == null) {
            throw new WCMException(20,
                    "风格为空，无法取出风格项！");
        }
        String idList = toIdList(unUseStyleItemIds);
        if (idList.length() == 0) {
            return;
        }
        // The id list is inlined, so the two placeholders bind in order to the fixed type 1 and
        // then to the page style id.
        String filterText = "STYLEITEMID not in ("
            + idList + ") and "
            + "STYLEOBJTYPE=? and STYLEOBJID=?";

        WCMFilter filter = new WCMFilter("", filterText, "", "");
        filter.addSearchValues(1);
        filter.addSearchValues(pageStyle.getId());

        StyleItems styleItems = StyleItems.openWCMObjs(getLoginUser(),
                filter);
        
        for (int i = 0; i < styleItems.size(); i++) {
            delete(getLoginUser(), (StyleItem) styleItems.getAt(i));
        }
    }
    
    public StyleItem savePageOtherStyleItem(User user, PageStyle pageStyle,
            StyleItem styleItem)
            throws WCMException {
        int objId = 0;
        //页面精美样式风格类型
        int objType = 1;
        // With no page style, the item is bound to id 0 under type 1.
        if (pageStyle != null) {
            objId = pageStyle.getId();
        }
        styleItem.setStyleObjId(objId);
        styleItem.setStyleObjType(objType);
        styleItem.save(user);
        return styleItem;
    }
    
    public StyleItems queryPageOtherStyleItems(PageStyle pageStyle, WCMFilter filter)
            throws WCMException {
        User user = getLoginUser();
        if (pageStyle == null) {
            return StyleItems.createNewInstance(user);
        }
        // Same as queryStyleItems, but it binds type 1 instead of the style's own WCM type.
        WCMFilter newFilter = new WCMFilter("", "STYLEOBJTYPE=? and STYLEOBJID=?", "");
        newFilter.addSearchValues(1);
        newFilter.addSearchValues(pageStyle.getId());
        if (filter != null) {
            newFilter.mergeWith(filter);
        }
        return StyleItems.openWCMObjs(user, newFilter);
    }
    
    @Override
    public HashMap queryPageOtherStyleItemMap(PageStyle pageStyle, WCMFilter filter)
            throws WCMException {
        StyleItems styleItems = queryPageOtherStyleItems(pageStyle, filter);
        HashMap styleItemMap = new HashMap();
        for (int i = 0; i < styleItems.size(); i++) {
            StyleItem styleItem = (StyleItem) styleItems.getAt(i);
            if (styleItem != null) {
                styleItemMap.put(styleItem.getClassName(),
                        styleItem);
            }
        }
        return styleItemMap;
    }
}
