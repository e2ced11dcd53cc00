package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.RegionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class WiseOSHelper {

    /**
     * Unknown JSON fields are skipped, so extra fields in server responses do not make
     * deserialization fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResourceStateResult {
        private StateObject data;
        private boolean success;
        private String msg;

        public StateObject getData() {
            return data;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public void setData(StateObject data) {
            this.data = data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public ResourceStateResult() {
        }

        public ResourceStateResult(StateObject data, boolean success, String msg) {
            this.data = data;
            this.success = success;
            this.msg = msg;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmTemplateResult {
        private boolean success;
        /**
         * Starts as an empty list, so getData().addAll works on an instance made with the default
         * constructor.
         */
        private List<VmTemplate> data = new ArrayList<>();

        public boolean isSuccess() {
            return success;
        }

        public List<VmTemplate> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<VmTemplate> data) {
            this.data = data;
        }

        public VmTemplateResult() {
        }

        public VmTemplateResult(boolean success, List<VmTemplate> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Turns one server's applications into RdApps and adds them to the shared result map. One
     * instance is created per server.
     */
    public static class AppRunnable implements Runnable {
        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<RdApp>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private String username;
        private String password;
        private AccessMode accessMode;

        /**
         * These runnables are created outside Spring, so their collaborators are fetched from the
         * context here, on the submitting thread. Username and password come from the caller
         * rather than from the server's stored credentials.
         */
        public AppRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<RdApp>> result, WiseServer server, String username, String password, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.username = username;
            this.password = password;
            this.accessMode = accessMode;
        }

        /**
         * Logs in, lists the server's apps, fetches their icons, and stores the mapped RdApps
         * under the server address.
         */
        @Override
        public void run() {
            LoginBean bean = wiseOSHelper.loginWiseOS(accessMode, server, username, password);
            if (bean != null) {
                AppsResult appsResult = wiseOSHelper.getAppsList(accessMode, server, bean.getAtoken());
                if (appsResult != null) {
                    // Fetch all app icons in parallel, keyed by app id
                    ConcurrentHashMap<Long, String> iconHash = new ConcurrentHashMap<Long, String>();
                    try {
                        // One count per app. An empty app list gives a count of 0, and the await
                        // returns at once.
                        CountDownLatch iconLatch = new CountDownLatch(appsResult.data.size());
                        for (int j=0;j<appsResult.data.size();j++) {
                            Long id = appsResult.data.get(j).getId();
                            // One unpooled thread per app, so a server with 40 apps starts 40
                            // threads for its icons. id is declared inside the loop so that each
                            // lambda captures its own app's value.
                            new Thread(() -> {
                                try {
                                    AppIconResult appIconResult = wiseOSHelper.getAppIcon(accessMode, server, bean.getAtoken(), id);
                                    // ConcurrentHashMap rejects null values, so an app without an
                                    // icon is left out of the map instead.
                                    if (appIconResult.data.iconBase64 != null) {
                                        iconHash.put(id, appIconResult.data.iconBase64);
                                    }
                                } finally {
                                    // In finally so that a failing icon request still releases the
                                    // await below.
                                    iconLatch.countDown();
                                }
                            }).start();
                        }

                        // On interruption the wait ends early, and apps whose icon has not arrived
                        // fall back to the empty string below.
                        iconLatch.await();
                    } catch (InterruptedException e) {

                    }

                    // Zone and region are looked up once per server and shared by all of its apps.
                    AvaliableZone zone = avaliableZoneManager.getById(server.getZoneId());
                    Region region = regionManager.getById(zone.getRegionId());
                    List<RdApp> rdApps = new ArrayList<RdApp>();
                    for (Application app : appsResult.data) {
                        RdApp rdApp = new RdApp();
                        // The server's numeric id is kept twice: as the string id and as remoteId.
                        rdApp.setId(String.valueOf(app.getId()));
                        rdApp.setRemoteId(app.getId());
                        rdApp.setName(app.getDisplayName());
                        rdApp.setNote(app.getNote());
                        // An app with no stored icon gets an empty string rather than null.
                        String iconBase64 = "";
                        if (iconHash.containsKey(app.getId())) {
                            iconBase64 = iconHash.get(app.getId());
                        }
                        rdApp.setIconBase64(iconBase64);
                        // Every app listed by the server is marked published and has no app server
                        // assigned.
                        rdApp.setPublish(true);
                        rdApp.setRegionId(region.getId());
                        rdApp.setWiseServerId(server.getId());
                        rdApp.setZoneId(zone.getId());
                        rdApp.setAppServerId("");
                        rdApps.add(rdApp);
                    }

                    // Keyed by address, so if two servers share an address, only the apps of the
                    // one that finishes later are kept. A server whose login or listing failed
                    // gets no key at all.
                    result.put(server.getAddress(), rdApps);
                }
            }
            
            // Also reached after a failed login or a null app list, so the caller's wait is
            // released once per server either way.
            latch.countDown();
        }
    }

    /**
     * Gathers VM templates from all servers in parallel into a single list.
     */
    public VmTemplateResult mergeTemplates(AccessMode accessMode, List<WiseServer> wiseServers) {
        ConcurrentHashMap<String, List<VmTemplate>> result = new ConcurrentHashMap<>();
        VmTemplateResult vmTemplateResult = new VmTemplateResult(true, new ArrayList<>());
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            // Pool size is the server count capped at 10, so 25 servers run on 10 threads and 3
            // servers run on 3. An empty list asks for a pool of 0 threads. newFixedThreadPool
            // rejects that with IllegalArgumentException, and the catch below then returns the
            // empty result.
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i=0;i<wiseServers.size();i++) {
                TemplateRunnable runnable = new TemplateRunnable(latch, result, wiseServers.get(i), accessMode);
                executorService.submit(runnable);
            }
            // Each TemplateRunnable counts the latch down once, so this returns only after every
            // server has been tried. Shutdown then finds no pending tasks.
            latch.await();
            executorService.shutdown();

            // Servers that failed login or listing left no entry, so they add nothing and success
            // stays true. The order across servers follows the map's iteration order, not the
            // order of the input list.
            for (List<VmTemplate> vms : result.values()) {
                vmTemplateResult.getData().addAll(vms);
            }
            return vmTemplateResult;
        } catch (Exception e) {
            return vmTemplateResult;
        }
    }

    /**
     * Fetches one server's VM templates into the shared map.
     */
    public static class TemplateRunnable implements Runnable {
        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<VmTemplate>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private AccessMode accessMode;

        public TemplateRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<VmTemplate>> result, WiseServer server, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.accessMode = accessMode;
        }

        @Override
        public void run() {
            // Logs in with the server's own stored credentials.
            LoginBean bean = wiseOSHelper.loginWiseOS(accessMode, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                VmTemplateResult appsResult = wiseOSHelper.getVmTemplate(accessMode, server, bean.getAtoken());
                if (appsResult != null) {
                    // Keyed by address, so servers that share an address keep only one template
                    // list.
                    result.put(server.getAddress(), appsResult.getData());
                }
            }

            // Counted down after failures too, so mergeTemplates is not left waiting on a server
            // that could not be reached.
            latch.countDown();
        }
    }

    /**
     * Queries every server in parallel for the given user's resource state over the time range and
     * returns one StateObject per server id. Servers that fail are simply missing from the map.
     */
    public Map<String, StateObject> mergeResourceLogs(AccessMode accessMode, List<WiseServer> wiseServers, String username, DateTime startTime, DateTime endTime) {
        // Returns before the pool is built, because a pool of 0 threads would throw
        // IllegalArgumentException.
        if (wiseServers.size() == 0) {
            return new HashMap<String, StateObject>();
        }

        ConcurrentHashMap<String, StateObject> result = new ConcurrentHashMap<String, StateObject>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            // Same cap as mergeTemplates: at most 10 servers are queried at once, and the rest
            // wait in the pool's queue.
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i=0;i<wiseServers.size();i++) {
                ResourceRunnable runnable = new ResourceRunnable(latch, result, wiseServers.get(i), accessMode, username, startTime, endTime);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();

            // The ConcurrentHashMap filled by the workers is returned as is. After the await, no
            // worker writes to it again.
            return result;
        } catch (Exception e) {
            // On failure any partial results are dropped and an empty map is returned.
            e.printStackTrace();
            return new HashMap<String, StateObject>();
        }
    }

    /**
     * Fetches one server's resource state for a user and time range.
     */
    public static class ResourceRunnable implements Runnable {
        private CountDownLatch latch;
        private ConcurrentHashMap<String, StateObject> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private AccessMode accessMode;
        private String username;
        private DateTime startTime;
        private DateTime endTime;

        public ResourceRunnable(CountDownLatch latch, ConcurrentHashMap<String, StateObject> result, WiseServer server, AccessMode accessMode, String username, DateTime startTime, DateTime endTime) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.accessMode = accessMode;
            this.username = username;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public void run() {
            // Login uses the server's stored credentials. username only selects whose resource
            // state is requested.
            LoginBean bean = wiseOSHelper.loginWiseOS(accessMode, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                ResourceStateResult resourceStateResult = wiseOSHelper.getResourceStatus(accessMode, server, username, startTime, endTime, bean.getAtoken());
                // A response with success false is treated the same as no response: nothing is
                // stored.
                if (resourceStateResult != null && resourceStateResult.isSuccess()) {
                    // Keyed by server id, unlike the app and template maps, which are keyed by
                    // address.
                    result.put(server.getId(), resourceStateResult.getData());
                }
            }

            latch.countDown();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppIconResult {
        private boolean success;
        private AppIcon data;

        public boolean isSuccess() {
            return success;
        }

        public AppIcon getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(AppIcon data) {
            this.data = data;
        }

        public AppIconResult() {
        }

        public AppIconResult(boolean success, AppIcon data) {
            this.success = success;
            this.data = data;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppIcon {
        private String note;
        private String collectionHosts;
        private CollectionHost collectionHost;
        private String displayName;
        private String filePath;
        private String collectionName;
        private String connectionMode;
        private String createTime;
        private Integer appType;
        private String alias;
        private Long id;
        private String iconPath;
        private Object authorities;
        private Object collectionAuthorities;
        /**
         * The only field of the icon response that is read when RdApps are built.
         */
        private String iconBase64;

        public String getNote() {
            return note;
        }

        public String getCollectionHosts() {
            return collectionHosts;
        }

        public CollectionHost getCollectionHost() {
            return collectionHost;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public String getConnectionMode() {
            return connectionMode;
        }

        public String getCreateTime() {
            return createTime;
        }

        public Integer getAppType() {
            return appType;
        }

        public String getAlias() {
            return alias;
        }

        public Long getId() {
            return id;
        }

        public String getIconPath() {
            return iconPath;
        }

        public Object getAuthorities() {
            return authorities;
        }

        public Object getCollectionAuthorities() {
            return collectionAuthorities;
        }

        public String getIconBase64() {
            return iconBase64;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setCollectionHosts(String collectionHosts) {
            this.collectionHosts = collectionHosts;
        }

        public void setCollectionHost(CollectionHost collectionHost) {
            this.collectionHost = collectionHost;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setCollectionName(String collectionName) {
            this.collectionName = collectionName;
        }

        public void setConnectionMode(String connectionMode) {
            this.connectionMode = connectionMode;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setAppType(Integer appType) {
            this.appType = appType;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public void setAuthorities(Object authorities) {
            this.authorities = authorities;
        }

        public void setCollectionAuthorities(Object collectionAuthorities) {
            this.collectionAuthorities = collectionAuthorities;
        }

        public void setIconBase64(String iconBase64) {
            this.iconBase64 = iconBase64;
        }

        public AppIcon() {
        }

        public AppIcon(String note, String collectionHosts, CollectionHost collectionHost, String displayName, String filePath, String collectionName, String connectionMode, String createTime, Integer appType, String alias, Long id, String iconPath, Object authorities, Object collectionAuthorities, String iconBase64) {
            this.note = note;
            this.collectionHosts = collectionHosts;
            this.collectionHost = collectionHost;
            this.displayName = displayName;
            this.filePath = filePath;
            this.collectionName = collectionName;
            this.connectionMode = connectionMode;
            this.createTime = createTime;
            this.appType = appType;
            this.alias = alias;
            this.id = id;
            this.iconPath = iconPath;
            this.authorities = authorities;
            this.collectionAuthorities = collectionAuthorities;
            this.iconBase64 = iconBase64;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CollectionHost {
        private String collectionHostName;
        private String collectionHostPassword;
        private String collectionHostType;
        private String collectionHostOs;
        private String collectionHostUserName;
        private Long id;
        private String collectionHostIp;
        private String status;

        public String getCollectionHostName() {
            return collectionHostName;
        }

        public String getCollectionHostPassword() {
            return collectionHostPassword;
        }

        public String getCollectionHostType() {
            return collectionHostType;
        }

        public String getCollectionHostOs() {
            return collectionHostOs;
        }

        public String getCollectionHostUserName() {
            return collectionHostUserName;
        }

        public Long getId() {
            return id;
        }

        public String getCollectionHostIp() {
            return collectionHostIp;
        }

        public String getStatus() {
            return status;
        }

        public void setCollectionHostName(String collectionHostName) {
            this.collectionHostName = collectionHostName;
        }

        public void setCollectionHostPassword(String collectionHostPassword) {
            this.collectionHostPassword = collectionHostPassword;
        }

        public void setCollectionHostType(String collectionHostType) {
            this.collectionHostType = collectionHostType;
        }

        public void setCollectionHostOs(String collectionHostOs) {
            this.collectionHostOs = collectionHostOs;
        }

        public void setCollectionHostUserName(String collectionHostUserName) {
            this.collectionHostUserName = collectionHostUserName;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setCollectionHostIp(String collectionHostIp) {
            this.collectionHostIp = collectionHostIp;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public CollectionHost() {
        }

        public CollectionHost(String collectionHostName, String collectionHostPassword, String collectionHostType, String collectionHostOs, String collectionHostUserName, Long id, String collectionHostIp, String status) {
            this.collectionHostName = collectionHostName;
            this.collectionHostPassword = collectionHostPassword;
            this.collectionHostType = collectionHostType;
            this.collectionHostOs = collectionHostOs;
            this.collectionHostUserName = collectionHostUserName;
            this.id = id;
            this.collectionHostIp = collectionHostIp;
            this.status = status;
        }
    }

    /**
     * AppRunnable reads data directly, which is allowed because both are nested in the same class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppsResult {
        private boolean success;
        private List<Application> data;
        private PageBean page;

        public boolean isSuccess() {
            return success;
        }

        public List<Application> getData() {
            return data;
        }

        public PageBean getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<Application> data) {
            this.data = data;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public AppsResult() {
        }

        public AppsResult(boolean success, List<Application> data, PageBean page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Application {
        private String cloudId;
        private String note;
        private String collectionHosts;
        private String displayName;
        private String filePath;
        private String collectionName;
        private String connectionMode;
        private String createTime;
        private Integer appType;
        private String alias;
        /**
         * Used both as the key for the icon lookup and as the RdApp id.
         */
        private Long id;
        private String iconPath;
        private String rdServer;
        private Long rdServerId;
        private Object authorities;
        private Object collectionAuthorities;
        private String iconBase64;
        private boolean installed;
        private String workingDir;
        private String suffix;
        private Object environmentVariable;
        private String cmd;
        private String regionId;
        private String zoneId;
        private String wiseServerId;
        private boolean active;
        private boolean success;

        public String getCloudId() {
            return cloudId;
        }

        public String getNote() {
            return note;
        }

        public String getCollectionHosts() {
            return collectionHosts;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public String getConnectionMode() {
            return connectionMode;
        }

        public String getCreateTime() {
            return createTime;
        }

        public Integer getAppType() {
            return appType;
        }

        public String getAlias() {
            return alias;
        }

        public Long getId() {
            return id;
        }

        public String getIconPath() {
            return iconPath;
        }

        public String getRdServer() {
            return rdServer;
        }

        public Long getRdServerId() {
            return rdServerId;
        }

        public Object getAuthorities() {
            return authorities;
        }

        public Object getCollectionAuthorities() {
            return collectionAuthorities;
        }

        public String getIconBase64() {
            return iconBase64;
        }

        public boolean isInstalled() {
            return installed;
        }

        public String getWorkingDir() {
            return workingDir;
        }

        public String getSuffix() {
            return suffix;
        }

        public Object getEnvironmentVariable() {
            return environmentVariable;
        }

        public String getCmd() {
            return cmd;
        }

        public String getRegionId() {
            return regionId;
        }

        public String getZoneId() {
            return zoneId;
        }

        public String getWiseServerId() {
            return wiseServerId;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setCloudId(String cloudId) {
            this.cloudId = cloudId;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setCollectionHosts(String collectionHosts) {
            this.collectionHosts = collectionHosts;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setCollectionName(String collectionName) {
            this.collectionName = collectionName;
        }

        public void setConnectionMode(String connectionMode) {
            this.connectionMode = connectionMode;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setAppType(Integer appType) {
            this.appType = appType;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public void setRdServer(String rdServer) {
            this.rdServer = rdServer;
        }

        public void setRdServerId(Long rdServerId) {
            this.rdServerId = rdServerId;
        }

        public void setAuthorities(Object authorities) {
            this.authorities = authorities;
        }

        public void setCollectionAuthorities(Object collectionAuthorities) {
            this.collectionAuthorities = collectionAuthorities;
        }

        public void setIconBase64(String iconBase64) {
            this.iconBase64 = iconBase64;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public void setWorkingDir(String workingDir) {
            this.workingDir = workingDir;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public void setEnvironmentVariable(Object environmentVariable) {
            this.environmentVariable = environmentVariable;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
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

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public Application() {
        }

        public Application(String cloudId, String note, String collectionHosts, String displayName, String filePath, String collectionName, String connectionMode, String createTime, Integer appType, String alias, Long id, String iconPath, String rdServer, Long rdServerId, Object authorities, Object collectionAuthorities, String iconBase64, boolean installed, String workingDir, String suffix, Object environmentVariable, String cmd, String regionId, String zoneId, String wiseServerId, boolean active, boolean success) {
            this.cloudId = cloudId;
            this.note = note;
            this.collectionHosts = collectionHosts;
            this.displayName = displayName;
            this.filePath = filePath;
            this.collectionName = collectionName;
            this.connectionMode = connectionMode;
            this.createTime = createTime;
            this.appType = appType;
            this.alias = alias;
            this.id = id;
            this.iconPath = iconPath;
            this.rdServer = rdServer;
            this.rdServerId = rdServerId;
            this.authorities = authorities;
            this.collectionAuthorities = collectionAuthorities;
            this.iconBase64 = iconBase64;
            this.installed = installed;
            this.workingDir = workingDir;
            this.suffix = suffix;
            this.environmentVariable = environmentVariable;
            this.cmd = cmd;
            this.regionId = regionId;
            this.zoneId = zoneId;
            this.wiseServerId = wiseServerId;
            this.active = active;
            this.success = success;
        }
    }
}
