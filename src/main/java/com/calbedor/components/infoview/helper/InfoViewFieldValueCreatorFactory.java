/*
 * Static registry that maps form ids to the creators applying to them. Ids are stored as decimal
 * strings in one HashMap, each mapped to a list in registration order. An instance registered
 * under id 0 is filed under every id its registerRelateInfoViews returns. For example, {12, 15}
 * puts the same object in the lists for "12" and "15".
 */
package com.calbedor.components.infoview.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InfoViewFieldValueCreatorFactory {
    //按表单ID装载值创建器列表的哈希表
    private static HashMap s_mapConvertors = new HashMap(3);

    //根据表单id获取值创建器列表
    public static List createValueCreator(int iInfoViewId) {
        // Returns the stored list itself, not a copy, or null when no creator was registered for
        // that id.
        return (List) s_mapConvertors.get(String.valueOf(iInfoViewId));
    }

    //注册一个InfoView数据的值创建器
    public static void registerValueCreator(String sClassName, int iInfoViewId)
            throws Exception {
        // The named class must have a public no-argument constructor and extend
        // BaseInfoViewFieldValueCreator, otherwise this throws.
        registerValueCreator(
                (BaseInfoViewFieldValueCreator) Class.forName(sClassName)
                        .newInstance(), iInfoViewId);
    }

    //注册一个InfoView数据的值创建器
    public static void registerValueCreator(
            BaseInfoViewFieldValueCreator oCreator, int iInfoViewId) {
        if (iInfoViewId == 0) {
            int[] registeredInfoViewIds = oCreator.registerRelateInfoViews();
            for (int i = 0; i < registeredInfoViewIds.length; i++)
                registerValueCreator(registeredInfoViewIds[i], oCreator);
        } else {
            registerValueCreator(iInfoViewId, oCreator);
        }
    }

    //注册一个InfoView数据的值创建器
    private static void registerValueCreator(int iInfoViewId,
            BaseInfoViewFieldValueCreator oCreator) {
        List valueCreatorForInfoView = (List) s_mapConvertors.get(String
                .valueOf(iInfoViewId));
        if (valueCreatorForInfoView == null) {
            valueCreatorForInfoView = new ArrayList(3);
            s_mapConvertors.put(String.valueOf(iInfoViewId),
                    valueCreatorForInfoView);
        }
        // There is no duplicate check, so registering the same creator twice for one id lists it
        // twice.
        valueCreatorForInfoView.add(oCreator);
    }
}
