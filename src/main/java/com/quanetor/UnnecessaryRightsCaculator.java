/*
 * Finds group-operator right records that are redundant because an ancestor group holds a covering
 * right on the same object, and returns their ids without changing anything.
 * caculateUnnecessaryRightsForGroup loads all such records sorted by object, splits the rows into
 * runs that share one object, and passes each run to caculateMoreRightIds, which asks
 * isDefineOnParent about every record in it. Records whose group no longer exists are returned as
 * well.
 */
package com.quanetor;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class UnnecessaryRightsCaculator
{
    //日志句柄
    private static Logger logger = Logger.getLogger(UnnecessaryRightsCaculator.class);
    
    public UnnecessaryRightsCaculator()
    {
    }
    
    public List caculateUnnecessaryRightsForGroup() throws WCMException
    {
        // Sorting by ObjType and then ObjId keeps all rights on one object next to each other,
        // which the run-splitting loop depends on. Operator type 201 selects group operators.
        WCMFilter filter = new WCMFilter("WCMRight",
                "OprType=?", "ObjType, ObjId","RightId,OprType,OprId,ObjType,ObjId,RightValue");
        filter.addSearchValues(201);
        
        int type = -1;
        int id = -1;
        
        // With zero or one record, no object can hold two rights, so the load is skipped.
        int count =  DBManager.getDBManager().sqlExecuteCountQuery(filter);
        if(count <= 1)
        {
            return new ArrayList();
        }
        
        // Page size and row limit are both set to the count, so the whole result loads in one
        // page.
        filter.setPageSize(count);
        filter.setMaxRowNumber(count);
        
        ArrayList listMoreRightIds = new ArrayList(count/2);
        
        Rights rights = Rights.openWCMObjs(null,filter);
        Rights rightsOnEachObj = new Rights(null,100,2);
        
        int iSize = rights.size();
        for(int i=0; i<iSize; i++)
        {
            Right right = (Right)rights.getAt(i);
            if(type == -1)
            {
                type = right.getObjType();
                id = right.getObjId();
            }
            
            // When the object changes, the finished run is checked and a new run is started. Then
            // i is stepped back and type reset to -1, so the current row is read again as the
            // first row of the new run.
            if(type != right.getObjType() || id != right.getObjId())
            {
                listMoreRightIds.addAll(caculateMoreRightIds(rightsOnEachObj));
                rightsOnEachObj.clear();
                
                rightsOnEachObj = new Rights(null,100,2);
                type = -1;
                i--;
                continue;
            }
            rightsOnEachObj.addElement(right);
            
            // The last row never sees an object change, so the final run is checked here.
            if(i==iSize-1)
            {
                // 计算同一对象上的权限中的无用权限
                listMoreRightIds.addAll(caculateMoreRightIds(rightsOnEachObj));
            }
        }
        
        return listMoreRightIds;
    }

    private List caculateMoreRightIds(Rights rights) throws WCMException
    {
        int iSize = rights.size();
        // A single right on an object has no other right on it that could cover it.
        if(iSize <= 1)
        {
            return new ArrayList();
        }
        
        ArrayList listMoreRightIds = new ArrayList(iSize-1);
        
        for(int i = 0; i<iSize; i++)
        {
            Right right = (Right)rights.getAt(i);
            
            if(isDefineOnParent(right, rights))
            {
                listMoreRightIds.add(new Integer(right.getId()));
            }
        }
        
        return listMoreRightIds;
    }

    /*
      判断该组权限是否已被同一对象上某个父组的权限所包含；
      相关的组不存在时也视为无用权限。
    */
    private boolean isDefineOnParent(Right right, Rights rights) throws WCMException
    {
        Group group = Group.findById(right.getOperatorId());
        if(group == null)
        {
            logger.error("脏数据，相关的组织不存在！RightId="+right.getId()+", GroupId="+right.getOperatorId());
            return true;
        }
        
        long rightValue = right.getValueAsLong();
        //查找并计算自己父上具有的权限
        int parents[] = new int[10];
        // Ancestor ids are collected starting from the direct parent, so a group's own right never
        // matches itself; the array doubles in size when ten slots are not enough.
        group = group.getParent();
        int i=0;
        for(; group!=null; i++)
        {
            if(i == parents.length)
            {
                parents = Arrays.copyOf(parents, parents.length * 2);
            }
            parents[i] = group.getId();
            group = group.getParent();
        }
        
        int iSize = rights.size();
        for(int iRight = 0; iRight<iSize; iRight++)
        {
            Right subRight = (Right)rights.getAt(iRight);
            if(subRight.getOperatorType()!=Group.OBJ_TYPE)
            {
                continue;
            }
            
            int iCurrId = subRight.getOperatorId();
            // A covering right must belong to an ancestor group and contain every bit of this
            // right's value; the first match ends the search.
            for(int p=0; p<parents.length; p++)
            {
                if(iCurrId == parents[p])
                {
                    long pRightValue = subRight.getValueAsLong();
                    if(containsValue(pRightValue, rightValue))
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    private static boolean containsValue(long leftValue, long rightValue)
    {
        // This is the same test as RightUpdaterHelper.containsValue: it is true when every bit set
        // in rightValue is also set in leftValue. For example, 0x1C00 contains 0x0400 but not
        // 0x0300.
        if(leftValue < rightValue) return false;
        if(leftValue == rightValue) return true;
        
        if(((leftValue ^ rightValue) & (~leftValue)) == 0) return true;
        
        return false;
    }

    public static void main(String[] args)
    {
    }
}
