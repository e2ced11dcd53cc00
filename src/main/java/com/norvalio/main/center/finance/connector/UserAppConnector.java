/*
 * Turns periodic polls of remote application servers into hourly billing time ranges for users'
 * remote applications. connect loads every WiseServer and runs one RdAppStateChecker per server on
 * a bounded thread pool, waiting on a latch for them. Each checker logs into its server and lists
 * apps with running users. It maps each app-user pair to a UserApp record, saves a CheckPoint, and
 * then extends, rolls over or opens a TimeRange. cacheStateMap is shared by the checkers and kept
 * across connect calls; it remembers, per server, which TimeRange each pair is writing to and for
 * which hourly period.
 */
package com.norvalio.main.center.finance.connector;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.billing.monitor.Connector;
import com.norvalio.main.api.model.billing.monitor.TimeRange;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.billing.monitor.TimeRangeManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAppConnector extends Connector {
    private Logger logger = LoggerFactory.getLogger(UserAppConnector.class);

    /**
     * Maps server id to a map from appId-userName keys to State; it lives as long as this
     * connector, so one scan's state guides the next, and it is concurrent because checkers on
     * different threads put into it at once.
     */
    private Map<String,Map<String,State>> cacheStateMap = new ConcurrentHashMap<>();

    /**
     * Holds, for one app-user pair, the id of the TimeRange being extended and the billing period
     * string, the start of the next hour, it was opened for.
     */
    public static class State{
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
     * Scans one server per run; connect creates one per server and relies on the latch being
     * counted down when each run ends.
     */
    public static class RdAppStateChecker implements Runnable{
        public static Logger logger = LoggerFactory.getLogger(RdAppStateChecker.class);

        private WiseServer wiseServer;
        private CountDownLatch latch;
        private Map<String,Map<String,State>> cacheState;

        @Override
        public void run() {
            // Managers are looked up from the Spring context on each run because connect creates
            // this class with new.
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
            RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            TimeRangeManager timeRangeManager = SpringContextHelper.getBean(TimeRangeManager.class);
            CheckPointManager checkPointManager = SpringContextHelper.getBean(CheckPointManager.class);

            try{
                // A null login or status result ends the scan quietly; the finally block still
                // counts the latch down, and this server's cache is left unchanged.
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,wiseServer.getUsername(),wiseServer.getPassword());
                if(bean == null){
                    return;
                }
                WiseOSHelper.RdAppStateResult result = wiseOSHelper.getRdappStatus(AccessMode.MANAGE,wiseServer,bean.getAtoken());
                if(result == null){
                    return;
                }
                ///当前小时的起点作为上一周期的终点，下一小时的起点作为当前计费周期
                String prePeriod = DateUtil.formatDate(
                        DateTime.parse(
                                DateUtil.formatDate(new Date(),"yyyy-MM-dd HH")+":00:00",
                                DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                        ).toDate(),
                        "yyyy-MM-dd HH:mm:ss"
                );

                // prePeriod is the start of the current hour and curPeriod the start of the next,
                // both as yyyy-MM-dd HH:mm:ss strings; a scan at 14:37 gives 14:00:00 and 15:00:00
                // of that day, and curPeriod labels the hour being billed.
                String curPeriod = DateUtil.formatDate(
                        DateTime.parse(
                                prePeriod,
                                DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                        ).plusHours(1).toDate(),
                        "yyyy-MM-dd HH:mm:ss"
                );

                ///筛选有连接的应用信息
                List<WiseOSHelper.RdAppState> onlineApps = result.getData().stream().filter(rdAppState -> rdAppState.getRunningUsers() != null && rdAppState.getRunningUsers().size() > 0).collect(Collectors.toList());

                // Keys are appId-userName strings, trimmed by the groupingBy classifier; only key
                // membership is used below, not the grouped lists.
                Map<String,List<String>> onlineIdMap = onlineApps.stream()
                        .flatMap(rdAppState -> rdAppState.getRunningUsers().stream()
                                                    .map(runningUser -> rdAppState.getId() + "-" + runningUser.getUserName()))
                        .collect(Collectors.groupingBy(String::trim));

                ///本服务器上次扫描缓存的应用使用状态信息
                Map<String,State> wiseServerState = new HashMap<>();
                // The cached map is used by reference, so the removals and puts below change it
                // directly; a server seen for the first time starts with an empty map.
                if(cacheState.containsKey(wiseServer.getId())){
                    wiseServerState = cacheState.get(wiseServer.getId());
                }

                ///移除不存在的记录
                List<String> removeKeys = wiseServerState.keySet().stream().filter(key -> !onlineIdMap.containsKey(key)).collect(Collectors.toList());
                // Pairs no longer online lose their state, so if they reconnect later the else
                // branch opens a fresh TimeRange instead of extending the old one.
                for(String key : removeKeys){
                    wiseServerState.remove(key);
                }

                for(WiseOSHelper.RdAppState app : onlineApps){
                    for(WiseOSHelper.RunningUser runningUser : app.getRunningUsers()){
                        // Errors for one pair are printed and the loop moves on, so one bad record
                        // does not stop the rest of the server's scan.
                        try{
                        RdApp rdapp = null;
                        User user = null;
                        UserApp userApp = null;

                        // Each lookup counts only when exactly one record matches; none or several
                        // leave the variable null, and the pair is then skipped.
                        List<RdApp> rdApps = rdAppManager.getByFilter("remoteId#EQUAL#" + app.getId() + "_&_wiseServerId#EQUAL#" + wiseServer.getId());
                        if(rdApps.size() == 1){
                            rdapp = rdApps.get(0);
                        }

                        // Users are matched by the running user name together with the server's
                        // addomain value.
                        List<User> users = userManager.findUsersByNameAndDomain(runningUser.getUserName(),wiseServer.getAddomain());
                        if(users.size() == 1){
                            user = users.get(0);
                        }

                        if(rdapp != null && user != null){
                            List<UserApp> userApps = userAppManager.getByFilter("appId#EQUAL#" + rdapp.getId()
                                    + "_&_userId#EQUAL#" + user.getId());
                            if(userApps.size() == 1){
                                userApp = userApps.get(0);
                            }
                        }

                        // Nothing is recorded unless app, user and UserApp all resolved, which
                        // also keeps rdapp and user non-null in the code below.
                        if(userApp == null){
                            continue;
                        }

                        // A CheckPoint is saved for every resolved online pair on every scan and
                        // tagged with curPeriod; RollingFile later deletes those older than five
                        // days.
                        CheckPoint checkPoint = new CheckPoint();
                        checkPoint.setCheckTime(System.currentTimeMillis());
                        checkPoint.setUserResourceId(userApp.getId());
                        checkPoint.setUserId(user.getId());
                        checkPoint.setOccupation(true);
                        checkPoint.setResourceType("userApp");
                        checkPoint.setBillCycle(curPeriod);
                        checkPoint.setRemark("远程设计应用" + rdapp.getName() + " 状态监测");
                        checkPoint.setResourceId(userApp.getAppId());
                        checkPoint.setResourceName(rdapp.getName());
                        checkPoint = checkPointManager.saveOrUpdate(checkPoint);
                        // Built in the same appId-userName form as the onlineIdMap keys, so this
                        // lookup and the removal step agree.
                        String resourceKey = app.getId() + "-" + runningUser.getUserName();
                        if(wiseServerState.containsKey(resourceKey)){
                            State state = wiseServerState.get(resourceKey);

                            // Same period: the open range only has its end moved to now, so across
                            // an hour of scans it stretches from first sighting to the latest
                            // scan.
                            if(state.getPeriod().compareToIgnoreCase(curPeriod) == 0){//同一个周期内修改结束周期即可
                                TimeRange timeRange = timeRangeManager.getById(state.getCurrentId());
                                timeRange.setEndTime(System.currentTimeMillis());
                                timeRange = timeRangeManager.saveOrUpdate(timeRange);
                            }else{////不同的周期需要将小于该周期的状态全部设置为类型2，终点标示为起点标示，并创建新周期的记录（同时标示为类型1的）
                                // Period changed, for example state opened for 15:00:00 seen again
                                // at 15:05 when curPeriod is 16:00:00: the old range is closed
                                // exactly at the boundary prePeriod and set to level 2, and a new
                                // level-1 range starts at that boundary, so no time falls between
                                // them.
                                TimeRange timeRange = timeRangeManager.getById(state.getCurrentId());
                                timeRange.setEndTime(DateTime.parse(prePeriod,DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis());
                                timeRange.setLevel(2);
                                timeRange = timeRangeManager.saveOrUpdate(timeRange);

                                //创建新周期记录
                                TimeRange newTimeRange = new TimeRange();
                                newTimeRange.setLevel(1);
                                newTimeRange.setRemark("");
                                newTimeRange.setUserId(user.getId());
                                newTimeRange.setTimerange(curPeriod);
                                newTimeRange.setStartTime(DateTime.parse(prePeriod,DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis());
                                newTimeRange.setEndTime(System.currentTimeMillis());
                                newTimeRange.setResourceId(rdapp.getId());
                                newTimeRange.setResourceType("userApp");
                                newTimeRange.setResourceName(rdapp.getName());
                                newTimeRange.setUserResourceId(userApp.getId());
                                newTimeRange = timeRangeManager.saveOrUpdate(newTimeRange);
                                // The cache now points at the new range, so later scans in this
                                // hour extend it.
                                State newState = new State(newTimeRange.getId(),curPeriod);
                                wiseServerState.put(resourceKey,newState);
                            }
                        }else{//新增状态
                            //在数据库创建一个应用计费的类型为1的时间碎片
                            TimeRange timeRange = new TimeRange();
                            // First sighting: the range starts and ends at now and grows as later
                            // scans move its end.
                            timeRange.setLevel(1);
                            timeRange.setRemark("");
                            timeRange.setUserId(user.getId());
                            timeRange.setTimerange(curPeriod);
                            timeRange.setStartTime(System.currentTimeMillis());
                            timeRange.setEndTime(System.currentTimeMillis());
                            timeRange.setResourceId(rdapp.getId());
                            timeRange.setResourceType("userApp");
                            timeRange.setResourceName(rdapp.getName());
                            timeRange.setUserResourceId(userApp.getId());
                            timeRange = timeRangeManager.saveOrUpdate(timeRange);

                            // Cached with curPeriod, so the next scan in the same hour takes the
                            // extend branch.
                            State state = new State(timeRange.getId(),curPeriod);
                            wiseServerState.put(resourceKey,state);
                        }

                        //设置所有前期的状态为2，表示计费结算
                        List<TimeRange> timeRanges = timeRangeManager.getByFilter("userResourceId#EQUAL#" + userApp.getId()
                                + "_&_endTime#LESS_THAN#" + DateTime.parse(prePeriod,DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis()
                                + "_&_level#EQUAL#1");
                        // Every level-1 range of this UserApp that ended before the current hour's
                        // start is set to level 2, which also settles ranges left by pairs that
                        // went offline and were dropped from the cache.
                        for(TimeRange range: timeRanges){
                            range.setLevel(2);
                            range = timeRangeManager.saveOrUpdate(range);
                        }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                // Stores the map back, which matters only for a new server whose map was created
                // above.
                cacheState.put(wiseServer.getId(),wiseServerState);
                return;
            }catch (Exception e){
                e.printStackTrace();
            }
            finally {
                // Counting down in finally covers the early returns and any exception, so
                // connect's wait ends once every checker has finished.
                latch.countDown();
            }
        }

        /**
         * Shares the latch and cache map given by connect.
         */
        public RdAppStateChecker(WiseServer wiseServer, CountDownLatch latch,
                                 Map<String, Map<String, State>> cacheState) {
            this.wiseServer = wiseServer;
            this.latch = latch;
            this.cacheState = cacheState;
        }

        public RdAppStateChecker() {
        }

        public WiseServer getWiseServer() {
            return wiseServer;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public Map<String, Map<String, State>> getCacheState() {
            return cacheState;
        }

        public void setWiseServer(WiseServer wiseServer) {
            this.wiseServer = wiseServer;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setCacheState(Map<String, Map<String, State>> cacheState) {
            this.cacheState = cacheState;
        }
    }

    /**
     * Runs one scan over all servers and waits until they finish or the timeout passes. Example: 3
     * servers give a pool of 3, a latch of 3 and a wait of up to 3 minutes; 30 servers give a pool
     * capped at 20 and a wait of up to 30 minutes.
     */
    @Override
    public void connect() {
        try{
            WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
            List<WiseServer> wiseServers = wiseServerManager.findAll();
            // Returning here also avoids Executors.newFixedThreadPool(0), which throws
            // IllegalArgumentException.
            if(wiseServers.size() == 0){
                return;
            }

            logger.info("检测应用使用状态计费扫描中...");
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 20 ? 20 : wiseServers.size());
            for(WiseServer wiseServer : wiseServers){
                RdAppStateChecker rdAppStateChecker = new RdAppStateChecker(wiseServer,latch,cacheStateMap);
                executorService.submit(rdAppStateChecker);
                try {
                    // Submissions are spaced 100 ms apart, so submitting n checkers takes about n
                    // tenths of a second before the wait begins.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The timeout allows one minute per server; its boolean result is ignored, so after a
            // timeout the method goes on while checkers may still be running.
            latch.await(wiseServers.size(),TimeUnit.MINUTES);
            // shutdown stops new submissions but lets running and queued checkers finish on their
            // own threads.
            executorService.shutdown();
            logger.info("检测应用使用状态计费扫描结束...");
        }catch (Exception e){
            e.printStackTrace();
            logger.error(e.getMessage());
        }
    }
}
