/*
 * Bills on-demand private application servers by sampling whether each is powered on, each time
 * connect runs, and recording the result as check points and hourly time ranges. connect loads
 * active demand-billed user app servers and keeps those on private servers that have a user. It
 * hands each one to an AppServerStateChecker on a pool of at most 20 threads and waits on a shared
 * latch. Each checker logs into the WiseOS host and records a CheckPoint. It then extends, splits
 * or opens a level-1 TimeRange for the current hour, tracked in the cacheState map all checkers
 * share, and finally closes older open ranges as level 2.
 */
package com.norvalio.main.center.finance.connector;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.billing.monitor.Connector;
import com.norvalio.main.api.model.billing.monitor.TimeRange;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.billing.monitor.TimeRangeManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAppServerConnector extends Connector {
    private Logger logger = LoggerFactory.getLogger(UserAppServerConnector.class);

    /**
     * Cached per user app server: the id of the TimeRange currently being extended and the
     * end-of-hour period label that range belongs to.
     */
    public static class State {
        private String currentId;
        private String period;

        public String getCurrentId() {
            return currentId;
        }

        public String getPeriod() {
            return period;
        }

        public void setCurrentId(String currentId) {
            this.currentId = currentId;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public State(String currentId, String period) {
            this.currentId = currentId;
            this.period = period;
        }

        public State() {

        }
    }

    /**
     * Keyed by UserAppServer id and held on this connector instance, so entries carry over between
     * connect calls on the same object; a ConcurrentHashMap because checkers read and write it
     * from pool threads.
     */
    private Map<String, State> cacheState = new ConcurrentHashMap<>();

    //需要判断是否是私有应用服务器
    public boolean isPrivateAppServer(String appServerId) {
        // Resolves the manager through the Spring context on every call and returns the server's
        // isPrivate flag.
        AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);
        AppServer appServer = appServerManager.getById(appServerId);
        return appServer.getIsPrivate();
    }

    @Override
    public void connect() {
        try {
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            // Filter clauses take the form field#OPERATOR#value and are joined by _&_; here
            // billType is demand, and active and startBill are both true.
            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("billType#EQUAL#demand_&_active#EQUAL#true_&_startBill#EQUAL#true");
            // Nothing to bill: returns before the scan-start log line, so empty scans leave no log
            // entries.
            if (userAppServers.size() == 0) {
                return;
            }
            logger.info("检测应用服务器开机状态计费扫描中...");
            List<UserAppServer> newUserAppServers = new ArrayList<>();
            for (UserAppServer userAppServer : userAppServers) {
                // Keeps only servers flagged private that have a non-empty user id;
                // isPrivateAppServer queries the manager once per entry.
                if (isPrivateAppServer(userAppServer.getAppServerId()) && userAppServer.getUserId() != null && !userAppServer.getUserId().isEmpty() && userAppServer.getStartBill() == true) {
                    newUserAppServers.add(userAppServer);
                }
            }
            if (newUserAppServers.isEmpty()) {
                return;
            }
            // One count per checker; each checker counts down in its finally block, so a failing
            // check still releases the wait.
            CountDownLatch latch = new CountDownLatch(newUserAppServers.size());
            // Pool size equals the number of servers, capped at 20: 7 servers give 7 threads, 45
            // give 20.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserAppServers.size() > 20 ? 20 : newUserAppServers.size());
            for (UserAppServer userAppServer : newUserAppServers) {
                AppServerStateChecker vmChecker = new AppServerStateChecker(userAppServer, latch, cacheState);
                executorService.submit(vmChecker);
                try {
                    // Staggers submissions by 100 ms; an interruption is printed and the loop
                    // carries on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Waits up to one minute per server, so 45 servers allow 45 minutes; the boolean
            // result is not checked, and shutdown lets checkers that are still running finish.
            latch.await(newUserAppServers.size(), TimeUnit.MINUTES);
            executorService.shutdown();
            logger.info("检测应用服务器开机状态计费扫描结束...");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
    }

    /**
     * Handles one user app server for one scan; the only state it shares with other checkers is
     * the latch and the cacheState map passed in.
     */
    public static class AppServerStateChecker implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(AppServerStateChecker.class);
        private UserAppServer userAppServer;
        private CountDownLatch latch;
        private Map<String, State> cacheState;

        @Override
        public void run() {
            AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
            TimeRangeManager timeRangeManager = SpringContextHelper.getBean(TimeRangeManager.class);
            CheckPointManager checkPointManager = SpringContextHelper.getBean(CheckPointManager.class);

            try {
                User user = userManager.getById(userAppServer.getUserId());
                AppServer appServer = appServerManager.getById(userAppServer.getAppServerId());
                WiseServer wiseServer = wiseServerManager.getById(appServer.getWiseServerId());
                // Logs in with the host's stored credentials; a null login bean skips all work for
                // this server, including the closing of old ranges at the end.
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
                if (bean != null) {
                    WiseOSHelper.AppServerResult result = wiseOSHelper.getAppServers(AccessMode.MANAGE, wiseServer, bean.getAtoken());
                    //---周期计算 begin

                    String prePeriod = DateUtil.formatDate(DateTime.parse(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH") + ":00:00", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).toDate(), "yyyy-MM-dd HH:mm:ss");
                    // prePeriod is the current time cut to the hour and curPeriod is one hour
                    // later; at 14:37, prePeriod is 14:00:00 and curPeriod 15:00:00, so periods
                    // are labelled by the hour's end.
                    String curPeriod = DateUtil.formatDate(DateTime.parse(prePeriod, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).plusHours(1).toDate(), "yyyy-MM-dd HH:mm:ss");

                    //---周期计算 end

                    //查找开机状态 begin
                    List<WiseOSHelper.AppServer> appServers = new ArrayList<>();
                    // A null result or null data leaves the list empty, so no target matches and
                    // only the closing of old ranges runs.
                    if (result != null && result.getData() != null) {
                        appServers = result.getData();
                    }
                    // Matches the remote listing against the server's remoteId; with no match, no
                    // check point is written and no range is touched.
                    WiseOSHelper.AppServer target = appServers.stream().filter(s -> (s.getId()) == (appServer.getRemoteId())).findFirst().orElse(null);
                    if (target != null) {
                        boolean powerOn = target.isOnline();
                        //插入一卡点
                        CheckPoint checkPoint = new CheckPoint();
                        checkPoint.setCheckTime(System.currentTimeMillis());
                        checkPoint.setUserResourceId(userAppServer.getId());
                        checkPoint.setUserId(userAppServer.getUserId());
                        // Occupation records whether the server was online at this sample; the
                        // bill cycle carries the end-of-hour label.
                        checkPoint.setOccupation(powerOn);
                        checkPoint.setResourceType("userAppServer");
                        checkPoint.setBillCycle(curPeriod);
                        checkPoint.setRemark("应用服务器" + appServer.getName() + " 状态监测");
                        checkPoint.setResourceId(userAppServer.getAppServerId());
                        checkPoint.setResourceName(appServer.getName());
                        checkPoint = checkPointManager.saveOrUpdate(checkPoint);

                        if (!powerOn) {
                            //应用服务器关闭了 表示可能第一次不运行，可能关闭
                            if (cacheState.containsKey(userAppServer.getId())) {
                                //移除以前的，重新计算
                                State state = cacheState.get(userAppServer.getId());
                                // Both branches drop the cached entry, so the next online sample
                                // opens a fresh range rather than extending the one before the
                                // power-off.
                                if (state.getPeriod().compareToIgnoreCase(curPeriod) == 0) {//同一时段
                                    cacheState.remove(userAppServer.getId());
                                } else { //夸时段的情况【到达周期临界点】
                                    //已经到达了周期临界点 不再重新构造
                                    cacheState.remove(userAppServer.getId());
                                }
                            }
                        } else {
                            //应用服务器运行中
                            if (cacheState.containsKey(userAppServer.getId())) {
                                State state = cacheState.get(userAppServer.getId());
                                // Same hour: the cached range only has its end moved to now, so
                                // samples at 14:05 and 14:10 give a range from 14:05 to 14:10.
                                if (state.getPeriod().compareToIgnoreCase(curPeriod) == 0) {//如果同一个周期 更计算结束时间
                                    //cacheState 结束时间计算 begin
                                    TimeRange timeRange = timeRangeManager.getById(state.getCurrentId());
                                    timeRange.setEndTime(System.currentTimeMillis());
                                    timeRange = timeRangeManager.saveOrUpdate(timeRange);
                                    //cacheState 结束时间计算 end
                                } else {//不是统一时段了 有可能是夸时段的
                                    //1先把上一个结束掉 设置为2 情况缓存
                                    //cacheState 结束时间计算 begin
                                    TimeRange timeRange = timeRangeManager.getById(state.getCurrentId());
                                    // The hour changed while the server stayed online: the old
                                    // range is ended at the top of the current hour and set to
                                    // level 2, the closed state the cleanup below also uses.
                                    timeRange.setEndTime(DateTime.parse(prePeriod, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis());
                                    timeRange.setLevel(2);
                                    timeRange = timeRangeManager.saveOrUpdate(timeRange);
                                    //cacheState 结束时间计算 end

                                    //2 新建立一个计费周期 插入缓存
                                    TimeRange newTimeRange = new TimeRange();
                                    newTimeRange.setLevel(1);
                                    newTimeRange.setRemark("");
                                    newTimeRange.setUserId(userAppServer.getUserId());
                                    newTimeRange.setTimerange(curPeriod);
                                    // The new range starts exactly at the hour boundary so no
                                    // online time is lost across it; the old range ends at 15:00
                                    // and the new one runs from 15:00 to now.
                                    newTimeRange.setStartTime(DateTime.parse(prePeriod, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis());
                                    newTimeRange.setEndTime(System.currentTimeMillis());
                                    newTimeRange.setResourceId(userAppServer.getAppServerId());
                                    newTimeRange.setResourceType("userAppServer");
                                    newTimeRange.setResourceName(appServer.getName());
                                    newTimeRange.setUserResourceId(userAppServer.getId());
                                    newTimeRange = timeRangeManager.saveOrUpdate(newTimeRange);

                                    State newState = new State(newTimeRange.getId(), curPeriod);
                                    // Replaces the cached entry so later samples in this hour
                                    // extend the new range.
                                    cacheState.put(userAppServer.getId(), newState);
                                }
                            } else {//移除了或者没有
                                //插入缓存 创建计费周期区间
                                TimeRange timeRange = new TimeRange();
                                timeRange.setLevel(1);
                                timeRange.setRemark("");
                                timeRange.setUserId(userAppServer.getUserId());
                                timeRange.setTimerange(curPeriod);
                                // No cached range, on the first sample or after an off sample:
                                // start and end are both now, a zero-length range until the next
                                // online sample in the same hour extends it.
                                timeRange.setStartTime(System.currentTimeMillis());
                                timeRange.setEndTime(System.currentTimeMillis());
                                timeRange.setResourceId(userAppServer.getAppServerId());
                                timeRange.setResourceType("userAppServer");
                                timeRange.setResourceName(appServer.getName());
                                timeRange.setUserResourceId(userAppServer.getId());
                                timeRange = timeRangeManager.saveOrUpdate(timeRange);

                                State state = new State(timeRange.getId(), curPeriod);
                                cacheState.put(userAppServer.getId(), state);
                            }
                        }
                    }
                    //查找开机状态 end
                    //查询所有旧的周期是否存在未闭合的区间，即level=1但是周期匹配为非当前周期时闭合处理 为level=2
                    List<TimeRange> timeRanges = timeRangeManager.getByFilter("userResourceId#EQUAL#" + userAppServer.getId() + "_&_endTime#LESS_THAN#" + DateTime.parse(prePeriod, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis() + "_&_level#EQUAL#1");
                    // Sets to level 2 every level-1 range of this server that ended before the top
                    // of the current hour, such as one left open after an off sample removed its
                    // cache entry; this runs whether or not the server was found remotely.
                    for (TimeRange range : timeRanges) {
                        range.setLevel(2);
                        range = timeRangeManager.saveOrUpdate(range);
                    }
                }
            }  catch (Exception e) {
                // Errors are only printed; the finally block still counts the latch down so
                // connect is not kept waiting.
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
        }

        /**
         * All checkers of one scan share the same latch and the connector's cacheState map.
         */
        public AppServerStateChecker(UserAppServer userAppServer, CountDownLatch latch, Map<String, State> cacheState) {
            this.userAppServer = userAppServer;
            this.latch = latch;
            this.cacheState = cacheState;
        }

        public AppServerStateChecker() {

        }

        public UserAppServer getUserAppServer() {
            return userAppServer;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public Map<String, State> getCacheState() {
            return cacheState;
        }

        public void setUserAppServer(UserAppServer userAppServer) {
            this.userAppServer = userAppServer;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setCacheState(Map<String, State> cacheState) {
            this.cacheState = cacheState;
        }
    }
}
