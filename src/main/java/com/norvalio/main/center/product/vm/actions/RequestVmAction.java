/*
 * Turns a paid cloud order into a virtual machine request and then waits in the background until
 * the machine appears. processOrder reads the order's JSON setting into a Payload and logs into
 * the chosen server with that server's own stored credentials. It stamps the order's status and
 * validity window, submits the Project part of the payload, writes the returned request id back
 * into the setting, saves the order and starts a polling thread. That thread runs vmDeployCheck,
 * which logs in as the ordering user and polls the deploying-VM list every five seconds for up to
 * 24 hours. On the first name match it saves a VirtualMachine, a UserVm and an order-history row,
 * then exits. Payload, Project, Bussdata, PortGroup and DiskSize form the nested JSON shape that
 * Jackson reads and writes.
 */
package com.norvalio.main.center.product.vm.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseHost;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseHostManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Order action for VM requests; the parent ProductAction calls processOrder with the order to
 * handle, and the order it returns is the result.
 */
public class RequestVmAction extends ProductAction {

    private Logger logger = LoggerFactory.getLogger(RequestVmAction.class);


    /**
     * Shape of CloudOrder.getSetting() as JSON. Jackson maps properties through the getters and
     * setters below, so renaming a field or accessor changes the stored JSON keys. requestId is
     * normally absent on input; processOrder fills it after a successful submit and writes the
     * whole payload back into the order.
     */
    public static class Payload {

        /**
         * 订单关联的信息
         */
        private String regionId;
        private String zoneId;
        /**
         * Id of the WiseServer to log into and submit to; vmDeployCheck also uses it to filter the
         * host list.
         */
        private String wiseServerId;

        /**
         * 创建虚拟机的参数
         */
        private Project params;

        /**
         * 执行处理后的信息
         */
        private Long requestId;

        /**
         * Not sent to the server; only copied onto the VirtualMachine record once deployment is
         * detected.
         */
        private String templateId;

        public String getRegionId() {
            return regionId;
        }

        public String getZoneId() {
            return zoneId;
        }

        public String getWiseServerId() {
            return wiseServerId;
        }

        public Project getParams() {
            return params;
        }

        public Long getRequestId() {
            return requestId;
        }

        public String getTemplateId() {
            return templateId;
        }

        public void setRegionId(String regionId) {
            this.regionId = regionId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setWiseServerId(String wiseServerId) {
            this.wiseServerId = wiseServerId;
        }

        public void setParams(Project params) {
            this.params = params;
        }

        public void setRequestId(Long requestId) {
            this.requestId = requestId;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public Payload(String regionId, String zoneId, String wiseServerId, Project params, Long requestId, String templateId) {
            this.regionId = regionId;
            this.zoneId = zoneId;
            this.wiseServerId = wiseServerId;
            this.params = params;
            this.requestId = requestId;
            this.templateId = templateId;
        }

        /**
         * No-argument constructor that Jackson's readValue needs to build the payload before
         * calling the setters.
         */
        public Payload() {
        }
    }

    /**
     * Request body sent as-is: processOrder serializes this object with writeValueAsString and
     * passes the string to submitVmRequest. Its property names are therefore the field names the
     * remote API receives.
     */
    public static class Project {
        private String busid;
        private String busname;
        private String engname;
        private String team;
        private String leader;
        private String contact;
        private String busdesc;
        private String createtime;
        private String approvaltime;

        /**
         * Starts as an empty list, but JSON input may replace it. vmDeployCheck reads element 0 on
         * every poll, so an order without at least one entry makes that thread fail with an
         * IndexOutOfBoundsException.
         */
        private List<Bussdata> bussdata = new ArrayList<>();

        public String getBusid() {
            return busid;
        }

        public String getBusname() {
            return busname;
        }

        public String getEngname() {
            return engname;
        }

        public String getTeam() {
            return team;
        }

        public String getLeader() {
            return leader;
        }

        public String getContact() {
            return contact;
        }

        public String getBusdesc() {
            return busdesc;
        }

        public String getCreatetime() {
            return createtime;
        }

        public String getApprovaltime() {
            return approvaltime;
        }

        public List<Bussdata> getBussdata() {
            return bussdata;
        }

        public void setBusid(String busid) {
            this.busid = busid;
        }

        public void setBusname(String busname) {
            this.busname = busname;
        }

        public void setEngname(String engname) {
            this.engname = engname;
        }

        public void setTeam(String team) {
            this.team = team;
        }

        public void setLeader(String leader) {
            this.leader = leader;
        }

        public void setContact(String contact) {
            this.contact = contact;
        }

        public void setBusdesc(String busdesc) {
            this.busdesc = busdesc;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }

        public void setApprovaltime(String approvaltime) {
            this.approvaltime = approvaltime;
        }

        /**
         * Jackson calls this during deserialization; a JSON null here replaces the default empty
         * list with null.
         */
        public void setBussdata(List<Bussdata> bussdata) {
            this.bussdata = bussdata;
        }

        public Project(String busid, String busname, String engname, String team, String leader, String contact, String busdesc, String createtime, String approvaltime, List<Bussdata> bussdata) {
            this.busid = busid;
            this.busname = busname;
            this.engname = engname;
            this.team = team;
            this.leader = leader;
            this.contact = contact;
            this.busdesc = busdesc;
            this.createtime = createtime;
            this.approvaltime = approvaltime;
            this.bussdata = bussdata;
        }

        public Project() {
        }
    }

    /**
     * One requested machine inside Project. Only the first entry's osname is used to recognize the
     * deployed VM, and the check stops after a single match.
     */
    public static class Bussdata {

        private String regionId;
        private String zoneId;
        private String wiseServerId;

        /**
         * A plain string here, unlike Payload.params, which holds the whole Project object.
         */
        private String params;
        private Integer requestId;
        private Integer hostId;
        private String startTime;
        private String endTime;
        private Integer days;
        private String comment;
        private Integer systemDataCenter;
        private String dataCenterName;

        private Integer template;
        private String templatename;
        private String templateOsType;
        /**
         * Used by vmDeployCheck as a name prefix. A deploying VM counts as this order's machine
         * when its name starts with this value.
         */
        private String osname;
        private String ospassword;
        /**
         * Each element serializes as an object with a single portgroup key, for example
         * [{"portgroup":12}]; disks likewise become [{"disksize":100}].
         */
        private List<PortGroup> networks = new ArrayList<>();
        private List<DiskSize> disks = new ArrayList<>();
        private String storage;
        private Integer modelCpuCore;
        private Integer modelRamSize;

        private String vmowner;

        public String getRegionId() {
            return regionId;
        }

        public String getZoneId() {
            return zoneId;
        }

        public String getWiseServerId() {
            return wiseServerId;
        }

        public String getParams() {
            return params;
        }

        public Integer getRequestId() {
            return requestId;
        }

        public Integer getHostId() {
            return hostId;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public Integer getDays() {
            return days;
        }

        public String getComment() {
            return comment;
        }

        public Integer getSystemDataCenter() {
            return systemDataCenter;
        }

        public String getDataCenterName() {
            return dataCenterName;
        }

        public Integer getTemplate() {
            return template;
        }

        public String getTemplatename() {
            return templatename;
        }

        public String getTemplateOsType() {
            return templateOsType;
        }

        public String getOsname() {
            return osname;
        }

        public String getOspassword() {
            return ospassword;
        }

        public List<PortGroup> getNetworks() {
            return networks;
        }

        public List<DiskSize> getDisks() {
            return disks;
        }

        public String getStorage() {
            return storage;
        }

        public Integer getModelCpuCore() {
            return modelCpuCore;
        }

        public Integer getModelRamSize() {
            return modelRamSize;
        }

        public String getVmowner() {
            return vmowner;
        }

        public void setRegionId(String regionId) {
            this.regionId = regionId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setWiseServerId(String wiseServerId) {
            this.wiseServerId = wiseServerId;
        }

        public void setParams(String params) {
            this.params = params;
        }

        public void setRequestId(Integer requestId) {
            this.requestId = requestId;
        }

        public void setHostId(Integer hostId) {
            this.hostId = hostId;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setDays(Integer days) {
            this.days = days;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setSystemDataCenter(Integer systemDataCenter) {
            this.systemDataCenter = systemDataCenter;
        }

        public void setDataCenterName(String dataCenterName) {
            this.dataCenterName = dataCenterName;
        }

        public void setTemplate(Integer template) {
            this.template = template;
        }

        public void setTemplatename(String templatename) {
            this.templatename = templatename;
        }

        public void setTemplateOsType(String templateOsType) {
            this.templateOsType = templateOsType;
        }

        public void setOsname(String osname) {
            this.osname = osname;
        }

        public void setOspassword(String ospassword) {
            this.ospassword = ospassword;
        }

        public void setNetworks(List<PortGroup> networks) {
            this.networks = networks;
        }

        public void setDisks(List<DiskSize> disks) {
            this.disks = disks;
        }

        public void setStorage(String storage) {
            this.storage = storage;
        }

        public void setModelCpuCore(Integer modelCpuCore) {
            this.modelCpuCore = modelCpuCore;
        }

        public void setModelRamSize(Integer modelRamSize) {
            this.modelRamSize = modelRamSize;
        }

        public void setVmowner(String vmowner) {
            this.vmowner = vmowner;
        }

        /**
         * Full constructor; Jackson itself uses the no-argument constructor and setters instead.
         */
        public Bussdata(String regionId, String zoneId, String wiseServerId, String params, Integer requestId, Integer hostId, String startTime, String endTime, Integer days, String comment, Integer systemDataCenter, String dataCenterName, Integer template, String templatename, String templateOsType, String osname, String ospassword, List<PortGroup> networks, List<DiskSize> disks, String storage, Integer modelCpuCore, Integer modelRamSize, String vmowner) {
            this.regionId = regionId;
            this.zoneId = zoneId;
            this.wiseServerId = wiseServerId;
            this.params = params;
            this.requestId = requestId;
            this.hostId = hostId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.days = days;
            this.comment = comment;
            this.systemDataCenter = systemDataCenter;
            this.dataCenterName = dataCenterName;
            this.template = template;
            this.templatename = templatename;
            this.templateOsType = templateOsType;
            this.osname = osname;
            this.ospassword = ospassword;
            this.networks = networks;
            this.disks = disks;
            this.storage = storage;
            this.modelCpuCore = modelCpuCore;
            this.modelRamSize = modelRamSize;
            this.vmowner = vmowner;
        }

        public Bussdata() {
        }
    }

    /**
     * Wraps one integer so that the networks list serializes as objects rather than bare numbers.
     */
    public static class PortGroup {
        private Integer portgroup;

        public Integer getPortgroup() {
            return portgroup;
        }

        public void setPortgroup(Integer portgroup) {
            this.portgroup = portgroup;
        }

        public PortGroup(Integer portgroup) {
            this.portgroup = portgroup;
        }

        public PortGroup() {
        }
    }

    /**
     * Wraps one integer so that the disks list serializes as objects rather than bare numbers.
     */
    public static class DiskSize {
        private Integer disksize;

        public Integer getDisksize() {
            return disksize;
        }

        public void setDisksize(Integer disksize) {
            this.disksize = disksize;
        }

        public DiskSize(Integer disksize) {
            this.disksize = disksize;
        }

        public DiskSize() {
        }
    }

    /**
     * Submits the request synchronously and leaves deployment tracking to a separate thread, so
     * the returned order only reflects the submit step. No database record of the machine exists
     * yet when this returns.
     */
    @Override
    public CloudOrder processOrder(CloudOrder order) {
        logger.info("对订单 {} 进行虚拟机配置中...", order.getName());

        try {
            // With default settings, a setting string containing a property Payload does not
            // declare makes readValue throw. The catch below then logs the error and returns the
            // order without submitting anything.
            ObjectMapper objectMapper = new ObjectMapper();
            RequestVmAction.Payload payload = objectMapper.readValue(order.getSetting(), RequestVmAction.Payload.class);

            // Collaborators are fetched from the Spring context on every call through
            // SpringContextHelper rather than injected as fields.
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
            CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);

            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

            // The user is loaded here and handed to the polling thread, which logs in with that
            // user's username and platpwd.
            User user = userManager.getById(order.getUserId());

            WiseServer server = wiseServerManager.getById(payload.getWiseServerId());

            // Uses the server record's own username and password. A null result means no login,
            // and the submit step below is skipped.
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());

            // Status and times change only in memory here; they reach storage only through
            // saveOrUpdate inside the success branch.
            DateTime now = DateTime.now();
            order.setStatus("succ_payment");
            order.setStartTime(now.toDate());
            // Package orders end after getPeriod() hours, so a period of 720 set now gives an end
            // exactly 30 days later. Every other ctype gets an end 100 years ahead.
            if (order.getCtype().compareToIgnoreCase("package") == 0) {
                order.setEndTime(now.plusHours(order.getPeriod()).toDate());
            } else {
                order.setEndTime(now.plusYears(100).toDate());
            }
            if (bean != null) {
                // Only payload.params, the Project, is serialized and sent; the region, zone and
                // server ids stay local.
                WiseOSHelper.VmRequestResult result = wiseOSHelper.submitVmRequest(AccessMode.MANAGE, server, bean.getAtoken(), objectMapper.writeValueAsString(payload.params));
                if (result.isSuccess()) {
                    // Takes the request id from the first data element's nested data, so the
                    // response must contain at least one element.
                    payload.setRequestId(result.getData().get(0).getData().getRequestId());
                    // Saves the payload again so the stored setting now carries the request id
                    // that the polling thread later copies onto the machine.
                    order.setSetting(objectMapper.writeValueAsString(payload));
                    order = cloudOrderManager.saveOrUpdate(order);

                    // order is reassigned above, so the anonymous Runnable needs an effectively
                    // final copy to capture.
                    final CloudOrder finalOrder = order;
                    // processOrder does not wait for this thread. server, user, finalOrder and
                    // payload are shared with it as they are at this moment.
                    Thread checkThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            vmDeployCheck(server, user, finalOrder, payload);
                        }
                    });
                    checkThread.start();

                    order = cloudOrderManager.saveOrUpdate(order);
                }
            }
            logger.info("对订单 {} 进行虚拟机配置成功，等待虚拟机部署...", order.getName());
        } catch (Exception e) {
            logger.error("对订单 {} 进行虚拟机配置失败：{}", order.getName(), e.getMessage(), e);
        }
        return order;
    }

    /**
     * Runs on the background thread. It loops until a matching VM shows up or 24 hours pass, then
     * either records the machine or ends without writing anything.
     */
    private void vmDeployCheck(WiseServer server, User user, CloudOrder order, Payload payload) {
        long beginTime = System.currentTimeMillis();
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
        WiseHostManager wiseHostManager = SpringContextHelper.getBean(WiseHostManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        // Logs in with the ordering user's credentials, not the server's, so the deploying list is
        // read through that user's session.
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, user.getUsername(), user.getPlatpwd());

        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);



        Group group = groupManager.getById(user.getGroupId());
        // Group name comparison, ignoring case: users outside the group named "公有云域" count as
        // enterprise, and their UserVm is billed to the group instead of the user.
        boolean enterprise = group.getName().compareToIgnoreCase("公有云域") != 0;


        // If the user login fails, the thread ends at once and no machine, UserVm or history row
        // is created.
        if (bean != null) {
            // 86400 * 1000 = 86,400,000 ms, which is 24 hours and still fits in an int. With a
            // 5-second pause per round, that allows at most about 17,280 polls.
            while (System.currentTimeMillis() - beginTime < 86400 * 1000) {
                logger.info("对订单 {} 进行检测虚拟机部署中，请耐心等待...", order.getName());
                WiseOSHelper.EnvVmListResult result = wiseOSHelper.getDeployingVms(AccessMode.MANAGE, server, bean.getAtoken());
                if (result.isSuccess()) {
                    String vmname = payload.getParams().getBussdata().get(0).getOsname();
                    WiseOSHelper.EnvVm target = null;
                    for (WiseOSHelper.EnvVm vm : result.getData()) {
                        // Prefix match with a first-hit break: osname "web" matches both "web-01"
                        // and "webserver", and whichever comes first in the list is taken.
                        if (vm.getName().startsWith(vmname)) {
                            target = vm;
                            break;
                        }
                    }
                    if (target != null) {
                        VirtualMachine machine = new VirtualMachine();
                        machine.setRemoteId(target.getId());
                        machine.setName(target.getName());
                        machine.setUsername("");
                        machine.setPassword("");
                        machine.setEnvtype(target.getEnvtype());
                        machine.setEndtime(target.getEndTime());
                        machine.setSystem(target.getSystem());
                        machine.setPstate(target.getPstate());
                        machine.setNote("");
                        machine.setIpaddress(target.getIpaddress());
                        machine.setRegionId(server.getRegionId());
                        machine.setZoneId(server.getZoneId());
                        machine.setWiseServerId(server.getId());
                        machine.setTemplateId(payload.getTemplateId());
                        machine.setCreateTime(new Date());
                        machine.setUpdateTime(new Date());
                        // Hosts are looked up with a "field#EQUAL#value" filter string. The host
                        // whose address equals the VM's host IP, ignoring case, supplies hostId;
                        // with no match, hostId is an empty string.
                        List<WiseHost> hosts = wiseHostManager.getByFilter("wiseServerId#EQUAL#" + payload.getWiseServerId());
                        WiseOSHelper.EnvVm finalTarget = target;
                        WiseHost host = hosts.stream().filter(h -> h.getAddress().compareToIgnoreCase(finalTarget.getHostip()) == 0).findFirst().orElse(null);
                        machine.setHostId(host != null ? host.getId() : "");
                        machine.setDstate(target.getDstate());
                        machine.setRequestId(payload.getRequestId());
                        // The saved instance is kept because its generated id becomes the UserVm's
                        // vmId below.
                        machine = virtualMachineManager.saveOrUpdate(machine);



                        UserVm userVm = new UserVm();
                        // New UserVm records get a discount factor of 1 and billing not yet
                        // started.
                        userVm.setDiscount(1d);
                        userVm.setStartBill(false);
                        userVm.setRegionId(server.getRegionId());
                        userVm.setWiseServerId(server.getId());
                        userVm.setZoneId(server.getZoneId());
                        userVm.setVmId(machine.getId());
                        userVm.setUserId(user.getId());
                        // enterprise decides who owns the resource for billing: the user's group
                        // id or the user's own id.
                        userVm.setTargetId(enterprise ? user.getGroupId() : user.getId());
                        userVm.setBillType(order.getCtype());
                        userVm.setActive(true);
                        userVm.setLastOrder(order.getId());
                        userVm.setStatus("用户申请虚拟机");
                        if (order.getCtype().compareToIgnoreCase("package") == 0) {
                            userVm.setExpireTime(order.getEndTime());
                        } else {
                            userVm.setExpireTime(DateTime.now().plusYears(100).toDate());
                        }
                        userVm.setExpireTime(order.getEndTime());
                        userVm.setUpdateTime(new Date());
                        userVm.setCreateTime(new Date());
                        userVm = userVmManager.saveOrUpdate(userVm);




                        // Links the order to the new UserVm. It is the last of the three writes,
                        // so a failure earlier leaves the later records unwritten.
                        UserResourceOrderHistory history = new UserResourceOrderHistory();
                        history.setCloudOrderId(order.getId());
                        history.setUserResourceId(userVm.getId());
                        history.setCreateTime(new Date());
                        userResourceOrderHistoryManager.saveOrUpdate(history);


                        logger.info("对订单 {} 进行检测云工作站{} 部署完成，检测线程退出！", order.getName(), machine.getName());
                        // Returning here ends the thread after the first matched VM, even when
                        // Project lists several Bussdata entries.
                        return;
                    }
                }
                // The pause also follows failed list calls and rounds with no match. An interrupt
                // is only printed, and the loop keeps polling until the 24 hours are up.
                try {
                    Thread.sleep(1000 * 5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
