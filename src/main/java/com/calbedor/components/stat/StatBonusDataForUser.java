/*
 * Computes performance bonuses for users over a span of months from two sources: how many articles
 * each user issued and how many hits each article received. For each month a StatAnalysisTool
 * built from the SQL returns counts, and a calculator obtained from DreamFactory turns each count
 * into a bonus. The monthly figures are stored as "key&month" → "bonus&count" strings. stat() then
 * folds these monthly maps into per-user and per-document totals and hands both to
 * StatBonusResultForUser. The user-name and document-ID lists are instance fields filled as a side
 * effect of the monthly pass, so that pass must run before the totalling pass, and later calls on
 * the same instance add new entries to the same lists instead of starting fresh.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 对一组用户的绩效做统计
 */
public class StatBonusDataForUser {
    private static Logger logger = Logger
            .getLogger(StatBonusDataForUser.class);

    /**
     * SQL statements: element 0 drives the issued-amount statistics, and element 1, when present,
     * drives the hits statistics; otherwise element 0 is reused for hits.
     */
    private String[] m_pSQL = null;

    /**
     * Users with a nonzero issued-article count in at least one processed month, kept in their
     * original case. It stays null until calculateIssuedAmountBonusByMonth finds one, and indexOf
     * keeps out duplicates.
     */
    private ArrayList m_arUserNames = null;

    /**
     * Document IDs with nonzero hits in at least one processed month. It is filled lazily by
     * calculateHitsBonusByMonth and stays null when nothing qualified.
     */
    private ArrayList m_arDocIds = null;

    /**
     * 创建StatBonusDataForUser对象，其中的统计SQL在创建的时候就被指定了，因此在进行统计的时候<br>
     * 就只需要指定统计的时间范围即可
     * 
     * @param sSQL
     *            String 统计用的SQL
     */
    public StatBonusDataForUser(String sSQL) {
        // Wrapping the single SQL in a one-element array means the hits statistics fall back to
        // this same statement.
        m_pSQL = new String[1];
        m_pSQL[0] = sSQL;
    }

    public StatBonusDataForUser(String pSQL[]) {
        m_pSQL = pSQL;
    }

    /**
     * 统计一组用户在一段时期内的绩效情况<BR>
     * 此方法会从用户创建文章绩效和该文章的点击率<BR>
     * 两个方面进行统计
     * <P>
     * 该统计结果可通过StatBonusResultForUser.getBonus()取得某个用户某一类的绩效，
     * getTotalBonus()获取用户的总绩效。
     * </P>
     * 
     * @param datStart
     *            CMyDateTime 统计时间
     * @param datEnd
     *            CMyDateTime 统计时间
     * @return 用户绩效
     * @throws Exception
     */
    public StatBonusResultForUser stat(CMyDateTime datStart, CMyDateTime datEnd)
            throws Exception {
        // Always sorts in descending order; the model value 1 is passed on but the four-argument
        // overload never reads it.
        return stat(datStart, datEnd, 1, true);
    }

    /**
     * 统计一组用户在一段时期内的绩效情况<BR>
     * 此方法会从用户创建文章绩效和该文章的点击率<BR>
     * 两个方面进行统计
     * <P>
     * 该统计结果可通过StatBonusResultForUser.getBonus()取得某个用户某一类的绩效，
     * getTotalBonus()获取用户的总绩效。
     * </P>
     * 
     * @param datStart
     *            CMyDateTime 统计时间
     * @param datEnd
     *            CMyDateTime 统计时间
     * @return 用户绩效
     * @throws Exception
     * @param desc
     *            boolean 是否降序
     * @param model
     *            int 排序的分组（当前未使用）
     */
    public StatBonusResultForUser stat(CMyDateTime datStart,
            CMyDateTime datEnd, int model, boolean desc) throws Exception {
        // Both ends are truncated to the first day of their month at midnight so the month
        // arithmetic and the month-label keys line up. For example, a start on the 20th of one
        // month and an end on the 5th of the next become the first of each month.
        CMyDateTime datStartTemp = new CMyDateTime();
        datStartTemp.setDateTimeWithString(datStart
                .toString("yyyy-MM-01 00:00:00"));
        CMyDateTime datEndTemp = new CMyDateTime();
        datEndTemp.setDateTimeWithString(datEnd.toString("yyyy-MM-01 00:00:00"));

        // 2 为按月计算
        if (datEndTemp.dateDiff(2, datStartTemp) == 0) {
            logger.info("\u7edf\u8ba1\u65f6\u95f4\u5c0f\u4e8e\u4e00\u4e2a\u6708\uff01");
            return null;
        }

        // 第0项为发稿量绩效，第1项为点击率绩效
        StatBonusResultForUser pResult = new StatBonusResultForUser(2);
        // The issued-amount pass must run first because it fills m_arUserNames, which its
        // totalling step iterates. The desc flag is used only as the sort flag for each month's
        // statistics.
        pResult
                .setResult(
                        statIssuedAmountBonus(datStartTemp, datEndTemp, desc),
                        0);
        pResult.setResult(statHitsBonus(datStartTemp, datEndTemp, desc), 1);

        // setUserNames and setDocIds store these list references as they are, so sorting the
        // result later also reorders this object's lists.
        pResult.setUserNames(this.m_arUserNames);
        pResult.setDocIds(this.m_arDocIds);

        return pResult;
    }

    /**
     * 统计一组用户在一段时期内创建稿件所获得的绩效<BR>
     * <P>
     * 先按照月份把一组用户各个月的绩效算好，然后在最后进行一次累加。
     * </P>
     * 
     * @param datStart
     *            CMyDateTime
     * @param datEnd
     *            CMyDateTime
     * @return HashMap key = 用户名 value=绩效
     * @throws Exception
     */
    private HashMap statIssuedAmountBonus(CMyDateTime datStart,
            CMyDateTime datEnd, boolean bIssuedBonus) throws Exception {
        // 各月的绩效
        HashMap pAccumulativeResult = calculateIssuedAmountBonusByMonth(
                datStart, datEnd, bIssuedBonus);
        // If no month produced a nonzero count, the list is still null and null is returned
        // instead of an empty map.
        if (m_arUserNames == null) {
            return null;
        }

        // The LinkedHashMap keeps the totals in the order in which users were first found, which
        // is the sorted order of the earliest month that contained them.
        HashMap pResult = new LinkedHashMap(m_arUserNames.size());

        String pUserName = "";
        CMyDateTime datStartTemp = null;
        for (int i = 0; i < m_arUserNames.size(); i++) {
            pUserName = (String) m_arUserNames.get(i);
            // The date is cloned for each user so the caller's date is not shifted. Stepping back
            // one month lets the loop advance before each lookup, so the first key probed is
            // datStart's month.
            datStartTemp = (CMyDateTime) datStart.clone();
            datStartTemp.dateAdd(2, -1);
            float nTotal = 0;
            // The walk probes every month from datStart's month through datEnd's month. A month
            // the monthly calculation never stored simply returns null and is skipped.
            while (datStartTemp.compareTo(datEnd) < 0) {
                // 向前推移一个月
                datStartTemp.dateAdd(2, 1);
                // Keys were stored with lower-cased names, so the lookup lower-cases the name as
                // well.
                Object obj = pAccumulativeResult.get(pUserName.toLowerCase() + "&"
                        + datStartTemp.getDateTimeAsString("yyyy\u5e74MM\u6708"));
                if (obj == null) {
                    continue;
                }
                // The stored value is "bonus&count", and only the bonus part before the ampersand
                // is summed; for example, "3.5&7" and "2.0&4" total 5.5.
                nTotal += Float.parseFloat(obj.toString().split("&")[0]);
            }
            // The total is stored as a String because StatBonusResultForUser.getBonus parses
            // String values.
            pResult.put(pUserName, String.valueOf(nTotal));
        }

        return pResult;
    }

    /**
     * 计算某一组用户在某段时间内创建文章的绩效<BR>
     * <P>
     * 注意：在制定该方法返回的结果时，约定如下：用户名&月份，如：admin1&2007年04月，
     * </P>
     * <P>
     * 这是因为在返回参数的时候，需要提供两个值，一个是绩效，一个是文章数量，不太好用HashMap的Key和Value来存放这两个值了
     * </P>
     * <P>
     * 因此采用了字符串的存储模式，用户名&月份：绩效&文章数量
     * </P>
     * 
     * @param datStart
     *            CMyDateTime
     * @param datEnd
     *            CMyDateTime
     * @param bIssuedBonus
     *            boolean 统计结果的排序参数
     * @return StatBonusResultForUser
     * @throws Exception
     */
    public StatBonusResultForUser statIssuedAmountBonusByMonth(
            CMyDateTime datStart, CMyDateTime datEnd, boolean bIssuedBonus)
            throws Exception {
        // This has the same zero-month guard as stat(), but the dates are used as given, without
        // truncation to the first of the month.
        if (datEnd.dateDiff(2, datStart) == 0) {
            logger.info("\u7edf\u8ba1\u65f6\u95f4\u5c0f\u4e8e\u4e00\u4e2a\u6708\uff01");
            return null;
        }

        // The result has a single slot, whose index 0 holds the raw "name&month" → "bonus&count"
        // map that getIssuesAmountBonusOfMonth and getIssuedAmountOfMonth read.
        StatBonusResultForUser pResult = new StatBonusResultForUser(1);
        pResult.setResult(calculateIssuedAmountBonusByMonth(datStart, datEnd,
                bIssuedBonus), 0);
        return pResult;
    }

    /**
     * 计算某一组用户在某段时间内创建文章的绩效
     * 
     * @param datStart
     *            CMyDateTime 开始时间
     * @param datEnd
     *            CMyDateTime 结束时间
     * @param bIssuedBonus
     *            boolean 统计结果的排序参数
     * @return HashMap 用户在每个月中创建文章所获得的绩效和该月的稿件发布量
     * @throws Exception
     */
    private HashMap calculateIssuedAmountBonusByMonth(CMyDateTime datStart,
            CMyDateTime datEnd, boolean bIssuedBonus) throws Exception {
        long nTotalMonth = datEnd
                .dateDiff(2, datStart);
        if (nTotalMonth == 0) {
            logger.info("\u7edf\u8ba1\u65f6\u95f4\u5c0f\u4e8e\u4e00\u4e2a\u6708\uff01");
            return null;
        }
        // The two clones advance together: datStartTemp starts one month early and sep starts at
        // datStart, so each iteration queries from the start of one month to the start of the
        // next. With three months, the windows begin at datStart, datStart+1 month and datStart+2
        // months. Only the first SQL is used for issued amounts.
        CMyDateTime datStartTemp = (CMyDateTime) datStart.clone();
        CMyDateTime sep = (CMyDateTime) datStart.clone();
        datStartTemp.dateAdd(2, -1);

        // 建立一个统计的对象
        StatAnalysisTool pStatAnalysisVisitor = new StatAnalysisTool(
                new String[] { m_pSQL[0] });

        IBonusCalculator pBonusCalculator = null;
        IStatResult pStatResult = null;// 某个月统计回来的结果
        List arUserNames = null; // 创建文章或发布文章的用户
        String pUserName = "";
        String pYear = "";
        int nIssuedCount = 0;
        float fBonus = 0; // 月的绩效
        // Insertion order follows the months in turn, and within each month the order returned by
        // sort.
        HashMap pResult = new LinkedHashMap(2000);
        DebugTimer timer = new DebugTimer();
        timer.start();
        for (int i = 1; i <= nTotalMonth; i++) {
            // 统计出某一个月中用户创建或发布文章而引起的绩效
            pStatResult = pStatAnalysisVisitor.stat(datStartTemp
                    .dateAdd(2, 1), sep
                    .dateAdd(2, 1));
            // A month with no statistics, or with no sorted names, is skipped and adds no keys.
            if (pStatResult == null) {
                continue;
            }
            // bIssuedBonus is used only as the sort flag; it decides the insertion order of the
            // map and of m_arUserNames.
            arUserNames = pStatResult.sort(bIssuedBonus);
            if (arUserNames == null) {
                continue;
            }

            // 统计一下该数据在该月中共获得回报多少绩效
            fBonus = 0;
            pYear = "";
            // A fresh calculator instance is looked up by ID through the factory for every month
            // that has results.
            pBonusCalculator = (IBonusCalculator) DreamFactory
                    .createObjectById("IBonusCalculator");
            for (int j = 0; j < arUserNames.size(); j++) {
                pUserName = (String) arUserNames.get(j);
                nIssuedCount = pStatResult.getResult(pUserName);
                // A zero count creates no entry and does not register the user, so m_arUserNames
                // holds only users who issued at least one article in some processed month.
                if (nIssuedCount == 0) {
                    continue;
                }
                fBonus = pBonusCalculator
                        .caclulateIssuedAmountBonus(nIssuedCount);
                // The key is the lower-cased name plus the window's month label, and the value is
                // "bonus&count". For example, 7 articles for which the calculator returns 3.5 are
                // stored as "3.5&7".
                pResult.put(pUserName.toLowerCase() + "&"
                        + datStartTemp.getDateTimeAsString("yyyy\u5e74MM\u6708"), fBonus
                        + "&" + nIssuedCount);
                // The list is created lazily, so it stays null when nothing qualified;
                // statIssuedAmountBonus treats that as no result.
                if (m_arUserNames == null) {
                    m_arUserNames = new ArrayList(2000);
                }
                // indexOf compares names in their original case, so names that differ only in case
                // are kept as separate entries even though they share map keys.
                if (m_arUserNames.indexOf(pUserName) < 0) {
                    m_arUserNames.add(pUserName);
                }
            }
        }
        timer.stop();
        logger.debug("stat use[" + timer.getTime() + "]");
        timer.start();
        return pResult;
    }

    /**
     * 统计一组文章某段时期内的点击率的绩效
     * 
     * @param datStart
     *            CMyDateTime 开始时间
     * @param datEnd
     *            CMyDateTime 结束时间
     * @param bHitsBonus
     *            boolean 统计结果的排序参数
     * @return HashMap 文章的点击率所获得的绩效
     * @throws Exception
     */
    private HashMap statHitsBonus(CMyDateTime datStart, CMyDateTime datEnd,
            boolean bHitsBonus) throws Exception {
        // This must run before the null check below, because it is what fills m_arDocIds.
        HashMap pAccumulativeResult = calculateHitsBonusByMonth(datStart,
                datEnd, bHitsBonus);

        if (m_arDocIds == null) {
            return null;
        }

        // This uses the same month-by-month walk as the issued side, probing from datStart's month
        // through datEnd's month.
        HashMap pResult = new LinkedHashMap(m_arDocIds.size());
        String pDocId = "";

        CMyDateTime datStartTemp = null;
        float nTotal = 0;
        for (int i = 0; i < m_arDocIds.size(); i++) {
            pDocId = (String) m_arDocIds.get(i);
            datStartTemp = (CMyDateTime) datStart.clone();
            datStartTemp.dateAdd(2, -1);
            nTotal = 0;
            while (datStartTemp.compareTo(datEnd) < 0) {
                // 向前推移一个月
                datStartTemp.dateAdd(2, 1);
                // Document IDs are used as stored, without lower-casing; the part before the
                // ampersand is the hit bonus.
                Object obj = pAccumulativeResult.get(pDocId + "&"
                        + datStartTemp.getDateTimeAsString("yyyy\u5e74MM\u6708"));
                if (obj == null) {
                    continue;
                }
                nTotal += Float.parseFloat(obj.toString().split("&")[0]);
            }

            // The per-document total is stored as a String; getHitBonus later sums these for the
            // documents a given user created.
            pResult.put(pDocId, String.valueOf(nTotal));
        }
        return pResult;
    }

    /**
     * 统计一组文章在一段时间内点击率的绩效
     * 
     * @param datStart
     *            CMyDateTime 统计时间
     * @param datEnd
     *            CMyDateTime 统计时间
     * @param bHitsBonus
     *            boolean 统计结果的排序参数
     * @return StatBonusResultForUser 按月份统计的绩效
     * @throws Exception
     */
    public StatBonusResultForUser statHitsBonusByMonth(CMyDateTime datStart,
            CMyDateTime datEnd, boolean bHitsBonus) throws Exception {
        // A zero month difference logs a message and returns null.
        if (datEnd.dateDiff(2, datStart) == 0) {
            logger.info("\u7edf\u8ba1\u65f6\u95f4\u5c0f\u4e8e\u4e00\u4e2a\u6708\uff01");
            return null;
        }

        // The result has a single slot, whose index 0 holds the raw "docId&month" → "bonus&hits"
        // map read by getHitsBonusOfMonth and getHitsCountOfMonth.
        StatBonusResultForUser pResult = new StatBonusResultForUser(1);
        pResult.setResult(calculateHitsBonusByMonth(datStart, datEnd,
                bHitsBonus), 0);
        // The document list may be null if no document had hits in any month.
        pResult.setDocIds(m_arDocIds);
        return pResult;
    }

    /**
     * 统计一组文章在一段时间内点击率的绩效
     * <P>
     * 注意：在制定该方法返回的结果时，约定如下：文章ID&月份，如：100234&2007年04月，
     * </P>
     * <P>
     * 这是因为在返回参数的时候，需要提供两个值，一个是绩效，一个是点击数，不太好用HashMap的Key和Value来存放这两个值了
     * </P>
     * <P>
     * 因此采用了字符串的存储模式，文章ID&月份：绩效&点击数
     * </P>
     * 
     * @param datStart
     *            CMyDateTime 统计时间
     * @param datEnd
     *            CMyDateTime 统计时间
     * @param bHitsBonus
     *            boolean 统计结果的排序参数
     * @throws Exception
     * @return 点击率的绩效
     */
    private HashMap calculateHitsBonusByMonth(CMyDateTime datStart,
            CMyDateTime datEnd, boolean bHitsBonus) throws Exception {
        long nTotalMonth = datEnd
                .dateDiff(2, datStart);
        if (nTotalMonth == 0) {
            logger.info("\u7edf\u8ba1\u65f6\u95f4\u5c0f\u4e8e\u4e00\u4e2a\u6708\uff01");
            return null;
        }
        // The second SQL is used when it was supplied; with only one SQL, the hits pass runs the
        // issued-amount statement again.
        String pSQL = m_pSQL[0];
        if (m_pSQL.length >= 2) {
            pSQL = m_pSQL[1];
        }

        // 建立一个统计的对象
        StatAnalysisTool pStatAnalysisVisitor = new StatAnalysisTool(
                new String[] { pSQL });

        IStatResult pStatResult = null;
        List arDocIds = null;
        int nTotal = 0;
        String pDocId = "";
        String pYear = "";
        float fBouns = 0;
        HashMap pResult = new LinkedHashMap(2000);

        // The parameter is reassigned to a clone so the caller's date is untouched. The month
        // label below is taken from this advancing date, which gives the start month of each
        // window.
        datStart = (CMyDateTime) datStart.clone();
        CMyDateTime sep = (CMyDateTime) datStart.clone();
        datStart.dateAdd(2, -1);

        DebugTimer timer = new DebugTimer();
        timer.start();
        for (int i = 1; i <= nTotalMonth; i++) {
            // 统计出某一个月中文章的点击率
            pStatResult = pStatAnalysisVisitor.stat(datStart
                    .dateAdd(2, 1), sep
                    .dateAdd(2, 1));
            if (pStatResult == null) {
                continue;
            }
            arDocIds = pStatResult.sort(bHitsBonus);
            if (arDocIds == null) {
                continue;
            }
            // 统计一下该月中某一稿件的点击率多少，得出结论
            nTotal = 0;
            pDocId = "";
            pYear = "";
            fBouns = 0;

            IBonusCalculator pBonusCalculator = (IBonusCalculator) DreamFactory
                    .createObjectById("IBonusCalculator");
            for (int j = 0; j < arDocIds.size(); j++) {
                pDocId = (String) arDocIds.get(j);
                nTotal = pStatResult.getResult(pDocId);
                // Documents with zero hits get no entry and are not added to m_arDocIds.
                if (nTotal == 0) {
                    continue;
                }
                fBouns = pBonusCalculator.caclulateHitsBonus(nTotal);
                // For example, 40 hits with a calculated bonus of 1.5 are stored under
                // "docId&month" as "1.5&40".
                pResult.put(pDocId + "&"
                        + datStart.getDateTimeAsString("yyyy\u5e74MM\u6708"), fBouns + "&"
                        + nTotal);
                // The list is created lazily; statHitsBonus returns null while it is still null.
                if (m_arDocIds == null) {
                    m_arDocIds = new ArrayList(2000);
                }
                if (m_arDocIds.indexOf(pDocId) < 0) {
                    m_arDocIds.add(pDocId);
                }
            }
        }
        timer.stop();
        logger.debug("stat use[" + timer.getTime() + "]");
        return pResult;
    }
}
