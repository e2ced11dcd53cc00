/*
 * Serves the /api/externalorder endpoints around external orders, using the injected managers for
 * all lookups and keeping no state between requests. One endpoint groups users by handler role
 * pairs. One follows a card back to its order's contact details. Two build spreadsheet downloads,
 * of orders or of billing records, filtered by an inclusive time window. The last lists the
 * virtual machines and physical servers held by a user or by a group's members, each tagged with
 * the order detail it came from. JSON answers are wrapped in ResponseBean with code 200; downloads
 * return the bytes produced by ExeclHelper.export.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.ExternalOrderType;
import com.norvalio.main.api.model.external.card.Card;
import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.card.CardManager;
import com.norvalio.main.module.external.points.PointsManager;
import com.norvalio.main.module.external.resource.OrderAppServerModelManager;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.ExeclHelper;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.StringUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RequestMapping(value = "/api/externalorder")
@RestController
public class ExternalOrderRestApi {

    private Logger logger = LoggerFactory.getLogger(ExternalOrderRestApi.class);

    /**
     * Collaborators injected by Spring; the endpoints below reach users, groups, cards, points,
     * orders, bills and resources only through these managers and the static CloudUtils and
     * JWTHelper helpers.
     */
    @Autowired
    RestTemplate restTemplate;

    @Autowired
    CardManager cardManager;

    @Autowired
    PointsManager pointsManager;

    @Autowired
    ExternalOrderManager externalOrderManager;

    @Autowired
    WaterBillsManager waterBillsManager;

    @Autowired
    UserManager userManager;

    @Autowired
    GroupManager groupManager;

    @Autowired
    UserVmManager userVmManager;

    @Autowired
    UserPhysicsServerManager userPhysicsServerManager;

    @Autowired
    VirtualMachineManager virtualMachineManager;

    @Autowired
    PhysicsServerManager physicsServerManager;

    @Autowired
    ExternalOrderResourceManager externalOrderResourceManager;

    @Autowired
    private OrderAppServerModelManager orderAppServerModelManager;

    @Autowired
    private OrderVmManager orderVmManager;

    /**
     * Reply row for the handleUsers endpoint, copying id, username and alias out of a User so the
     * full User object is not serialized.
     */
    public static class HandleUser {

        private String id;
        private String username;
        private String alias;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getAlias() {
            return alias;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public HandleUser(String id, String username,String alias) {
            this.id = id;
            this.username = username;
            this.alias = alias;
        }
    }

    /**
     * Flattened order row for the order spreadsheet; its property names are the strings listed in
     * head_table_product_key of downloadExternalOrders, in the same order as the column headers.
     */
    public static class DownloadOrder {

        private String id;
        private String etype;
        private String code;
        private String company;
        private String contact;
        private String email;
        private String phone;
        private Date createTime;

        public String getId() {
            return id;
        }

        public String getEtype() {
            return etype;
        }

        public String getCode() {
            return code;
        }

        public String getCompany() {
            return company;
        }

        public String getContact() {
            return contact;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public Date getCreateTime() {
            return createTime;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setEtype(String etype) {
            this.etype = etype;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public void setContact(String contact) {
            this.contact = contact;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setCreateTime(Date createTime) {
            this.createTime = createTime;
        }

        public DownloadOrder(String id, String etype, String code, String company, String contact, String email, String phone, Date createTime) {
            this.id = id;
            this.etype = etype;
            this.code = code;
            this.company = company;
            this.contact = contact;
            this.email = email;
            this.phone = phone;
            this.createTime = createTime;
        }
    }

    /**
     * Maps each requested handler type to the users who can handle it. Each of the four recognised
     * type strings pulls two role lists, the named role first and then its paired staff role.
     * Matching uses compareToIgnoreCase(...) == 0, so it is a case-insensitive equality test. An
     * unrecognised type gets no key at all, and an empty request list gives an empty map. A type
     * that appears twice is rebuilt and overwrites its own entry. A user holding both roles of a
     * pair is added twice, since nothing deduplicates.
     */
    @RequestMapping(value = "/handleUsers", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public ResponseBean externalOrderHandleUsers(@RequestBody List<String> handlerTypes) {

        Map<String, List<HandleUser>> users = new HashMap<>();
        for (String handlerType : handlerTypes) {
            // The map key is the request string as sent, not the literal, so a key differing only
            // in letter case from the literal comes back in the caller's spelling.
            if (handlerType.compareToIgnoreCase("服务管理员") == 0) {

                List<HandleUser> handleUsers = new ArrayList<>();
                // Managers are added before staff, so in each list every user of the first role
                // precedes every user of the second.
                List<User> serviceAUsers = CloudUtils.getUsersWithRole("服务管理员");
                for (User user : serviceAUsers) {
                    handleUsers.add(new HandleUser(user.getId(), user.getUsername(), user.getAlias()));
                }
                List<User> serviceUsers = CloudUtils.getUsersWithRole("服务人员");
                for (User user : serviceUsers) {
                    handleUsers.add(new HandleUser(user.getId(), user.getUsername(), user.getAlias()));
                }
                users.put(handlerType, handleUsers);
            }

            if (handlerType.compareToIgnoreCase("运营经理") == 0) {

                List<HandleUser> handleUsers = new ArrayList<>();
                List<User> serviceAUsers = CloudUtils.getUsersWithRole("运营经理");
                for (User user : serviceAUsers) {
                    handleUsers.add(new HandleUser(user.getId(), user.getUsername(), user.getAlias()));
                }
                List<User> serviceUsers = CloudUtils.getUsersWithRole("运营人员");
                for (User user : serviceUsers) {
                    handleUsers.add(new HandleUser(user.getId(), user.getUsername(), user.getAlias()));
                }
                users.put(handlerType, handleUsers);
            }

            if (handlerType.compareToIgnoreCase("商务经理") == 0) {

                List<HandleUser> handleUsers = new ArrayList<>();
                List<User> serviceAUsers = CloudUtils.getUsersWithRole("商务经理");
                for (User user : serviceAUsers) {
                    handleUsers.add(new HandleUser(user.getId(), user.getUsername(), user.getAlias()));
                }
                List<User> serviceUsers = CloudUtils.getUsersWithRole("商务人员");
                for (User user : serviceUsers) {
                    handleUsers.add(new HandleUser(user.getId(), user.getUsername(), user.getAlias()));
                }
                users.put(handlerType, handleUsers);
            }

            if (handlerType.compareToIgnoreCase("运维经理") == 0) {

                List<HandleUser> handleUsers = new ArrayList<>();
                List<User> serviceAUsers = CloudUtils.getUsersWithRole("运维经理");
                for (User user : serviceAUsers) {
                    handleUsers.add(new HandleUser(user.getId(), user.getUsername(), user.getAlias()));
                }
                List<User> serviceUsers = CloudUtils.getUsersWithRole("运维人员");
                for (User user : serviceUsers) {
                    handleUsers.add(new HandleUser(user.getId(), user.getUsername(), user.getAlias()));
                }
                users.put(handlerType, handleUsers);
            }
        }
        return new ResponseBean(200, true, "complete", users);
    }

    /**
     * Resolves a card to its order contact by walking card, then its points record via
     * getPointsId, then the order via getOrderId. The reply carries the order's email under
     * "email" and its contact name under "user". Nothing is null-checked, so a missing card,
     * points record or order makes the next getter call throw instead of returning a failure bean.
     */
    @RequestMapping(value = "/contactMail", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public ResponseBean getExternalOrderContactMail(@RequestParam("cardId") String cardId) {

        Map<String, String> contactInfo = new HashMap<>();
        Card card = cardManager.getById(cardId);
        Points points = pointsManager.getById(card.getPointsId());
        ExternalOrder externalOrder = externalOrderManager.getById(points.getOrderId());
        contactInfo.put("email", externalOrder.getEmail());
        contactInfo.put("user", externalOrder.getContact());
        return new ResponseBean(200, true, "complete", contactInfo);
    }

    /**
     * Exports orders, filtered by filterStr through the auth-aware manager query, whose creation
     * time falls in a whole-day range. starttime and endtime are day strings; the code appends "
     * 00:00:00" to the start and " 23:59:59" to the end so both end days are fully covered. If
     * either string is empty, the branch below exports only the header row. The logged-in user
     * taken from the JWT is passed to the exporter.
     */
    @GetMapping(value = "/downloadExternalOrders")
    @ResponseBody
    public byte[] downloadExternalOrders(@RequestParam("starttime") String starttime, @RequestParam("endtime") String endtime, @RequestParam("filterStr") String filterStr,  HttpServletResponse response) throws IOException, ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date is parsed only when the string is non-empty, so start or end may be null. This
        // is only safe because every use of them sits in the branch where both strings are
        // non-empty.
        Date start = starttime.isEmpty() ? null : sdf.parse(starttime+" 00:00:00");
        Date end = endtime.isEmpty() ? null : sdf.parse(endtime+" 23:59:59");

        // The filename joins the two raw day strings with a double dash and an .xls suffix; with
        // an empty start it begins with the dashes.
        String filename = starttime+"——"+endtime+".xls";
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        List<ExternalOrder> externalOrders = externalOrderManager.getByAuthFilter(null, filterStr, ExternalOrder.class.getSimpleName(), "default");
        String[] headers = { "订单类型", "订单号", "客户公司名称", "客户名称", "客户邮件", "联系电话","创建日期" };
        String[] head_table_product_key = { "etype", "code", "company", "contact","email","phone","createTime" };

        // An empty start or end date means no range to filter by, so an empty row list is exported
        // and the sheet holds headers only.
        if(starttime.isEmpty() || endtime.isEmpty()) {
            byte[] buffer = ExeclHelper.export(filename, headers, new ArrayList<DownloadOrder>(), head_table_product_key, user);
            response.setHeader("Content-Disposition", "attachment;Filename=");
            return buffer;
        } else {
            //数据集合
            List<DownloadOrder> result = new ArrayList<>();
            for(ExternalOrder externalOrder:externalOrders) {
                // Inclusive window: an order passes when start <= createTime <= end, written as
                // before-or-equal on both sides because Date has no single inclusive comparison.
                if((start.before(externalOrder.getCreateTime()) || start.equals(externalOrder.getCreateTime())) && (end.after(externalOrder.getCreateTime()) || end.equals(externalOrder.getCreateTime()))) {
                    // etype is reduced to two labels: the first literal for
                    // ExternalOrderType.trial and the second for every other type.
                    DownloadOrder downloadOrder = new DownloadOrder(externalOrder.getId(), (externalOrder.getEtype().compareTo(ExternalOrderType.trial) == 0 ? "试用" : "正式"), externalOrder.getCode(), externalOrder.getCompany(), externalOrder.getContact(), externalOrder.getEmail(), externalOrder.getPhone(), externalOrder.getCreateTime());
                    result.add(downloadOrder);
                }
            }
            byte[] buffer = ExeclHelper.export(filename, headers, result, head_table_product_key, user);
            response.setHeader("Content-Disposition", "attachment;Filename=");
            return buffer;
        }

    }

    /**
     * Exports billing records for the accounts named on all orders, bounded by starttime and
     * endtime. Unlike the order export, these are full "yyyy-MM-dd HH:mm:ss" timestamps and no
     * time of day is appended. Each order's account id is read as a user id first, then as a group
     * id. Records are gathered per account, kept inside the inclusive window and sorted by ctype
     * in descending order. Each non-empty block of records is followed by a null entry in the row
     * list.
     */
    @GetMapping(value = "/downloadSalesBillData")
    @ResponseBody
    public byte[] downloadSalesBillData(@RequestParam("starttime") String starttime, @RequestParam("endtime") String endtime, HttpServletResponse response) throws IOException, ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both strings are parsed before the empty check below, so the dates must already be valid
        // at this point.
        Date start = sdf.parse(starttime);
        Date end = sdf.parse(endtime);

        String filename = "账单报表";
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        // No filter string is passed here, so every order the auth filter allows is scanned, and
        // an account named on several orders is visited once per order.
        List<ExternalOrder> externalOrders = externalOrderManager.getByAuthFilter(null, null, ExternalOrder.class.getSimpleName(), "default");
        String[] headers = { "企业名称", "账户名称", "资源类型", "资源名称", "计费模式", "动作", "金额", "描述", "备注", "时间", "账期"};
        // The first two columns both read groupName, so company name and account name show the
        // same value.
        String[] head_table_product_key = { "groupName", "groupName", "productType", "resourceName", "billType", "ctype", "money", "descri", "remark", "createTime", "period"};

        if(starttime.isEmpty() || endtime.isEmpty()) {
            byte[] buffer = ExeclHelper.export(filename, headers, new ArrayList<WaterBills>(), head_table_product_key, user);
            response.setHeader("Content-Disposition", "attachment;Filename=");
            return buffer;
        } else {

            List<WaterBills> waterBillsAll = new ArrayList<>();
            for(ExternalOrder externalOrder:externalOrders) {
                String account = externalOrder.getAccount();
                // Orders with no account id contribute no rows.
                if(account == null || account.isEmpty()) continue;
                User orderUser = userManager.getById(account);
                if(orderUser != null) {
                    // A user account's bills are queried directly by its own id.
                    List<WaterBills> waterBillsPersonal = waterBillsManager.getByFilter("userId#EQUAL#"+account);
                    // Null records returned by the manager are stripped first, so the filter and
                    // the ctype sort below never dereference null.
                    waterBillsPersonal.removeAll(Collections.singleton(null));
                    if(waterBillsPersonal.size() > 0) {
                        List<WaterBills> waterBillsPersonal_time = waterBillsPersonal.stream().filter(wb ->
                                ((start.before(wb.getCreateTime()) || start.equals(wb.getCreateTime())) && (end.after(wb.getCreateTime()) || end.equals(wb.getCreateTime())))
                        ).collect(Collectors.toList());
                        // Stream.sorted is stable on this ordered stream, so records with equal
                        // ctype keep the order the filter left them in.
                        List<WaterBills> waterBillsPersonal_new = waterBillsPersonal_time.stream().sorted(Comparator.comparing(WaterBills::getCtype, Comparator.reverseOrder())).collect(Collectors.toList());
                        waterBillsAll.addAll(waterBillsPersonal_new);
                        // A null marker is appended only after a non-empty block, so an account
                        // with no records in the window leaves no trace in the list.
                        if(waterBillsPersonal_new.size() > 0) {
                            waterBillsAll.add(null);
                        }
                    }
                } else {
                    // An id that is not a user is tried as a group. An id matching neither
                    // contributes nothing.
                    Group group = groupManager.getById(account);
                    if(group != null) {
                        // For a group whose accountType is "global", ignoring case, bills are
                        // stored under the group id itself, so the query uses the account id
                        // directly.
                        if (group.getAccountType().compareToIgnoreCase("global") == 0) {
                            List<WaterBills> waterBillsGroup = waterBillsManager.getByFilter("userId#EQUAL#" + account);
                            waterBillsGroup.removeAll(Collections.singleton(null));
                            if(waterBillsGroup.size() > 0) {
                                List<WaterBills> waterBillsGroup_time = waterBillsGroup.stream().filter(wb ->
                                        ((start.before(wb.getCreateTime()) || start.equals(wb.getCreateTime())) && (end.after(wb.getCreateTime()) || end.equals(wb.getCreateTime())))
                                ).collect(Collectors.toList());
                                List<WaterBills> waterBillsGroup_new = waterBillsGroup_time.stream().sorted(Comparator.comparing(WaterBills::getCtype, Comparator.reverseOrder())).collect(Collectors.toList());
                                waterBillsAll.addAll(waterBillsGroup_new);
                                if(waterBillsGroup_new.size() > 0) {
                                    waterBillsAll.add(null);
                                }
                            }
                        } else {
                            // For any other group, bills belong to its member users. The member
                            // ids are joined into one IN filter, so all members' records form one
                            // block with a single null marker after it.
                            List<User> usersInGroup = userManager.getByFilter("groupId#EQUAL#"+account);
                            List<WaterBills> waterBillsUsers = waterBillsManager.getByFilter("userId#IN#"+StringUtil.join(usersInGroup.stream().map(res->{return res.getId();}).collect(Collectors.toList())));
                            waterBillsUsers.removeAll(Collections.singleton(null));
                            if(waterBillsUsers.size() > 0) {
                                List<WaterBills> waterBillsUsers_time = waterBillsUsers.stream().filter(wb ->
                                        ((start.before(wb.getCreateTime()) || start.equals(wb.getCreateTime())) && (end.after(wb.getCreateTime()) || end.equals(wb.getCreateTime())))
                                ).collect(Collectors.toList());
                                List<WaterBills> waterBillsUsers_new = waterBillsUsers_time.stream().sorted(Comparator.comparing(WaterBills::getCtype, Comparator.reverseOrder())).collect(Collectors.toList());
                                waterBillsAll.addAll(waterBillsUsers_new);
                                if(waterBillsUsers_new.size() > 0) {
                                    waterBillsAll.add(null);
                                }
                            }
                        }
                    }
                }
            }

            // Every non-empty block is followed by a null, so when the list is not empty its last
            // entry is always a marker. Dropping it leaves nulls only between blocks. For example,
            // blocks of 2, 0 and 1 records give [a1, a2, null, c1, null], which becomes [a1, a2,
            // null, c1].
            if(waterBillsAll.size() > 0) {
                waterBillsAll.remove(waterBillsAll.size()-1);
            }

            byte[] buffer = ExeclHelper.export(filename, headers, waterBillsAll, head_table_product_key, user);
            response.setHeader("Content-Disposition", "attachment;Filename=");
            return buffer;
        }
    }

    /**
     * Lists the resources held by accountId and the order detail each came from. The id is tried
     * as a user first. When no user matches, it is treated as a group id and the resources of
     * every member are concatenated. The reply always has "vms" and "phyServers" keys. Each entry
     * holds the user-resource link id as "id", a display name, the underlying resource id as
     * "resId" and "orderResId".
     */
    @RequestMapping(value = "/orderUserRes", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public ResponseBean getExternalOrderUserRes(@RequestParam("accountId") String accountId) {

        Map<String, List> orderUserRes = new HashMap<>();

        User user = userManager.getById(accountId);

        if(user != null) {

            // One virtual machine lookup and one order-resource query run for every link, so the
            // cost grows with the number of resources held.
            List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#" + accountId);
            List<JSONObject> userVmsNew = userVms.stream().map(userVm -> {
                JSONObject obj = new JSONObject();
                VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
                List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userVm.getId());
                obj.put("id", userVm.getId());
                // The name comes from the VirtualMachine record; a link whose machine is missing
                // makes getName throw.
                obj.put("name", virtualMachine.getName());
                obj.put("resId", userVm.getVmId());
                // Only the first matching order resource is used, and an empty string stands for
                // "not from an order", so orderResId is never null.
                if (externalOrderResources.size() > 0) {
                    obj.put("orderResId", externalOrderResources.get(0).getOrderDetailId());
                } else {
                    obj.put("orderResId", "");
                }
                return obj;
            }).collect(Collectors.toList());
            orderUserRes.put("vms", userVmsNew);

            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + accountId);
            // Same shape as the machine list, except the name is the physical server's host name
            // and resId is the app server id.
            List<JSONObject> userPhysicsServersNew = userPhysicsServers.stream().map(userPhysicsServer -> {
                JSONObject obj = new JSONObject();
                PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userPhysicsServer.getId());
                obj.put("id", userPhysicsServer.getId());
                obj.put("name", physicsServer.getHostName());
                obj.put("resId", userPhysicsServer.getAppServerId());
                if (externalOrderResources.size() > 0) {
                    obj.put("orderResId", externalOrderResources.get(0).getOrderDetailId());
                } else {
                    obj.put("orderResId", "");
                }
                return obj;
            }).collect(Collectors.toList());
            orderUserRes.put("phyServers", userPhysicsServersNew);

        } else {

            // Group branch: results from all members are added into these two lists in member
            // order; an id with no member users yields two empty lists.
            List<JSONObject> allUserPhysicsServers = new ArrayList<>();
            List<JSONObject> allUserVms = new ArrayList<>();

            List<User> users = userManager.getByFilter("groupId#EQUAL#"+accountId);

            for(User userInGroup:users) {

                List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#" + userInGroup.getId());
                List<JSONObject> userVmsNew = userVms.stream().map(userVm -> {
                    JSONObject obj = new JSONObject();
                    VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
                    List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userVm.getId());
                    obj.put("id", userVm.getId());
                    obj.put("name", virtualMachine.getName());
                    obj.put("resId", userVm.getVmId());
                    if (externalOrderResources.size() > 0) {
                        obj.put("orderResId", externalOrderResources.get(0).getOrderDetailId());
                    } else {
                        obj.put("orderResId", "");
                    }
                    return obj;
                }).collect(Collectors.toList());
                // Each member's entries are appended as they are built, so one member's machines
                // stay contiguous and in the order their links were returned.
                if (userVmsNew != null) { allUserVms.addAll(userVmsNew); }

                List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userInGroup.getId());
                List<JSONObject> userPhysicsServersNew = userPhysicsServers.stream().map(userPhysicsServer -> {
                    JSONObject obj = new JSONObject();
                    PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                    List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userPhysicsServer.getId());
                    obj.put("id", userPhysicsServer.getId());
                    obj.put("name", physicsServer.getHostName());
                    obj.put("resId", userPhysicsServer.getAppServerId());
                    if (externalOrderResources.size() > 0) {
                        obj.put("orderResId", externalOrderResources.get(0).getOrderDetailId());
                    } else {
                        obj.put("orderResId", "");
                    }
                    return obj;
                }).collect(Collectors.toList());
                if (userPhysicsServersNew != null) { allUserPhysicsServers.addAll(userPhysicsServersNew); }
            }

            orderUserRes.put("vms", allUserVms);
            orderUserRes.put("phyServers", allUserPhysicsServers);
        }

        // The same wrapper is returned on both branches; a missing user or group is not reported
        // as an error, only as empty lists.
        return new ResponseBean(200, true, "complete", orderUserRes);
    }
}
