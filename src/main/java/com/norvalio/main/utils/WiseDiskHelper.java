/*
 * Wraps a WiseDisk server's HTTP query API for user activity logs, disk quotas, share groups and
 * file sharing. Each public method fills one of the URL templates below with the server's WiseDisk
 * URL and percent-encoded values, passes the result through httpUtils.schemaWrapper, and sends a
 * GET through the RestTemplate that httpUtils returns for that URL. Where a reply is expected,
 * Jackson binds the JSON body into one of the nested result classes. Methods that send a request
 * catch every exception from sending and parsing it and log it at info level. A failure then comes
 * back as null, as an empty string, or, for void methods, not at all. exportWiseDiskLog chains two
 * searchWiseDiskLog calls and sizes the second from the record count the first one reports.
 */
package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.setting.SystemConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so that systemConfig can be injected. httpUtils is built with
 * new in its field initializer and is not injected.
 */
@Component
public class WiseDiskHelper {
    private static Logger logger = LoggerFactory.getLogger(WiseDiskHelper.class);

    /**
     * Each template takes the server's WiseDisk URL first and then the query values in the order
     * shown. String.format inserts %s values verbatim, so they must already be encoded. A %d slot
     * given a null Integer prints the text null.
     */
    private String USERLOG_FORMAT = "%s/wisedisk/activity?cmd=useraction&username=%s&no=%d&size=%d";
    private String GETSIZE_FORMAT = "%s/wisedisk/userdisksize?cmd=queryusersize&username=%s";
    private String SETSIZE_FORMAT = "%s/wisedisk/userdisksize?cmd=updateusersize&username=%s&size=%d";
    private String SEARCH_SHAREGROUP_FORMAT = "%s/wisedisk/sharegroup?cmd=query";
    private String CREATE_SHAREGROUP_FORMAT = "%s/wisedisk/sharegroup?cmd=add&name=%s&comment=%s";
    private String DELETE_SHAREGROUP_FORMAT = "%s/wisedisk/sharegroup?cmd=delete&name=%s";
    private String USERS_SHAREGROUP_FORMAT = "%s/wisedisk/sharegroup?cmd=groupquery&name=%s&no=%d&size=%d";
    private String ADD_SHAREGROUP_FORMAT = "%s/wisedisk/sharegroup?cmd=groupadd&name=%s&users=%s";
    private String REMOVE_SHAREGROUP_FORMAT = "%s/wisedisk/sharegroup?cmd=groupdelete&name=%s&users=%s";
    private String LIST_SHAREGROUP_FORMAT = "%s/wisedisk/sharegroup?cmd=sharecontent&name=%s&no=%d&size=%d";
    /**
     * shareFileToShareGroup fills limits with 0 for a read-only share and with 1 otherwise.
     */
    private String SHAREFILE_SHAREGROUP_FORMAT = "%s/wisedisk/share?cmd=share&username=%s&groupname=%s&limits=%d&filename=%s";
    private String CANCELSHARE_SHAREGROUP_FORMAT = "%s/wisedisk/share?cmd=cancel&username=%s&groupname=%s&filename=%s";
    private String SHOWSHARE_SHAREGROUP_FORMAT = "%s/wisedisk/share?cmd=query&username=%s";

    /**
     * Every request goes through this one instance: schemaWrapper is applied to the formatted URL,
     * then getRestTemplateInstance is called with that same URL to get the client.
     */
    private HttpUtils httpUtils =new HttpUtils();

    /**
     * Read only by exportWiseDiskLog, for its cap on exported rows.
     */
    @Autowired
    private SystemConfig systemConfig;

    /**
     * Percent-encodes one query value as UTF-8. URLEncoder produces form encoding, where a space
     * becomes "+" and a literal "+" becomes "%2B". Swapping "+" for "%20" afterwards therefore
     * touches only spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". A null value stays
     * null, and String.format then writes the word null into the URL.
     */
    private static String encodeParam(String value) {
        if (value == null) return null;
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run. The
            // exception is rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes each list element separately and joins the results with commas, so a comma inside a
     * name is sent as %2C and cannot split it. For example, ["ann", "b c,d"] becomes
     * "ann,b%20c%2Cd". A null list skips the stream step, which would throw, and is passed
     * straight to StringUtil.join.
     */
    private static String encodeParams(List<String> values) {
        if (values == null) return StringUtil.join(values, ",");
        return StringUtil.join(values.stream().map(WiseDiskHelper::encodeParam).collect(Collectors.toList()), ",");
    }

    // region user log

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserActionsResult {
        /**
         * Jackson fills this from the reply's action_list key. After searchWiseDiskLog runs, each
         * element also has its derived fields set.
         */
        private List<UserAction> action_list;
        private PageBean page;

        public List<UserAction> getAction_list() {
            return action_list;
        }

        public PageBean getPage() {
            return page;
        }

        public void setAction_list(List<UserAction> action_list) {
            this.action_list = action_list;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public UserActionsResult() {
        }

        public UserActionsResult(List<UserAction> action_list, PageBean page) {
            this.action_list = action_list;
            this.page = page;
        }
    }

    /**
     * Only action is expected from the server, as one space-separated line. searchWiseDiskLog cuts
     * time, address, username, type and message out of it, so on an object built by Jackson alone
     * those fields stay null unless the reply carries them too.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserAction {
        private String action;
        private String time;
        private String address;
        private String username;
        private String type;
        private String message;

        public String getAction() {
            return action;
        }

        public String getTime() {
            return time;
        }

        public String getAddress() {
            return address;
        }

        public String getUsername() {
            return username;
        }

        public String getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public UserAction() {
        }

        public UserAction(String action, String time, String address, String username, String type, String message) {
            this.action = action;
            this.time = time;
            this.address = address;
            this.username = username;
            this.type = type;
            this.message = message;
        }
    }

    /**
     * Paging block returned with list replies. exportWiseDiskLog reads count as the number of
     * records available and uses it as a page size. Nothing here changes the other fields before
     * callers get them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PageBean {
        private Integer no;
        private Integer total;
        private Integer size;
        private Integer count;
        private Integer firstItem;
        private Integer lastItem;
        private String order;

        public Integer getNo() {
            return no;
        }

        public Integer getTotal() {
            return total;
        }

        public Integer getSize() {
            return size;
        }

        public Integer getCount() {
            return count;
        }

        public Integer getFirstItem() {
            return firstItem;
        }

        public Integer getLastItem() {
            return lastItem;
        }

        public String getOrder() {
            return order;
        }

        public void setNo(Integer no) {
            this.no = no;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setFirstItem(Integer firstItem) {
            this.firstItem = firstItem;
        }

        public void setLastItem(Integer lastItem) {
            this.lastItem = lastItem;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public PageBean() {
        }

        public PageBean(Integer no, Integer total, Integer size, Integer count, Integer firstItem, Integer lastItem, String order) {
            this.no = no;
            this.total = total;
            this.size = size;
            this.count = count;
            this.firstItem = firstItem;
            this.lastItem = lastItem;
            this.order = order;
        }
    }

    /**
     * Fetches page no of the user's activity log, with size entries per page, then splits each
     * entry's action line into fields. The line is split on single spaces: tokens 0 and 1 form
     * time, 2 is address, 3 is username, 4 is type, and the remaining tokens, rejoined, form
     * message. For "d1 t1 host bob upload my file.txt" this gives time "d1 t1", address "host",
     * username "bob", type "upload" and message "my file.txt". A line with fewer than five tokens,
     * a missing action_list, or any HTTP or JSON error ends in the catch and returns null for the
     * whole page.
     */
    public UserActionsResult searchWiseDiskLog(WiseServer server, User user, Integer no, Integer size) {
        logger.info("WiseDisk 环境 {} 获取用户 {} 行为日志 {}页 {}数量 中...", server.getWiseDiskServerUrl(), user.getUsername(), no, size);
        // The username is URL-encoded here but logged raw above. The server URL goes in unencoded
        // as the template's prefix.
        String url = httpUtils.schemaWrapper(String.format(USERLOG_FORMAT, server.getWiseDiskServerUrl(), encodeParam(user.getUsername()), no, size));
        try {
            // URI.create passes the URL through unchanged. RestTemplate's String overload would
            // treat it as a URI template and encode the already-encoded values again, turning %20
            // into %2520.
            String response = httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), String.class);
            ObjectMapper objectMapper = new ObjectMapper();
            // A new ObjectMapper is created per call. ignoreUnknown on the result classes lets
            // extra keys in the reply through without failing the parse.
            UserActionsResult result = objectMapper.readValue(response, UserActionsResult.class);
            logger.info("WiseDisk 环境 {} 获取用户 {} 行为日志列表成功！", server.getWiseDiskServerUrl(), user.getUsername());
            // readValue yields null for a body that is JSON null, and that null is returned
            // unchanged.
            if (result != null) {
                for (UserAction action : result.getAction_list()) {
                    String[] items = action.getAction().split(" ");
                    // Time is the first two tokens rejoined, so it keeps the space between them.
                    action.setTime(items[0] + " " + items[1]);
                    // Used tokens are blanked rather than removed, so the join below leaves
                    // leading spaces that trim strips. A message with several spaces in a row
                    // keeps them, because split turned each extra space into an empty token and
                    // the join restores it.
                    items[0] = "";
                    items[1] = "";
                    action.setAddress(items[2]);
                    items[2] = "";
                    action.setUsername(items[3]);
                    items[3] = "";
                    action.setType(items[4]);
                    items[4] = "";
                    action.setMessage(StringUtil.join(Arrays.asList(items), " ").trim());
                }
            }
            return result;
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 获取用户 {} 行为日志列表失败: {}", server.getWiseDiskServerUrl(), user.getUsername(), e.getMessage());
            return null;
        }
    }

    /**
     * Loads as much of the user's log as the export cap allows, in one request. A first call for a
     * single entry reads page.count. If that call failed or count is zero, the first result is
     * returned as it is. Otherwise a second call asks for page 1 with count entries, limited by
     * the threshold below.
     */
    public UserActionsResult exportWiseDiskLog(WiseServer server, User user) {
        UserActionsResult result = searchWiseDiskLog(server, user, 1, 1);
        if (result == null || result.getPage().getCount() == 0) return result;

        Integer pageSize = result.getPage().getCount();
        // -1 turns the cap off. Any other threshold is compared with count and the smaller value
        // wins: with count 5000, a threshold of 1000 gives 1000 rows, while -1 gives all 5000.
        if (systemConfig.getExportThreshold() != -1) {
            pageSize = result.getPage().getCount() > systemConfig.getExportThreshold() ? systemConfig.getExportThreshold() : result.getPage().getCount();
        }

        // If this second call fails, null is returned even though the first call succeeded.
        result = searchWiseDiskLog(server, user, 1, pageSize);
        if(result != null) {
            for (UserAction action : result.getAction_list()) {
                String[] items = action.getAction().split(" ");
                action.setTime(items[0] + " " + items[1]);
                items[0] = "";
                items[1] = "";
                action.setAddress(items[2]);
                items[2] = "";
                action.setUsername(items[3]);
                items[3] = "";
                action.setType(items[4]);
                items[4] = "";
                action.setMessage(StringUtil.join(Arrays.asList(items), " ").trim());
            }
        }
        return result;
    }

    // endregion

    // region user disk size

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserSizeResult {
        /**
         * Both sizes are the numbers the server returns under totalsize and usesize; this code
         * converts neither to any unit.
         */
        private Integer totalsize;
        private Integer usesize;

        public Integer getTotalsize() {
            return totalsize;
        }

        public Integer getUsesize() {
            return usesize;
        }

        public void setTotalsize(Integer totalsize) {
            this.totalsize = totalsize;
        }

        public void setUsesize(Integer usesize) {
            this.usesize = usesize;
        }

        public UserSizeResult() {
        }

        public UserSizeResult(Integer totalsize, Integer usesize) {
            this.totalsize = totalsize;
            this.usesize = usesize;
        }
    }

    /**
     * Asks for one user's quota and usage. Returns null on any request or parse failure, including
     * a malformed body.
     */
    public UserSizeResult getUserSizeInfo(WiseServer server, User user) {
        logger.info("WiseDisk 环境 {} 获取用户 {} 磁盘容量中...", server.getWiseDiskServerUrl(), user.getUsername());
        String url = httpUtils.schemaWrapper(String.format(GETSIZE_FORMAT, server.getWiseDiskServerUrl(), encodeParam(user.getUsername())));
        try {
            String response = httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), String.class);
            ObjectMapper objectMapper = new ObjectMapper();
            UserSizeResult result = objectMapper.readValue(response, UserSizeResult.class);
            logger.info("WiseDisk 环境 {} 获取用户 {} 磁盘容量成功！", server.getWiseDiskServerUrl(), user.getUsername());
            return result;
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 获取用户 {} 磁盘容量失败: {}", server.getWiseDiskServerUrl(), user.getUsername(), e.getMessage());
            return null;
        }
    }

    /**
     * Holds only the status code from the quota update reply; nothing in this class checks its
     * value.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SetUserSizeResult {
        private Integer status;

        public Integer getStatus() {
            return status;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public SetUserSizeResult() {
        }

        public SetUserSizeResult(Integer status) {
            this.status = status;
        }
    }

    /**
     * Sends size as a plain decimal through the %d slot, so a null size goes out as the text null.
     * A reply that parses without error is returned even if its status reports a failure, because
     * status is never inspected here. Only an exception gives null.
     */
    public SetUserSizeResult setUserSizeInfo(WiseServer server, User user, Integer size) {
        logger.info("WiseDisk 环境 {} 设置用户 {} 磁盘容量中...", server.getWiseDiskServerUrl(), user.getUsername());
        String url = httpUtils.schemaWrapper(String.format(SETSIZE_FORMAT, server.getWiseDiskServerUrl(), encodeParam(user.getUsername()), size));
        try {
            String response = httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), String.class);
            ObjectMapper objectMapper = new ObjectMapper();
            SetUserSizeResult result = objectMapper.readValue(response, SetUserSizeResult.class);
            logger.info("WiseDisk 环境 {} 设置用户 {} 磁盘容量成功！", server.getWiseDiskServerUrl(), user.getUsername());
            return result;
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 设置用户 {} 磁盘容量失败: {}", server.getWiseDiskServerUrl(), user.getUsername(), e.getMessage());
            return null;
        }
    }

    // endregion

    // region share group

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareGroupListResult {
        /**
         * Bound from the reply's sharegroup_list key.
         */
        private List<ShareGroup> sharegroup_list;

        public List<ShareGroup> getSharegroup_list() {
            return sharegroup_list;
        }

        public void setSharegroup_list(List<ShareGroup> sharegroup_list) {
            this.sharegroup_list = sharegroup_list;
        }

        public ShareGroupListResult() {
        }

        public ShareGroupListResult(List<ShareGroup> sharegroup_list) {
            this.sharegroup_list = sharegroup_list;
        }
    }

    /**
     * One group entry from getShareGroupList. Its name is the value that the delete, membership,
     * listing and share calls take as the group name.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareGroup {
        private String name;
        private String comment;

        public String getName() {
            return name;
        }

        public String getComment() {
            return comment;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public ShareGroup() {
        }

        public ShareGroup(String name, String comment) {
            this.name = name;
            this.comment = comment;
        }
    }

    /**
     * Lists every share group on the server. The request carries no parameters, so nothing is
     * encoded. Unlike the other calls, this one passes the URL as a String, so RestTemplate
     * expands and encodes it as a URI template itself.
     */
    public ShareGroupListResult getShareGroupList(WiseServer server) {
        logger.info("WiseDisk 环境 {} 获取共享组列表中...", server.getWiseDiskServerUrl());
        String url = httpUtils.schemaWrapper(String.format(SEARCH_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl()));
        try {
            String response = httpUtils.getRestTemplateInstance(url).getForObject(url, String.class);
            ObjectMapper objectMapper = new ObjectMapper();
            ShareGroupListResult result = objectMapper.readValue(response, ShareGroupListResult.class);
            logger.info("WiseDisk 环境 {} 获取共享组列表成功！", server.getWiseDiskServerUrl());
            return result;
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 获取共享组列表失败: {}", server.getWiseDiskServerUrl(), e.getMessage());
            return null;
        }
    }

    /**
     * Creates a group. The reply body is read as a plain Object and dropped, so success means only
     * that no exception was thrown. A failure is logged and the caller gets no signal.
     */
    public void createShareGroup(WiseServer server, String name, String comment) {
        logger.info("WiseDisk 环境 {} 创建共享组 {} 中...", server.getWiseDiskServerUrl(), name);
        String url = httpUtils.schemaWrapper(String.format(CREATE_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl(), encodeParam(name), encodeParam(comment)));
        try {
            httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), Object.class);
            logger.info("WiseDisk 环境 {} 创建共享组 {} 成功！", server.getWiseDiskServerUrl(), name);
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 创建共享组失败: {}", server.getWiseDiskServerUrl(), e.getMessage());
        }
    }

    /**
     * Deletes the named group, handling the reply and failures the same way createShareGroup does.
     */
    public void deleteShareGroup(WiseServer server, String name) {
        logger.info("WiseDisk 环境 {} 删除共享组 {} 中...", server.getWiseDiskServerUrl(), name);
        String url = httpUtils.schemaWrapper(String.format(DELETE_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl(), encodeParam(name)));
        try {
            httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), Object.class);
            logger.info("WiseDisk 环境 {} 删除共享组 {} 成功！", server.getWiseDiskServerUrl(), name);
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 删除共享组失败: {}", server.getWiseDiskServerUrl(), e.getMessage());
        }
    }

    /**
     * One page of a group's members, bound from the users and page keys.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareGroupUsersResult {
        private List<ShareGroupUser> users;
        private PageBean page;

        public List<ShareGroupUser> getUsers() {
            return users;
        }

        public PageBean getPage() {
            return page;
        }

        public void setUsers(List<ShareGroupUser> users) {
            this.users = users;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public ShareGroupUsersResult() {
        }

        public ShareGroupUsersResult(List<ShareGroupUser> users, PageBean page) {
            this.users = users;
            this.page = page;
        }
    }

    /**
     * Only the username is read from each member entry; ignoreUnknown drops any other keys.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareGroupUser {
        private String username;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public ShareGroupUser() {
        }

        public ShareGroupUser(String username) {
            this.username = username;
        }
    }

    /**
     * Fetches page no of the named group's members, with size entries per page. Returns null on
     * any request or parse failure.
     */
    public ShareGroupUsersResult getShareGroupUsers(WiseServer server, String name, Integer no, Integer size) {
        logger.info("WiseDisk 环境 {} 获取共享组 {} 用户中...", server.getWiseDiskServerUrl(), name);
        String url = httpUtils.schemaWrapper(String.format(USERS_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl(), encodeParam(name), no, size));
        try {
            String response = httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), String.class);
            ObjectMapper objectMapper = new ObjectMapper();
            ShareGroupUsersResult result = objectMapper.readValue(response, ShareGroupUsersResult.class);
            logger.info("WiseDisk 环境 {} 获取共享组 {} 用户成功！", server.getWiseDiskServerUrl(), name);
            return result;
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 获取共享组用户失败: {}", server.getWiseDiskServerUrl(), e.getMessage());
            return null;
        }
    }

    /**
     * Adds several users in one request. encodeParams turns the list into comma-separated encoded
     * names for the users slot. As with createShareGroup, the caller gets nothing back, even when
     * the request fails.
     */
    public void addShareGroupUsers(WiseServer server, String name, List<String> users) {
        logger.info("WiseDisk 环境 {} 添加用户到共享组 {} 中...", server.getWiseDiskServerUrl(), name);
        String url = httpUtils.schemaWrapper(String.format(ADD_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl(), encodeParam(name), encodeParams(users)));
        try {
            httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), Object.class);
            logger.info("WiseDisk 环境 {} 添加用户到共享组 {} 成功！", server.getWiseDiskServerUrl(), name);
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 添加用户到共享组失败: {}", server.getWiseDiskServerUrl(), e.getMessage());
        }
    }

    /**
     * Removes users the same way addShareGroupUsers adds them, with the same comma-joined users
     * value and the same silent failure.
     */
    public void removeShareGroupUsers(WiseServer server, String name, List<String> users) {
        logger.info("WiseDisk 环境 {} 删除用户到共享组 {} 中...", server.getWiseDiskServerUrl(), name);
        String url = httpUtils.schemaWrapper(String.format(REMOVE_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl(), encodeParam(name), encodeParams(users)));
        try {
            httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), Object.class);
            logger.info("WiseDisk 环境 {} 删除用户到共享组 {} 成功！", server.getWiseDiskServerUrl(), name);
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 删除用户到共享组失败: {}", server.getWiseDiskServerUrl(), e.getMessage());
        }
    }

    /**
     * Shares filename from username's space with the group. readOnly true sends limits 0 and false
     * sends 1, the same coding that ShareGroupContent.isReadOnly reads back. Failures are only
     * logged, and nothing is returned.
     */
    public void shareFileToShareGroup(WiseServer server, String username, String groupname, boolean readOnly, String filename) {
        logger.info("WiseDisk 环境 {} 分享文件 {} 到共享组 {} 中...", server.getWiseDiskServerUrl(), filename, groupname);
        String url = httpUtils.schemaWrapper(String.format(SHAREFILE_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl(), encodeParam(username), encodeParam(groupname), readOnly ? 0 : 1, encodeParam(filename)));
        try {
            String result = httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), String.class);
            logger.info("WiseDisk 环境 {} 分享文件 {} 到共享组 {} 成功！", server.getWiseDiskServerUrl(), filename, groupname);
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 分享文件 {} 到共享组 {} 失败: {}", server.getWiseDiskServerUrl(), filename, groupname, e.getMessage());
        }
    }

    /**
     * Cancels a share using the username, group and filename it was made with. Returns the raw
     * reply body, or null after any failure.
     */
    public String removeShareFileToShareGroup(WiseServer server, String username, String groupname, String filename) {
        logger.info("WiseDisk 环境 {}  取消分享文件 {} 到共享组 {} 中...", server.getWiseDiskServerUrl(), filename, groupname);
        String url = httpUtils.schemaWrapper(String.format(CANCELSHARE_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl(), encodeParam(username), encodeParam(groupname), encodeParam(filename)));
        try {
            String result = httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), String.class);
            logger.info("WiseDisk 环境 {} 取消分享文件 {} 到共享组 {} 成功！", server.getWiseDiskServerUrl(), filename, groupname);
            return result;
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 取消分享文件 {} 到共享组 {} 失败: {}", server.getWiseDiskServerUrl(), filename, groupname, e.getMessage());
        }
        return null;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareGroupContentsResult {
        /**
         * Jackson binds this list through setUsers, so it is read from a key named users, even
         * though each element describes a shared file.
         */
        private List<ShareGroupContent> users;
        private PageBean page;

        public List<ShareGroupContent> getUsers() {
            return users;
        }

        public PageBean getPage() {
            return page;
        }

        public void setUsers(List<ShareGroupContent> users) {
            this.users = users;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public ShareGroupContentsResult() {
        }

        public ShareGroupContentsResult(List<ShareGroupContent> users, PageBean page) {
            this.users = users;
            this.page = page;
        }
    }

    /**
     * type and limits are primitives, so a missing key leaves them at 0, which reads as not a
     * directory but as read-only.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareGroupContent {
        private String filename;
        private int type;
        private String username;
        private int limits;

        /**
         * Only type 1 counts as a directory; any other number the server sends is treated as a
         * file.
         */
        public boolean isDir() {
            return type == 1;
        }

        /**
         * Only limits 0 counts as read-only, matching what shareFileToShareGroup sends.
         */
        public boolean isReadOnly() {
            return limits == 0;
        }

        public String getFilename() {
            return filename;
        }

        public int getType() {
            return type;
        }

        public String getUsername() {
            return username;
        }

        public int getLimits() {
            return limits;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setLimits(int limits) {
            this.limits = limits;
        }

        public ShareGroupContent() {
        }

        public ShareGroupContent(String filename, int type, String username, int limits) {
            this.filename = filename;
            this.type = type;
            this.username = username;
            this.limits = limits;
        }
    }

    /**
     * Fetches page no of the files shared into the named group, with size entries per page, parsed
     * into ShareGroupContentsResult. Returns null on any failure.
     */
    public ShareGroupContentsResult showShareGroupContents(WiseServer server, String name, Integer no, Integer size) {
        logger.info("WiseDisk 环境 {} 获取共享组 {} 文件列表中...", server.getWiseDiskServerUrl(), name);
        String url = httpUtils.schemaWrapper(String.format(LIST_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl(), encodeParam(name), no, size));
        try {
            String response = httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), String.class);
            ObjectMapper objectMapper = new ObjectMapper();
            ShareGroupContentsResult result = objectMapper.readValue(response, ShareGroupContentsResult.class);
            logger.info("WiseDisk 环境 {} 获取共享组 {} 文件列表成功！", server.getWiseDiskServerUrl(), name);
            return result;
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 获取共享组文件列表失败: {}", server.getWiseDiskServerUrl(), e.getMessage());
            return null;
        }
    }

    /**
     * Returns the unparsed reply listing what username has shared. On failure it returns an empty
     * string rather than null, so callers cannot tell a failure from an empty body.
     */
    public String showMyShareGroupContents(WiseServer server, String username) {
        logger.info("WiseDisk 环境 {} 获取共享组 {} 文件列表中...", server.getWiseDiskServerUrl(), username);
        String url = httpUtils.schemaWrapper(String.format(SHOWSHARE_SHAREGROUP_FORMAT, server.getWiseDiskServerUrl(), encodeParam(username)));
        try {
            String result = httpUtils.getRestTemplateInstance(url).getForObject(URI.create(url), String.class);
            // the response arrives decoded as ISO-8859-1; re-decode its bytes as UTF-8
            byte[] bytes = result.getBytes(StandardCharsets.ISO_8859_1);
            // This round trip loses nothing because ISO-8859-1 maps each of the 256 byte values to
            // one char. For example, the UTF-8 bytes C3 A9 for é arrive as the two chars Ã©, turn
            // back into C3 A9, and decode to é.
            result = new String(bytes, StandardCharsets.UTF_8);
            logger.info("WiseDisk 环境 {} 获取共享组 {} 文件列表成功！", server.getWiseDiskServerUrl(), username);
            return result;
        } catch (Exception e) {
            logger.info("WiseDisk 环境 {} 获取共享组文件列表失败: {}", server.getWiseDiskServerUrl(), e.getMessage());
            return "";
        }
    }

    // endregion
}
