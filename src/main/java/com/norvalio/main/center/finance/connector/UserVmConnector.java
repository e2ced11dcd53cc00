/*
 * Bills on-demand virtual machines by the hour, in the same way as the physical-server scan, but
 * reads each VM's own detail record. connect() selects billable user-VM assignments and runs one
 * VmStateChecker per assignment on a pool of up to 20 threads, waiting on a shared latch. Each
 * checker logs in as the owning user and reads the VM's power state. It stores that state and a
 * CheckPoint, then extends, rolls over or starts TimeRange rows, and keeps the open range per
 * assignment in the connector-wide cacheState map.
 */
package com.norvalio.main.center.finance.connector;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.billing.monitor.Connector;
import com.norvalio.main.api.model.billing.monitor.TimeRange;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.billing.monitor.TimeRangeManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserVmManager;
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

public class UserVmConnector extends Connector {

    private Logger logger = LoggerFactory.getLogger(UserVmConnector.class);
    /**
     * Maps a user-VM id to the open TimeRange and its period label. Shared by all checker threads
     * and kept across passes for the life of this connector.
     */
    private Map<String,State> cacheState = new ConcurrentHashMap<String,State>();

    @Getter
	@Setter
	@AllArgsConstructor
	@NoArgsConstructor
	public static class State{
		private String currentId;
		private String period;

	}
 
    @Override
    public void connect() {

        try {
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            // Same criteria as the physical-server scan, minus the master condition.
            List<UserVm> userVms = userVmManager.getByFilter("billType#EQUAL#demand_&_active#EQUAL#true_&_startBill#EQUAL#true");

            if (userVms.size() == 0)
            	return;
            
            logger.info("检测虚拟机开机状态计费扫描中...");

            List<UserVm> runUserVms = new ArrayList<>();
            for (UserVm userVm : userVms) {
                // Skips assignments with no user id, since the checker logs in as that user.
                if (userVm.getUserId() == null || userVm.getUserId().isEmpty() || !userVm.getStartBill()) {
                    continue;
                }else{
                    runUserVms.add(userVm);
                }
            }

            CountDownLatch latch = new CountDownLatch(runUserVms.size());

            // Pool size is the task count capped at 20, e.g. 8 VMs give 8 threads.
            ExecutorService executorService = Executors.newFixedThreadPool(runUserVms.size() > 20 ? 20 : runUserVms.size());
            for (UserVm userVm : runUserVms) {

                VmStateChecker vmChecker = new VmStateChecker(userVm, latch,cacheState);
                executorService.submit(vmChecker);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Waits up to one minute per VM, then continues even if some checkers are still
            // running.
            latch.await(runUserVms.size(), TimeUnit.MINUTES);
            executorService.shutdown();
            logger.info("检测虚拟机开机状态计费扫描结束...");

        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }



    }

    /**
     * Per-VM worker. Its field values come from the all-args constructor, and it must count down
     * the latch exactly once.
     */
    @Getter
    @Setter
    @AllArgsConstructor
	@NoArgsConstructor
    public static class VmStateChecker implements Runnable {

        public static Logger logger = LoggerFactory.getLogger(VmStateChecker.class);

        private UserVm userVm;
        private CountDownLatch latch;
        private Map<String,State> cacheState;

        @Override
        public void run() {

            VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
            TimeRangeManager timeRangeManager = SpringContextHelper.getBean(TimeRangeManager.class);
            
            CheckPointManager checkPointManager = SpringContextHelper.getBean(CheckPointManager.class);

            try {

				// Each required record is loaded by id; a missing one raises an exception, which
				// is caught below.
				User user = userManager.getById(userVm.getUserId());
                VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
                WiseServer wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());

                // Unlike the physical-server scan, this logs in with the owning user's name and
                // platform password, not the server's admin account.
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,
                        wiseServer,
                        user.getUsername(),
                        user.getPlatpwd());
                // If login fails, nothing is recorded for this VM in this pass.
                if (bean != null) {
                	
                	WiseOSHelper.VmDetailResult result = wiseOSHelper.getVmDetail(AccessMode.MANAGE, 
                															wiseServer, 
                															bean.getAtoken(), 
                															virtualMachine.getRemoteId());


                    // Start of the current hour, e.g. 09:20 gives "…09:00:00"; the current period
                    // label is one hour later, "…10:00:00".
                    String prePeriod =  DateUtil.formatDate(DateTime.parse(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH") + ":00:00",
                            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).toDate(), "yyyy-MM-dd HH:mm:ss");
                    String curPeriod = DateUtil.formatDate(DateTime.parse(prePeriod,
                            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).plusHours(1).toDate(), "yyyy-MM-dd HH:mm:ss");

                    // Only a successful detail reply updates state and billing rows. The sweep
                    // below still runs either way.
                    if (result.isSuccess()) {
                    	
                    	//虚拟机状态数据处理
                        boolean powerOn = result.getData().getPstate().compareToIgnoreCase("active") == 0 ||
                                result.getData().getPstate().compareToIgnoreCase("on") == 0;
                       
                        // Stores the raw state string, while the boolean above treats "active" or
                        // "on" (any case) as powered on.
                        virtualMachine.setPstate(result.getData().getPstate());
                        virtualMachine = virtualMachineManager.saveOrUpdate(virtualMachine);
                        //写入虚拟机状态检测点
                        
                        CheckPoint checkPoint = new CheckPoint();
                        // A checkpoint is written for every successful reading, on or off.
                        checkPoint.setCheckTime(System.currentTimeMillis());
                        checkPoint.setUserResourceId(userVm.getId());
                        checkPoint.setUserId(userVm.getUserId());
                        checkPoint.setOccupation(powerOn);
                        checkPoint.setResourceType("userVm");
                        checkPoint.setBillCycle(curPeriod);
                        checkPoint.setRemark("云工作站"+ virtualMachine.getName() +" 状态监测");
                        checkPoint.setResourceId(userVm.getVmId());
                        checkPoint.setResourceName(virtualMachine.getName());
                        checkPoint = checkPointManager.saveOrUpdate(checkPoint);
                        
                        
                    	// Powered off: the cache entry is dropped, so the range stops being
                    	// extended and is later closed by the sweep.
                    	if(!powerOn){
                    		
                    		if(cacheState.containsKey(userVm.getId())){
                    			
                    			State state = cacheState.get(userVm.getId());
                    			if(state.getPeriod().compareToIgnoreCase(curPeriod) == 0){
                    				cacheState.remove(userVm.getId());
                    			}else{
                    				cacheState.remove(userVm.getId());
                    			}
                    		}
                    	}else{
                    		
                    		if(cacheState.containsKey(userVm.getId())){
                    			
                    			State state = cacheState.get(userVm.getId());
                    			// The cached range belongs to this hour, so only its end time
                    			// moves forward to now.
                    			if(state.getPeriod().compareToIgnoreCase(curPeriod) == 0){
                    				//上一状态点为active同一时刻状态，则只刷新结束时间
                    				
                    				TimeRange timeRange = timeRangeManager.getById(state.getCurrentId());
                    				timeRange.setEndTime(System.currentTimeMillis());
                    				timeRange = timeRangeManager.saveOrUpdate(timeRange);
                    				
                    			}else{
                    				
                    				//上一状态点为active，当前状态点已经移动到下一个计费周期
                    				
                    				TimeRange timeRange = timeRangeManager.getById(state.getCurrentId());
                    				// New hour: the previous range ends at this hour's start and
                    				// becomes level 2. Example: cached "…09:00:00", checked at
                    				// 09:05 under period "…10:00:00", so the old range ends at
                    				// 09:00.
                    				timeRange.setEndTime(DateTime.parse(prePeriod,
                                                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis());
                        			timeRange.setLevel(2);
                    				timeRange = timeRangeManager.saveOrUpdate(timeRange);

                                    TimeRange newTimeRange = new TimeRange();
                                    newTimeRange.setLevel(1);
                                    newTimeRange.setRemark("");
                                    newTimeRange.setUserId(userVm.getUserId());
                                    newTimeRange.setTimerange(curPeriod);
                                    // The new range starts at the same boundary, so continuous
                                    // uptime is split at the hour with nothing lost.
                                    newTimeRange.setStartTime(DateTime.parse(prePeriod,
                                                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis());
                                    newTimeRange.setEndTime(System.currentTimeMillis());
                                    newTimeRange.setResourceId(userVm.getVmId());
                                    newTimeRange.setResourceType("userVm");
                                    newTimeRange.setResourceName(virtualMachine.getName());
                                    newTimeRange.setUserResourceId(userVm.getId());

                                    newTimeRange = timeRangeManager.saveOrUpdate(newTimeRange);

                                    // Replaces the cache entry, so later checks this hour extend
                                    // the new range.
                                    State newState = new State(newTimeRange.getId(), curPeriod);
                    				cacheState.put(userVm.getId(), newState);

                            	}
                
                    		}else{
                    			
                    			//无前置点，初始化一个点记录
                    			
                                TimeRange timeRange = new TimeRange();
                                timeRange.setLevel(1);
                                timeRange.setRemark("");
                                timeRange.setUserId(userVm.getUserId());
                                timeRange.setTimerange(curPeriod);
                                // First online reading with no cache entry: the range starts now,
                                // with zero length until the next check extends it.
                                timeRange.setStartTime(System.currentTimeMillis());
                                timeRange.setEndTime(System.currentTimeMillis());
                                timeRange.setResourceId(userVm.getVmId());
                                timeRange.setResourceType("userVm");
                                timeRange.setResourceName(virtualMachine.getName());
                                timeRange.setUserResourceId(userVm.getId());
                				timeRange = timeRangeManager.saveOrUpdate(timeRange);
                				
                				State state = new State(timeRange.getId(), curPeriod);
                				cacheState.put(userVm.getId(), state);
                    		}

                    	}
                    	
                    	
                    }
                    
                    //将不完整的开始状态点置成level 2
                    List<TimeRange> timeRanges = timeRangeManager.getByFilter("userResourceId#EQUAL#"+userVm.getId() +
							"_&_endTime#LESS_THAN#"+DateTime.parse(prePeriod,
	                				DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis() +
							"_&_level#EQUAL#1");
					// Closes every level-1 range of this VM whose end is earlier than the current
					// hour's start, e.g. one ending at 08:40 swept at 09:05.
					for(TimeRange range: timeRanges){
						range.setLevel(2);
						range = timeRangeManager.saveOrUpdate(range);
					}
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the latch whatever happened above, so connect() waits only for real
                // work.
                latch.countDown();
            }



        }
    }

}
