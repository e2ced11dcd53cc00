/*
 * Mirrors organisation and employee records from an external master-data HTTP service into local
 * mirror tables, then builds local Org and User accounts from that mirror. syncMainDataBaseJob is
 * the entry point. It requests full data when the MainOrg mirror is empty and only increments
 * otherwise, upserts MainOrg and MainUser rows by their master id, and then calls syncOrg. syncOrg
 * hangs each top-level master org under the group's root department, and saveChildOrg walks the
 * tree below it depth first, with syncUser run for every org visited. Local rows are matched to
 * master rows through mainDatabaseId and mainUserId, so a rerun reuses existing orgs and updates
 * existing users instead of creating them again.
 */
package com.norvalio.main.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.cp.lock.FencedLock;
import com.norvalio.main.api.model.account.ClassifiedLevel;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.maindatabase.MainOrg;
import com.norvalio.main.api.model.maindatabase.MainUser;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.maindatabase.MainOrgManager;
import com.norvalio.main.module.maindatabase.MainUserManager;
import com.norvalio.main.setting.SystemConfig;

import java.util.Date;
import java.util.List;

import org.apache.shiro.authc.credential.PasswordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class MainDataBaseHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(MainDataBaseHelper.class);

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private MainOrgManager mainOrgManager;

    @Autowired
    private OrgManager orgManager;

    @Autowired
    private MainUserManager mainUserManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Autowired
    private PasswordService passwordService;

    /**
     * Supplies the URL wrapping and the RestTemplate that getData uses for the request.
     */
    private LongHttpUtils httpUtils = new LongHttpUtils();

    /**
     * Format string whose %s receives the base address from SystemConfig.getMainDataBase().
     */
    private final String GET_MAIN_DATA = "%s/api/mdm/mdc/AccessToDictionaryDataService/v1.0/mdc-api/GetDataForJson";

    /**
     * Maps a master-data security level id to a ClassifiedLevel by exact string match; any other
     * id, including null, falls back to UNCLASSIFIED_LEVEL.
     */
    public ClassifiedLevel getClassified(String id) {
        if ("2551531599089920".equals(id)) {
            return ClassifiedLevel.CORE_LEVEL;
        }
        if ("2551531837083904".equals(id)) {
            return ClassifiedLevel.IMPORTANT_LEVEL;
        }
        if ("2551532075913472".equals(id)) {
            return ClassifiedLevel.GENERAL_LEVEL;
        }
        if ("2551532296474880".equals(id)) {
            return ClassifiedLevel.UNCLASSIFIED_LEVEL;
        }
        return ClassifiedLevel.UNCLASSIFIED_LEVEL;

    }

    /**
     * Posts one query to the master-data service and returns the parsed JSON response body.
     * accessMethod is passed through unchanged, and syncMainDataBaseJob uses all or increment. Any
     * exception, including RestTemplate's errors for 4xx and 5xx replies, is printed and turns
     * into a null result, so callers must check for null.
     */
    public JSONObject getData(String tableName, String filter, String accessMethod) {

        HttpHeaders headers = new HttpHeaders();
        headers.add("apikey", systemConfig.getMainDataBaseKey());
        headers.add("X-ECC-Current-Tenant", "10000");

        JSONObject req = new JSONObject();

        req.put("serviceCode", "GSXT");
        req.put("tableCode", tableName);
        req.put("filter", filter);
        req.put("orderby", "");
        req.put("accessMethod", accessMethod);


        String paramsJson = req.toString();
        LOGGER.info("请求主数据库参数:{}", paramsJson);

        // The JSON request travels as a form field named params rather than as the raw body, so
        // the body is a MultiValueMap.
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("params", paramsJson);

        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(params, headers);
        String url = httpUtils.schemaWrapper(String.format(GET_MAIN_DATA, systemConfig.getMainDataBase()));
        LOGGER.info("请求主数据库URL:{}", url);
        try {
            ResponseEntity<JSONObject> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.POST, entity, JSONObject.class);

            LOGGER.info("请求主数据库 返回:{}", response.toString());

            // Can be null when the reply carries no body.
            return response.getBody();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Creates local Orgs for the master children of mainOrg under rootOrg, the local Org already
     * matched to mainOrg, then syncs each child's users and recurses. A child that already has a
     * local Org with the same mainDatabaseId is reused as it is, without renaming or moving it.
     */
    public void saveChildOrg(MainOrg mainOrg, Org rootOrg) {
        List<MainOrg> childOrg = mainOrgManager.getByFilter("parentId#EQUAL#" + mainOrg.getMainId());

        for (MainOrg orgItem : childOrg) {
            Org org = new Org();
            List<Org> oldOrg = orgManager.getByFilter("mainDatabaseId#EQUAL#" + orgItem.getMainId());

            // A new Org gets an org path one level below rootOrg and takes the configured
            // master-data group.
            if (oldOrg != null && oldOrg.isEmpty()) {
                org.setCreateTime(new Date());
                org.setGroupId(systemConfig.getMainDataBaseGroupId());
                org.setName(orgItem.getNameIn());
                org.setOrgPath(OrgUtil.generateOrgPath(rootOrg));
                org.setParent(rootOrg.getId());
                org.setUpdateTime(new Date());
                org.setMainDatabaseId(orgItem.getMainId());
                org = orgManager.saveOrUpdate(org);

                orgItem.setSystemOrgId(org.getId());
            } else {
                org = oldOrg.get(0);
            }

            // Users are synced for every child, whether its Org was just created or reused.
            syncUser(org);

            List<MainOrg> childOrgs = mainOrgManager.getByFilter("parentId#EQUAL#" + orgItem.getMainId());
            // Recursion stops at orgs marked as detail and at orgs with no master children, so the
            // depth follows the master tree.
            if (!childOrgs.isEmpty() && !orgItem.isDetail()) {
                saveChildOrg(orgItem, org);
            }
        }
    }

    /**
     * Creates or updates local Users for every mirrored MainUser whose orgId equals the org's
     * mainDatabaseId. Existing users, matched by mainUserId, get only their classification, email
     * and phone refreshed, and their name, org and username stay as they are.
     */
    public void syncUser(Org org) {
        LOGGER.info("主数据同步部门{}开始", org.getName());
        List<MainUser> mainUsers = mainUserManager.getByFilter("orgId#EQUAL#" + org.getMainDatabaseId());

        for (MainUser mainUser : mainUsers) {
            User user;
            List<User> userByFilter = userManager.getByFilter("mainUserId#EQUAL#" + mainUser.getMainId());
            if (userByFilter != null && !userByFilter.isEmpty()) {
                user = userByFilter.get(0);
                user.setClassifiedLevel(getClassified(mainUser.getSlevelId()));
                user.setEmail(mainUser.getEmailIn());
                user.setPhone(mainUser.getMobile());
            } else {
                // New users start inactive, unlocked and flagged for first login. Their initial
                // password is set both as the given literal and as a hash from the Shiro
                // PasswordService.
                user = new User();
                user.setMainUserId(mainUser.getMainId());
                user.setAlias(mainUser.getName());
                user.setEmail(mainUser.getEmailIn());
                user.setPhone(mainUser.getMobile());
                user.setClassifiedLevel(getClassified(mainUser.getSlevelId()));
                user.setRemark(mainUser.getPostName());
                user.setGroupId(systemConfig.getMainDataBaseGroupId());//用户所在分组
                user.setOrgId(org.getId());
                user.setPlatpwd("INITIAL_PASSWORD_PLACEHOLDER");//初始密码
                user.setPasswordUpdateTime(System.currentTimeMillis());
                String password = passwordService.encryptPassword("INITIAL_PASSWORD_PLACEHOLDER");
                user.setPassword(password);

                user.setGidNumber(70002);
                // The username is the part of inLogin before the first @, so 'jdoe@corp' gives
                // 'jdoe', and a value without @ is used whole. String.split drops trailing empty
                // strings, so the else branch is reached only when inLogin is made of @ characters
                // alone; for example, '@' splits to an empty array.
                String[] split = mainUser.getInLogin().split("@");
                if (split.length > 0) {
                    user.setUsername(split[0]);
                } else {
                    LOGGER.error("主数据库同步用户，获取邮箱格式不符合规范，原数据:{}", mainUser.getEmailIn());
                }

                user.setCreateTime(new Date());
                user.setUpdateTime(new Date());
                user.setSalt("");
                user.setDetail("");
                user.setSetting("");
                user.setFirstLogin(true);
                user.setDeleted(false);
                user.setLocked(false);
                user.setActive(false);
                user.setMsg("新建用户！");
                // A Hazelcast CP lock shared across the cluster serialises uid allocation, so
                // concurrent creators do not read the same maximum and hand out the same
                // uidNumber.
                FencedLock uidLock = hazelcastInstance.getCPSubsystem().getLock("uidLock");

                // 获取锁，如果锁是可用的，当前线程将获得锁并继续执行。
                uidLock.lock();
                try {
                    LOGGER.info("创建用户拿到锁");
                    Integer maxUid = userManager.findMaxUid();
                    // With no users yet, the first uid is 70001; otherwise it is max + 1, so 70015
                    // gives 70016.
                    if (maxUid == null) maxUid = 70000;

                    user.setUidNumber(maxUid + 1);
                    // Saving while the lock is still held makes the new uid visible to the next
                    // holder before it reads the maximum.
                    user = userManager.saveOrUpdate(user);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed insert skips this MainUser entirely, including the save below, and
                    // the finally block still releases the lock.
                    continue;
                } finally {
                    // 无论是否发生异常，都需要释放锁
                    uidLock.unlock();
                }


            }

            // Persists the refreshed fields of an existing user; a newly created user is saved a
            // second time here.
            user = userManager.saveOrUpdate(user);
            LOGGER.info("主数据同步用户{}成功", mainUser.getName());
        }

    }

    /**
     * Attaches each master org whose parentId equals the configured root id under the local
     * department named 根部门 in the configured group, then syncs that org's users and its subtree.
     */
    public void syncOrg() {

        List<MainOrg> rootMainOrg = mainOrgManager.getByFilter("parentId#EQUAL#" + systemConfig.getMainDataBaseRootId());

        List<Org> cloudRootOrgs = orgManager.getByFilter("groupId#EQUAL#"+systemConfig.getMainDataBaseGroupId()+"_&_name#EQUAL#根部门");
        // The root department must exist: an empty lookup makes get(0) throw
        // IndexOutOfBoundsException before anything is synced.
        Org cloudRootOrg = cloudRootOrgs.get(0);
        for (MainOrg mainOrg : rootMainOrg) {
            Org org = new Org();
            List<Org> oldOrg = orgManager.getByFilter("mainDatabaseId#EQUAL#" + mainOrg.getMainId());
            if (oldOrg != null && oldOrg.isEmpty()) {
                org.setCreateTime(new Date());
                org.setGroupId(systemConfig.getMainDataBaseGroupId());
                org.setName(mainOrg.getNameIn());
                org.setOrgPath(OrgUtil.generateOrgPath(cloudRootOrg));
                org.setParent(cloudRootOrg.getId());
                org.setUpdateTime(new Date());
                org.setMainDatabaseId(mainOrg.getMainId());
                org = orgManager.saveOrUpdate(org);

            } else {
                org = oldOrg.get(0);
            }
            syncUser(org);
            saveChildOrg(mainOrg, org);

        }
    }

    /**
     * Pulls fresh org and employee data into the mirror tables, then rebuilds local orgs and
     * users. Every mirror row it writes is marked synced false. Orgs are stored before users, and
     * syncOrg runs last because it reads both mirrors.
     */
    public void syncMainDataBaseJob() {

        // Here MainOrgManager is taken from the Spring context rather than from the injected
        // field.
        MainOrgManager mainOrgManager = SpringContextHelper.getBean(MainOrgManager.class);

        List<MainOrg> all = mainOrgManager.findAll();

        JSONObject orgData = new JSONObject();
        JSONObject userData = new JSONObject();

        // An empty MainOrg mirror marks a first run, so full data is requested; otherwise only
        // changes are requested.
        if (all.size() > 0) {
            orgData = getData("HTORGANIZATION", "", "increment");
            userData = getData("HTEMPLOYEE", "", "increment");
        } else {
            orgData = getData("HTORGANIZATION", "", "all");
            userData = getData("HTEMPLOYEE", "", "all");
        }

        // A null result from a failed request, or an empty body, leaves the org mirror as it is.
        if (orgData != null && !orgData.isEmpty()) {

            JSONArray orgDataList = orgData.getJSONArray("datas");

            MainOrg mainOrg;
            for (int i = 0; i < orgDataList.size(); i++) {
                JSONObject jsonObject = orgDataList.getJSONObject(i);
                // an increment row updates the org already read under the same id
                List<MainOrg> knownOrgs = mainOrgManager.getByFilter("mainId#EQUAL#" + jsonObject.getString("htorganization_id"));
                mainOrg = knownOrgs.isEmpty() ? new MainOrg() : knownOrgs.get(0);
                mainOrg.setSynced(false);
                mainOrg.setNameIn(jsonObject.getString("htorganization_namein"));
                mainOrg.setNameOut(jsonObject.getString("htorganization_nameout"));
                mainOrg.setCode(jsonObject.getString("htorganization_code"));
                mainOrg.setParentId(jsonObject.getString("htorganization_parentid"));
                // mainId is written from the same htorganization_id used for the lookup, so a new
                // row carries the key that the next run matches on.
                mainOrg.setMainId(jsonObject.getString("htorganization_id"));
                mainOrg.setDetail(jsonObject.getBoolean("htorganization_isdetail"));
                mainOrgManager.saveOrUpdate(mainOrg);
            }

        }


        if (userData != null && !userData.isEmpty()) {
            JSONArray userDataList = userData.getJSONArray("datas");

            MainUser mainUser;
            for (int i = 0; i < userDataList.size(); i++) {
                JSONObject jsonObject = userDataList.getJSONObject(i);
                // Employees are upserted by htemployee_id in the same way as orgs.
                List<MainUser> knownUsers = mainUserManager.getByFilter("mainId#EQUAL#" + jsonObject.getString("htemployee_id"));
                mainUser = knownUsers.isEmpty() ? new MainUser() : knownUsers.get(0);
                mainUser.setCode(jsonObject.getString("htemployee_code"));
                mainUser.setMobile(jsonObject.getString("htemployee_mobile"));
                mainUser.setName(jsonObject.getString("htemployee_name"));
                mainUser.setEmailIn(jsonObject.getString("htemployee_emailin"));
                // The department id becomes orgId, which syncUser later matches against a local
                // Org's mainDatabaseId.
                mainUser.setOrgId(jsonObject.getString("htemployee_departmentid"));
                mainUser.setInLogin(jsonObject.getString("htemployee_inlogin"));

                mainUser.setPostName(jsonObject.getString("htemployee_postname"));
                mainUser.setEmailPerson(jsonObject.getString("htemployee_emailperson"));
                // The security level id is mapped to a ClassifiedLevel later, through
                // getClassified, when the local User is built.
                mainUser.setSlevelId(jsonObject.getString("htemployee_slevelid"));
                mainUser.setMainId(jsonObject.getString("htemployee_id"));
                mainUser.setSynced(false);
                mainUserManager.saveOrUpdate(mainUser);
            }
        }

        // Runs even when both requests failed, rebuilding from whatever the mirrors already hold.
        syncOrg();


    }

}
