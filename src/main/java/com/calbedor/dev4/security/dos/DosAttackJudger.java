/*
 * Tracks requests per client IP to decide whether a request should be denied as too frequent.
 * shouldPass first decides from an exempt IP set and a path set whether limiting applies at all.
 * shouldDenyBySuspect then keeps one RequestInfo per IP in a shared Hashtable and counts hits
 * until the entry ages past one time unit and is dropped. A cleanup thread started by the
 * constructor removes entries older than the expiry time once a minute until stop() is called.
 */
package com.calbedor.dev4.security.dos;

import com.calbedor.dev4.util.IPUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 判断是否为Dos攻击请求
 */

public class DosAttackJudger {
    /**
     * Mode values for shouldPass: in exclude mode the listed paths are exempt, while in any other
     * mode the listed paths are the limited ones.
     */
    public static final String MODE_INCLUDE = "include";
    public static final String MODE_EXCLUDE = "exclude";

    private static final Logger logger = Logger.getLogger(DosAttackJudger.class);

    // <ip,RequestInfo>
    private Map requestMap;

    /**
     * 清理过期资源线程.
     */
    private Thread processThread;

    /**
     * 同步后台线程是否完成.
     */
    private volatile boolean threadDone;

    /**
     * 数据保留的时间（单位毫秒）。
     */
    private long expiryTimeAsLong;

    /**
     * Each new instance starts its own cleanup thread at once, so stop() must be called to end
     * that thread.
     */
    public DosAttackJudger() {
        if (requestMap == null) {
            requestMap = new Hashtable();
        }
        if (processThread == null) {
            processThread = new Thread(new BackGroundProcessor());
            processThread.start();
        }
    }

    /**
     * Milliseconds an entry may live before the cleanup thread removes it; zero or less, the
     * default, makes the first entry checked supply its own save time instead.
     */
    public void setExpiryTime(long expiryTime) {
        this.expiryTimeAsLong = expiryTime;
    }

    /**
     * 以下情况下不进行限制.
     * <p>
     * 1. IP地址为pass IP地址 <br>
     * 2. exclude模式中path在pathSet内，或者include模式中path不在pathSet内
     */
    public boolean shouldPass(Set pathSet, Set excludeIpSet, String filterMode, String currentPath,
                              String clientIp) {

        // 排除IP,直接进入系统
        if (shouldExcludeIp(excludeIpSet, clientIp)) {
            logger.info(new StringBuffer("clientIp[").append(clientIp).append("] should be exclude, so pass")
                            .toString());
            return true;
        }
        // Exclude mode: only listed paths pass, so every other path is limited.
        if (MODE_EXCLUDE.equals(filterMode)) {
            if (pathSet != null && pathSet.contains(currentPath)) {
                logger.info(new StringBuffer("CurrentPath[").append(currentPath).append("] should pass.")
                                .toString());
                return true;
            }
            return false;
        } else { // include模式
            // Include mode, or any other mode value including null: listed paths are limited and
            // every other path passes.
            if (pathSet != null && pathSet.contains(currentPath)) {
                logger.info(new StringBuffer("CurrentPath[").append(currentPath).append(
                        "] should NOT pass.").toString());
                return false;
            }
        }
        return true;
    }

    private boolean shouldExcludeIp(Set excludeIpSet, String clientIp) {
        // A null set means no IP is exempt; the match itself is done by IPUtil.
        if (excludeIpSet != null && IPUtil.containIpAddr(excludeIpSet, clientIp)) {
            return true;
        }
        return false;

    }

    /**
     * Number of tracked IPs, which grows by one per new client and shrinks on reset or on removal
     * by the cleanup thread.
     */
    public int getMapSize() {
        if (requestMap == null) {
            return 0;
        }
        return requestMap.size();
    }

    /**
     * 判断是否dos攻击.
     *
     * @return 请求过多时返回true
     */
    public boolean shouldDenyBySuspect(int timeUnit, int maxClickPerTimeUnit,
                                       String clientIp) {
        logger.debug("---------------------------------");
        // timeUnit is in seconds and maxClickPerTimeUnit is the allowed count per unit; both are
        // fixed into the entry when it is created, so later calls with other values do not change
        // an existing entry.
        RequestInfo requestInfo = (RequestInfo) requestMap.get(clientIp);
        logger.debug(requestInfo);
        // 属于可疑IP，进行count统计.
        if (requestInfo != null) {
            // An entry lives one time unit from its first request; past that it is removed and
            // this request passes uncounted, so the next request opens a fresh window.
            if (requestInfo.shouldReset()) {
                logger.debug(new StringBuffer(
                        "RequestInfo is too old, about to reset . RequestInfo: ").append(
                        requestInfo).toString());
                requestMap.remove(clientIp);
                return false;
            }
            // The current request is counted before the check so that it takes part in the limit.
            requestInfo.refresh();
            logger.debug(new StringBuffer("RequestInfo.refresh(). RequestInfo: ").append(
                    requestInfo).toString());

            // With timeUnit 10 and max 20 the entry resets after 10000 ms, so isTooMuch sees at
            // most one unit and times equals count; the 21st request within those 10 seconds, and
            // each later one in that window, is denied.
            if (requestInfo.isTooMuch()) {
                logger.warn(new StringBuffer("Too much request, this reuqest will "
                        + "be deny. RequestInfo: ").append(requestInfo).toString());
                return true;
            } else {
                return false;
            }
        } else {
            // The save time is one time unit converted to milliseconds; the first request counts
            // as one and always passes.
            requestInfo = new RequestInfo(timeUnit, maxClickPerTimeUnit, timeUnit * 1 * 1000, clientIp);
            requestMap.put(clientIp, requestInfo);
            logger.debug(new StringBuffer("Create a new RequestInfo: ").append(requestInfo)
                            .toString());
            return false;
        }
    }

    /**
     * 获得DenyIp相关统计信息.
     */
    public String getRequestInfo(String clientIp) {
        // Returns null for an IP with no current entry.
        RequestInfo requestInfo = (RequestInfo) requestMap.get(clientIp);
        return (requestInfo == null ? null : requestInfo.toString());
    }

    /**
     * 单个IP的访问统计信息
     */
    class RequestInfo {
        /**
         * Start of the current window, set at creation and by reset; shouldReset, shouldExpired
         * and isTooMuch all measure from it.
         */
        long firstTime;
        long lastTime;
        int count;
        String client;

        // 根据请求RequestInfo的URL规则生成此对象
        int timeUnitOfThisRequest;
        int maxClickPerTimeUnitOfThisRequest;
        long maxTimeToSaveForEachIpOfThisRequest;

        public RequestInfo(int timeUnit, int maxClickPerTimeUnit,
                           long maxTimeToSaveForEachIp, String clientIp) {
            client = clientIp;

            firstTime = System.currentTimeMillis();
            lastTime = System.currentTimeMillis();
            count = 1;

            timeUnitOfThisRequest = timeUnit;
            maxClickPerTimeUnitOfThisRequest = maxClickPerTimeUnit;
            maxTimeToSaveForEachIpOfThisRequest = maxTimeToSaveForEachIp;
        }

        /**
         * Starts a new window with this request counted as one, as the constructor does.
         */
        public void reset() {
            firstTime = System.currentTimeMillis();
            lastTime = System.currentTimeMillis();
            count = 1;
        }

        public void refresh() {
            this.lastTime = System.currentTimeMillis();
            this.count++;
        }

        // 每个时间单位内的平均访问次数是否超过允许的最大次数
        public boolean isTooMuch() {
            logger.debug("DosHelper.RequestInfo.isTooMuch()");
            long passedTimes = this.lastTime - this.firstTime;
            logger.debug(new StringBuffer("passedTimeMillis: ").append(passedTimes)
                            .toString());
            // Whole time units elapsed, rounded down; timeUnitOfThisRequest must be non-zero
            // because it is the divisor.
            long timeUnitCounts = passedTimes / (timeUnitOfThisRequest * 1000);
            logger.debug(new StringBuffer("timeUnitCounts: ").append(timeUnitCounts)
                            .toString());

            // 此处处理例外情况
            if (0 == timeUnitCounts) {
                // Less than a full unit counts as one, which avoids dividing by zero and compares
                // the raw count against the limit.
                timeUnitCounts = 1;
            }
            // Integer average per unit, e.g. count 25 over 25000 ms with a 10 s unit gives 2 units
            // and 12 per unit.
            int times = (int) (this.count / timeUnitCounts);

            logger.debug(new StringBuffer("Current : ").append(times).append(" per ")
                            .append(timeUnitOfThisRequest).append(" seconds, " + "max times allow: ")
                            .append(maxClickPerTimeUnitOfThisRequest).toString());
            boolean isTooMuch = false;
            // Strictly greater, so exactly the maximum is still allowed.
            if (times > maxClickPerTimeUnitOfThisRequest) {
                isTooMuch = true;
            }
            logger.debug(new StringBuffer("is Too Much: ").append(isTooMuch).toString());

            return isTooMuch;
        }

        /**
         * 到时间之后清空时间和数据计数
         */
        public boolean shouldReset() {
            // Age is taken from firstTime, not lastTime, so steady traffic still resets once the
            // window ends.
            long currenTime = System.currentTimeMillis();
            long delta = currenTime - firstTime;
            logger.debug("DosHelper.RequestInfo.shouldReset()");
            logger
                    .debug(new StringBuffer("currenTime: ").append(currenTime).append(
                            ", firstTime: ").append(firstTime).append(", delta: ").append(delta)
                            .append("; shouldReset: ").append(
                            delta > maxTimeToSaveForEachIpOfThisRequest).toString());
            if (delta > maxTimeToSaveForEachIpOfThisRequest) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * 提供backgroup thread了解期事间用.
         */
        private boolean shouldExpired() {
            long currenTime = System.currentTimeMillis();
            long delta = currenTime - firstTime;
            // The first entry checked while no expiry is configured writes its save time into the
            // outer field; that value then applies to every later entry, because the field is no
            // longer zero or less.
            if (expiryTimeAsLong <= 0) {
                logger.debug(new StringBuffer("get expiryTimeAsLong[")
                        .append(expiryTimeAsLong).append(
                                "] is not configured, so use " + "maxTimeToSaveForEachIpOfThisRequest[")
                        .append(maxTimeToSaveForEachIpOfThisRequest).append("] instead!").toString());
                expiryTimeAsLong = maxTimeToSaveForEachIpOfThisRequest;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("DosHelper.RequestInfo.shouldExpired()");
                logger
                        .debug(new StringBuffer("currenTime: ").append(currenTime).append(
                                ", firstTime: ").append(firstTime).append(", expiryTimeAsLong: ")
                                .append(expiryTimeAsLong).append(", delta: ").append(delta).append(
                                "; shouldExpired: ").append(
                                delta > expiryTimeAsLong).toString());
            }
            if (delta > expiryTimeAsLong) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Shows the IP, the count and the span between first and last request; used in log lines
         * and by getRequestInfo.
         */
        public String toString() {
            return new StringBuffer(super.toString()).append("[")
                    .append(client).append(", ").append(count).append(" times, TTL(").append(lastTime)
                    .append(" - ").append(firstTime).append("): ").append((lastTime - firstTime))
                    .append(" milli seconds,").toString();
        }
    }

    /**
     * 因系统不会进行自身清除IP信息，所以这里使用background thread进行处理
     */
    class BackGroundProcessor implements Runnable {

        @Override
        public void run() {
            // threadDone is volatile so a stop() from another thread is seen here; the loop ends
            // only after the current sleep, up to 60 seconds later.
            while (!threadDone) {
                try {
                    processExpiresRequest();
                } catch (Throwable e) {
                    // An error from one pass is logged and the loop keeps going.
                    logger.error(e.getMessage(), e);
                }
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop continues unless threadDone
                    // is set.
                    logger.warn("interrrupted when sleep in BackGroundProcessor.", e);
                }
            }
        }
    }

    /**
     * process all expired request data, and should be called in a thread safety
     * scope.
     */
    private void processExpiresRequest() {
        if (requestMap == null) {
            return;
        }
        // Hashtable methods lock one call at a time and iterating entrySet does not hold the
        // lock, so the loop holds the map's own lock to keep request threads from changing it
        // while iterating.
        synchronized (requestMap) {
        Iterator iter = requestMap.entrySet().iterator();
        logger.debug(new StringBuffer(
                "process and find expiry one to remove by requestMap[").append(
                requestMap).append("], requestMap.size()[").append(requestMap.size())
                .append("]").toString());
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            RequestInfo requestInfo = (RequestInfo) entry.getValue();
            if (requestInfo != null && requestInfo.shouldExpired()) {
                logger.debug(new StringBuffer("RequestInfo[").append(requestInfo).append(
                        "] is too old, about to remove " + "it by back ground thread").toString());
                // Removing through the iterator deletes the entry during this loop without the
                // iterator failing on its next step.
                iter.remove();
            }
        }
        }
    }

    /**
     * Only sets the flag; the cleanup thread notices it on its next loop check.
     */
    public void stop() {
        threadDone = true;
    }

}
