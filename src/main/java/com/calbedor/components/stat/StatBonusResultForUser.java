/*
 * Holds bonus maps produced by StatBonusDataForUser in a fixed-size array of slots and answers
 * per-user and per-document queries against them. What a slot contains depends on the producer.
 * stat() fills slot 0 with per-user issued totals and slot 1 with per-document hit totals. The
 * ByMonth methods fill a single slot 0 with raw "key&month" → "bonus&count" strings. A user's hit
 * bonus is found by querying the documents that user created and summing their per-document
 * totals, and sort() reorders the shared user list in place using getBonus as the key.
 */
package com.calbedor.components.stat;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 这个对象中包含了对某一组用户的统计情况
 * <P>
 * 该对象中把用户创建文章的绩效和该文章在一段时间内点击量的绩效，已经分别用<BR>
 * HashMap保存下来，为调用者提供了接口以方便获取这个数据。
 * </P>
 * <P>
 * 该结果中包含两组数据，一组是用户创建数据的统计回报，一组是点击率的统计回报
 * </P>
 */
public class StatBonusResultForUser {
    private Logger logger = Logger.getLogger(StatBonusResultForUser.class);

    //统计结果：
    // 第一项为用户在某一时间段内创建文章的绩效，Key为用户名
    // 第二项为这段时间文章点击率的绩效，Key为文章ID
    private HashMap[] m_pResult = null;

    //排序后的用户列表
    private List m_arUserNames = null;

    //当按照点击率排序时，将参与排序的文章列表放置在此处
    private List m_arDocIds = null;

    /**
     * 初始化创建StatBonusResultForUser对象，控制回报结果的多少
     * 
     * @param nSize
     *            int 统计的大小
     */
    public StatBonusResultForUser(int nSize) {
        // The slot count is fixed here; getBonus and getTotalBonus index by type minus one, so
        // reading type 2 requires at least two slots.
        m_pResult = new HashMap[nSize];
    }

    /**
     * 保存某项统计结果
     * 
     * @param pResult
     *            HashMap 统计结果
     * @param nIndex
     *            int 该结果所对应的是哪一项统计结果
     */
    protected void setResult(HashMap pResult, int nIndex) throws WCMException {
        //检查数组越界
        if (nIndex >= m_pResult.length) {
            // Only the upper bound is checked; a negative index fails with the array's own
            // exception.
            throw new WCMException("\u6307\u5b9a\u7684\u7ed3\u679c\u6240\u5728\u6570\u7ec4\u4e2d\u7684\u4f4d\u7f6e\u5927\u4e8e\u6570\u7ec4\u7684\u957f\u5ea6\uff01");
        }
        // This replaces any earlier map in that slot; a null map is allowed and reads back as 0.
        m_pResult[nIndex] = pResult;
    }

    /**
     * 获取绩效<BR>
     * 返回值是浮点型
     * <P>
     * 类型为1时直接取发稿量绩效，类型为2时按该用户创建的文章累计点击率绩效
     * </P>
     * 
     * @param sUserName
     *            String
     * @param nType
     *            int 绩效类型：1为发稿量绩效 2为点击率绩效
     * @return float
     * @throws WCMException
     */
    public float getBonus(String sUserName, int nType) throws WCMException {
        // Type 1 maps to slot 0 and type 2 to slot 1.
        HashMap pResult = m_pResult[nType - 1];
        if (pResult == null) {
            return 0;
        }
        Object obj = pResult.get(sUserName);
        // Type 2 does not use the name lookup, because slot 1 is keyed by document ID; it sums
        // per-document values instead.
        if (nType == 2) {
            return getHitBonus(sUserName, pResult);
        }
        if (obj == null) {
            return 0;
        }
        // Values are stored as float strings, so any other type is rejected with an exception.
        if (obj instanceof String) {
            return Float.parseFloat(obj.toString());
        }
        throw new WCMException("\u5956\u91d1\u4e0d\u662fFloat\u7c7b\u578b\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u8c03\u7528\u63a5\u53e3\u9519\u8bef\uff01");
    }

    /**
     * 根据用户获取点击绩效
     */
    private float getHitBonus(String sUserName, HashMap pResult)
            throws WCMException {
        if (pResult == null) {
            return 0;
        }
        // Selects every document whose CrUser equals the given name, which is passed as a bound
        // search value.
        WCMFilter filter = new WCMFilter("", "CrUser = ?", "");
        filter.addSearchValues(sUserName);
        Documents docs = Documents.openWCMObjs(null, filter);
        if (docs == null || docs.size() == 0) {
            return 0;
        }
        // The comma-joined ID list is split so each ID string matches the document-ID keys of the
        // hits map; IDs with no hits in the period are skipped.
        String id = docs.getIdListAsString();
        String[] ids = id.split(",");

        float nTotal = 0;
        Object obj = null;
        for (int i = 0; i < ids.length; i++) {
            obj = pResult.get(ids[i]);
            if (obj == null) {
                continue;
            }
            nTotal += Float.parseFloat(obj.toString());
        }

        return nTotal;
    }

    /**
     * 返回某一个用户获得的绩效总和
     * 
     * @param sUserName
     *            String
     * @return 返回某一个用户获得的绩效总和
     */
    public float getTotalBonus(String sUserName) throws WCMException {
        // This needs a two-slot result such as the one stat() builds; for example, an issued bonus
        // of 5.5 plus a hit bonus of 2.0 gives 7.5.
        return getBonus(sUserName, 1)
                + getBonus(sUserName, 2);
    }

    /**
     * 获取某一个用户某月创建稿件的绩效
     * 
     * @param sUserName
     *            String 用户名
     * @param datMonth
     *            CMyDateTime
     * @return float 绩效
     */
    public float getIssuesAmountBonusOfMonth(String sUserName,
            CMyDateTime datMonth) throws Exception {
        // This reads the raw monthly map, so it fits results from statIssuedAmountBonusByMonth.
        // The name must be passed lower-cased, because the keys were stored that way.
        HashMap pResult = m_pResult[0];
        String yyyy_MM = datMonth.getDateTimeAsString("yyyy\u5e74MM\u6708");
        Object obj = pResult.get(sUserName + "&" + yyyy_MM);
        if (obj == null) {
            return 0;
        }
        if (obj instanceof String) {
            // The value is "bonus&count", and index 0 is the bonus.
            return Float.parseFloat(obj.toString().split("&")[0]);
        }
        throw new WCMException("\u5956\u91d1\u7684\u7c7b\u578b\u4e0d\u5bf9\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u662f\u8c03\u7528\u63a5\u53e3\u9519\u8bef\uff01");
    }

    /**
     * 获取某一个用户所创建稿件的数量
     * 
     * @param sUserName
     *            String 用户名
     * @param datMonth
     *            CMyDateTime
     * @return int 稿件数量
     */
    public int getIssuedAmountOfMonth(String sUserName, CMyDateTime datMonth)
            throws Exception {
        HashMap pResult = m_pResult[0];
        String yyyy_MM = datMonth.getDateTimeAsString("yyyy\u5e74MM\u6708");
        Object obj = pResult.get(sUserName + "&" + yyyy_MM);
        if (obj == null) {
            return 0;
        }
        if (obj instanceof String) {
            // Index 1 of "bonus&count" is the number of articles.
            return Integer.parseInt(obj.toString().split("&")[1]);
        }
        throw new WCMException("\u83b7\u53d6\u5230\u7684\u6570\u636e\u7684\u7c7b\u578b\u4e0d\u5bf9\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u8c03\u7528\u63a5\u53e3\u9519\u8bef\uff01");
    }

    /**
     * 根据用户名、文章ID、统计月份返回用户的点击回报。 点击是指其他用户对该文章的浏览次数
     * 
     * @param sUserName
     *            String
     * @param nDocId
     *            int
     * @param datMonth
     *            CMyDateTime
     * @return 点击回报
     * @throws Exception
     */
    public float getHitsBonusOfMonth(String sUserName, int nDocId,
            CMyDateTime datMonth) throws Exception {
        // Returns 0 when the document does not exist or was created by another user; the creator
        // is compared without regard to case.
        Document pDocument = Document.findById(nDocId);
        if (pDocument == null) {
            return 0;
        }
        if (!sUserName.equalsIgnoreCase(pDocument.getCrUserName())) {
            return 0;
        }

        // Here slot 0 is expected to be the hits map from statHitsBonusByMonth, keyed
        // "docId&month", with values "bonus&hits".
        HashMap pResult = m_pResult[0];
        String yyyy_MM = datMonth.getDateTimeAsString("yyyy\u5e74MM\u6708");
        Object obj = pResult.get(nDocId + "&" + yyyy_MM);
        if (obj == null) {
            return 0;
        }
        return Float.parseFloat(obj.toString().split("&")[0]);
    }

    /**
     * 取得某文章在某月内被点击的总次数
     * 
     * @param sUserName
     *            String
     * @param nDocId
     *            int
     * @param datMonth
     *            CMyDateTime
     * @return int
     */
    public int getHitsCountOfMonth(String sUserName, int nDocId,
            CMyDateTime datMonth) throws Exception {
        Document pDocument = Document.findById(nDocId);
        if (pDocument == null) {
            return 0;
        }
        if (!sUserName.equalsIgnoreCase(pDocument.getCrUserName())) {
            return 0;
        }

        HashMap pResult = m_pResult[0];
        String yyyy_MM = datMonth.getDateTimeAsString("yyyy\u5e74MM\u6708");
        Object obj = pResult.get(nDocId + "&" + yyyy_MM);
        if (obj == null) {
            return 0;
        }
        // Index 1 of "bonus&hits" is the hit count.
        return Integer.parseInt(obj.toString().split("&")[1]);
    }

    /**
     * 保存统计回来的用户列表
     * 
     * @param arUserNames
     *            ArrayList
     */
    protected void setUserNames(ArrayList arUserNames) {
        // The reference itself is stored, so sort() reorders the producer's list.
        this.m_arUserNames = arUserNames;
    }

    /**
     * 获取记录的用户列表
     * 
     * @return List
     */
    public List getUserNames() {
        return m_arUserNames;
    }

    /**
     * 保存统计回来的文章ID列表
     * 
     * @param arDocIds
     *            ArrayList
     */
    protected void setDocIds(ArrayList arDocIds) {
        m_arDocIds = arDocIds;
    }

    /**
     * 获取记录的文章ID列表
     * 
     * @return List
     */
    public List getDocIds() {
        return m_arDocIds;
    }

    /**
     * These hold the key and direction read by the comparator created in sort(), and they are set
     * before each sort.
     */
    private int m_nBonusType;

    private boolean m_bSortDesc;

    /**
     * 对用户列表按照指定类型的绩效进行排序
     * 
     * @param nBonusType
     *            int 绩效类型
     * @param bSortDesc
     *            boolean 是否降序
     * @return List
     */
    public List sort(int nBonusType, boolean bSortDesc) {
        this.m_nBonusType = nBonusType;
        this.m_bSortDesc = bSortDesc;
        // Each comparison recomputes both bonuses; for type 2 this runs a document query for each
        // of the two names every time.
        Comparator cp = new Comparator() {
            public int compare(Object o1, Object o2) {
                float nInt1, nInt2;
                try {
                    nInt1 = getBonus((String) o1, m_nBonusType);
                    nInt2 = getBonus((String) o2, m_nBonusType);
                    if (m_bSortDesc) {
                        return Float.compare(nInt2, nInt1);
                    } else {
                        return Float.compare(nInt1, nInt2);
                    }
                } catch (Exception e) {
                    // A failing lookup is logged and the pair is treated as equal, so the sort
                    // still completes.
                    logger.error("\u6392\u5e8f\u5931\u8d25", e);
                }
                return 0;
            }
        };
        // A null or empty list is returned unchanged.
        if (m_arUserNames != null && m_arUserNames.size() > 0) {
            Collections.sort(m_arUserNames, cp);
        }
        return m_arUserNames;
    }

}
