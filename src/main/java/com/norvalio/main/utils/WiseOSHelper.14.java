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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class WiseOSHelper {

    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);
    private String APP_ICON_FORMAT = "%s/api/v1/rdapps/%d?withIcon=true";
    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Unknown JSON fields are ignored. data defaults to an empty list when the response leaves it
     * out.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmTemplateResult {
        private boolean success;
        private List<VmTemplate> data = new ArrayList<>();
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppIconResult {
        private boolean success;
        private AppIcon data;
    }

    /**
     * Unknown JSON fields are ignored. data has no default and stays null when absent.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmsResult {
        private boolean success;
        private List<VirtualMachine> data;
        private PageBean page;
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppServerResult {
        private boolean success;
        private List<AppServer> data;
    }

    /**
     * Returns null when no reachable address is found or the request throws. Otherwise it returns
     * the response body as sent.
     */
    public AppIconResult getAppIcon(AccessMode accessMode, WiseServer server, String token, Long appId) {
        logger.info("WiseOS 环境 {} 获取应用图标中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(APP_ICON_FORMAT, address, appId));
        HttpHeaders headers = new HttpHeaders();
        // The server reads the login token from this header rather than from a cookie or the query
        // string.
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<AppIconResult> result = httpUtils
                    .getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, AppIconResult.class);
            logger.info("WiseOS 环境 {} 获取应用图标成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取应用图标失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Logs the user in to every server in parallel and returns a map of server id to login.
     * Returns null for an empty server list or on any exception, and an empty map when no server
     * accepted the credentials.
     */
    public ConcurrentHashMap<String, LoginBean> verifyWiseOSLogin(AccessMode accessMode, List<WiseServer> wiseServers, String username, String password) {
        if (wiseServers.size() == 0) {
            return null;
        }
        logger.info("验证 WiseOS 环境 用户 {} 登录中...", username);
        try {
            ConcurrentHashMap<String, LoginBean> result = new ConcurrentHashMap<>();
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            // The pool is capped at 10 threads, so with 25 servers only 10 logins run at once and
            // the other 15 wait in the queue. An empty list never reaches here because of the
            // early return above.
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                LoginRunnable runnable = new LoginRunnable(latch, result, wiseServers.get(i), username, password, accessMode);
                executorService.submit(runnable);
            }
            // Returns only after every submitted runnable has reached latch.countDown(). Each
            // runnable therefore has to count down on every path, including when its login or
            // fetch fails.
            latch.await();
            executorService.shutdown();
            return result;
        } catch (Exception e) {
            logger.error("验证 WiseOS 环境 用户 {} 登录失败：{}", username, e.getMessage());
            return null;
        }
    }

    public static class LoginRunnable implements Runnable {

        private CountDownLatch latch;
        private ConcurrentHashMap<String, LoginBean> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private String username;
        private String password;
        private AccessMode accessMode;

        public LoginRunnable(CountDownLatch latch, ConcurrentHashMap<String, LoginBean> result,
                             WiseServer server, String username, String password, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            // This static class is created with new rather than by Spring, so the helper bean is
            // fetched from the context here.
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.username = username;
            this.password = password;
            this.accessMode = accessMode;
        }

        @Override
        public void run() {
            LoginBean bean = this.wiseOSHelper.loginWiseOS(accessMode, server, username, password);
            if (bean != null && bean.getUserName() != null && !bean.getUserName().isEmpty()) {
                // Keyed by server id. A server is recorded only when its login returns a non-empty
                // user name, so a missing entry means the login failed or was rejected.
                result.put(server.getId(), bean);
            }
            latch.countDown();
        }
    }

    /**
     * Logs the user in to each server and merges all of their desktops into one list. Servers
     * where login or listing fails add nothing. Any exception yields an empty list.
     */
    public List<com.norvalio.main.api.model.console.VirtualMachine> mergeDesktops(AccessMode accessMode, List<WiseServer> wiseServers, String username, String password) {
        ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.VirtualMachine>> result = new ConcurrentHashMap<>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            // An empty server list makes newFixedThreadPool(0) throw IllegalArgumentException,
            // which the catch below turns into an empty list. Pool size is capped at 10 threads.
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                DesktopRunnable runnable = new DesktopRunnable(latch, result, wiseServers.get(i), username, password, accessMode);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();
            // Flattens the per-server lists into the identity list. The stream is sequential, so
            // mutating the identity is fine. The result follows the map's iteration order, not the
            // order of wiseServers.
            List<com.norvalio.main.api.model.console.VirtualMachine> finalDesktops = result.values().stream().reduce(new ArrayList<>(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalDesktops;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static class DesktopRunnable implements Runnable {

        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.VirtualMachine>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private String username;
        private String password;
        private AccessMode accessMode;

        public DesktopRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.VirtualMachine>> result,
                               WiseServer server, String username, String password, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            // The runnable is created with new and gets no injection, so the beans it needs are
            // fetched from the context.
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.username = username;
            this.password = password;
            this.accessMode = accessMode;
        }

        @Override
        public void run() {
            LoginBean bean = this.wiseOSHelper.loginWiseOS(accessMode, server, username, password);
            if (bean != null) {
                // The token from this login is used only for this server's request.
                VmsResult vmsResult = this.wiseOSHelper.getVmsList(accessMode, server, bean.getAtoken());
                if (vmsResult != null) {
                    AvaliableZone zone = this.avaliableZoneManager.getById(server.getZoneId());
                    Region region = this.regionManager.getById(zone.getRegionId());
                    List<com.norvalio.main.api.model.console.VirtualMachine> desktops = new ArrayList<>();
                    for (com.norvalio.main.utils.WiseOSHelper.VirtualMachine machine : vmsResult.data) {
                        com.norvalio.main.api.model.console.VirtualMachine desktop = new com.norvalio.main.api.model.console.VirtualMachine();
                        // The local id is the remote numeric id as a string. remoteId keeps the
                        // original number.
                        desktop.setId(String.valueOf(machine.getId()));
                        desktop.setRemoteId(machine.getId());
                        desktop.setName(machine.getName());
                        desktop.setEnvtype(machine.getEnvtype());
                        desktop.setIpaddress(machine.getIpaddress());
                        desktop.setPstate(machine.getPstate());
                        desktop.setSystem(machine.getSystem());
                        desktop.setUsername(machine.getUsername());
                        // Desktops from this source have no host, so the host id is left empty.
                        desktop.setHostId("");
                        desktop.setZoneId(zone.getId());
                        desktop.setRegionId(region.getId());
                        desktop.setWiseServerId(server.getId());
                        desktops.add(desktop);
                    }
                    // Results are keyed by server address, so two servers sharing an address leave
                    // only the list from whichever finished last.
                    result.put(server.getAddress(), desktops);
                }
            }
            latch.countDown();
        }
    }

    /**
     * Collects the application servers and their remote apps from every server into one list. Any
     * exception, including an empty server list, yields an empty list.
     */
    public List<com.norvalio.main.api.model.console.AppServer> mergeRdServers(AccessMode accessMode, List<WiseServer> wiseServers) {
        ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.AppServer>> result = new ConcurrentHashMap<>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                AppServerRunnable runnable = new AppServerRunnable(latch, result, wiseServers.get(i), accessMode);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();
            List<com.norvalio.main.api.model.console.AppServer> finalAppServers = result.values().stream().reduce(new ArrayList<>(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalAppServers;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static class AppServerRunnable implements Runnable {

        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.AppServer>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private AccessMode accessMode;

        public AppServerRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.AppServer>> result,
                                 WiseServer server, AccessMode accessMode) {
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
            // Logs in with the server's own stored credentials, not a caller's, because this
            // method is given none.
            WiseOSHelper.LoginBean bean = this.wiseOSHelper.loginWiseOS(accessMode, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                WiseOSHelper.AppServerResult appServerResult = this.wiseOSHelper.getAppServers(accessMode, server, bean.getAtoken());
                if (appServerResult != null) {
                    AvaliableZone zone = this.avaliableZoneManager.getById(server.getZoneId());
                    Region region = this.regionManager.getById(zone.getRegionId());
                    List<com.norvalio.main.api.model.console.AppServer> appServers = new ArrayList<>();
                    if (appServerResult.isSuccess()) {
                        for (WiseOSHelper.AppServer s : appServerResult.getData()) {
                            com.norvalio.main.api.model.console.AppServer target = new com.norvalio.main.api.model.console.AppServer();
                            target.setRemoteId(s.getId());
                            target.setAddress(s.getCollectionHostIp());
                            target.setName(s.getCollectionHostName());
                            target.setOs(s.getCollectionHostOs());
                            target.setPassword(s.getCollectionHostPassword());
                            target.setType(s.getCollectionHostType());
                            target.setStatus(s.getStatus());
                            target.setRegionId(region.getId());
                            target.setWiseServerId(server.getId());
                            target.setZoneId(zone.getId());
                            target.setUsername(s.getCollectionHostUserName());

                            List<RdApp> rdApps = new ArrayList<>();
                            for (WiseOSHelper.RemoteApp app : s.getRemoteApps()) {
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
                                // Every app listed by the server is marked as published. It is not
                                // yet tied to a local app server, so that id stays empty.
                                rdApp.setPublish(true);
                                rdApp.setRegionId(region.getId());
                                rdApp.setWiseServerId(server.getId());
                                rdApp.setZoneId(zone.getId());
                                rdApp.setAppServerId("");
                                rdApps.add(rdApp);
                            }
                            target.setRemoteApps(rdApps);
                            appServers.add(target);
                        }
                    }
                    // Keyed by server address, so a duplicate address overwrites the earlier list.
                    // A response with success false still stores an empty list for this server.
                    result.put(server.getAddress(), appServers);
                }
            }
            latch.countDown();
        }

    }

    /**
     * Collects VM templates from every server, tagging each with its server's region, zone and
     * private flag. privatePeriod maps server id to the period used for private servers.
     */
    public List<VmTemplate> mergeVmTemplate(AccessMode accessMode, List<WiseServer> wiseServers, String username, String password, Map<String, Date> privatePeriod) {
        ConcurrentHashMap<String, List<VmTemplate>> result = new ConcurrentHashMap<>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                VmTemplateRunnable runnable = new VmTemplateRunnable(latch, result, wiseServers.get(i), username, password, privatePeriod, accessMode);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();
            List<VmTemplate> finalApps = result.values().stream().reduce(new ArrayList<>(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalApps;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static class VmTemplateRunnable implements Runnable {

        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<VmTemplate>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private String username;
        private String password;
        private Map<String, Date> privatePeriod;
        private AccessMode accessMode;

        public VmTemplateRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<VmTemplate>> result,
                                  WiseServer server, String username, String password, Map<String, Date> privatePeriod, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.username = username;
            this.password = password;
            this.privatePeriod = privatePeriod;
            this.accessMode = accessMode;
        }

        @Override
        public void run() {
            WiseOSHelper.LoginBean bean = this.wiseOSHelper.loginWiseOS(accessMode, server, username, password);
            if (bean != null) {
                WiseOSHelper.VmTemplateResult vmTemplateResult = this.wiseOSHelper.getVmTemplate(accessMode, server, bean.getAtoken());
                if (vmTemplateResult != null) {
                    AvaliableZone zone = this.avaliableZoneManager.getById(server.getZoneId());
                    Region region = this.regionManager.getById(zone.getRegionId());
                    List<VmTemplate> vmTemplates = new ArrayList<>();
                    for (com.norvalio.main.utils.WiseOSHelper.VmTemplate vmTemplate : vmTemplateResult.data) {
                        // The fetched template objects are changed in place and returned directly
                        // rather than copied into new objects.
                        vmTemplate.setRegionId(server.getRegionId());
                        vmTemplate.setZoneId(server.getZoneId());
                        vmTemplate.setWiseServerId(server.getId());
                        vmTemplate.setPrivate(server.getIsPrivate());
                        // The period is looked up by server id and is set only for private
                        // servers. Public servers keep whatever period the response carried.
                        if (server.getIsPrivate()) {
                            vmTemplate.setPeriod(privatePeriod.get(server.getId()));
                        }
                        vmTemplates.add(vmTemplate);
                    }
                    // Keyed by server address, so a duplicate address keeps only the last server's
                    // templates.
                    result.put(server.getAddress(), vmTemplates);
                }
            }
            latch.countDown();
        }

    }

    /**
     * Same fan-out and merge as the other merge methods. An empty list or any exception yields an
     * empty list.
     */
    public List<RdApp> mergeRdApps(AccessMode accessMode, List<WiseServer> wiseServers, String username, String password) {
        ConcurrentHashMap<String, List<RdApp>> result = new ConcurrentHashMap<>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                AppRunnable runnable = new AppRunnable(latch, result, wiseServers.get(i), username, password, accessMode);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();
            List<RdApp> finalApps = result.values().stream().reduce(new ArrayList<>(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalApps;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

}
