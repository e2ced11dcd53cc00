/*
 * Serves the resource endpoints under /api/resources, linking stored records to remote WiseOS and
 * ParaOS back ends. Most handlers load a record by id through a manager, find the WiseServer or
 * ParaCloud it belongs to, log in through WiseOSHelper or ParaOSHelper to get an atoken, then pass
 * that token to one remote call and wrap the result in a ResponseBean. Handlers keyed by userId
 * first check JWTHelper.isLoginUser and log in with the user's username and platpwd. Handlers
 * keyed only by a server id log in with that server's own stored credentials. TokenService keeps
 * per-user, per-server tokens between calls, and two endpoints return RDP file text rendered from
 * Thymeleaf templates instead of a ResponseBean.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.center.token.TokenService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.RegionManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.ParaOSHelper;
import com.norvalio.main.utils.RdpHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring5.SpringTemplateEngine;

@RequestMapping("/api/resources")
@RestController
@Deprecated
public class ResourceRestApi {

    private Logger logger = LoggerFactory.getLogger(ResourceRestApi.class);

    @Autowired
    private RegionManager regionManager;

    @Autowired
    private AvaliableZoneManager avaliableZoneManager;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private WiseOSHelper wiseOSHelper;

    @Autowired
    private RdAppManager rdAppManager;

    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Autowired
    private AppServerManager appServerManager;

    @Autowired
    private SpringTemplateEngine templateEngine;

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private CaeAppManager caeAppManager;

    @Autowired
    private ParaOSHelper paraOSHelper;

    @Autowired
    private ParaCloudManager paraCloudManager;

    /**
     * Builds the whole region, zone and server tree in memory from three findAll calls, joining
     * them by id and not by any query.
     */
    @RequestMapping(value = {"/servers"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean points(HttpServletRequest request) {

        List<Region> regions = regionManager.findAll();
        List<AvaliableZone> avaliableZones = avaliableZoneManager.findAll();
        List<WiseServer> wiseServers = wiseServerManager.findAll();

        // Groups servers by zone id. For example, servers A and B with zoneId z1 and C with z2
        // give {z1:[A,B], z2:[C]}.
        Map<String, List<WiseServer>> az2servers = new HashMap<>();
        for (WiseServer server : wiseServers) {
            if (!az2servers.containsKey(server.getZoneId())) {
                az2servers.put(server.getZoneId(), new ArrayList<>());
            }
            List<WiseServer> wises = az2servers.get(server.getZoneId());
            wises.add(server);
            az2servers.put(server.getZoneId(), wises);
        }

        // setWiseServers is called only for zone ids found in the map, so a zone with no servers
        // keeps whatever list it already held.
        for (AvaliableZone zone : avaliableZones) {
            if (az2servers.containsKey(zone.getId())) {
                zone.setWiseServers(az2servers.get(zone.getId()));
            }
        }

        // Repeats the same grouping one level up: zones, which already carry their servers, are
        // bucketed by regionId.
        Map<String, List<AvaliableZone>> r2zones = new HashMap<>();
        for (AvaliableZone zone : avaliableZones) {
            if (!r2zones.containsKey(zone.getRegionId())) {
                r2zones.put(zone.getRegionId(), new ArrayList<>());
            }

            List<AvaliableZone> zs = r2zones.get(zone.getRegionId());
            zs.add(zone);
            r2zones.put(zone.getRegionId(), zs);
        }

        // Only the region list is returned, so a zone whose regionId matches no region drops out
        // of the response.
        for (Region region : regions) {
            if (r2zones.containsKey(region.getId())) {
                region.setAvailableZones(r2zones.get(region.getId()));
            }
        }

        // The returned regions are the same objects the managers gave back, now mutated to hold
        // their zones.
        return new ResponseBean(200, true, "获取列表成功!", regions);
    }

    @RequestMapping(value = {"/{wiseServerId}/{vmid}/{refresh}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getUserInfo(@PathVariable(name = "wiseServerId") String wiseServerId, @PathVariable(name = "vmid") Long vmid, @PathVariable(name = "refresh") boolean refresh) {
        // Logs in with the server's stored username and password on every call. The refresh flag
        // is passed unchanged to getVmsMenu.
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
        // A failed login still reports code 200 with success false, so callers must read the flag
        // and not the code.
        if (bean == null) {
            return new ResponseBean(200, false, "查询失败", "");
        }

        WiseOSHelper.VmMenuResult result = wiseOSHelper.getVmsMenu(AccessMode.MANAGE, wiseServer, bean.getAtoken(), vmid, refresh);
        return new ResponseBean(200, true, "complete", result);
    }

    @RequestMapping(value = {"/{wiseServerId}/{vmid}/{app}/icon"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getAppIcon(@PathVariable(name = "wiseServerId") String wiseServerId, @PathVariable(name = "vmid") Long vmid,
                                   @PathVariable(name = "app") String app) {
        // Uses the same server-credential login as getUserInfo, then asks WiseOS for the icon of
        // the named app on the given VM.
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
        if (bean == null) {
            return new ResponseBean(200, false, "查询失败", "");
        }
        WiseOSHelper.VmAppIconResult result = wiseOSHelper.getVmAppIcon(AccessMode.MANAGE, wiseServer, bean.getAtoken(), vmid, app);

        return new ResponseBean(200, true, "complete", result);
    }

    @RequestMapping(value = {"/desktopView/{userId}/{vmid}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getDesktopGuacamoleView(@PathVariable(name = "userId") String userId, @PathVariable(name = "vmid") String vmid) {

        // A userId that JWTHelper.isLoginUser rejects gets a 401 bean before any record is loaded.
        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }
        User user = userManager.getById(userId);
        VirtualMachine machine = virtualMachineManager.getById(vmid);
        WiseServer wiseServer = wiseServerManager.getById(machine.getWiseServerId());
        // Reuses a token cached for this user and server pair, so WiseOS is only contacted for a
        // login when no token is cached.
        String token = TokenService.getCacheToken(userId, wiseServer.getId());
        if (token == null) {
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
            if (bean == null) {
                return new ResponseBean(200, false, "查询失败", "");
            }
            token = bean.getAtoken();
            // Storing the fresh token means the next desktop view for the same user and server
            // skips the login.
            TokenService.setCacheToken(userId, wiseServer.getId(), token);
        }


        // The remote call takes the machine's remoteId, not the local vmid from the path.
        WiseOSHelper.GuacamoleResult result = wiseOSHelper.getDesktopGuacamoleView(AccessMode.MANAGE, wiseServer, token, machine.getRemoteId(), user);

        return new ResponseBean(200, true, "complete", result);
    }

    @RequestMapping(value = {"/appView/{userId}/{appid}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getApplicationGuacamoleView(@PathVariable(name = "userId") String userId, @PathVariable(name = "appid") String appid) {

        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }
        User user = userManager.getById(userId);
        RdApp rdApp = rdAppManager.getById(appid);
        WiseServer wiseServer = wiseServerManager.getById(rdApp.getWiseServerId());
        // 获取应用池信息
        AppServer appServer = appServerManager.getById(rdApp.getAppServerId());
        // Unlike the desktop view, this handler logs in fresh on every call and caches only the
        // Guacamole token.
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
        if (bean == null) {
            return new ResponseBean(200, false, "查询失败", "");
        }
        String token = bean.getAtoken();
        // The cached Guacamole token may be absent on the first call. It is passed to
        // getGuacamoleView together with the user's platpwd.
        String guactoken = TokenService.getGuacaCacheToken(userId, wiseServer.getId());
        WiseOSHelper.GuacamoleResult result = wiseOSHelper.getGuacamoleView(AccessMode.MANAGE, wiseServer, token, guactoken, user.getPlatpwd(), rdApp.getRemoteId(), null);
        // Only a successful result replaces the cached Guacamole token, so a failure leaves the
        // earlier token in place.
        if (result.isSuccess()) {
            TokenService.setGuacaCacheToken(userId, wiseServer.getId(), result.getData().getToken());
        }

        // The outer bean reports success true whenever the login worked. Whether the view itself
        // succeeded is carried only in result.
        return new ResponseBean(200, true, "complete", result);
    }

    @RequestMapping(value = {"/releaseApp/{userId}/{appid}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean release(@PathVariable(name = "userId") String userId, @PathVariable(name = "appid") String appid) {
        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }
        User user = userManager.getById(userId);
        RdApp rdApp = rdAppManager.getById(appid);
        WiseServer wiseServer = wiseServerManager.getById(rdApp.getWiseServerId());

        // Releasing an app needs the user's own login, not the server's stored credentials.
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
        if (bean == null) {
            return new ResponseBean(200, false, "查询失败", "");
        }
        String token = bean.getAtoken();
        WiseOSHelper.NomalResult result = wiseOSHelper.releaseApp(AccessMode.MANAGE, wiseServer, token, user, rdApp);

        return new ResponseBean(200, true, "complete", result);
    }

    @RequestMapping(value = {"/vmdetail/{userId}/{vmid}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getVmDetail(@PathVariable(name = "userId") String userId, @PathVariable(name = "vmid") String vmid) {
        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }
        User user = userManager.getById(userId);
        VirtualMachine machine = virtualMachineManager.getById(vmid);
        WiseServer wiseServer = wiseServerManager.getById(machine.getWiseServerId());

        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
        if (bean == null) {
            return new ResponseBean(200, false, "查询失败", "");
        }

        // Looks up the VM on WiseOS by its remoteId, using the atoken from this user's login.
        WiseOSHelper.VmDetailResult result = wiseOSHelper.getVmDetail(AccessMode.MANAGE, wiseServer, bean.getAtoken(), machine.getRemoteId());

        return new ResponseBean(200, true, "complete", result);
    }

    @RequestMapping(value = {"/vmpower/{userId}/{vmid}/{model}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean powerVM(@PathVariable(name = "userId") String userId, @PathVariable(name = "vmid") String vmid, @PathVariable(name = "model") Integer model) {
        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }
        User user = userManager.getById(userId);
        VirtualMachine machine = virtualMachineManager.getById(vmid);
        WiseServer wiseServer = wiseServerManager.getById(machine.getWiseServerId());

        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
        if (bean == null) {
            return new ResponseBean(200, false, "执行失败", "");
        }
        // The model value from the path goes straight to devicePower together with a fixed false
        // argument, with no range check here.
        WiseOSHelper.PowerResult result = wiseOSHelper.devicePower(AccessMode.MANAGE, wiseServer, bean.getAtoken(), machine.getRemoteId(), model, false);

        return new ResponseBean(200, true, "complete", result);
    }

    @RequestMapping(value = {"/template/subnet/{wiseServerId}/{templateId}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getTemplateSubnet(@PathVariable(name = "wiseServerId") String wiseServerId, @PathVariable(name = "templateId") Long templateId) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);

        // Logs in with the server's stored credentials, like getUserInfo, because no user is
        // involved.
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
        if (bean == null) {
            return new ResponseBean(200, false, "执行失败", "");
        }
        WiseOSHelper.VmSubNetResult result = wiseOSHelper.getTemplateSubnet(AccessMode.MANAGE, wiseServer, bean.getAtoken(), templateId);
        return new ResponseBean(200, true, "complete", result);
    }

    @RequestMapping(value = {"/desktop/connect/{desktop}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public String getDesktopRdpFile(@PathVariable(name = "desktop") String desktop) {
        // Returns rendered RDP file text, not a ResponseBean. No login check is made, and the VM's
        // stored username and password go into the template.
        VirtualMachine virtualMachine = virtualMachineManager.getById(desktop);
        WiseServer wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());

        Context context = new Context();
        Map<String, Object> variables = new HashMap<>();
        variables.put("address", virtualMachine.getIpaddress());
        // The RDP port is fixed at 3389 and the screen at 1024 by 1024, whatever the VM is.
        variables.put("port", "3389");
        variables.put("username", virtualMachine.getUsername());
        variables.put("password", virtualMachine.getPassword());
        variables.put("servername", virtualMachine.getName());
        variables.put("desktopwidth", 1024);
        variables.put("desktopheight", 1024);
        variables.put("redirectprinters", "1");
        variables.put("drivesredirect", "DynamicDrives");
        variables.put("devicesredirect", "*");

        // The gateway is used only when both domain and gateway are non-blank after trimming. In
        // all other cases supportGateway is "0" and rdGateway is empty.
        if (wiseServer.getDomain() != null && wiseServer.getGateway() != null &&
                !wiseServer.getDomain().trim().isEmpty() && !wiseServer.getGateway().trim().isEmpty()) {
            variables.put("supportGateway", "2");
            // Keeps the domain and takes the port from the gateway text after its first colon. For
            // example, domain h with gateway x:443 gives h:443. The gateway must contain a colon,
            // or indexing [1] throws.
            variables.put("rdGateway", wiseServer.getDomain() + ":" + wiseServer.getGateway().split(":")[1]);
        } else {
            variables.put("supportGateway", "0");
            variables.put("rdGateway", "");
        }


        context.setVariables(variables);
        // The "desktop" template turns these variables into the RDP file body.
        return templateEngine.process("desktop", context);
    }

    @RequestMapping(value = {"/application/connect/{app}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public String getApplicationRdpFile(@PathVariable(name = "app") String app) {
        // Builds a RemoteApp connection: the app server supplies the host and credentials, and the
        // app supplies the alias and display name.
        RdApp rdApp = rdAppManager.getById(app);
        AppServer appServer = appServerManager.getById(rdApp.getAppServerId());
        WiseServer wiseServer = wiseServerManager.getById(rdApp.getWiseServerId());

        Context context = new Context();
        Map<String, Object> variables = new HashMap<>();
        variables.put("username", appServer.getUsername());
        // The app server's password is run through RdpHelper.cryptRdpPassword0 before it reaches
        // the template, whereas the desktop endpoint passes the VM password unchanged.
        variables.put("password", RdpHelper.cryptRdpPassword0(appServer.getPassword()));
        variables.put("redirectprinters", "1");
        variables.put("drivesredirect", "DynamicDrives");
        // Device redirection is left empty here, while the desktop file uses "*".
        variables.put("devicesredirect", "");
        variables.put("port", "3389");
        variables.put("appMode", "1");
        variables.put("rdServer", appServer.getAddress());
        variables.put("alias", rdApp.getName());
        variables.put("displayName", rdApp.getName());
        variables.put("appCmdline", "");
        variables.put("workingDir", "");
        // Uses the same gateway rule as the desktop file, including the need for a colon in the
        // gateway text.
        if (wiseServer.getDomain() != null && wiseServer.getGateway() != null &&
                !wiseServer.getDomain().trim().isEmpty() && !wiseServer.getGateway().trim().isEmpty()) {
            variables.put("supportGateway", "2");
            variables.put("rdGateway", wiseServer.getDomain() + ":" + wiseServer.getGateway().split(":")[1]);
        } else {
            variables.put("supportGateway", "0");
            variables.put("rdGateway", "");
        }

        context.setVariables(variables);
        return templateEngine.process("application", context);
    }

    @RequestMapping(value = {"/paracloud/cae/{userId}/{appId}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean caeUrl(@PathVariable(name = "userId") String userId, @PathVariable(name = "appId") String appId) {
        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }
        CaeApp caeApp = caeAppManager.getById(appId);
        User user = userManager.getById(userId);

        ParaCloud paraCloud = paraCloudManager.getById(caeApp.getParaCloudId());

        // ParaOS login uses the user's username and platpwd against the cloud that owns this CAE
        // app.
        ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(paraCloud, user.getUsername(), user.getPlatpwd());
        String urlPattern = "https://%s/manager/#/appSubmit?atoken=%s&appId=%d";
        String url = "";
        if (bean == null) {
            // On a failed login the empty url is returned as data, with success false.
            return new ResponseBean(200, false, "用户登录失败！", url);
        }

        url = String.format(urlPattern, paraCloud.getAddress(), bean.getAtoken(), caeApp.getRemoteId());
        return new ResponseBean(200, true, "complete", url);
    }

    /**
     * Pairs a ParaCloud with the job-center URL built for it, so taskUrl can return one entry per
     * cloud the user could log into.
     */
    public static class TaskObject {
        private ParaCloud paraCloud;
        private String url;

        public ParaCloud getParaCloud() {
            return paraCloud;
        }

        public String getUrl() {
            return url;
        }

        public void setParaCloud(ParaCloud paraCloud) {
            this.paraCloud = paraCloud;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public TaskObject(ParaCloud paraCloud, String url) {
            this.paraCloud = paraCloud;
            this.url = url;
        }

        public TaskObject() {

        }
    }

    @RequestMapping(value = {"/paracloud/task/{userId}"}, produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean taskUrl(@PathVariable(name = "userId") String userId) {
        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }
        User user = userManager.getById(userId);
        List<TaskObject> results = new ArrayList<>();
        List<ParaCloud> paraClouds = paraCloudManager.findAll();

        // Tries every ParaCloud in turn with the same user credentials. Each login is independent,
        // so one failure does not stop the rest.
        for (ParaCloud cloud : paraClouds) {
            ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(cloud, user.getUsername(), user.getPlatpwd());
            String urlPattern = "https://%s/manager/#/userJobCenter?atoken=%s";
            if (bean == null) {
                // A cloud whose login fails is left out, not reported as an error.
                continue;
            }

            TaskObject taskObject = new TaskObject();

            taskObject.setParaCloud(cloud);
            String url = String.format(urlPattern, cloud.getAddress(), bean.getAtoken());
            taskObject.setUrl(url);
            results.add(taskObject);
        }

        // Reports success even when no cloud accepted the login, in which case the list is empty.
        return new ResponseBean(200, true, "complete", results);
    }
}
