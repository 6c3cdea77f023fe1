/*
 * Collection for advertisement positions, bound to the same table, key and element class as ADPos
 * and used by ADPos.ChnlInit to add and save rows. Both helpers open a fresh collection as the
 * system user for one channel and class, sorted by PNO descending, so the first row holds the
 * highest number.
 */
package com.calbedor.components.common.trsad;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * ADPoss表示广告位对象集合
 */
public class ADPoss extends CMSBaseObjs {
    public ADPoss(com.calbedor.cms.auth.persistent.User currUser) {
        super(currUser);
    }

    public ADPoss(
        com.calbedor.cms.auth.persistent.User currUser,
        int iCount,
        int iCurrIndex) {
        super(currUser, iCount, iCurrIndex);
    }

    protected String getDbTableName() {
        return ADPos.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return ADPos.DB_ID_NAME;
    }

    public Class getElementClass() {
        return ADPos.class;
    }

    public String getLeaveNos(int iChannelId, int iPClass)
        throws WCMException {
        //ADPos空闲的位置编号
        String iLeaveNos = "";
        // Returns the free numbers from 1 to highest plus one, comma separated. Example: used
        // numbers 4, 2 and 1 first give 1,2,3,4,5, and removing each used number leaves 3,5. With
        // no rows, the result is 1.
        ADPoss adPoss = new ADPoss(User.getSystem());
        String condition = "PCHNLID=" + iChannelId + " and PCLASS=" + iPClass;
        adPoss.open(new WCMFilter("", condition, "PNO DESC"));
        if(adPoss.isEmpty()) {
            iLeaveNos ="1,";
        }
        else{
            ADPos firstAdPos =  ((ADPos)(adPoss.getAt(0)));
            //列出1到最大编号+1的所有编号,再去掉已占用的编号
            for(int i=0;i<=firstAdPos.getPNo();i++)
                iLeaveNos =iLeaveNos +(i+1)+",";
            for (int i=0; i<adPoss.size(); i++) {
                ADPos adPos = ((ADPos) (adPoss.getAt(i)));
                String sPNo = String.valueOf(adPos.getPNo());
                // Both sides are wrapped in commas, so 1 never matches inside 12, and the index
                // found equals the number's start in the unprefixed list.
                int nPos = ("," + iLeaveNos).indexOf("," + sPNo + ",");
                if (nPos < 0)
                    continue;
                String iLeftLeaveNos = iLeaveNos.substring(0, nPos);
                String iRightLeaveNos = iLeaveNos.substring(nPos
                    + sPNo.length() + 1,
                    iLeaveNos.length());
                iLeaveNos = iLeftLeaveNos + iRightLeaveNos;
            }
        }

        return iLeaveNos.substring(0,iLeaveNos.length()-1);
    }
	
    public int getMaxPNo(int iChannelId, int iPClass)
	   throws WCMException {
	   // Returns 1 when there are no positions of that class, otherwise the highest PNO. An empty
	   // set and a set topped by 1 therefore give the same answer.
	   ADPoss adPoss = new ADPoss(User.getSystem());
	   String condition = "PCHNLID=" + iChannelId + " and PCLASS=" + iPClass;
	   adPoss.open(new WCMFilter("", condition, "PNO DESC"));
	   if(adPoss == null || adPoss.isEmpty()){
	   		return 1;
	   }else{
			ADPos adPos = (ADPos)adPoss.getAt(0);
			if(adPos == null){
				return 0;
			}else{
				return adPos.getPNo();
			}
	   }
	}

    public BaseObjs newInstance() throws Exception {
        return new ADPoss(currUser);
    }
}
