/*
 * Bills physical-server usage by the hour for on-demand customers, based on whether each assigned
 * server reports itself online. connect() loads the qualifying user-to-server assignments and
 * hands each to a PhysicsServerStateChecker on a small thread pool, then waits on a shared latch.
 * Each checker logs in to the server's management endpoint, reads the power state, and records a
 * CheckPoint. It then opens, extends or closes TimeRange records, using the shared cacheState map
 * to remember the open range for each assignment between runs. cacheState belongs to the connector
 * instance, so continuity across hours only holds while the same instance keeps being called.
 */
package com.norvalio.main.center.finance.connector;

import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.billing.monitor.Connector;
import com.norvalio.main.api.model.billing.monitor.TimeRange;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.billing.monitor.TimeRangeManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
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

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPhysicsServerConnector extends Connector {

    private Logger logger = LoggerFactory.getLogger(UserPhysicsServerConnector.class);
    /**
     * Keyed by the assignment id (userPhysicsServer.getId()); written from several checker threads
     * at once, hence a concurrent map. An entry exists only while the server was last seen online.
     */
    private Map<String,State> cacheState = new ConcurrentHashMap<String,State>();

    /**
     * Remembers the TimeRange currently being extended for one assignment and the billing period
     * label it was opened for.
     */
    @Getter
	@Setter
	@AllArgsConstructor
	@NoArgsConstructor
	public static class State{
		/**
		 * Id of the TimeRange row that later "online" readings extend.
		 */
		private String currentId;
		/**
		 * Period label in "yyyy-MM-dd HH:mm:ss" form, the end of the hour the range belongs to;
		 * compared as text against the current period to detect an hour change.
		 */
		private String period;

	}
 
    /**
     * One scan pass: select billable assignments, run one checker per assignment concurrently, and
     * wait until all have finished or the time limit expires.
     */
    @Override
    public void connect() {

        try {
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            // Filter terms are "field#OP#value" joined by "_&_": on-demand billing, active,
            // billing started, and master records only.
            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("billType#EQUAL#demand_&_active#EQUAL#true_&_startBill#EQUAL#true_&_master#EQUAL#true");

            // Nothing to bill means no log line, no pool and no latch.
            if (userPhysicsServers.size() == 0)
            	return;
            
            logger.info("检测物理主机开机状态计费扫描中...");

            List<UserPhysicsServer> newUserPhysicsServers = new ArrayList<>();
            // Assignments without a user id cannot be charged, and startBill is checked again on
            // the loaded objects before queuing.
            for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                if (userPhysicsServer.getUserId() == null || userPhysicsServer.getUserId().isEmpty() || !userPhysicsServer.getStartBill()) {
                    continue;
                }else{
                    newUserPhysicsServers.add(userPhysicsServer);
                }
            }

            // One count per queued checker; each checker counts down in its finally block, even
            // when it fails.
            CountDownLatch latch = new CountDownLatch(newUserPhysicsServers.size());

            // Thread count equals the number of tasks, capped at 20. For example, 35 assignments
            // give 20 threads and leave 15 tasks queued.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserPhysicsServers.size() > 20 ? 20 : newUserPhysicsServers.size());
            for (UserPhysicsServer userPhysicsServer : newUserPhysicsServers) {

                PhysicsServerStateChecker vmChecker = new PhysicsServerStateChecker(userPhysicsServer, latch,cacheState);
                executorService.submit(vmChecker);
                try {
                    // Spaces submissions 100 ms apart, so 20 assignments take about 2 seconds just
                    // to queue.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The wait limit scales with the workload at one minute per assignment, e.g. 7
            // assignments wait at most 7 minutes.
            latch.await(newUserPhysicsServers.size(), TimeUnit.MINUTES);
            // shutdown() stops new submissions, but tasks still running or queued after a
            // timed-out await keep going.
            executorService.shutdown();
            logger.info("检测虚拟机开机状态计费扫描结束...");

        } catch (Exception e) {
            // Any failure in the pass is logged here and not rethrown, so the caller cannot tell a
            // failed scan from an empty one.
            e.printStackTrace();
            logger.error(e.getMessage());
        }



    }

    /**
     * Handles one assignment: reads its live state, writes a checkpoint, and maintains its
     * TimeRange rows and cache entry.
     */
    @Getter
    @Setter
    @AllArgsConstructor
	@NoArgsConstructor
    public static class PhysicsServerStateChecker implements Runnable {

        public static Logger logger = LoggerFactory.getLogger(PhysicsServerStateChecker.class);

        private UserPhysicsServer userPhysicsServer;
        private CountDownLatch latch;
        /**
         * The connector's shared map, not a copy; removals and puts here are visible to later
         * passes.
         */
        private Map<String,State> cacheState;

        @Override
        public void run() {

            PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
            PhysicsServerPoolManager physicsServerPoolManager = SpringContextHelper.getBean(PhysicsServerPoolManager.class);
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
            TimeRangeManager timeRangeManager = SpringContextHelper.getBean(TimeRangeManager.class);
            
            CheckPointManager checkPointManager = SpringContextHelper.getBean(CheckPointManager.class);

            // Lookups that return null, such as a missing server or pool, end up in the catch
            // below, and the latch is still released.
            try {

				PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                WiseServer wiseServer = wiseServerManager.getById(physicsServer.getWiseServerId());

                // Logs in with the credentials stored on the management server record itself.
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,
                        wiseServer,
                        wiseServer.getUsername(),
                        wiseServer.getPassword());
                // A failed login skips the checkpoint and the level sweep entirely for this pass.
                if (bean != null) {
                	
                	PhysicsServerPool physicsServerPool = physicsServerPoolManager.getById(physicsServer.getPoolId());
                	//物理服务器池状态查询
                	WiseOSHelper.DesktopPoolServersResult result = wiseOSHelper.getDesktopPoolServers(AccessMode.MANAGE, 
                															wiseServer, 
                															bean.getAtoken(), 
                															physicsServerPool.getRemoteId());


                    // Truncates now to the top of the hour. At 14:37:05 this gives "…14:00:00",
                    // the start of the hour being billed.
                    String prePeriod =  DateUtil.formatDate(DateTime.parse(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH") + ":00:00",
                            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).toDate(), "yyyy-MM-dd HH:mm:ss");
                    // Adds one hour to label the current period by its end: 14:37 gives
                    // "…15:00:00". At 23:xx the hour rolls over into the next day.
                    String curPeriod = DateUtil.formatDate(DateTime.parse(prePeriod,
                            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).plusHours(1).toDate(), "yyyy-MM-dd HH:mm:ss");


                    List<WiseOSHelper.DesktopPoolServer> desktopPoolServers = new ArrayList<WiseOSHelper.DesktopPoolServer>();
                    
                    // A null reply or null data is treated as an empty server list, so no target
                    // is found.
                    if(result!=null && result.getData()!=null)
                    	desktopPoolServers = result.getData();
                    
                    Long remoteId = physicsServer.getRemoteId();
                    // Matches the pool entry whose id equals the server's remote id, comparing
                    // numerically.
                    WiseOSHelper.DesktopPoolServer target = desktopPoolServers.stream().filter(s -> s.getId() - remoteId == 0).findFirst().orElse(null);
                    if (target != null) {

                    	//物理主机状态数据处理
                        boolean powerOn = target.isOnline();
                      
                        // Mirrors the live state onto the stored server as "on" or "off" before
                        // billing data is written.
                        physicsServer.setPstate(powerOn ? "on" : "off");
                        physicsServer = physicsServerManager.saveOrUpdate(physicsServer);
                        //写入物理主机状态检测点
                        
                        CheckPoint checkPoint = new CheckPoint();
                        // A checkpoint is stored on every successful reading, online or not,
                        // labelled with the current period.
                        checkPoint.setCheckTime(System.currentTimeMillis());
                        checkPoint.setUserResourceId(userPhysicsServer.getId());
                        checkPoint.setUserId(userPhysicsServer.getUserId());
                        checkPoint.setOccupation(powerOn);
                        checkPoint.setResourceType("userPhysicsServer");
                        checkPoint.setBillCycle(curPeriod);
                        checkPoint.setRemark("物理云工作站"+ physicsServer.getHostName() +" 状态监测");
                        checkPoint.setResourceId(userPhysicsServer.getAppServerId());
                        checkPoint.setResourceName(physicsServer.getHostName());
                        checkPoint = checkPointManager.saveOrUpdate(checkPoint);
                        
                        
                    	// Offline: dropping the cache entry means the next online reading starts a
                    	// fresh range at that moment instead of extending the old one. The old
                    	// range is left at level 1 and is closed later by the sweep below.
                    	if(!powerOn){
                    		
                    		if(cacheState.containsKey(userPhysicsServer.getId())){
                    			
                    			State state = cacheState.get(userPhysicsServer.getId());
                    			if(state.getPeriod().compareToIgnoreCase(curPeriod) == 0){
                    				cacheState.remove(userPhysicsServer.getId());
                    			}else{
                    				cacheState.remove(userPhysicsServer.getId());
                    			}
                    		}
                    	}else{
                    		
                    		if(cacheState.containsKey(userPhysicsServer.getId())){
                    			
                    			State state = cacheState.get(userPhysicsServer.getId());
                    			// Still inside the same hour as the cached range, so that range's
                    			// end is simply moved to now.
                    			if(state.getPeriod().compareToIgnoreCase(curPeriod) == 0){
                    				//上一状态点为active同一时刻状态，则只刷新结束时间
                    				
                    				TimeRange timeRange = timeRangeManager.getById(state.getCurrentId());
                    				timeRange.setEndTime(System.currentTimeMillis());
                    				timeRange = timeRangeManager.saveOrUpdate(timeRange);
                    				
                    			}else{
                    				
                    				//上一状态点为active，当前状态点已经移动到下一个计费周期
                    				
                    				TimeRange timeRange = timeRangeManager.getById(state.getCurrentId());
                    				// The hour has changed. The old range is cut at the start of
                    				// the current hour and marked level 2, which means it is no
                    				// longer extended. Example: cached "…14:00:00", now 14:10, so
                    				// the old range ends at 14:00.
                    				timeRange.setEndTime(DateTime.parse(prePeriod,
                                                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis());
                        			timeRange.setLevel(2);
                    				timeRange = timeRangeManager.saveOrUpdate(timeRange);

                                    TimeRange newTimeRange = new TimeRange();
                                    newTimeRange.setLevel(1);
                                    newTimeRange.setRemark("");
                                    newTimeRange.setUserId(userPhysicsServer.getUserId());
                                    newTimeRange.setTimerange(curPeriod);
                                    // The continuation range starts exactly at the hour boundary,
                                    // so the online time has no gap. In the example it spans 14:00
                                    // to now, labelled "…15:00:00".
                                    newTimeRange.setStartTime(DateTime.parse(prePeriod,
                                                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis());
                                    newTimeRange.setEndTime(System.currentTimeMillis());
                                    newTimeRange.setResourceId(userPhysicsServer.getAppServerId());
                                    newTimeRange.setResourceType("userPhysicsServer");
                                    newTimeRange.setResourceName(physicsServer.getHostName());
                                    newTimeRange.setUserResourceId(userPhysicsServer.getId());

                                    newTimeRange = timeRangeManager.saveOrUpdate(newTimeRange);

                                    // The cache now points at the new range, so later readings in
                                    // this hour take the extend branch.
                                    State newState = new State(newTimeRange.getId(), curPeriod);
                    				cacheState.put(userPhysicsServer.getId(), newState);

                            	}
                
                    		}else{
                    			
                    			//无前置点，初始化一个点记录
                    			
                                TimeRange timeRange = new TimeRange();
                                timeRange.setLevel(1);
                                timeRange.setRemark("");
                                timeRange.setUserId(userPhysicsServer.getUserId());
                                timeRange.setTimerange(curPeriod);
                                // No cached range exists, either on the first sight after an
                                // offline reading or in a new connector instance. The range starts
                                // at the moment of this check, not at the hour boundary.
                                timeRange.setStartTime(System.currentTimeMillis());
                                timeRange.setEndTime(System.currentTimeMillis());
                                timeRange.setResourceId(userPhysicsServer.getAppServerId());
                                timeRange.setResourceType("userPhysicsServer");
                                timeRange.setResourceName(physicsServer.getHostName());
                                timeRange.setUserResourceId(userPhysicsServer.getId());
                				timeRange = timeRangeManager.saveOrUpdate(timeRange);
                				
                				State state = new State(timeRange.getId(), curPeriod);
                				// Caches the new range under the current period.
                				cacheState.put(userPhysicsServer.getId(), state);
                    		}

                    	}
                    	
                    	
                    }
                    
                    //将不完整的开始状态点置成level 2
                    List<TimeRange> timeRanges = timeRangeManager.getByFilter("userResourceId#EQUAL#"+userPhysicsServer.getId()
							+"_&_endTime#LESS_THAN#"+DateTime.parse(prePeriod,
	                				DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis()
							+"_&_level#EQUAL#1");
					// Sweep: any level-1 range of this assignment that ended before the current
					// hour began is set to level 2. Example: a range ending at 13:50, swept at
					// 14:05, is closed. This runs whether or not the server was found in the pool.
					for(TimeRange range: timeRanges){
						range.setLevel(2);
						range = timeRangeManager.saveOrUpdate(range);
					}

                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // Always counted down, so connect() is never left waiting on a task that threw an
                // exception.
                latch.countDown();
            }



        }
    }

}
