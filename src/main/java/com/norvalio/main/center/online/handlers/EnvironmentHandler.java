/*
 * Reconciles the local records of one online WiseOS environment with a JSON snapshot that the
 * environment reports. run parses the message and finds the single OnlineServer with the reported
 * uuid. It makes sure the customer group, its root org and the WiseServer row exist, then runs the
 * cluster/host/VM, app server, VM template, desktop pool and account syncs in that order against
 * the same WiseServer. Each sync loads the local rows scoped to that server, matches incoming
 * items by remote id, updates or inserts them, and deletes unmatched rows together with their user
 * links.
 */
package com.norvalio.main.center.online.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.api.model.console.WiseCluster;
import com.norvalio.main.api.model.console.WiseHost;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.online.OnlineOrder;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.model.online.OnlineVm;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.center.online.OnlineMessage;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.billing.price.RdAppPriceManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.RdAppModelManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.console.VmTemplateManager;
import com.norvalio.main.module.console.WiseClusterManager;
import com.norvalio.main.module.console.WiseHostManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.online.OnlineOrderManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.online.OnlineVmManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.OrgUtil;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;

/**
 * Implements Runnable, so all work happens when run is invoked and none at construction. An
 * instance holds only the raw message and session. Every manager is fetched from the Spring
 * context inside the methods instead of being injected into fields.
 */
public class EnvironmentHandler implements Runnable {

    private Logger logger = LoggerFactory.getLogger(EnvironmentHandler.class);

    /**
     * Each handler has its own mapper, and only run uses it, once, to turn message into an
     * EnvironmentMsg.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Raw JSON text that must deserialize into OnlineMessage.EnvironmentMsg. If parsing fails, run
     * ends in its catch block before anything is read or written.
     */
    private String message;

    private WebSocketSession session;

    /**
     * Only stores the two values and does no parsing or lookup, so a malformed message is first
     * noticed when run executes.
     */
    public EnvironmentHandler(String message, WebSocketSession session) {
        this.message = message;
        this.session = session;
    }

    /**
     * Drives one full sync pass: resolve the server, create or reuse the group and WiseServer, run
     * the five syncs, then mark success. The server is only marked done when every step returned
     * normally.
     */
    @Override
    public void run() {
        // Any exception from any step ends the pass here. This includes get(0) on an empty query
        // result, a null list in the message, or a missing bean. Rows saved by earlier steps are
        // not undone by this method.
        try {
            // Managers are looked up per call because the class carries no injected state. The
            // remaining managers are fetched inside each sync method in the same way.
            WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
            OnlineServerManager onlineServerManager = SpringContextHelper.getBean(OnlineServerManager.class);
            OnlineOrderManager onlineOrderManager = SpringContextHelper.getBean(OnlineOrderManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            BusinessManager businessManager = SpringContextHelper.getBean(BusinessManager.class);
            GroupBusManager groupBusManager = SpringContextHelper.getBean(GroupBusManager.class);
            OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);

            // The parsed message supplies the uuid used for matching, the WiseServer credentials,
            // and every list handed to the sync methods.
            OnlineMessage.EnvironmentMsg environmentMsg = objectMapper.readValue(message, OnlineMessage.EnvironmentMsg.class);

            // 判断是不是应该关联的环境
            List<OnlineServer> onlineServers = onlineServerManager.getByFilter("serverUuid#EQUAL#" + environmentMsg.getUuid());

            // Only an exact single match proceeds. With zero or with two or more OnlineServer rows
            // for the uuid, run does nothing and logs nothing.
            if (onlineServers.size() == 1) {
                OnlineServer onlineServer = onlineServers.get(0);

                // 根据在线订单来创建环境
                OnlineOrder onlineOrder = onlineOrderManager.getById(onlineServer.getOrderId());

                // Holds either the group created below for a first-time order or the group already
                // recorded on the order. Its name and id feed the WiseServer fields.
                Group group = null;

                // A null or empty group id marks an order that has never been set up. This branch
                // creates the group, links it to a business, creates the root org, and then writes
                // the group id back so later messages for the same order reuse that group.
                if (onlineOrder.getGroupId() == null || onlineOrder.getGroupId().isEmpty()) {
                    group = new Group();
                    group.setName(onlineOrder.getCompany());
                    group.setCreateTime(new Date());
                    group.setDescri(onlineOrder.getCompany() + " 企业账户");
                    group.setRsystem(false);
                    group.setAddomain("cloud.com");
                    group.setPropCloud(true);
                    group.setPrivateLine(false);
                    group.setPreferArrearage(false);

                    // The returned instance is kept because its generated id is needed for the
                    // GroupBus link, the root Org and the order's groupId.
                    group = groupManager.saveOrUpdate(group);

                    // Takes the first business with this exact name. If none exists, get(0) throws
                    // and run stops after the group has already been saved.
                    List<Business> businesses = businessManager.getByFilter("name#EQUAL#公有云业务");
                    GroupBus groupBus = new GroupBus();
                    groupBus.setGroupId(group.getId());
                    groupBus.setBusId(businesses.get(0).getId());

                    groupBus = groupBusManager.saveOrUpdate(groupBus);

                    // This root org matters to createMergeUser, which finds it again by exactly
                    // this name plus the group id and places every synced user in it. Changing the
                    // name here without changing that query makes user creation fail.
                    Org org = new Org();
                    org.setCreateTime(new Date());
                    org.setGroupId(group.getId());
                    org.setManager("");
                    org.setName("根部门");
                    // The org path is generated with no parent, matching the null parent set just
                    // below.
                    org.setOrgPath(OrgUtil.generateOrgPath(null));
                    org.setParent(null);
                    org.setRsystem(true);
                    org.setUpdateTime(new Date());

                    org = orgManager.saveOrUpdate(org);

                    // Persisting the group id on the order is what sends the next message for this
                    // order into the else branch instead of creating a second group.
                    onlineOrder.setGroupId(group.getId());
                    onlineOrder = onlineOrderManager.saveOrUpdate(onlineOrder);
                } else {
                    // Existing orders reuse their group. The loaded group's name is used for the
                    // WiseServer name and enterprise in both branches below.
                    group = groupManager.getById(onlineOrder.getGroupId());
                }

                // A null or empty wiseServerId means no WiseServer has been made for this
                // OnlineServer yet. Otherwise the stored one is refreshed with the values from the
                // message.
                WiseServer wiseServer = null;
                if (onlineServer.getWiseServerId() == null || onlineServer.getWiseServerId() == ""
                        || onlineServer.getWiseServerId().isEmpty()) {
                    // Address, management and intranet all receive the same intranet value from
                    // the message. Region, zone and domain come from the order, the server is
                    // flagged private and available, and its heartbeat is set to the current time.
                    wiseServer = new WiseServer();
                    wiseServer.setName("在线服务" + "_" + group.getName());
                    wiseServer.setAddomain(onlineOrder.getCompanyDomain());
                    wiseServer.setRegionId(onlineOrder.getRegionId());
                    wiseServer.setZoneId(onlineOrder.getZoneId());
                    wiseServer.setIsDefault(false);
                    wiseServer.setAddress(environmentMsg.getWiseServer().getIntranet());
                    wiseServer.setManagement(environmentMsg.getWiseServer().getIntranet());
                    wiseServer.setIntranet(environmentMsg.getWiseServer().getIntranet());
                    wiseServer.setGateway("");
                    wiseServer.setDomain("");
                    wiseServer.setHeartbeat(System.currentTimeMillis());
                    wiseServer.setAvaliable(true);
                    wiseServer.setUsername(environmentMsg.getWiseServer().getUsername());
                    wiseServer.setPassword(environmentMsg.getWiseServer().getPassword());
                    wiseServer.setEnterprise(group.getName());
                    wiseServer.setGroupId(group.getId());
                    wiseServer.setMessage("初始添加");
                    wiseServer.setIsPrivate(true);
                    wiseServer.setCreateTime(new Date());
                    wiseServer.setSyncTime(new Date());
                    wiseServer.setWiseDiskServerUrl("");
                    wiseServer.setWiseDiskTrackServerHost("");
                    wiseServer.setWiseDiskTrackServerHostMap("");
                    wiseServer.setWiseDiskTrackServerPortMap("");
                    // The saved instance is kept because its id is written into the OnlineServer
                    // and used as the scope for every sync query.
                    wiseServer = wiseServerManager.saveOrUpdate(wiseServer);

                    // Linking the OnlineServer to the new WiseServer makes later messages take the
                    // refresh branch instead of creating another WiseServer.
                    onlineServer.setWiseServerId(wiseServer.getId());
                    onlineServer = onlineServerManager.saveOrUpdate(onlineServer);
                } else {
                    // The refresh rewrites only the name, addresses, credentials, heartbeat,
                    // availability, enterprise, message and sync time. Region, zone, domain, group
                    // and the private flag keep their stored values, so every sync query keeps
                    // using the region and zone chosen when the server was first created.
                    wiseServer = wiseServerManager.getById(onlineServer.getWiseServerId());
                    wiseServer.setName("在线服务" + "_" + group.getName());
                    wiseServer.setAddress(environmentMsg.getWiseServer().getIntranet());
                    wiseServer.setManagement(environmentMsg.getWiseServer().getIntranet());
                    wiseServer.setIntranet(environmentMsg.getWiseServer().getIntranet());
                    wiseServer.setHeartbeat(System.currentTimeMillis());
                    wiseServer.setAvaliable(true);
                    wiseServer.setUsername(environmentMsg.getWiseServer().getUsername());
                    wiseServer.setPassword(environmentMsg.getWiseServer().getPassword());
                    wiseServer.setEnterprise(group.getName());
                    wiseServer.setMessage("同步更新");
                    wiseServer.setSyncTime(new Date());
                    wiseServer = wiseServerManager.saveOrUpdate(wiseServer);
                }

                // 进行数据同步
                syncWiseServerHost(onlineOrder, wiseServer, environmentMsg.getClusters());
                // The order matters. The account sync must run last because syncUserVms,
                // syncUserApps and syncUserDesktops find VMs, apps and physics servers by remote
                // id among rows for this server that the earlier syncs have just written or
                // deleted.
                syncWiseServerAppServer(onlineOrder, wiseServer, environmentMsg.getAppServers());
                syncVmTemplate(onlineOrder, wiseServer, environmentMsg.getVmTemplates());
                syncWiseServerPool(onlineOrder, wiseServer, environmentMsg.getDesktopPools());
                syncWiseServerAccount(onlineOrder, wiseServer, environmentMsg.getUserIns(), environmentMsg);

                // This save is reached only when every sync returned normally, so the success
                // message and sync time always describe a complete pass.
                wiseServer.setSyncTime(new Date());
                wiseServer.setMessage("同步成功！");
                wiseServer = wiseServerManager.saveOrUpdate(wiseServer);

                // The deploying flag is cleared only after full success. On any exception it keeps
                // whatever value it had before the pass.
                onlineServer.setDeploying(false);
                onlineServer = onlineServerManager.saveOrUpdate(onlineServer);
            }
        } catch (Exception e) {
            // Failures are only printed to standard error. Nothing is logged through the logger
            // and nothing is sent back over the session.
            e.printStackTrace();
        }
    }

    /**
     * 同步环境中的物理主机及云工作站
     *
     * @param onlineOrder
     * @param server
     * @param envClusters
     */
    private void syncWiseServerHost(OnlineOrder onlineOrder, WiseServer server, List<OnlineMessage.EnvCluster> envClusters) {
        // Reconciles three levels (cluster, host, VM) and builds vmname2id along the way. After
        // the loop it deletes VMs left without a remote id or host id, settles this order's
        // OnlineVm rows, and finally removes stale clusters with everything under them. Each level
        // keeps a map of the unmatched local ids, and whatever is still in a map after its loop is
        // deleted.
        logger.info("WiseOS 环境 {} 同步 物理主机 + 云工作站中....", server.getName());

        WiseClusterManager wiseClusterManager = SpringContextHelper.getBean(WiseClusterManager.class);
        WiseHostManager wiseHostManager = SpringContextHelper.getBean(WiseHostManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        OnlineVmManager onlineVmManager = SpringContextHelper.getBean(OnlineVmManager.class);

        // Only clusters stored with this server's region, zone and id are candidates. A cluster
        // stored under another region or zone is neither matched nor deleted here.
        List<WiseCluster> oldWiseClusters = wiseClusterManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#" + server.getId());

        // Remote ids are joined with ";" and wrapped in ";" so that a lookup for ";id;" matches
        // whole ids only. For example, [12, 3] gives ";12;3;", so incoming id 2 searches for ";2;"
        // and is not mistaken for part of 12.
        String oldWiseClusterIds = ";" + StringUtil.join(oldWiseClusters.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

        // Maps local id to remote id. Clusters matched below are taken out, and the leftovers are
        // deleted at the end of the method. Collectors.toMap throws NullPointerException if any
        // stored remote id is null.
        Map<String, Long> removeWiseClusterMap = oldWiseClusters.stream().collect(Collectors.toMap(IdColumn::getId, as -> as.getRemoteId()));

        // Shared across all clusters and keyed by the shortened VM name. When two VMs reduce to
        // the same key, the one processed later wins. The map is used only to link OnlineVm rows
        // near the end of the method.
        Map<String, String> vmname2id = new HashMap<>();

        for (OnlineMessage.EnvCluster env : envClusters) {
            // Maps host address to local host id within one cluster only. Each host is saved and
            // put here before its VMs are handled, so a VM whose hostip names a host of this
            // cluster gets that host's id. Any other hostip gives null and the VM is deleted by
            // the cleanup after the loop.
            Map<String, String> ip2id = new HashMap<>();
            WiseCluster target = null;

            if (oldWiseClusterIds.indexOf(";" + env.getId() + ";") > -1) {
                // Subtracting the remote ids unboxes them and compares them as numbers, not as
                // Long references. The first match is taken, and the indexOf check above ensures
                // that one exists.
                target = oldWiseClusters.stream().filter(as -> as.getRemoteId() - env.getId() == 0).collect(Collectors.toList()).get(0);

                target.setDescription(env.getNote());
                target.setName(env.getName());
                target.setType(env.getType());
                target.setRemoteId(env.getId());
                target = wiseClusterManager.saveOrUpdate(target);

                // Taking the cluster out of the removal map marks it as kept, so the cascade at
                // the end of the method leaves it alone.
                removeWiseClusterMap.remove(target.getId());

                // Hosts are looked up by local cluster id. A host that moves to another cluster on
                // the remote side is therefore inserted as new under its new cluster and deleted,
                // with its VMs, from the old one.
                List<WiseHost> oldWiseHosts = wiseHostManager.getByFilter("clusterId#EQUAL#" + target.getId());
                String oldWiseHostIds = ";" + StringUtil.join(oldWiseHosts.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";
                Map<String, Long> removeWiseHostMap = oldWiseHosts.stream().collect(Collectors.toMap(IdColumn::getId, as -> as.getRemoteId()));

                for (OnlineMessage.EnvHost host : env.getEnvHosts()) {
                    OnlineMessage.EnvHostInfo info = host.getHostInfo();

                    if (oldWiseHostIds.indexOf(";" + host.getId() + ";") > -1) {
                        WiseHost wiseHost = oldWiseHosts.stream().filter(as -> as.getRemoteId() - host.getId() == 0).collect(Collectors.toList()).get(0);

                        wiseHost.setAddress(host.getAddress());
                        // A host is available only when its status equals "active" ignoring case.
                        // A null status throws and ends the pass.
                        wiseHost.setAvaliable(host.getStatus().compareToIgnoreCase("active") == 0);
                        wiseHost.setRemoteId(host.getId());
                        wiseHost.setName(host.getName());
                        // Username, password and GPU are blanked on every sync. Hardware fields
                        // are overwritten from the host info, and a null host info would throw.
                        wiseHost.setUsername("");
                        wiseHost.setPassword("");
                        wiseHost.setBios(info.getBios());
                        wiseHost.setCpucore(info.getCpucore());
                        wiseHost.setCpughz(info.getCpughz());
                        wiseHost.setCpumodel(info.getCpumodel());
                        wiseHost.setRam(info.getRam());
                        wiseHost.setVendor(info.getVendor());
                        wiseHost.setGpu("");
                        wiseHost.setRemarks(host.getNote());
                        wiseHost.setZoneId(server.getZoneId());
                        wiseHost.setRegionId(server.getRegionId());
                        wiseHost.setWiseServerId(server.getId());
                        wiseHost.setClusterId(target.getId());
                        wiseHost.setUpdateTime(new Date());
                        // Keeps the original creation time on updates and fills it in only for
                        // rows that never had one.
                        if (wiseHost.getCreateTime() == null) {
                            wiseHost.setCreateTime(new Date());
                        }

                        wiseHost = wiseHostManager.saveOrUpdate(wiseHost);
                        // The updated host is registered before its VMs are processed, so their
                        // hostip lookups can resolve to this host.
                        ip2id.put(wiseHost.getAddress(), wiseHost.getId());

                        removeWiseHostMap.remove(wiseHost.getId());

                        logger.debug("WiseOS 环境 {} 更新 物理主机 {}", server.getName(), wiseHost.getName());

                        // VMs are scoped to this server and this host. A VM that moved to another
                        // host remotely is inserted as a new row there and deleted from here,
                        // together with its user links.
                        List<VirtualMachine> oldVirtualMachine = virtualMachineManager.getByFilter("wiseServerId#EQUAL#" + server.getId()
                                + "_&_hostId#EQUAL#" + wiseHost.getId());

                        String oldVirtualMachineIds = ";" + StringUtil.join(oldVirtualMachine.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

                        Map<String, Long> removeWiseVmMap = oldVirtualMachine.stream().collect(Collectors.toMap(IdColumn::getId, as -> as.getRemoteId()));

                        // Each reported VM is updated in place if its remote id is already stored
                        // under this host. Otherwise it is inserted. In both cases its shortened
                        // name is recorded in vmname2id.
                        for (OnlineMessage.EnvVm vm : host.getVms()) {
                            if (oldVirtualMachineIds.indexOf(";" + vm.getId() + ";") > -1) {
                                VirtualMachine machine = oldVirtualMachine.stream().filter(as -> as.getRemoteId() - vm.getId() == 0).collect(Collectors.toList()).get(0);

                                machine.setRemoteId(vm.getId());
                                machine.setName(vm.getName());
                                machine.setUsername(vm.getUsername());
                                machine.setPassword("");
                                machine.setEnvtype(env.getType());
                                machine.setEndtime(vm.getEndTime());
                                machine.setSystem(vm.getSystem());
                                machine.setPstate(vm.getPstate());
                                machine.setDstate(vm.getDstate());
                                machine.setNote(vm.getComment());
                                machine.setIpaddress("");
                                machine.setMgmtIpAddress(vm.getMgmtIpAddress());
                                machine.setUuid(vm.getUuid());
                                machine.setRegionId(server.getRegionId());
                                machine.setZoneId(server.getZoneId());
                                machine.setWiseServerId(server.getId());
                                // The host id comes from the VM's own hostip through ip2id, not
                                // from the host being iterated. A hostip that is not in this
                                // cluster leaves hostId null.
                                machine.setHostId(ip2id.getOrDefault(vm.getHostip(), null));
                                machine.setUpdateTime(new Date());

                                machine = virtualMachineManager.saveOrUpdate(machine);

                                removeWiseVmMap.remove(machine.getId());

                                // The key keeps the first two dash-separated segments. For
                                // example, "desk-01-a7" gives "desk-01", while a name without a
                                // dash, such as "desk", is used unchanged. This key must match
                                // OnlineVm.vmname for the link made later.
                                if (machine.getName().split("-").length > 1) {
                                    String vmname = machine.getName().split("-")[0] + "-" + machine.getName().split("-")[1];

                                    vmname2id.put(vmname, machine.getId());
                                } else {
                                    vmname2id.put(machine.getName(), machine.getId());
                                }

                                logger.debug("WiseOS 环境 {} 更新 云工作站{}", server.getName(), machine.getName());
                            } else {
                                // The insert path sets the same fields as the update path, plus a
                                // creation time. Its id comes back from saveOrUpdate, and that id
                                // is what goes into vmname2id.
                                VirtualMachine machine = new VirtualMachine();

                                machine.setRemoteId(vm.getId());
                                machine.setName(vm.getName());
                                machine.setUsername(vm.getUsername());
                                machine.setPassword("");
                                machine.setEnvtype(env.getType());
                                machine.setEndtime(vm.getEndTime());
                                machine.setSystem(vm.getSystem());
                                machine.setPstate(vm.getPstate());
                                machine.setDstate(vm.getDstate());
                                machine.setNote(vm.getComment());
                                machine.setIpaddress("");
                                machine.setMgmtIpAddress(vm.getMgmtIpAddress());
                                machine.setUuid(vm.getUuid());
                                machine.setRegionId(server.getRegionId());
                                machine.setZoneId(server.getZoneId());
                                machine.setWiseServerId(server.getId());
                                machine.setHostId(ip2id.getOrDefault(vm.getHostip(), null));
                                machine.setCreateTime(new Date());
                                machine.setUpdateTime(new Date());

                                machine = virtualMachineManager.saveOrUpdate(machine);

                                if (machine.getName().split("-").length > 1) {
                                    String vmname = machine.getName().split("-")[0] + "-" + machine.getName().split("-")[1];

                                    vmname2id.put(vmname, machine.getId());
                                } else {
                                    vmname2id.put(machine.getName(), machine.getId());
                                }

                                logger.debug("WiseOS 环境 {} 新加 云工作站{}", server.getName(), machine.getName());
                            }
                        }

                        // VMs that were stored for this host but not reported are removed, their
                        // UserVm links first and then the VM row. Any OnlineVm rows that reference
                        // them are settled later by state, not here.
                        for (String key : removeWiseVmMap.keySet()) {
                            List<UserVm> userVms = userVmManager.getByFilter("vmId#EQUAL#" + key);
                            userVmManager.deleteAll(userVms);
                            logger.warn("WiseOS 环境 {} 同步删除：云工作站{}", server.getName(), key);

                            virtualMachineManager.delete(key);

                            logger.debug("WiseOS 环境 {} 删除 云工作站{}", server.getName(), key);
                        }
                    } else {
                        // A host that is new locally has no stored VMs, so every reported VM under
                        // it is inserted without any lookup.
                        WiseHost wiseHost = new WiseHost();

                        wiseHost.setAddress(host.getAddress());
                        wiseHost.setAvaliable(host.getStatus().compareToIgnoreCase("active") == 0);
                        wiseHost.setRemoteId(host.getId());
                        wiseHost.setName(host.getName());
                        wiseHost.setUsername("");
                        wiseHost.setPassword("");
                        wiseHost.setBios(info.getBios());
                        wiseHost.setCpucore(info.getCpucore());
                        wiseHost.setCpughz(info.getCpughz());
                        wiseHost.setCpumodel(info.getCpumodel());
                        wiseHost.setRam(info.getRam());
                        wiseHost.setVendor(info.getVendor());
                        wiseHost.setGpu("");
                        wiseHost.setRemarks(host.getNote());
                        wiseHost.setZoneId(server.getZoneId());
                        wiseHost.setRegionId(server.getRegionId());
                        wiseHost.setWiseServerId(server.getId());
                        wiseHost.setClusterId(target.getId());
                        wiseHost.setUpdateTime(new Date());
                        wiseHost.setCreateTime(new Date());

                        wiseHost = wiseHostManager.saveOrUpdate(wiseHost);
                        ip2id.put(wiseHost.getAddress(), wiseHost.getId());

                        logger.debug("WiseOS 环境 {} 新加 物理主机 {}", server.getName(), wiseHost.getName());

                        for (OnlineMessage.EnvVm vm : host.getVms()) {
                            VirtualMachine machine = new VirtualMachine();

                            machine.setRemoteId(vm.getId());
                            machine.setName(vm.getName());
                            machine.setUsername(vm.getUsername());
                            machine.setPassword("");
                            machine.setEnvtype(env.getType());
                            machine.setEndtime(vm.getEndTime());
                            machine.setSystem(vm.getSystem());
                            machine.setPstate(vm.getPstate());
                            machine.setDstate(vm.getDstate());
                            machine.setNote(vm.getComment());
                            machine.setIpaddress("");
                            machine.setMgmtIpAddress(vm.getMgmtIpAddress());
                            machine.setUuid(vm.getUuid());
                            machine.setRegionId(server.getRegionId());
                            machine.setZoneId(server.getZoneId());
                            machine.setWiseServerId(server.getId());
                            machine.setHostId(ip2id.getOrDefault(vm.getHostip(), null));
                            machine.setCreateTime(new Date());
                            machine.setUpdateTime(new Date());

                            machine = virtualMachineManager.saveOrUpdate(machine);

                            if (machine.getName().split("-").length > 1) {
                                String vmname = machine.getName().split("-")[0] + "-" + machine.getName().split("-")[1];

                                vmname2id.put(vmname, machine.getId());
                            } else {
                                vmname2id.put(machine.getName(), machine.getId());
                            }

                            logger.debug("WiseOS 环境 {} 新加 云工作站{}", server.getName(), machine.getName());
                        }
                    }
                }

                // Hosts that were not reported are removed. For each VM under the host, its UserVm
                // links go first, then the VMs, then the host row.
                for (String key : removeWiseHostMap.keySet()) {
                    List<VirtualMachine> vms = virtualMachineManager.getByFilter("hostId#EQUAL#" + key);
                    for (VirtualMachine vm : vms) {
                        List<UserVm> userVms = userVmManager.getByFilter("vmId#EQUAL#" + vm.getId());
                        userVmManager.deleteAll(userVms);
                        logger.warn("WiseOS 环境 {} 同步删除：云工作站{}", server.getName(), vm.getName());
                    }
                    virtualMachineManager.deleteAll(vms);
                    wiseHostManager.delete(key);

                    logger.debug("WiseOS 环境 {} 删除 物理主机 {}", server.getName(), key);
                }
            } else {
                // A new cluster is inserted, and every host and VM under it is created fresh,
                // following the same field rules as the update paths.
                target = new WiseCluster();

                target.setDescription(env.getDescription());
                target.setName(env.getName());
                target.setType(env.getType());
                target.setRemoteId(env.getId());
                target.setRegionId(server.getRegionId());
                target.setWiseServerId(server.getId());
                target.setZoneId(server.getZoneId());

                target = wiseClusterManager.saveOrUpdate(target);

                for (OnlineMessage.EnvHost host : env.getEnvHosts()) {
                    OnlineMessage.EnvHostInfo info = host.getHostInfo();

                    WiseHost wiseHost = new WiseHost();

                    wiseHost.setAddress(host.getAddress());
                    wiseHost.setAvaliable(host.getStatus().compareToIgnoreCase("active") == 0);
                    wiseHost.setRemoteId(host.getId());
                    wiseHost.setName(host.getName());
                    wiseHost.setUsername("");
                    wiseHost.setPassword("");
                    wiseHost.setBios(info.getBios());
                    wiseHost.setCpucore(info.getCpucore());
                    wiseHost.setCpughz(info.getCpughz());
                    wiseHost.setCpumodel(info.getCpumodel());
                    wiseHost.setRam(info.getRam());
                    wiseHost.setVendor(info.getVendor());
                    wiseHost.setGpu("");
                    wiseHost.setRemarks(host.getNote());
                    wiseHost.setZoneId(server.getZoneId());
                    wiseHost.setRegionId(server.getRegionId());
                    wiseHost.setWiseServerId(server.getId());
                    wiseHost.setClusterId(target.getId());
                    wiseHost.setUpdateTime(new Date());
                    wiseHost.setCreateTime(new Date());

                    wiseHost = wiseHostManager.saveOrUpdate(wiseHost);
                    ip2id.put(wiseHost.getAddress(), wiseHost.getId());

                    logger.debug("WiseOS 环境 {} 新加 物理主机 {}", server.getName(), wiseHost.getName());

                    for (OnlineMessage.EnvVm vm : host.getVms()) {
                        VirtualMachine machine = new VirtualMachine();

                        machine.setRemoteId(vm.getId());
                        machine.setName(vm.getName());
                        machine.setUsername(vm.getUsername());
                        machine.setPassword("");
                        machine.setEnvtype(env.getType());
                        machine.setEndtime(vm.getEndTime());
                        machine.setSystem(vm.getSystem());
                        machine.setPstate(vm.getPstate());
                        machine.setDstate(vm.getDstate());
                        machine.setNote(vm.getComment());
                        machine.setIpaddress("");
                        machine.setMgmtIpAddress(vm.getMgmtIpAddress());
                        machine.setUuid(vm.getUuid());
                        machine.setRegionId(server.getRegionId());
                        machine.setZoneId(server.getZoneId());
                        machine.setWiseServerId(server.getId());
                        machine.setHostId(ip2id.getOrDefault(vm.getHostip(), null));
                        machine.setCreateTime(new Date());
                        machine.setUpdateTime(new Date());

                        machine = virtualMachineManager.saveOrUpdate(machine);

                        if (machine.getName().split("-").length > 1) {
                            String vmname = machine.getName().split("-")[0] + "-" + machine.getName().split("-")[1];

                            vmname2id.put(vmname, machine.getId());
                        } else {
                            vmname2id.put(machine.getName(), machine.getId());
                        }

                        logger.debug("WiseOS 环境 {} 新加 云工作站{}", server.getName(), machine.getName());
                    }
                }
            }
        }

        // Cleanup across the whole server: VMs with no remote id, and then VMs with no host id
        // (for example, those whose hostip matched no host), are deleted. Their ids are taken from
        // the in-memory lists, so the UserVm query still finds the links after the VM rows are
        // gone.
        List<VirtualMachine> removeNoRemoteIdVirtualMachines = virtualMachineManager.getByFilter("remoteId#IS_NULL#_&_wiseServerId#EQUAL#" + server.getId());
        virtualMachineManager.deleteAll(removeNoRemoteIdVirtualMachines);
        List<UserVm> removeNoRemoteIdUserVms = userVmManager.getByFilter("vmId#IN#"
                + StringUtil.join(removeNoRemoteIdVirtualMachines.stream().map(v -> v.getId()).collect(Collectors.toList())));
        userVmManager.deleteAll(removeNoRemoteIdUserVms);
        List<VirtualMachine> removeNoHostIdVirtualMachines = virtualMachineManager.getByFilter("hostId#IS_NULL#_&_wiseServerId#EQUAL#" + server.getId());
        virtualMachineManager.deleteAll(removeNoHostIdVirtualMachines);
        List<UserVm> removeNoHostIdUserVms = userVmManager.getByFilter("vmId#IN#"
                + StringUtil.join(removeNoHostIdVirtualMachines.stream().map(v -> v.getId()).collect(Collectors.toList())));
        userVmManager.deleteAll(removeNoHostIdUserVms);

        // Settles this order's OnlineVm rows. A successful "create" with no vmId gets linked
        // through vmname2id and its action becomes "maintain". A successful "delete", and any row
        // not in "success" state, is deleted. Other successful rows are left unchanged.
        List<OnlineVm> orderOnlineVms = onlineVmManager.getByFilter("orderId#EQUAL#" + onlineOrder.getId());
        List<OnlineVm> removeVms = new ArrayList<>();
        for (OnlineVm onlineVm : orderOnlineVms) {
            if (onlineVm.getDeployState().compareToIgnoreCase("success") == 0) {
                if (onlineVm.getAction().compareToIgnoreCase("create") == 0) {
                    if (onlineVm.getVmId() == null || onlineVm.getVmId().isEmpty()) {
                        // If no VM name matches, vmId stays null while the action still becomes
                        // "maintain", so that row is never tried again as a create.
                        onlineVm.setVmId(vmname2id.getOrDefault(onlineVm.getVmname(), null));
                        onlineVm.setAction("maintain");
                        onlineVmManager.saveOrUpdate(onlineVm);
                    }
                } else if (onlineVm.getAction().compareToIgnoreCase("delete") == 0) {
                    removeVms.add(onlineVm);
                }
            } else {
                removeVms.add(onlineVm);
            }
        }
        // deleteAll is called only when at least one OnlineVm row was collected.
        if (removeVms.size() > 0) {
            onlineVmManager.deleteAll(removeVms);
        }

        // Stale clusters are removed last, after the OnlineVm step. The cascade runs per host:
        // UserVm and OnlineVm rows for each VM, then the VMs, then the hosts, then the cluster.
        // Unlike host removal, this path also deletes OnlineVm rows by vmId.
        for (String key : removeWiseClusterMap.keySet()) {
            List<WiseHost> wiseHosts = wiseHostManager.getByFilter("clusterId#EQUAL#" + key);

            for (WiseHost host : wiseHosts) {
                List<VirtualMachine> vms = virtualMachineManager.getByFilter("hostId#EQUAL#" + host.getId());
                for (VirtualMachine vm : vms) {
                    List<UserVm> userVms = userVmManager.getByFilter("vmId#EQUAL#" + vm.getId());
                    userVmManager.deleteAll(userVms);

                    List<OnlineVm> onlineVms = onlineVmManager.getByFilter("vmId#EQUAL#" + vm.getId());
                    onlineVmManager.deleteAll(onlineVms);
                }
                virtualMachineManager.deleteAll(vms);
            }

            wiseHostManager.deleteAll(wiseHosts);
            wiseClusterManager.delete(key);
        }

        logger.info("WiseOS 环境 {} 同步 物理主机 + 云工作站已完成", server.getName());
    }

    /**
     * 同步所有应用服务器及应用
     *
     * @param onlineOrder
     * @param server
     * @param appServers
     */
    public void syncWiseServerAppServer(OnlineOrder onlineOrder, WiseServer server, List<OnlineMessage.AppServer> appServers) {
        // Reconciles app servers and the RdApps under them by remote id, using the same
        // delimiter-string and removal-map pattern as the host sync. Removed apps take their user
        // links and prices with them. Removed servers also take their UserAppServer links and the
        // local disks and binds attached to those links.
        logger.info("WiseOS 环境 {} 同步 应用服务器 + 应用 中....", server.getName());

        AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        RdAppModelManager rdAppModelManager = SpringContextHelper.getBean(RdAppModelManager.class);
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        RdAppPriceManager rdAppPriceManager = SpringContextHelper.getBean(RdAppPriceManager.class);
        UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
        UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
        UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);

        // Only app servers stored with this server's region, zone and id are compared. Rows stored
        // under other scopes are left untouched.
        List<AppServer> oldAppServers = appServerManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#" + server.getId());

        String oldAppServerIds = ";" + StringUtil.join(oldAppServers.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

        Map<String, Long> removeAppServersMap = oldAppServers.stream().collect(Collectors.toMap(IdColumn::getId, as -> as.getRemoteId()));

        for (OnlineMessage.AppServer s : appServers) {
            // The core config supplies maxUsers in both branches. A message without it throws when
            // maxUsers is read.
            OnlineMessage.CoreConfig coreConfig = s.getPscallConfig();

            if (oldAppServerIds.indexOf(";" + s.getId() + ";") > -1) {
                // The update path rewrites address, name, OS, credentials, type, status, scope and
                // maxUsers but leaves isPrivate as stored. isPrivate is set only when a server is
                // first created.
                AppServer target = oldAppServers.stream().filter(as -> as.getRemoteId() - s.getId() == 0).collect(Collectors.toList()).get(0);

                target.setRemoteId(s.getId());
                target.setAddress(s.getCollectionHostIp());
                target.setName(s.getCollectionHostName());
                target.setOs(s.getCollectionHostOs());
                target.setPassword(s.getCollectionHostPassword());
                target.setType(s.getCollectionHostType());
                target.setStatus(s.getStatus());
                target.setRegionId(server.getRegionId());
                target.setWiseServerId(server.getId());
                target.setZoneId(server.getZoneId());
                target.setUsername(s.getCollectionHostUserName());
                target.setMaxUsers(coreConfig.getMaxUsers());

                target = appServerManager.saveOrUpdate(target);

                removeAppServersMap.remove(target.getId());

                logger.debug("WiseOS 环境 {} 更新 应用服务器 {}", server.getName(), target.getName());

                // Apps are looked up by local app server id. An app that moves to another server
                // remotely is inserted there and deleted from here.
                List<RdApp> oldRdApps = rdAppManager.getByFilter("appServerId#EQUAL#" + target.getId());
                String oldRdAppIds = ";" + StringUtil.join(oldRdApps.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";
                Map<String, Long> removeRdAppMap = oldRdApps.stream().collect(Collectors.toMap(IdColumn::getId, as -> as.getRemoteId()));

                for (OnlineMessage.RemoteApp app : s.getRemoteApps()) {
                    if (oldRdAppIds.indexOf(";" + app.getId() + ";") > -1) {
                        // Existing apps keep their stored category and modelId. The suffix is
                        // replaced only when the incoming value is non-empty, so a stored suffix
                        // survives a missing one.
                        RdApp rdApp = oldRdApps.stream().filter(as -> as.getRemoteId() - app.getId() == 0).collect(Collectors.toList()).get(0);
                        rdApp.setRemoteId(app.getId());
                        rdApp.setName(app.getDisplayName());
                        rdApp.setNote(app.getNote());
                        rdApp.setIconBase64(app.getIconBase64());
                        rdApp.setAppType(app.getAppType());
                        rdApp.setConnectionMode(app.getConnectionMode());
                        rdApp.setCmd(app.getCmd());
                        rdApp.setWorkingDir(app.getWorkingDir());
                        rdApp.setFilePath(app.getFilePath());
                        rdApp.setPublish(true);
                        rdApp.setRegionId(server.getRegionId());
                        rdApp.setWiseServerId(server.getId());
                        rdApp.setZoneId(server.getZoneId());
                        if (app.getSuffix() != null && !app.getSuffix().isEmpty()) {
                            rdApp.setSuffix(app.getSuffix());
                        }
                        rdApp.setAppServerId(target.getId());
                        rdApp = rdAppManager.saveOrUpdate(rdApp);

                        removeRdAppMap.remove(rdApp.getId());

                        logger.debug("WiseOS 环境 {} 更新 应用 {}", server.getName(), rdApp.getName());
                    } else {
                        // A new app gets the default category literal and its own RdAppModel. The
                        // model is saved first so its generated id can be set as the app's modelId
                        // before the app is saved.
                        RdApp rdApp = new RdApp();
                        rdApp.setRemoteId(app.getId());
                        rdApp.setName(app.getDisplayName());
                        rdApp.setNote(app.getNote());
                        rdApp.setIconBase64(app.getIconBase64());
                        rdApp.setAppType(app.getAppType());
                        rdApp.setConnectionMode(app.getConnectionMode());
                        rdApp.setCmd(app.getCmd());
                        rdApp.setWorkingDir(app.getWorkingDir());
                        rdApp.setFilePath(app.getFilePath());
                        rdApp.setPublish(true);
                        rdApp.setCategory("其他仿真设计应用");
                        rdApp.setRegionId(server.getRegionId());
                        rdApp.setSuffix(app.getSuffix());
                        rdApp.setWiseServerId(server.getId());
                        rdApp.setZoneId(server.getZoneId());
                        rdApp.setAppServerId(target.getId());

                        RdAppModel rdAppModel = new RdAppModel();
                        rdAppModel.setName(rdApp.getName());
                        rdAppModel.setNote(rdApp.getNote());
                        rdAppModel.setIconBase64(rdApp.getIconBase64());
                        rdAppModel.setCategory(rdApp.getCategory());
                        rdAppModel.setPublish(true);
                        rdAppModel.setWiseServerId(rdApp.getWiseServerId());
                        rdAppModel = rdAppModelManager.saveOrUpdate(rdAppModel);
                        rdApp.setModelId(rdAppModel.getId());

                        rdApp = rdAppManager.saveOrUpdate(rdApp);

                        logger.debug("WiseOS 环境 {} 新增 应用 {}", server.getName(), rdApp.getName());
                    }
                }

                // For each unreported app, the user links are deleted first, then the app, then
                // any price rows that reference its id.
                for (String key : removeRdAppMap.keySet()) {
                    List<UserApp> removeUserApps = userAppManager.getByFilter("appId#EQUAL#" + key);
                    userAppManager.deleteAll(removeUserApps);
                    rdAppManager.delete(key);

                    List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#EQUAL#" + key);
                    rdAppPriceManager.deleteAll(rdAppPrices);

                    logger.debug("WiseOS 环境 {} 删除 应用 {}", server.getName(), key);
                }
            } else {
                // A new app server is created as not private, and every reported app under it is
                // inserted with a new model, as in the insert path above.
                AppServer target = new AppServer();

                target.setRemoteId(s.getId());
                target.setAddress(s.getCollectionHostIp());
                target.setName(s.getCollectionHostName());
                target.setOs(s.getCollectionHostOs());
                target.setPassword(s.getCollectionHostPassword());
                target.setType(s.getCollectionHostType());
                target.setStatus(s.getStatus());
                target.setRegionId(server.getRegionId());
                target.setWiseServerId(server.getId());
                target.setZoneId(server.getZoneId());
                target.setIsPrivate(false);
                target.setUsername(s.getCollectionHostUserName());
                target.setMaxUsers(coreConfig.getMaxUsers());

                target = appServerManager.saveOrUpdate(target);

                logger.debug("WiseOS 环境 {} 更新 应用服务器 {}", server.getName(), target.getName());

                for (OnlineMessage.RemoteApp app : s.getRemoteApps()) {
                    RdApp rdApp = new RdApp();
                    rdApp.setRemoteId(app.getId());
                    rdApp.setName(app.getDisplayName());
                    rdApp.setNote(app.getNote());
                    rdApp.setIconBase64(app.getIconBase64());
                    rdApp.setAppType(app.getAppType());
                    rdApp.setConnectionMode(app.getConnectionMode());
                    rdApp.setCmd(app.getCmd());
                    rdApp.setWorkingDir(app.getWorkingDir());
                    rdApp.setFilePath(app.getFilePath());
                    rdApp.setPublish(true);
                    rdApp.setCategory("其他仿真设计应用");
                    rdApp.setSuffix(app.getSuffix());
                    rdApp.setRegionId(server.getRegionId());
                    rdApp.setWiseServerId(server.getId());
                    rdApp.setZoneId(server.getZoneId());
                    rdApp.setAppServerId(target.getId());

                    RdAppModel rdAppModel = new RdAppModel();
                    rdAppModel.setName(rdApp.getName());
                    rdAppModel.setNote(rdApp.getNote());
                    rdAppModel.setIconBase64(rdApp.getIconBase64());
                    rdAppModel.setCategory(rdApp.getCategory());
                    rdAppModel.setPublish(true);
                    rdAppModel.setWiseServerId(rdApp.getWiseServerId());
                    rdAppModel = rdAppModelManager.saveOrUpdate(rdAppModel);
                    rdApp.setModelId(rdAppModel.getId());

                    rdApp = rdAppManager.saveOrUpdate(rdApp);

                    logger.debug("WiseOS 环境 {} 更新 应用 {}", server.getName(), rdApp.getName());
                }
            }
        }

        // Stale app servers lose their apps (with user links and prices), then the server row,
        // then the UserAppServer links.
        for (String key : removeAppServersMap.keySet()) {
            List<RdApp> removeRdApps = rdAppManager.getByFilter("appServerId#EQUAL#" + key);
            for (RdApp rdApp : removeRdApps) {
                List<UserApp> removeUserApps = userAppManager.getByFilter("appId#EQUAL#" + rdApp.getId());
                userAppManager.deleteAll(removeUserApps);

                List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#EQUAL#" + rdApp.getId());
                rdAppPriceManager.deleteAll(rdAppPrices);
            }

            rdAppManager.deleteAll(removeRdApps);
            appServerManager.delete(key);

            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("appServerId#EQUAL#" + key);
            // The local disks and binds tied to a link through parentResourceId are looked up only
            // when at least one link exists, so the IN queries never run with an empty id list.
            if (userAppServers.size() > 0) {
                userAppServerManager.deleteAll(userAppServers);
                List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#IN#"
                        + StringUtil.join(userAppServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                userLocalDiskManager.deleteAll(userLocalDisks);
                List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#IN#"
                        + StringUtil.join(userAppServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                userBindManager.deleteAll(userBinds);
            }

            logger.debug("WiseOS 环境 {} 删除 应用服务器 {}", server.getName(), key);
        }

        logger.info("WiseOS 环境 {} 同步 应用服务器 + 应用 已完成", server.getName());
    }

    /**
     * 同步所有虚拟机模板
     *
     * @param onlineOrder
     * @param server
     * @param vmTemplates
     */
    public void syncVmTemplate(OnlineOrder onlineOrder, WiseServer server, List<OnlineMessage.VmTemplate> vmTemplates) {
        // Matches templates by remote id only. Stored templates are kept exactly as they are and
        // never updated from the message, new remote ids are inserted, and unreported templates
        // are deleted.
        logger.info("WiseOS 环境 {} 同步 虚拟机模板 中....", server.getName());

        VmTemplateManager vmTemplateManager = SpringContextHelper.getBean(VmTemplateManager.class);
        VirtualMachineModelManager virtualMachineModelManager = SpringContextHelper.getBean(VirtualMachineModelManager.class);

        List<VmTemplate> oldVmTemplates = vmTemplateManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#" + server.getId());

        String oldVmTemplateIds = ";" + StringUtil.join(oldVmTemplates.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

        Map<String, Long> removeVmTemplateMap = oldVmTemplates.stream().collect(Collectors.toMap(IdColumn::getId, as -> as.getRemoteId()));

        for (OnlineMessage.VmTemplate vm : vmTemplates) {
            if (oldVmTemplateIds.indexOf(";" + vm.getId() + ";") > -1) {
                // A matched template is only taken out of the removal map, and none of its fields
                // change.
                VmTemplate target = oldVmTemplates.stream().filter(as -> as.getRemoteId() - vm.getId() == 0).collect(Collectors.toList()).get(0);

                removeVmTemplateMap.remove(target.getId());
            } else {
                VmTemplate target = new VmTemplate();

                target.setRemoteId(vm.getId());
                target.setCpu(vm.getCpu());
                // Disk size is stored as text through toString, so a null disksize in the message
                // throws and ends the pass.
                target.setDisksize(vm.getDisksize().toString());
                target.setMemory(vm.getMemory());
                target.setHasGpu(vm.isHasGpu());
                target.setFileserverid(vm.getFileserverid());
                target.setEnvtype(vm.getEnvtype());
                target.setFilepath(vm.getFilepath());
                target.setName(vm.getName());
                target.setNote(vm.getNote());
                target.setOstype(vm.getOstype());
                target.setScriptdir(vm.getScriptdir());
                target.setSoftware(vm.getSoftware());
                target.setType(vm.getType());
                target.setScId(vm.getScId());
                target.setScName(vm.getScName());
                target.setScDescri(vm.getScDescri());
                target.setRegionId(server.getRegionId());
                target.setWiseServerId(server.getId());
                target.setZoneId(server.getZoneId());

                target = vmTemplateManager.saveOrUpdate(target);
            }
        }

        // Removing a template does not delete the VirtualMachineModels that use it. Each one is
        // kept with its templateId set to null.
        for (String key : removeVmTemplateMap.keySet()) {
            vmTemplateManager.delete(key);

            List<VirtualMachineModel> virtualMachineModels = virtualMachineModelManager.getByFilter("templateId#EQUAL#" + key);

            for (VirtualMachineModel virtualMachineModel : virtualMachineModels) {
                virtualMachineModel.setTemplateId(null);
                virtualMachineModel = virtualMachineModelManager.saveOrUpdate(virtualMachineModel);
            }
        }

        logger.info("WiseOS 环境 {} 同步 物理主机 + 云工作站已完成", server.getName());
    }

    /**
     * 同步所有的桌面池
     *
     * @param onlineOrder
     * @param server
     * @param desktopPools
     */
    public void syncWiseServerPool(OnlineOrder onlineOrder, WiseServer server, List<OnlineMessage.DesktopPool> desktopPools) {
        // Reconciles desktop pools and the physics servers (desktops) inside them by remote id,
        // with the same delimiter-string and removal-map pattern as the other syncs. Removed
        // desktops and pools also lose their UserPhysicsServer links.
        logger.info("WiseOS 环境 {} 同步 桌面池 + 桌面 中....", server.getName());

        PhysicsServerPoolManager physicsServerPoolManager = SpringContextHelper.getBean(PhysicsServerPoolManager.class);
        PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
        UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
        UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
        UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);

        List<PhysicsServerPool> oldPhysicsServerPools = physicsServerPoolManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#" + server.getId());

        String oldPhysicsServerPoolsIds = ";" + StringUtil.join(oldPhysicsServerPools.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

        Map<String, Long> removeDesktopPoolMap = oldPhysicsServerPools.stream().collect(Collectors.toMap(IdColumn::getId, as -> as.getRemoteId()));

        for (OnlineMessage.DesktopPool env : desktopPools) {
            PhysicsServerPool target = null;

            if (oldPhysicsServerPoolsIds.indexOf(";" + env.getId() + ";") > -1) {
                target = oldPhysicsServerPools.stream().filter(as -> as.getRemoteId() - env.getId() == 0).collect(Collectors.toList()).get(0);

                // The update path rewrites template, name, note and the count fields. The remote
                // id and the region, zone and server scope set at creation stay as stored.
                target.setTemplateId(env.getTemplateId());
                target.setName(env.getName());
                target.setNote(env.getNote());
                target.setConnCount(env.getConnCount());
                target.setDesktopCount(env.getDesktopCount());
                target.setMaxConnPerUser(env.getMaxConnPerUser());

                target = physicsServerPoolManager.saveOrUpdate(target);

                removeDesktopPoolMap.remove(target.getId());

                // Desktops are looked up by local pool id, so a desktop that moves to another pool
                // remotely is re-created there and removed from here.
                List<PhysicsServer> oldPhysicsServers = physicsServerManager.getByFilter("poolId#EQUAL#" + target.getId());
                String oldPhysicsServerIds = ";" + StringUtil.join(oldPhysicsServers.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";
                Map<String, Long> removePhysicsServerMap = oldPhysicsServers.stream().collect(Collectors.toMap(IdColumn::getId, as -> as.getRemoteId()));

                for (OnlineMessage.DesktopPoolServer host : env.getDesktops()) {
                    if (oldPhysicsServerIds.indexOf(";" + host.getId() + ";") > -1) {
                        // A matched desktop has its credentials, host name, address, capacity,
                        // states and scope rewritten and is reattached to this pool.
                        PhysicsServer physicsServer = oldPhysicsServers.stream().filter(as -> as.getRemoteId() - host.getId() == 0).collect(Collectors.toList()).get(0);

                        physicsServer.setRemoteId(host.getId());
                        physicsServer.setAdminUser(host.getAdminUser());
                        physicsServer.setAdminPwd(host.getAdminPwd());
                        physicsServer.setHostName(host.getHostName());
                        physicsServer.setIpAddress(host.getIpAddress());
                        physicsServer.setMaxConn(host.getMaxConn());
                        physicsServer.setNote(host.getNote());
                        physicsServer.setPstate(host.getPstate());
                        physicsServer.setStatus(host.getStatus());
                        physicsServer.setRegionId(server.getRegionId());
                        physicsServer.setZoneId(server.getZoneId());
                        physicsServer.setWiseServerId(server.getId());
                        physicsServer.setPoolId(target.getId());

                        physicsServer = physicsServerManager.saveOrUpdate(physicsServer);

                        removePhysicsServerMap.remove(physicsServer.getId());

                        logger.debug("WiseOS 环境 {} 更新 物理主机 {}", server.getName(), physicsServer.getHostName());
                    } else {
                        PhysicsServer physicsServer = new PhysicsServer();

                        physicsServer.setRemoteId(host.getId());
                        physicsServer.setAdminUser(host.getAdminUser());
                        physicsServer.setAdminPwd(host.getAdminPwd());
                        physicsServer.setHostName(host.getHostName());
                        physicsServer.setIpAddress(host.getIpAddress());
                        physicsServer.setMaxConn(host.getMaxConn());
                        physicsServer.setNote(host.getNote());
                        physicsServer.setPstate(host.getPstate());
                        physicsServer.setStatus(host.getStatus());
                        physicsServer.setRegionId(server.getRegionId());
                        physicsServer.setZoneId(server.getZoneId());
                        physicsServer.setWiseServerId(server.getId());
                        physicsServer.setPoolId(target.getId());

                        physicsServer = physicsServerManager.saveOrUpdate(physicsServer);

                        logger.debug("WiseOS 环境 {} 新加 物理主机 {}", server.getName(), physicsServer.getHostName());
                    }
                }

                // For each unreported desktop, the user links are found through appServerId, the
                // field that holds the physics server id. The local disks and binds whose
                // parentResourceId is one of those link ids are deleted, then the desktop row.
                for (String key : removePhysicsServerMap.keySet()) {
                    List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + key);
                    userPhysicsServerManager.deleteAll(userPhysicsServers);

                    List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#IN#"
                            + StringUtil.join(userPhysicsServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                    userLocalDiskManager.deleteAll(userLocalDisks);
                    List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#IN#"
                            + StringUtil.join(userPhysicsServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                    userBindManager.deleteAll(userBinds);

                    physicsServerManager.delete(key);

                    logger.debug("WiseOS 环境 {} 删除 物理主机 {}", server.getName(), key);
                }
            } else {
                // A new pool is inserted with its scope, and every reported desktop in it is
                // created without any lookup.
                target = new PhysicsServerPool();

                target.setRemoteId(env.getId());
                target.setTemplateId(env.getTemplateId());
                target.setName(env.getName());
                target.setNote(env.getNote());
                target.setConnCount(env.getConnCount());
                target.setDesktopCount(env.getDesktopCount());
                target.setMaxConnPerUser(env.getMaxConnPerUser());
                target.setRegionId(server.getRegionId());
                target.setWiseServerId(server.getId());
                target.setZoneId(server.getZoneId());

                target = physicsServerPoolManager.saveOrUpdate(target);

                for (OnlineMessage.DesktopPoolServer host : env.getDesktops()) {
                    PhysicsServer physicsServer = new PhysicsServer();

                    physicsServer.setRemoteId(host.getId());
                    physicsServer.setAdminUser(host.getAdminUser());
                    physicsServer.setAdminPwd(host.getAdminPwd());
                    physicsServer.setHostName(host.getHostName());
                    physicsServer.setIpAddress(host.getIpAddress());
                    physicsServer.setMaxConn(host.getMaxConn());
                    physicsServer.setNote(host.getNote());
                    physicsServer.setPstate(host.getPstate());
                    physicsServer.setStatus(host.getStatus());
                    physicsServer.setRegionId(server.getRegionId());
                    physicsServer.setZoneId(server.getZoneId());
                    physicsServer.setWiseServerId(server.getId());
                    physicsServer.setPoolId(target.getId());

                    physicsServer = physicsServerManager.saveOrUpdate(physicsServer);

                    logger.debug("WiseOS 环境 {} 新加 物理主机 {}", server.getName(), physicsServer.getHostName());
                }
            }
        }

        // For stale pools, the user links are deleted per desktop, then the desktops, then the
        // pool. Local disks and binds are not looked up on this path.
        for (String key : removeDesktopPoolMap.keySet()) {
            List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("poolId#EQUAL#" + key);
            for (PhysicsServer host : physicsServers) {
                List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + host.getId());
                userPhysicsServerManager.deleteAll(userPhysicsServers);
            }

            physicsServerManager.deleteAll(physicsServers);
            physicsServerPoolManager.delete(key);
        }

        logger.info("WiseOS 环境 {} 同步 桌面池 + 桌面 已完成", server.getName());
    }

    /**
     * 创建新用户
     *
     * @param userIns
     * @param server
     * @return
     */
    public User createMergeUser(OnlineMessage.UserIns userIns, WiseServer server) {
        // Builds a User from the remote account, places it in the root org of the server's group,
        // saves it, and attaches a role if one with the expected name exists. Password, platform
        // password and salt start empty. syncWiseServerAccount later copies credentials from a
        // linked OnlineUser row when there is one.
        UserRoleManager userRoleManager = SpringContextHelper.getBean(UserRoleManager.class);
        RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
        OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        User user = new User();
        user.setAlias(userIns.getUserNameCn());
        user.setEmail(userIns.getEmail());
        user.setFirstLogin(true);
        user.setDeleted(false);
        user.setCreateTime(new Date());
        user.setLocked(false);
        user.setPhone(userIns.getPhone());

        // Finds the root org created in run by its name and group id. If none exists, get(0)
        // throws and the account sync stops.
        List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门_&_groupId#EQUAL#" + server.getGroupId());
        Org targetOrg = orgs.get(0);

        user.setVisitCloud(false);
        user.setOrgId(targetOrg.getId());
        user.setGroupId(server.getGroupId());
        user.setPassword("");
        user.setPlatpwd("");
        user.setSalt("");
        user.setSetting("");
        user.setUpdateTime(new Date());
        // The remark records whether the user came from a private or a public environment, based
        // on the server's private flag.
        user.setRemark(server.getIsPrivate() ? "私有环境，同步获取" : "公有环境，同步获取");

        user.setUsername(userIns.getUserName());
        user = userManager.saveOrUpdate(user);

        // The role is optional. When no role has this name, the user is saved without any UserRole
        // row.
        List<Role> roles = roleManager.getByFilter("name#EQUAL#公有云成员");
        if (roles.size() > 0) {
            Role role = roles.get(0);
            UserRole userRole = new UserRole();
            userRole.setRoleId(role.getId());
            userRole.setUserId(user.getId());
            userRoleManager.saveOrUpdate(userRole);
        }

        logger.info("WiseOS 环境 {} 新增 用户 {}", server.getName(), user.getUsername());

        return user;
    }

    /**
     * 同步用户虚拟机关系
     *
     * @param user
     * @param server
     * @param userVmRels
     */
    public void syncUserVms(User user, WiseServer server, List<OnlineMessage.UserVm> userVmRels) {
        // Reconciles one user's VM grants on this server. An existing grant is only touched. A new
        // grant creates a paid order for one year, a UserVm link and a history row. Links that are
        // not reported are deleted along with their local disks and binds.
        logger.info("WiseOS 环境 {} 同步 用户 {} 虚拟机关系中...", server.getName(), user.getUsername());

        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        OrderService orderService = SpringContextHelper.getBean(OrderService.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);
        UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
        UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);

        // These are the user's current links on this server, matched by region, zone, server id
        // and user id.
        List<UserVm> userVms = userVmManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#" + server.getId() + "_&_userId#EQUAL#" + user.getId());
        // virtualMachines holds the VMs that the user is already linked to, and serverMachines
        // holds every VM on the server. New grants are resolved against serverMachines, which the
        // host sync has already brought up to date.
        List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(a -> a.getVmId()).collect(Collectors.toList())));
        List<VirtualMachine> serverMachines = virtualMachineManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#" + server.getId());

        // Remote ids of the VMs the user already holds, wrapped in ";" for whole-id matching as in
        // the other syncs.
        String oldUserVmIds = ";" + StringUtil.join(virtualMachines.stream().map(a -> a.getRemoteId()).collect(Collectors.toList()), ";") + ";";
        // Maps link id to VM id. Links matched below are removed from it, and every link left over
        // at the end is deleted.
        Map<String, String> removeUserVmMap = userVms.stream().collect(Collectors.toMap(IdColumn::getId, UserVm::getVmId));


        for (OnlineMessage.UserVm userVmRel : userVmRels) {
            // For a grant the user already holds, the VM is found by remote id and then its link
            // by VM id (string compare ignoring case). Only the update time is refreshed.
            if (oldUserVmIds.indexOf(";" + userVmRel.getVmId() + ";") > -1) {
                VirtualMachine oldVirtualMachine = virtualMachines.stream().filter(ra -> ra.getRemoteId() - userVmRel.getVmId() == 0).collect(Collectors.toList()).get(0);

                UserVm userVmTarget = userVms.stream().filter(ua -> ua.getVmId().compareToIgnoreCase(oldVirtualMachine.getId()) == 0).collect(Collectors.toList()).get(0);

                userVmTarget.setUpdateTime(new Date());
                userVmTarget = userVmManager.saveOrUpdate(userVmTarget);

                removeUserVmMap.remove(userVmTarget.getId());
            } else {
                // A reported grant whose VM remote id matches no VM on this server is skipped
                // without any log.
                List<VirtualMachine> targets = serverMachines.stream().filter(ua -> ua.getRemoteId() - userVmRel.getVmId() == 0).collect(Collectors.toList());
                if (targets.size() > 0) {
                    VirtualMachine virtualMachine = targets.get(0);

                    DateTime exTime = DateTime.now().plusYears(1);
                    // Hours until the same moment next year, in whole hours. For example, 365 days
                    // give 8760 and a span that includes a leap day gives 8784, so toIntExact
                    // never overflows.
                    Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (60 * 60 * 1000));

                    // The order is created with a literal product code, the hour count and the VM
                    // id, with zero passed as the amount. It is then forced to paid status,
                    // starting now and ending one year out.
                    CloudOrder order = orderService.createOrder("PRO03", "request", user, "month", hours, virtualMachine.getId(), null, 0., false, false);

                    DateTime dateTime = DateTime.now();
                    order.setStatus("succ_payment");
                    order.setStartTime(dateTime.toDate());
                    order.setEndTime(exTime.toDate());
                    order = cloudOrderManager.saveOrUpdate(order);

                    UserVm userVm = new UserVm();
                    userVm.setDiscount(1.);
                    userVm.setStartBill(false);
                    userVm.setRegionId(server.getRegionId());
                    userVm.setWiseServerId(server.getId());
                    userVm.setZoneId(server.getZoneId());
                    userVm.setVmId(virtualMachine.getId());
                    userVm.setUserId(user.getId());
                    userVm.setLastOrder(order.getId());
                    // A private server bills to the user's group and a public one to the user. The
                    // link expires one year out, and billing has not started yet.
                    userVm.setTargetId(server.getIsPrivate() ? user.getGroupId() : user.getId());
                    userVm.setBillType("month");
                    userVm.setActive(true);
                    userVm.setStatus("从WiseServer同步获得");
                    userVm.setExpireTime(exTime.toDate());
                    userVm.setBillTime(null);
                    userVm.setLockTime(null);
                    userVm.setUpdateTime(new Date());
                    userVm.setCreateTime(new Date());

                    userVm = userVmManager.saveOrUpdate(userVm);

                    // The history row ties the new order to the new link, and it is written only
                    // after both have ids.
                    UserResourceOrderHistory history = new UserResourceOrderHistory();
                    history.setCloudOrderId(order.getId());
                    history.setUserResourceId(userVm.getId());
                    history.setCreateTime(new Date());
                    userResourceOrderHistoryManager.saveOrUpdate(history);
                }
            }
        }

        // For each unreported link, the link is deleted, and so are the local disks and binds
        // whose parentResourceId equals its id.
        for (String key : removeUserVmMap.keySet()) {
            userVmManager.delete(key);
            List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#EQUAL#" + key);
            userLocalDiskManager.deleteAll(userLocalDisks);
            List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#EQUAL#" + key);
            userBindManager.deleteAll(userBinds);
        }
    }

    /**
     * 同步用户应用关系
     *
     * @param user
     * @param server
     * @param userAppRels
     */
    public void syncUserApps(User user, WiseServer server, List<OnlineMessage.UserApp> userAppRels) {
        // Same pattern as syncUserVms, applied to RdApps with a different product code. New links
        // are created as non-trial. Links that are not reported are deleted, and no disks or binds
        // are looked up for them.
        logger.info("WiseOS 环境 {} 同步 用户 {} 应用关系中...", server.getName(), user.getUsername());

        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        OrderService orderService = SpringContextHelper.getBean(OrderService.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        List<UserApp> userApps = userAppManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#" + server.getId() + "_&_userId#EQUAL#" + user.getId());
        // rdApps holds the apps the user already holds. serverApps holds every app on the server,
        // against which new grants are resolved.
        List<RdApp> rdApps = rdAppManager.getByFilter("id#IN#" + StringUtil.join(userApps.stream().map(a -> a.getAppId()).collect(Collectors.toList())));
        List<RdApp> serverApps = rdAppManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#" + server.getId());

        String oldUserAppIds = ";" + StringUtil.join(rdApps.stream().map(a -> a.getRemoteId()).collect(Collectors.toList()), ";") + ";";
        Map<String, String> removeUserAppMap = userApps.stream().collect(Collectors.toMap(IdColumn::getId, UserApp::getAppId));


        for (OnlineMessage.UserApp userAppRel : userAppRels) {
            // A grant the user already holds is matched through the app's remote id and then the
            // link's appId. Only its update time is refreshed.
            if (oldUserAppIds.indexOf(";" + userAppRel.getAppId() + ";") > -1) {
                RdApp oldRdApp = rdApps.stream().filter(ra -> ra.getRemoteId() - userAppRel.getAppId() == 0).collect(Collectors.toList()).get(0);

                UserApp userApp = userApps.stream().filter(ua -> ua.getAppId().compareToIgnoreCase(oldRdApp.getId()) == 0).collect(Collectors.toList()).get(0);

                userApp.setUpdateTime(new Date());
                userApp = userAppManager.saveOrUpdate(userApp);

                removeUserAppMap.remove(userApp.getId());
            } else {
                // A reported app that is not found on this server is skipped. Otherwise the first
                // app with that remote id receives the order and the link.
                List<RdApp> targets = serverApps.stream().filter(ua -> ua.getRemoteId() - userAppRel.getAppId() == 0).collect(Collectors.toList());
                if (targets.size() > 0) {
                    DateTime exTime = DateTime.now().plusYears(1);
                    Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (60 * 60 * 1000));

                    CloudOrder order = orderService.createOrder("PRO01", "request", user, "month", hours, targets.get(0).getId(), null, 0., false, false);

                    DateTime dateTime = DateTime.now();
                    order.setStatus("succ_payment");
                    order.setStartTime(dateTime.toDate());
                    order.setEndTime(exTime.toDate());
                    order = cloudOrderManager.saveOrUpdate(order);

                    UserApp userApp = new UserApp();

                    userApp.setRegionId(server.getRegionId());
                    userApp.setWiseServerId(server.getId());
                    userApp.setZoneId(server.getZoneId());
                    userApp.setAppId(targets.get(0).getId());
                    userApp.setUserId(user.getId());
                    // As with VMs, a private server bills the user's group and a public one bills
                    // the user.
                    userApp.setTargetId(server.getIsPrivate() ? user.getGroupId() : user.getId());
                    userApp.setBillType("month");
                    userApp.setDiscount(1.);
                    userApp.setStartBill(false);
                    userApp.setActive(true);
                    userApp.setTrial(false);
                    userApp.setLastOrder(order.getId());
                    userApp.setStatus("从WiseServer同步获得");
                    userApp.setExpireTime(exTime.toDate());
                    userApp.setUpdateTime(new Date());
                    userApp.setCreateTime(new Date());

                    userApp = userAppManager.saveOrUpdate(userApp);

                    UserResourceOrderHistory history = new UserResourceOrderHistory();
                    history.setCloudOrderId(order.getId());
                    history.setUserResourceId(userApp.getId());
                    history.setCreateTime(new Date());
                    userResourceOrderHistoryManager.saveOrUpdate(history);
                }
            }
        }

        // Only the link row is deleted for unreported apps.
        for (String key : removeUserAppMap.keySet()) {
            userAppManager.delete(key);
        }
    }

    /**
     * 同步用户桌面关系
     *
     * @param user
     * @param server
     * @param userDesktopRels
     */
    public void syncUserDesktops(User user, WiseServer server, List<OnlineMessage.UserDesktop> userDesktopRels) {
        // Same pattern as syncUserVms, applied to desktops (physics servers) with a different
        // product code. Scope, billing target, master flag and expiry are worked out differently,
        // as the comments below explain.
        logger.info("WiseOS 环境 {} 同步 用户 {} 应用关系中...", server.getName(), user.getUsername());

        UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
        PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
        OrderService orderService = SpringContextHelper.getBean(OrderService.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#"
                + server.getId() + "_&_userId#EQUAL#"
                + user.getId());
        // The user's links store the physics server id in appServerId, and that is how the held
        // desktops are found.
        List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("id#IN#"
                + StringUtil.join(userPhysicsServers.stream().map(a -> a.getAppServerId()).collect(Collectors.toList())));
        List<PhysicsServer> servers = physicsServerManager.getByFilter("regionId#EQUAL#"
                + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId() + "_&_wiseServerId#EQUAL#" + server.getId());

        String oldUserAppIds = ";" + StringUtil.join(physicsServers.stream().map(a -> a.getRemoteId()).collect(Collectors.toList()), ";") + ";";
        Map<String, String> removeUserAppMap = userPhysicsServers.stream().collect(Collectors.toMap(IdColumn::getId, UserPhysicsServer::getAppServerId));


        for (OnlineMessage.UserDesktop userDesktopRel : userDesktopRels) {
            // For a desktop the user already holds, the link is found through appServerId and only
            // its update time is refreshed.
            if (oldUserAppIds.indexOf(";" + userDesktopRel.getDesktopId() + ";") > -1) {
                PhysicsServer oldRdApp = physicsServers.stream().filter(ra -> ra.getRemoteId() - userDesktopRel.getDesktopId() == 0).collect(Collectors.toList()).get(0);

                UserPhysicsServer userPhysicsServer = userPhysicsServers.stream().filter(ua -> ua.getAppServerId().compareToIgnoreCase(oldRdApp.getId()) == 0).collect(Collectors.toList()).get(0);
                userPhysicsServer.setUpdateTime(new Date());
                userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);

                removeUserAppMap.remove(userPhysicsServer.getId());
            } else {
                // A reported desktop with no matching physics server on this server is skipped.
                List<PhysicsServer> targets = servers.stream().filter(ua -> ua.getRemoteId() - userDesktopRel.getDesktopId() == 0).collect(Collectors.toList());
                if (targets.size() > 0) {
                    DateTime exTime = DateTime.now().plusYears(1);
                    Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (60 * 60 * 1000));

                    CloudOrder order = orderService.createOrder("PRO08", "request", user, "month", hours, targets.get(0).getId(), null, 0., false, false);

                    DateTime dateTime = DateTime.now();
                    order.setStatus("succ_payment");
                    order.setStartTime(dateTime.toDate());
                    order.setEndTime(exTime.toDate());
                    order = cloudOrderManager.saveOrUpdate(order);

                    // Looks for an existing master link on the same desktop. The first user linked
                    // to a desktop becomes its master, and any later link is created as
                    // non-master.
                    List<UserPhysicsServer> exsitPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#"
                            + targets.get(0).getId() + "_&_master#EQUAL#true");

                    UserPhysicsServer userPhysicsServer = new UserPhysicsServer();

                    userPhysicsServer.setDiscount(1.);
                    userPhysicsServer.setStartBill(false);
                    // Region, zone and server id are copied from the physics server row rather
                    // than from the WiseServer passed in.
                    userPhysicsServer.setRegionId(targets.get(0).getRegionId());
                    userPhysicsServer.setWiseServerId(targets.get(0).getWiseServerId());
                    userPhysicsServer.setZoneId(targets.get(0).getZoneId());
                    userPhysicsServer.setAppServerId(targets.get(0).getId());
                    userPhysicsServer.setUserId(user.getId());
                    // The billing target is decided by CloudUtils.isCloudUser: the user for a
                    // cloud user, otherwise the group. This differs from the private-flag rule
                    // used for VMs and apps.
                    userPhysicsServer.setTargetId(CloudUtils.isCloudUser(user) ? user.getId() : user.getGroupId());
                    userPhysicsServer.setBillType("month");
                    userPhysicsServer.setActive(true);
                    userPhysicsServer.setMaster(exsitPhysicsServers.size() <= 0);
                    // The trial flag and the expiry both come from the order. Expiry is now plus
                    // the order's period in hours instead of the one-year end time set on the
                    // order.
                    userPhysicsServer.setTrial(order.getTrail());
                    userPhysicsServer.setLastOrder(order.getId());
                    userPhysicsServer.setStatus("从WiseServer同步获得");
                    userPhysicsServer.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
                    userPhysicsServer.setUpdateTime(new Date());
                    userPhysicsServer.setCreateTime(new Date());

                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);

                    UserResourceOrderHistory history = new UserResourceOrderHistory();
                    history.setCloudOrderId(order.getId());
                    history.setUserResourceId(userPhysicsServer.getId());
                    history.setCreateTime(new Date());
                    userResourceOrderHistoryManager.saveOrUpdate(history);
                }
            }
        }

        // Only the link row is deleted for unreported desktops.
        for (String key : removeUserAppMap.keySet()) {
            userPhysicsServerManager.delete(key);
        }
    }

    /**
     * 同步所有用户
     *
     * @param onlineOrder
     * @param server
     * @param userInsList
     */
    public void syncWiseServerAccount(OnlineOrder onlineOrder, WiseServer server, List<OnlineMessage.UserIns> userInsList, OnlineMessage.EnvironmentMsg environmentMsg) {
        // Reconciles the accounts of the server's group. Reported users are created or matched,
        // and each user's app, VM and desktop grants are synced. Unreported users are deleted.
        // Finally, this order's OnlineUser rows are linked to users and their credentials and
        // contact fields are copied onto those users.
        logger.info("WiseOS 环境 {} 同步 用户账户 + 资源关系 中....", server.getName());
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        SystemConfig systemConfig = SpringContextHelper.getBean(SystemConfig.class);
        OnlineUserManager onlineUserManager = SpringContextHelper.getBean(OnlineUserManager.class);
        // Loads every user of the group. Their usernames are joined with ";" for whole-name
        // matching, which is case-sensitive.
        List<User> userList = userManager.getByFilter("groupId#EQUAL#" + server.getGroupId());
        String userNamesStrs = ";" + StringUtil.join(userList.stream().map(user -> user.getUsername()).collect(Collectors.toList()), ";") + ";";
        // Grouping by id does not throw on duplicate keys the way toMap would. Only the keys are
        // used, as the set of users to delete.
        Map<String, List<User>> removeUsers = userList.stream().collect(Collectors.groupingBy(IdColumn::getId));
        Map<String, String> username2id = new HashMap<>();

        for (OnlineMessage.UserIns ins : userInsList) {
            // The configured admin username is skipped, ignoring case. It gets no relation sync
            // and no entry in username2id.
            if (ins.getUserName().compareToIgnoreCase(systemConfig.getAdminUsername()) == 0) {
                continue;
            }

            User user = null;
            // The match is exact. With ";alice;bob;" stored, a reported "Alice" is not found, and
            // a new user is created through createMergeUser.
            if (userNamesStrs.indexOf(";" + ins.getUserName() + ";") == -1) {
                user = createMergeUser(ins, server);
            } else {
                // Found users are taken out of removeUsers, so they survive the deletion loop
                // below.
                user = userList.stream().filter(u -> u.getUsername().compareTo(ins.getUserName()) == 0).collect(Collectors.toList()).get(0);
                removeUsers.remove(user.getId());
            }
            // username2id covers both new and existing users. It is used after the loop to link
            // OnlineUser rows by username.
            username2id.put(ins.getUserName(), user.getId());

            // Each relation list is narrowed to this user by a username compare that ignores case.
            // Apps, VMs and desktops are synced in that order.
            syncUserApps(user, server, environmentMsg.getUserApps().stream().filter(uv -> uv.getUsername().compareToIgnoreCase(ins.getUserName()) == 0).collect(Collectors.toList()));
            syncUserVms(user, server, environmentMsg.getUserVms().stream().filter(uv -> uv.getUsername().compareToIgnoreCase(ins.getUserName()) == 0).collect(Collectors.toList()));
            syncUserDesktops(user, server, environmentMsg.getUserDesktops().stream().filter(uv -> uv.getUsername().compareToIgnoreCase(ins.getUserName()) == 0).collect(Collectors.toList()));
        }

        // Users of the group that were not reported are deleted, after the OnlineUser rows that
        // reference them.
        for (String userId : removeUsers.keySet()) {
            List<OnlineUser> onlineU = onlineUserManager.getByFilter("userId#EQUAL#" + userId);
            onlineUserManager.deleteAll(onlineU);

            userManager.delete(userId);
        }

        // Settles this order's OnlineUser rows. An unlinked row is linked by username unless its
        // action is "delete", and otherwise it is queued for removal. A linked row with action
        // "delete" has its userId cleared but is kept.
        List<OnlineUser> onlineUsers = onlineUserManager.getByFilter("orderId#EQUAL#" + onlineOrder.getId());
        List<OnlineUser> removeOnlineUsers = new ArrayList<>();
        for (OnlineUser onlineUser : onlineUsers) {
            String userId = null;
            if (onlineUser.getUserId() == null || onlineUser.getUserId().isEmpty()) {
                String targetUserId = username2id.getOrDefault(onlineUser.getUsername(), null);
                // The "delete" check here uses exact equals, so its case must match, unlike the
                // OnlineVm action checks in the host sync.
                if (targetUserId != null && !onlineUser.getAction().equals("delete")) {
                    onlineUser.setUserId(targetUserId);
                    onlineUser.setAction("maintain");
                    onlineUserManager.saveOrUpdate(onlineUser);
                    userId = targetUserId;
                } else {
                    removeOnlineUsers.add(onlineUser);
                }
            } else {
                userId = onlineUser.getUserId();
                // Clearing userId does not clear the local variable, so this row's fields are
                // still copied onto the user in this pass.
                if (onlineUser.getAction().equals("delete")) {
                    onlineUser.setUserId("");
                    onlineUserManager.saveOrUpdate(onlineUser);
                }
            }

            // The user's password, platform password, phone, email and alias are overwritten from
            // the OnlineUser row. If no user with that id exists, the row is skipped.
            if (userId != null && !userId.isEmpty()) {
                List<User> users = userManager.getByFilter("id#EQUAL#" + userId);
                if (users.size() > 0) {
                    User user = users.get(0);
                    user.setPassword(onlineUser.getPassword());
                    user.setPlatpwd(onlineUser.getPlatpwd());
                    user.setPhone(onlineUser.getPhone());
                    user.setEmail(onlineUser.getEmail());
                    user.setAlias(onlineUser.getAlias());
                    userManager.saveOrUpdate(user);
                }
            }
        }

        // Unmatched rows are deleted only after the loop, so the list is never changed while it is
        // being iterated.
        onlineUserManager.deleteAll(removeOnlineUsers);

        logger.info("WiseOS 环境 {} 同步 用户账户 + 资源关系 已完成", server.getName());
    }
}
