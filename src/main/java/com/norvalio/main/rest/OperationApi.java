/*
 * Serves read-only operations reports under /api/operation: monitoring report URLs from
 * configuration, expired resources per user, the groups tied to one business, and per-group
 * business flows, recycled orders and daily billing and order series. Each handler loads entities
 * through an injected manager, usually with a string filter of the form field#OPERATOR#value, with
 * several conditions joined by "_&_". Results from one query often become the IN list of the next,
 * for example group ids to user ids to order ids. Each handler wraps its result in a ResponseBean
 * with status 200, success true and message "complete", and no handler keeps state between
 * requests.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.points.AccountPoints;
import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.CouponManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.module.external.points.AccountPointsManager;
import com.norvalio.main.module.external.points.PointsManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.StringUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/api/operation")
@RestController
public class OperationApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(OperationApi.class);
    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    private UserVmManager userVmManager;
    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;
    @Autowired
    private UserAppServerManager userAppServerManager;
    @Autowired
    private UserAppManager userAppManager;
    @Autowired
    private UserManager userManager;
    @Autowired
    private GroupManager groupManager;
    @Autowired
    private GroupBusManager groupBusManager;
    @Autowired
    private BusinessManager businessManager;
    @Autowired
    private BusinessFlowManager businessFlowManager;
    @Autowired
    private ExternalOrderManager externalOrderManager;
    @Autowired
    private WaterBillsManager waterBillsManager;
    @Autowired
    private AccountManager accountManager;
    @Autowired
    CouponManager couponManager;
    @Autowired
    PointsManager pointsManager;
    @Autowired
    AccountPointsManager accountPointsManager;

    /**
     * Copies seven report URL settings from SystemConfig into a map keyed by the setting names, so
     * clients look them up by name. The map is a HashMap, so a setting that is unset becomes a
     * null value rather than a missing key, and key order is not fixed.
     */
    @RequestMapping(value = "/monitorUrls", produces = "application/json", method = {RequestMethod.GET})
    public ResponseBean monitorUrls(HttpServletRequest request, HttpServletResponse response) throws IOException {
        //vm
        String desktop_perf_report = systemConfig.getDesktop_perf_report();
        String appserver_perf_report = systemConfig.getAppserver_perf_report();
        String physical_perf_report = systemConfig.getPhysical_perf_report();
        String hyperv_perf_report = systemConfig.getHyperv_perf_report();

        //user
        String user_desktop_perf_report = systemConfig.getUser_desktop_perf_report();
        String user_physical_perf_report = systemConfig.getUser_physical_perf_report();
        String user_appserver_perf_report = systemConfig.getUser_appserver_perf_report();
        Map<String, String> monitorUrls = new HashMap<>();
        monitorUrls.put("desktop_perf_report", desktop_perf_report);
        monitorUrls.put("appserver_perf_report", appserver_perf_report);
        monitorUrls.put("physical_perf_report", physical_perf_report);
        monitorUrls.put("hyperv_perf_report", hyperv_perf_report);
        monitorUrls.put("user_desktop_perf_report", user_desktop_perf_report);
        monitorUrls.put("user_physical_perf_report", user_physical_perf_report);
        monitorUrls.put("user_appserver_perf_report", user_appserver_perf_report);
        return new ResponseBean(200, true, "complete", monitorUrls);
    }

    /**
     * Finds every resource of four kinds whose expire time is before now and returns one row per
     * expired resource, enriched with its owner's name, alias and group. All four lists are loaded
     * unfiltered with getByFilter(null, null) and filtered in memory. Each resource must have an
     * expire time, or the before() call throws a NullPointerException. Each filter builds a new
     * Date per element, so the cutoff moves forward slightly during the scan.
     */
    @RequestMapping(value = "/expireUserList", produces = "application/json", method = {RequestMethod.GET})
    public ResponseBean expireUserList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<JSONObject> userRes = new ArrayList<>();
        // The set removes duplicate owners, so a user with an expired vm and an expired app is
        // looked up once and still gets two rows. HashSet order is unspecified, so users come out
        // in no fixed order, while each user's rows stay grouped as vm, physicsServer, appServer,
        // app.
        Set<String> userIds = new HashSet<>();
        //Get the user
        List<UserVm> userVmList = userVmManager.getByFilter(null, null);
        List<UserVm> userVmListExpired = userVmList.stream().filter(s -> s.getExpireTime().before(new Date())).collect(Collectors.toList());
        List<String> userId_userVmList = userVmListExpired.stream().map(UserVm::getUserId).collect(Collectors.toList());
        userIds.addAll(userId_userVmList);

        List<UserPhysicsServer> userPhysicsServerList = userPhysicsServerManager.getByFilter(null, null);
        List<UserPhysicsServer> userPhysicsServersExpired = userPhysicsServerList.stream().filter(s -> s.getExpireTime().before(new Date())).collect(Collectors.toList());
        List<String> userId_PhysicsServer = userPhysicsServersExpired.stream().map(UserPhysicsServer::getUserId).collect(Collectors.toList());
        userIds.addAll(userId_PhysicsServer);

        List<UserAppServer> userAppServerList = userAppServerManager.getByFilter(null, null);
        List<UserAppServer> userAppServersExpired = userAppServerList.stream().filter(s -> s.getExpireTime().before(new Date())).collect(Collectors.toList());
        List<String> userId_AppServer = userAppServersExpired.stream().map(UserAppServer::getUserId).collect(Collectors.toList());
        userIds.addAll(userId_AppServer);

        List<UserApp> userAppList = userAppManager.getByFilter(null, null);
        List<UserApp> userAppsExpired = userAppList.stream().filter(s -> s.getExpireTime().before(new Date())).collect(Collectors.toList());
        List<String> userId_App = userAppsExpired.stream().map(UserApp::getUserId).collect(Collectors.toList());
        userIds.addAll(userId_App);

        for (String userId : userIds) {
            // The user and the group are used without a check, so each owner id must resolve to an
            // existing user whose group id resolves to an existing group, or the name lookups
            // throw.
            User user = userManager.getById(userId);
            Group group = groupManager.getById(user.getGroupId());
            //vm
            List<JSONObject> userVms = userVmListExpired.stream().filter(s -> s.getUserId().compareToIgnoreCase(user.getId()) == 0).collect(Collectors.toList())
                    .stream().map(s -> {
                        JSONObject object = new JSONObject();
                        object.put("username", user.getUsername());
                        object.put("alias", user.getAlias());
                        object.put("group", group.getName());
                        // Times are formatted to minute precision, so two resources expiring
                        // within the same minute show the same expireTime.
                        object.put("expireTime", DateUtil.formatDate(s.getExpireTime(), "yyyy-MM-dd HH:mm"));
                        object.put("status", s.getStatus());
                        // resType tells the four sources apart in the flat result list; the other
                        // three blocks emit "physicsServer", "appServer" and "app" with otherwise
                        // identical fields.
                        object.put("resType", "vm");
                        object.put("createTime", DateUtil.formatDate(s.getCreateTime(), "yyyy-MM-dd HH:mm"));
                        return object;
                    }).collect(Collectors.toList());
            // Matching uses compareToIgnoreCase, so resource owner ids that differ from the user
            // id only in letter case still match this user.
            userRes.addAll(userVms);
            //PhysicsServer
            List<JSONObject> userPhysicsServers = userPhysicsServersExpired.stream().filter(s -> s.getUserId().compareToIgnoreCase(user.getId()) == 0).collect(Collectors.toList())
                    .stream().map(s -> {
                        JSONObject object = new JSONObject();
                        object.put("username", user.getUsername());
                        object.put("alias", user.getAlias());
                        object.put("group", group.getName());
                        object.put("expireTime", DateUtil.formatDate(s.getExpireTime(), "yyyy-MM-dd HH:mm"));
                        object.put("status", s.getStatus());
                        object.put("resType", "physicsServer");
                        object.put("createTime", DateUtil.formatDate(s.getCreateTime(), "yyyy-MM-dd HH:mm"));
                        return object;
                    }).collect(Collectors.toList());
            userRes.addAll(userPhysicsServers);
            //AppServer
            List<JSONObject> userAppServers = userAppServersExpired.stream().filter(s -> s.getUserId().compareToIgnoreCase(user.getId()) == 0).collect(Collectors.toList())
                    .stream().map(s -> {
                        JSONObject object = new JSONObject();
                        object.put("username", user.getUsername());
                        object.put("alias", user.getAlias());
                        object.put("group", group.getName());
                        object.put("expireTime", DateUtil.formatDate(s.getExpireTime(), "yyyy-MM-dd HH:mm"));
                        object.put("status", s.getStatus());
                        object.put("resType", "appServer");
                        object.put("createTime", DateUtil.formatDate(s.getCreateTime(), "yyyy-MM-dd HH:mm"));
                        return object;
                    }).collect(Collectors.toList());
            userRes.addAll(userAppServers);
            //App
            List<JSONObject> userApps = userAppsExpired.stream().filter(s -> s.getUserId().compareToIgnoreCase(user.getId()) == 0).collect(Collectors.toList())
                    .stream().map(s -> {
                        JSONObject object = new JSONObject();
                        object.put("username", user.getUsername());
                        object.put("alias", user.getAlias());
                        object.put("group", group.getName());
                        object.put("expireTime", DateUtil.formatDate(s.getExpireTime(), "yyyy-MM-dd HH:mm"));
                        object.put("status", s.getStatus());
                        object.put("resType", "app");
                        object.put("createTime", DateUtil.formatDate(s.getCreateTime(), "yyyy-MM-dd HH:mm"));
                        return object;
                    }).collect(Collectors.toList());
            userRes.addAll(userApps);
        }
        return new ResponseBean(200, true, "complete", userRes);
    }


    /**
     * Finds the business with the fixed name literal, follows its group-bus links to group ids and
     * returns those groups. Only the first matching business is used, and if none exists
     * businesses.get(0) throws IndexOutOfBoundsException.
     */
    @RequestMapping(value = "/saleGroups", produces = "application/json", method = {RequestMethod.GET})
    public ResponseBean saleGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<Business> businesses = businessManager.getByFilter("name#EQUAL#资源分销业务");
        List<GroupBus> groupBuses = groupBusManager.getByFilter("busId#EQUAL#" + businesses.get(0).getId());
        List<String> groupIds = groupBuses.stream().map(GroupBus::getGroupId).collect(Collectors.toList());
        // The collected group ids are joined by StringUtil.join and spliced into an IN filter, so
        // an id containing the filter's own separators would change the query.
        List<Group> groups = groupManager.getByFilter("id#IN#" + StringUtil.join(groupIds));
        return new ResponseBean(200, true, "complete", groups);
    }


    /**
     * Gets available user's data
     *
     * @return ResponseBean
     */
    @RequestMapping(value = "/getUseUserData/{groupIds}/{startTime}/{endTime}", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean getUseUserData(@PathVariable("groupIds") String groupIds, @PathVariable("startTime") String startTime,
                                       @PathVariable("endTime") String endTime, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Runs a three-step chain: users in the given groups, then external orders whose sales
        // field is one of those users, then business flows on those orders created between
        // startTime and endTime. The groupIds path segment is inserted raw into the IN filter, so
        // the caller must send it in whatever list format that operator expects. startTime and
        // endTime are likewise passed as text to the GREATER_THAN and LESS_THAN conditions.
        List<String> userIds = userManager.getByFilter("groupId#IN#" + groupIds).stream().map(IdColumn::getId).collect(Collectors.toList());
        List<String> externalOrderIds = externalOrderManager.getByFilter("sales#IN#" + StringUtil.join(userIds)).stream().map(IdColumn::getId).collect(Collectors.toList());
        List<BusinessFlow> selectedBusinessFlows = businessFlowManager.getByFilter("createTime#GREATER_THAN#" + startTime + "_&_createTime#LESS_THAN#" + endTime + "_&_externalOrderId#IN#" + StringUtil.join(externalOrderIds));
        // Sorts in place by ascending creation time, which needs a mutable list from the manager
        // and a non-null createTime on every flow.
        selectedBusinessFlows.sort((b1, b2) -> b1.getCreateTime().compareTo(b2.getCreateTime()));
        return new ResponseBean(200, true, "complete", selectedBusinessFlows);

    }

    /**
     * Get recycled data
     *
     * @return ResponseBean
     */
    @RequestMapping(value = "/getRecycledData/{groupIds}/{startTime}/{endTime}", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean getRecycledData(@PathVariable("groupIds") String groupIds, @PathVariable("startTime") String startTime,
                                        @PathVariable("endTime") String endTime, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Users of the given groups act as the sales ids, and only orders of the two recycle
        // request types are read. The last argument names a field for the manager query whose
        // meaning is defined there.
        List<String> sales = userManager.getByFilter("groupId#IN#" + groupIds).stream().map(IdColumn::getId).collect(Collectors.toList());
        List<String> types = new ArrayList<>();
        types.add("FORMAL_RECYCLE_REQ");
        types.add("TRIAL_RECYCLE_REQ");
        List<Object[]> recycledData = externalOrderManager.getRecycledExternalOrders(types, startTime, endTime, sales, "feedback");
        // A raw ArrayList of LinkedHashMaps keeps the seven columns in the query's order; a null
        // result gives an empty list rather than an error.
        ArrayList recycledDataArray = new ArrayList<>();
        if (recycledData != null) {
            recycledData.forEach((data) -> {
                LinkedHashMap<String, String> recycledDataMap = new LinkedHashMap<>();
                // Columns are read by position 0 to 6 and each is cast to String, so the query
                // must return text in every column, or the cast throws ClassCastException. The key
                // feedbakTime is spelled as shown, and clients must read that exact name.
                recycledDataMap.put("account", (String) data[0]);
                recycledDataMap.put("recycleTime", (String) data[1]);
                recycledDataMap.put("feedbakTime", (String) data[2]);
                recycledDataMap.put("company", (String) data[3]);
                recycledDataMap.put("contact", (String) data[4]);
                recycledDataMap.put("orderId", (String) data[5]);
                recycledDataMap.put("feedback", (String) data[6]);
                recycledDataArray.add(recycledDataMap);
            });
        }
        return new ResponseBean(200, true, "complete", recycledDataArray);
    }


    /**
     * Get data in a given time period
     *
     * @param startTime The start time
     * @param endTime   The end time
     * @return ResponseBean
     */
    @RequestMapping(value = "/getSumWaterbillsByType/{groupIds}/{startTime}/{endTime}", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean getSumWaterbillsByType(@PathVariable("startTime") String startTime,
                                               @PathVariable("endTime") String endTime,
                                               @PathVariable("groupIds") String groupIds,
                                               HttpServletRequest request,
                                               HttpServletResponse response) throws IOException {
        // Path variables bind by name, so the parameter order here differing from the URL order
        // has no effect. The handler builds four per-day series (spend and income sums, trial and
        // formal order counts) for users of the given groups and adds the raw coupon, account,
        // points and account-points lists for accounts ordered through those users.
        List<String> sales = userManager.getByFilter("groupId#IN#" + groupIds).stream().map(IdColumn::getId).collect(Collectors.toList());
        List<Object[]> waterBillsSpend = waterBillsManager.getSumWaterbillsByType("spend", startTime, endTime, sales);
        List<Object[]> waterBillsIncome = waterBillsManager.getSumWaterbillsByType("income", startTime, endTime, sales);
        List<Object[]> users_trial = externalOrderManager.getExternalOrdersByType("TRIAL_REQ", startTime, endTime, sales);
        List<Object[]> users_formal = externalOrderManager.getExternalOrdersByType("FORMAL_REQ", startTime, endTime, sales);
        // Coupons, accounts and points of the accounts ordered by these sales users
        List<String> accountList = externalOrderManager.getByFilter("sales#IN#" + StringUtil.join(sales)).stream().map(ExternalOrder::getAccount).collect(Collectors.toList());
        List<Coupon> coupons = couponManager.getByFilter("targetId#IN#" + StringUtil.join(accountList));
        List<Account> accounts = accountManager.getByFilter("targetId#IN#" + StringUtil.join(accountList));
        List<Points> points = pointsManager.getByFilter("account#IN#" + StringUtil.join(accountList));
        List<AccountPoints> accountPoints = accountPointsManager.getByFilter("targetId#IN#" + StringUtil.join(accountList));
        // Per-day series over the requested range, days without data default to zero
        Date startDate = DateUtil.parseDate(startTime.substring(0, 10) + " 00:00:00");
        Date endDate = DateUtil.parseDate(endTime.substring(0, 10) + " 23:59:59");
        // Every day that getBetweenDay returns is seeded with zero before query rows are applied,
        // so days without data still appear in the output. The LinkedHashMap keeps the days in the
        // order getBetweenDay returns them.
        List<Date> dates = DateUtil.getBetweenDay(startDate, endDate);
        LinkedHashMap<String, Double> waterBillsSpendMap = new LinkedHashMap<>();
        for (Date date : dates) {
            waterBillsSpendMap.put(DateUtil.formatDate(date, "yyyy-MM-dd"), 0d);
        }
        if (waterBillsSpend != null) {
            waterBillsSpend.forEach(spend -> {
                // Each row overwrites the seeded zero only when spend[0] equals the yyyy-MM-dd key
                // exactly. Putting an existing key keeps its place, so a row for the third day
                // replaces that day's 0.0 in place, while a row whose day string is not among the
                // keys is appended after the last day. The sum column must arrive as a Double, or
                // the cast throws ClassCastException.
                waterBillsSpendMap.put((String) spend[0], (Double) spend[1]);
            });
        }

        LinkedHashMap<String, Double> waterBillsIncomeMap = new LinkedHashMap<>();
        for (Date date : dates) {
            waterBillsIncomeMap.put(DateUtil.formatDate(date, "yyyy-MM-dd"), 0d);
        }
        if (waterBillsIncome != null) {
            waterBillsIncome.forEach(spend -> {
                // The income series follows the same seeding and overwrite rule as spend; the
                // lambda variable name spend is reused for income rows.
                waterBillsIncomeMap.put((String) spend[0], (Double) spend[1]);
            });
        }

        // Counts are kept as BigInteger because the query rows are cast to BigInteger; seeding
        // with BigInteger zero keeps every value in the map the same type.
        LinkedHashMap<String, BigInteger> users_trialMap = new LinkedHashMap<>();
        for (Date date : dates) {
            users_trialMap.put(DateUtil.formatDate(date, "yyyy-MM-dd"), BigInteger.valueOf(0L));
        }
        if (users_trial != null) {
            users_trial.forEach(spend -> {
                users_trialMap.put((String) spend[0], (BigInteger) spend[1]);
            });
        }

        LinkedHashMap<String, BigInteger> users_formalMap = new LinkedHashMap<>();
        for (Date date : dates) {
            users_formalMap.put(DateUtil.formatDate(date, "yyyy-MM-dd"), BigInteger.valueOf(0L));
        }
        if (users_formal != null) {
            users_formal.forEach(spend -> {
                // Formal request counts overwrite the zero seeds in the same way, and a count of
                // another numeric type would fail this cast.
                users_formalMap.put((String) spend[0], (BigInteger) spend[1]);
            });
        }

        // The response object has eight keys: the four daily series as ordered maps and the four
        // entity lists as returned by their managers, each serialized by net.sf.json into the
        // response.
        JSONObject waterBillsSum = new JSONObject();
        waterBillsSum.put("waterBills_spend", waterBillsSpendMap);
        waterBillsSum.put("waterBills_income", waterBillsIncomeMap);
        waterBillsSum.put("users_trial", users_trialMap);
        waterBillsSum.put("users_formal", users_formalMap);
        waterBillsSum.put("coupons", coupons);
        waterBillsSum.put("points", points);
        waterBillsSum.put("accountPoints", accountPoints);
        waterBillsSum.put("accounts", accounts);
        return new ResponseBean(200, true, "complete", waterBillsSum);
    }
}
