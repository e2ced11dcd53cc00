/*
 * REST endpoints under /api/points that connect the portal's stored records (virtual machines,
 * physical servers, app servers, remote apps, CAE apps) to external automation engines and compute
 * platforms. Most handlers load a record by id, resolve the WiseServer that owns it, log in
 * through WiseOSHelper with either that server's service account or the user's platform
 * credentials, and forward one call with the returned access token. A second group renders RDP
 * connection files from Thymeleaf templates for the JWT-authenticated user. A third builds
 * ParaCloud URLs from one-time login codes or atokens. State shared across calls lives in
 * TokenService's token caches and in records written back through the managers: VM and server
 * state, host ids and billing check points.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseHost;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.console.WiseServerConfig;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.center.monitor.PowerLogService;
import com.norvalio.main.center.token.TokenService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.RegionManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseHostManager;
import com.norvalio.main.module.console.WiseServerConfigManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.HttpUtils;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.NewParaOSHelper;
import com.norvalio.main.utils.ParaOSHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring5.SpringTemplateEngine;

/**
 * Nearly every handler answers with code 200 and signals failure through the ResponseBean's
 * boolean flag, so callers must check that flag. Only reSubmit, optLoginByManage and
 * paraCloudTaskList put 500 or 403 in the bean for their not-found or not-logged-in cases.
 */
@RequestMapping("/api/points")
@RestController
public class PointRestApi {
    private Logger logger= LoggerFactory.getLogger(PointRestApi.class);

    @Autowired
    private RegionManager regionManager;

    @Autowired
    private WiseServerConfigManager wiseServerConfigManager;

    @Autowired
    private AvaliableZoneManager avaliableZoneManager;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private WiseOSHelper wiseOSHelper;


    @Autowired
    private WiseHostManager wiseHostManager;

    @Autowired
    private RdAppManager rdAppManager;

    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Autowired
    private AppServerManager appServerManager;

    @Autowired
    private SpringTemplateEngine templateEngine;

    @Autowired
    private UserVmManager userVmManager;

    @Lazy
    @Autowired
    private UserManager userManager;



    @Autowired
    private PhysicsServerManager physicsServerManager;
    @Autowired
    private PhysicsServerPoolManager physicsServerPoolManager;

    @Autowired
    private CaeAppManager caeAppManager;
    @Autowired
    private ParaOSHelper paraOSHelper;
    @Autowired
    private NewParaOSHelper newParaOSHelper;

    @Autowired
    private ParaCloudManager paraCloudManager;

    @Autowired
    private CheckPointManager checkPointManager;
    @Autowired
    private PowerLogService powerLogService;

    /**
     * Created directly instead of injected. Its only use is schemaWrapper, which turns a ParaCloud
     * intranet or public address into the host prefix of every ParaCloud redirect URL built below.
     */
    private HttpUtils httpUtils=new HttpUtils();


    /**
     * Body for the low-CPU power-off settings of a VM or physical server. enable switches the rule
     * on or off, cpu maps to the engine's lowCpuThreshold and time to its recycleSeconds, as the
     * getters below show when they copy the engine's reply.
     */
    public static class PowerOffThreshold{
        private Boolean enable;
        private Integer cpu;
        private Integer time;

        public Boolean getEnable() {
            return enable;
        }

        public Integer getCpu() {
            return cpu;
        }

        public Integer getTime() {
            return time;
        }

        public void setEnable(Boolean enable) {
            this.enable = enable;
        }

        public void setCpu(Integer cpu) {
            this.cpu = cpu;
        }

        public void setTime(Integer time) {
            this.time = time;
        }

        /**
         * Convenience constructor; the handlers here fill instances through the setters instead.
         */
        public PowerOffThreshold(Boolean enable, Integer cpu, Integer time) {
            this.enable = enable;
            this.cpu = cpu;
            this.time = time;
        }

        public PowerOffThreshold() {
        }
    }

    /**
     * Resolves the portal VM to its WiseServer and logs in with the server's own stored account,
     * not the calling user's. It then pushes the threshold for the VM's remote id. The engine's
     * reply is not inspected, so once login succeeds the response echoes back the submitted body.
     */
    @RequestMapping(value = "/setPowerOffThreshold/virtualMachine/{virtualMachineId}",produces = "application/json",method = RequestMethod.PUT)
    @ResponseBody
    public ResponseBean setVmPowerOffThreshold(@PathVariable("virtualMachineId") String virtualMachineId,@RequestBody PowerOffThreshold powerOffThreshold){
        VirtualMachine virtualMachine=virtualMachineManager.getById(virtualMachineId);
        WiseServer server=wiseServerManager.getById(virtualMachine.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,server,
                server.getUsername(),server.getPassword());
        // A null login bean means the engine rejected the service account or could not be reached;
        // the call stops before any remote change.
        if (bean==null){
            return new ResponseBean(200,false,"自动化引擎登录失败",null);
        }
        // Arguments go as enable, time, cpu, with time before cpu. Both are Integers, so swapping
        // them would still compile; keep this order when editing.
        wiseOSHelper.setVmCpuConfig(AccessMode.MANAGE,server,bean.getAtoken(),
                virtualMachine.getRemoteId(),powerOffThreshold.enable,
                powerOffThreshold.time,powerOffThreshold.cpu);
        return new ResponseBean(200,true,"complete",powerOffThreshold);
    }

    /**
     * Reads the current power-off rule for a VM from the engine. It uses the same service-account
     * login as the setter, so reads and writes see the same engine view.
     */
    @RequestMapping(value = "/getPowerOffThreshold/virtualMachine/{virtualMachineId}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getVmPowerOffThreshold(@PathVariable("virtualMachineId") String virtualMachineId){
        VirtualMachine virtualMachine=virtualMachineManager.getById(virtualMachineId);
        WiseServer server=wiseServerManager.getById(virtualMachine.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,server,
                server.getUsername(),server.getPassword());
        if (bean==null){
            return new ResponseBean(200,false,"自动化引擎登录失败",null);
        }
        WiseOSHelper.CpuConfigResult result=wiseOSHelper.getVmCpuConfig(AccessMode.MANAGE,server,bean.getAtoken(),
                virtualMachine.getRemoteId());
        // A null or unsuccessful result gives a failure bean whose message asks the user to power
        // the machine on and retry. The engine returns no data for a machine that is off.
        if (result!=null&&result.isSuccess()){
            // Rebuilds a PowerOffThreshold from the engine's nested data. For example,
            // enabled=true, lowCpuThreshold=5 and recycleSeconds=1800 become enable=true, cpu=5,
            // time=1800.
            PowerOffThreshold powerOffThreshold=new PowerOffThreshold();
            powerOffThreshold.setEnable(result.getData().isEnabled());
            powerOffThreshold.setCpu(result.getData().getProperties().getLowCpuThreshold());
            powerOffThreshold.setTime(result.getData().getProperties().getRecycleSeconds());
            return new ResponseBean(200,true,"complete",powerOffThreshold);
        }else{
            return new ResponseBean(200,false,"关机状态下无法获取数据，请开机重试",null);
        }
    }

    /**
     * Physical-server counterpart of setVmPowerOffThreshold. It resolves the WiseServer from the
     * physical server's own wiseServerId and uses the remote-desktop CPU-config call instead of
     * the VM one.
     */
    @RequestMapping(value = "/setPowerOffThreshold/physicsServer/{physicsServerId}",produces = "application/json",method = RequestMethod.PUT)
    @ResponseBody
    public ResponseBean setPsPowerOffThreshold(@PathVariable("physicsServerId") String physicsServerId,@RequestBody PowerOffThreshold powerOffThreshold){
        PhysicsServer physicsServer=physicsServerManager.getById(physicsServerId);
        WiseServer server=wiseServerManager.getById(physicsServer.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,server,
                server.getUsername(),server.getPassword());
        if (bean==null){
            return new ResponseBean(200,false,"自动化引擎登录失败",null);
        }
        // Same enable, time, cpu argument order as the VM setter; the reply is likewise ignored.
        wiseOSHelper.setRDesktopCpuConfig(AccessMode.MANAGE,server,bean.getAtoken(),
                physicsServer.getRemoteId(),powerOffThreshold.enable,
                powerOffThreshold.time,powerOffThreshold.cpu);
        return new ResponseBean(200,true,"complete",powerOffThreshold);
    }

    /**
     * Physical-server counterpart of getVmPowerOffThreshold, reading through the remote-desktop
     * CPU-config call and mapping fields the same way.
     */
    @RequestMapping(value = "/getPowerOffThreshold/physicsServer/{physicsServerId}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getPsPowerOffThreshold(@PathVariable("physicsServerId") String physicsServerId){
        PhysicsServer physicsServer=physicsServerManager.getById(physicsServerId);
        WiseServer server=wiseServerManager.getById(physicsServer.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,server,
                server.getUsername(),server.getPassword());
        if (bean==null){
            return new ResponseBean(200,false,"自动化引擎登录失败",null);
        }
        WiseOSHelper.CpuConfigResult result=wiseOSHelper.getRDesktopCpuConfig(AccessMode.MANAGE,server,bean.getAtoken(),
                physicsServer.getRemoteId());
        if (result!=null&&result.isSuccess()){
            PowerOffThreshold powerOffThreshold=new PowerOffThreshold();
            powerOffThreshold.setEnable(result.getData().isEnabled());
            powerOffThreshold.setCpu(result.getData().getProperties().getLowCpuThreshold());
            powerOffThreshold.setTime(result.getData().getProperties().getRecycleSeconds());
            return new ResponseBean(200,true,"complete",powerOffThreshold);
        }else{
            return new ResponseBean(200,false,"关机状态下无法获取数据，请开机重试",null);
        }
    }


    /**
     * Returns all regions as a tree: region, then its availability zones, then each zone's
     * WiseServers and ParaClouds. The tree is assembled in memory from four findAll lists joined
     * on ids. Servers or clouds whose zoneId matches no zone, and zones whose regionId matches no
     * region, do not appear in the result. Zones and regions with no children keep whatever child
     * list they were loaded with, because the setter is only called on a map hit.
     */
    @RequestMapping(value = "/servers",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean points(HttpServletRequest request){

        List<Region> regions=regionManager.findAll();
        List<AvaliableZone> avaliableZones=avaliableZoneManager.findAll();
        List<WiseServer> wiseServers=wiseServerManager.findAll();
        List<ParaCloud> paraClouds=paraCloudManager.findAll();

        Map<String,List<WiseServer>> az2servers=new HashMap<>();
        // Groups servers by zoneId. For example, servers A and B in zone z1 and C in zone z2 give
        // {z1:[A,B], z2:[C]}; list order follows the findAll order.
        for(WiseServer s:wiseServers){
            // Blanks the engine account, gateway and domain on the loaded objects before they are
            // serialised, so the response does not carry them to the client.
            s.setUsername("");
            s.setPassword("");
            s.setGateway("");
            s.setDomain("");
            if (!az2servers.containsKey(s.getZoneId()))
                az2servers.put(s.getZoneId(),new ArrayList<>());
            List<WiseServer> wiseServerList= az2servers.get(s.getZoneId());
            wiseServerList.add(s);
            az2servers.put(s.getZoneId(),wiseServerList);
        }
        Map<String,List<ParaCloud>> az2clouds=new HashMap<>();
        // Same grouping for ParaClouds. Only their username and password are blanked, since those
        // are the fields cleared here.
        for(ParaCloud s:paraClouds){
            s.setUsername("");
            s.setPassword("");
            if (!az2clouds.containsKey(s.getZoneId()))
                az2clouds.put(s.getZoneId(),new ArrayList<>());
            List<ParaCloud> paraCloudList= az2clouds.get(s.getZoneId());
            paraCloudList.add(s);
            az2clouds.put(s.getZoneId(),paraCloudList);
        }
        // Attaches each zone's grouped lists by zone id. This must run before the region grouping
        // below, because the same zone objects are then placed under their regions.
        for(AvaliableZone z:avaliableZones){
            if (az2servers.containsKey(z.getId()))
                z.setWiseServers(az2servers.get(z.getId()));
            if (az2clouds.containsKey(z.getId())){
                z.setParaClouds(az2clouds.get(z.getId()));
            }
        }
        // Groups the now-populated zones by regionId so each region receives its complete zone
        // subtree in one set call.
        Map<String,List<AvaliableZone>> r2zones=new HashMap<>();
        for(AvaliableZone zone:avaliableZones){
            if (!r2zones.containsKey(zone.getRegionId())){
                r2zones.put(zone.getRegionId(),new ArrayList<>());
            }
            List<AvaliableZone> zones = r2zones.get(zone.getRegionId());
            zones.add(zone);
            r2zones.put(zone.getRegionId(),zones);
        }

        for (Region region:regions){
            if (r2zones.containsKey(region.getId()))
                region.setAvailableZones(r2zones.get(region.getId()));
        }

        return new ResponseBean(200,true,"获取列表成功!",regions);
    }


    /**
     * Fetches the application menu of a VM on a given WiseServer. vmid here is the engine's remote
     * id, taken straight from the path, not a portal VM id. The refresh segment binds to a
     * boolean, so only values Spring can convert such as true or false are accepted. Because every
     * segment of this pattern is a variable, Spring prefers the more specific literal mappings
     * such as /releaseApp/... or /vmdetail/... for three-segment paths.
     */
    @RequestMapping(value = "/{wiseServerId}/{vmid}/{refresh}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getUserInfo(@PathVariable("wiseServerId") String wiseServerId,@PathVariable("vmid") Long vmid,@PathVariable("refresh") boolean refresh){
        WiseServer wiseServer=wiseServerManager.getById(wiseServerId);
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                wiseServer.getUsername(),wiseServer.getPassword());
        if (bean==null){
            return new ResponseBean(200,false,"查询失败","");
        }
        WiseOSHelper.VmMenuResult result=wiseOSHelper.getVmsMenu(AccessMode.MANAGE,wiseServer,bean.getAtoken(),vmid,refresh);

        return new ResponseBean(200,true,"complete",result);
    }

    /**
     * Returns the icon of one application inside a VM. It uses the same service-account login and
     * remote vmid convention as the menu endpoint above, and the app segment is passed to the
     * engine as given.
     */
    @RequestMapping(value = "/{wiseServerId}/{vmid}/{app}/icon",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getAppIcon(@PathVariable("wiseServerId") String wiseServerId,@PathVariable("vmid") Long vmid,
                                    @PathVariable("app") String app){
        WiseServer wiseServer=wiseServerManager.getById(wiseServerId);
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                wiseServer.getUsername(),wiseServer.getPassword());
        if (bean==null){
            return new ResponseBean(200,false,"查询失败","");
        }
        WiseOSHelper.VmAppIconResult result=wiseOSHelper.getVmAppIcon(AccessMode.MANAGE,wiseServer,bean.getAtoken(),vmid,app);

        return new ResponseBean(200,true,"complete",result);
    }

    /**
     * 桌面预览面板
     * @param userId
     * @param vmid
     * @param request
     * @return
     */
    @RequestMapping(value = "/desktopView/{userId}/{vmid}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getDesktopGuacamoleView(@PathVariable("userId") String userId,@PathVariable("vmid") String vmid
            ,HttpServletRequest request){
        // The desktop view acts with the user's own platform credentials, so the engine applies
        // that user's rights to the remote desktop session.
        User user=userManager.getById(userId);
        VirtualMachine machine=virtualMachineManager.getById(vmid);
        WiseServer wiseServer=wiseServerManager.getById(machine.getWiseServerId());

        // Engine tokens are cached per user and WiseServer pair. A cached token is reused as is,
        // and a login happens only when none is cached or it is empty; the new token is then
        // stored for later calls.
        String token = TokenService.getCacheToken(userId, wiseServer.getId());
        if (token==null||token.isEmpty()){
            WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                    user.getUsername(),user.getPlatpwd());
            if (bean==null)
                return new ResponseBean(200,false,"查询失败","");
            token=bean.getAtoken();
            TokenService.setCacheToken(userId,wiseServer.getId(),token);
        }

        // The machine's remote id and the full user object go to the helper, which builds the
        // Guacamole connection for that desktop.
        WiseOSHelper.GuacamoleResult result=wiseOSHelper.getDesktopGuacamoleView(AccessMode.MANAGE,wiseServer,token,
                machine.getRemoteId(),user);

        return new ResponseBean(200,true,"complete",result);
    }

    @RequestMapping(value = "/appServerView/{appServerid}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getAppServerGuacamoleView(@PathVariable("appServerid") String appServerid){
        AppServer machine=appServerManager.getById(appServerid);
        WiseServer wiseServer=wiseServerManager.getById(machine.getWiseServerId());

        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                wiseServer.getUsername(),wiseServer.getPassword());
        if (bean==null){
            return new ResponseBean(200,false,"查询失败","");
        }
        String token=bean.getAtoken();
        WiseOSHelper.GuacamoleResult result=wiseOSHelper.getServerGuacamoleView(AccessMode.MANAGE,wiseServer,token,
                machine.getRemoteId());

        return new ResponseBean(200,true,"complete",result);
    }

    /**
     * 应用预览
     * @param userId
     * @param appid
     * @return
     */
    @RequestMapping(value = "/appView/{userId}/{appid}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getApplicationGuacamoleView(@PathVariable("userId") String userId,@PathVariable("appid") String appid
            ,HttpServletRequest request){
        // Logs in with the user's credentials on every call; only the Guacamole token is cached
        // here.
        User user=userManager.getById(userId);
        RdApp rdApp=rdAppManager.getById(appid);

        WiseServer wiseServer=wiseServerManager.getById(rdApp.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                user.getUsername(),user.getPlatpwd());
        if (bean==null){
            return new ResponseBean(200,false,"查询失败","");
        }
        String token=bean.getAtoken();
        // The previously cached Guacamole token for this user and server, possibly null, is handed
        // to the helper together with the user's platform password.
        String guactoken = TokenService.getGuacaCacheToken(userId, wiseServer.getId());
        WiseOSHelper.GuacamoleResult result=wiseOSHelper.getGuacamoleView(AccessMode.MANAGE,wiseServer,token,guactoken,
                user.getPlatpwd(),rdApp.getRemoteId(),null);
        // On success the Guacamole token from the result replaces the cached one, so the next app
        // view for this user and server reuses the latest session token.
        if (result.isSuccess()){
            TokenService.setGuacaCacheToken(userId,wiseServer.getId(),result.getData().getToken());
        }
        return new ResponseBean(200,true,"complete",result);
    }

    /**
     * 物理服务器预览
     * @param userId
     * @param physicsServerId
     * @param request
     * @return
     */
    @RequestMapping(value = "/physicsServerView/{userId}/{physicsServerId}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getPhysicsServerGuacamoleView(@PathVariable("userId") String userId,@PathVariable("physicsServerId") String physicsServerId
            ,HttpServletRequest request){
        // Resolves the WiseServer through the server's pool rather than the server's own
        // wiseServerId, which psDetail and powerPS use. The remote id sent to the engine is the
        // pool's, not the physical server's.
        User user=userManager.getById(userId);
        PhysicsServer physicsServer=physicsServerManager.getById(physicsServerId);
        PhysicsServerPool pool=physicsServerPoolManager.getById(physicsServer.getPoolId());

        WiseServer wiseServer=wiseServerManager.getById(pool.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                user.getUsername(),user.getPlatpwd());
        if (bean==null){
            return new ResponseBean(200,false,"查询失败","");
        }
        String token=bean.getAtoken();
        String guactoken = TokenService.getGuacaCacheToken(userId, wiseServer.getId());
        WiseOSHelper.GuacamoleResult result=wiseOSHelper.getPhysicsServerGuacamoleView(AccessMode.MANAGE,wiseServer,token,guactoken,
                user.getPlatpwd(),pool.getRemoteId(),null);
        // Same Guacamole token caching as the application view. Both use the same user and server
        // key, so the cache entry is shared with app views on the same engine.
        if (result.isSuccess()){
            TokenService.setGuacaCacheToken(userId,wiseServer.getId(),result.getData().getToken());
        }
        return new ResponseBean(200,true,"complete",result);
    }

    /**
     * Body for opening a file from the network disk in a remote application: the portal user id,
     * the RdApp id and the file path to open.
     */
    public static class DiskOpenOption {
        private String userId;
        private String appId;
        private String path;

        public String getUserId() {
            return userId;
        }

        public String getAppId() {
            return appId;
        }

        public String getPath() {
            return path;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public DiskOpenOption(String userId, String appId, String path) {
            this.userId = userId;
            this.appId = appId;
            this.path = path;
        }

        public DiskOpenOption() {
        }
    }

    /**
     * 网盘应用预览
     * @param option
     * @return
     */
    @RequestMapping(value = "/diskAppView",produces = "application/json",method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean getApplicationGuacamoleViewForDisk(@RequestBody DiskOpenOption option){
        User user=userManager.getById(option.getUserId());
        RdApp rdApp=rdAppManager.getById(option.getAppId());

        WiseServer wiseServer=wiseServerManager.getById(rdApp.getWiseServerId());
        // The app server record is loaded here but the remote call below uses only the RdApp's
        // remote id and WiseServer.
        AppServer appServer=appServerManager.getById(rdApp.getAppServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                user.getUsername(),user.getPlatpwd());
        if (bean==null){
            return new ResponseBean(200,false,"查询失败","");
        }
        String token=bean.getAtoken();
        String guactoken = TokenService.getGuacaCacheToken(option.getUserId(), wiseServer.getId());

        Map<String,Object> params=new HashMap<>();
        // "remote-app-args" is Guacamole's RDP parameter for RemoteApp arguments, so the
        // application starts with the chosen file path as its argument.
        params.put("remote-app-args",option.getPath());
        WiseOSHelper.GuacamoleResult result=wiseOSHelper.getGuacamoleView(AccessMode.MANAGE,wiseServer,token,guactoken,
                user.getPlatpwd(),rdApp.getRemoteId(),params);
        if (result.isSuccess()){
            TokenService.setGuacaCacheToken(option.getUserId(),wiseServer.getId(),result.getData().getToken());
        }
        return new ResponseBean(200,true,"complete",result);
    }


    @RequestMapping(value = "/releaseApp/{userId}/{appid}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean release(@PathVariable("userId") String userId,@PathVariable("appid") String appid){
        User user=userManager.getById(userId);
        RdApp rdApp=rdAppManager.getById(appid);

        WiseServer wiseServer=wiseServerManager.getById(rdApp.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                user.getUsername(),user.getPlatpwd());
        if (bean==null){
            return new ResponseBean(200,false,"查询失败","");
        }
        String token=bean.getAtoken();
        WiseOSHelper.NomalResult result=wiseOSHelper.releaseApp(AccessMode.MANAGE,wiseServer,token,user,rdApp);

        return new ResponseBean(200,true,"complete",result);
    }




    @RequestMapping(value = "/vmdetail/{userId}/{vmid}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getVmDetail(@PathVariable("userId") String userId,@PathVariable("vmid") String vmid){
        User user=userManager.getById(userId);
        VirtualMachine machine=virtualMachineManager.getById(vmid);
        WiseServer wiseServer=wiseServerManager.getById(machine.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                user.getUsername(),user.getPlatpwd());
        if (bean==null){
            return new ResponseBean(200,false,"查询失败","");
        }
        WiseOSHelper.VmDetailResult result=wiseOSHelper.getVmDetail(AccessMode.MANAGE,wiseServer,bean.getAtoken(),
                machine.getRemoteId());
        // Only a null result counts as failure here; the pstate and dstate values are copied as
        // returned and saved before the engine result is passed back.
        if (result!=null){
            WiseOSHelper.EnvVm envVm=result.getData();
            machine.setPstate(envVm.getPstate());
            machine.setDstate(envVm.getDstate());
            machine=virtualMachineManager.saveOrUpdate(machine);

            return new ResponseBean(200,true,"complete",result);
        }else{
            return new ResponseBean(200,false,"获取设备状态失败！",null);
        }

    }

    /**
     * Sends a power action to a VM. model selects the action: 1 is recorded as power on and 2 as
     * power off for billing. cloud is forwarded to the engine and also controls the host lookup
     * below. The call logs in with the user's credentials, so the user's rights on the engine
     * apply.
     */
    @RequestMapping(value = "/vmpower/{userId}/{vmid}/{model}/{cloud}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean powerVM(@PathVariable("userId") String userId,@PathVariable("vmid") String vmid,
                                @PathVariable("model") Integer model,@PathVariable("cloud") Boolean cloud
                                ,HttpServletRequest request){
        User user=userManager.getById(userId);
        VirtualMachine machine=virtualMachineManager.getById(vmid);
        WiseServer wiseServer=wiseServerManager.getById(machine.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                user.getUsername(),user.getPlatpwd());
        if (bean==null){
            return new ResponseBean(200,false,"执行失败","");
        }
        WiseOSHelper.PowerResult result=wiseOSHelper.devicePower(AccessMode.MANAGE,wiseServer,bean.getAtoken(),
                machine.getRemoteId(),model,cloud);

        // When cloud is set and the engine reports the host IP the VM landed on, the matching
        // WiseHost is looked up by server id and address. The VM's hostId is updated only on
        // exactly one match; zero or several matches leave it unchanged.
        if (cloud&&result!=null&&result.getData()!=null){
            // Filter strings join conditions as field#EQUAL#value with _&_ between them, the same
            // syntax used by the other getByFilter calls in this class.
            List<WiseHost> wiseHosts=wiseHostManager.getByFilter("wiseServerId#EQUAL#"+wiseServer.getId()+"_&_address#EQUAL#"+result.getData().getHostip());
            if (wiseHosts.size()==1){
                machine.setHostId(wiseHosts.get(0).getId());
                machine=virtualMachineManager.saveOrUpdate(machine);
            }
        }
        boolean powerResult=false;
        // A billing check point is written only for a successful model 1 or 2. Other model values
        // reach the engine but leave powerResult false and create no check point.
        if (result!=null&&result.isSuccess()&&(model==1||model==2)){
            powerResult=result.isSuccess();
            // Links the check point to the first user-VM assignment for this user and VM. If the
            // user has no assignment, no check point is written even though the power action
            // succeeded.
            List<UserVm> userVms=userVmManager.getByFilter("userId#EQUAL#"+userId+"_&_vmId#EQUAL#"+vmid);
            if (userVms.size()>0){
                CheckPoint checkPoint=new CheckPoint();
                checkPoint.setCheckTime(System.currentTimeMillis());
                checkPoint.setUserResourceId(userVms.get(0).getId());
                checkPoint.setUserId(userId);
                // occupation is true for power on (model 1) and false for power off (model 2),
                // marking the start or end of billable use.
                checkPoint.setOccupation(model==1);
                checkPoint.setResourceType("userVm");
                // The billing cycle is the current hour truncated: formatDate yields the date plus
                // the hour, and ":00:00" is appended. A call at 14:37 gets the same day followed
                // by 14:00:00.
                checkPoint.setBillCycle(DateUtil.formatDate(new Date(),"yyyy-MM-dd HH")+":00:00");
                checkPoint.setRemark("云工作站"+machine.getName()+" 设备"+(model==1?"开机":"关机"));
                checkPoint.setResourceId(vmid);
                checkPoint.setResourceName(machine.getName());
                checkPoint=checkPointManager.saveOrUpdate(checkPoint);
            }
        }
        // The power log is written for every model after login succeeds, whether the action worked
        // or not. Any model other than 2 is labelled as power on, and the request is passed along
        // for the log entry.
        powerLogService.log(user,machine,model==2?"关机":"开机",powerResult,request);
        return new ResponseBean(200,true,"complete",result);
    }

    @RequestMapping(value = "/pspower/{userId}/{psid}/{model}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean powerPS(@PathVariable("userId") String userId,@PathVariable("psid") String psid,
                                @PathVariable("model") Integer model){
        User user=userManager.getById(userId);
        PhysicsServer machine=physicsServerManager.getById(psid);
        WiseServer wiseServer=wiseServerManager.getById(machine.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                user.getUsername(),user.getPlatpwd());
        if (bean==null){
            return new ResponseBean(200,false,"执行失败","");
        }
        WiseOSHelper.NomalResult result=wiseOSHelper.physicsServerPower(AccessMode.MANAGE,wiseServer,bean.getAtoken(),
                machine.getRemoteId(),model);
        return new ResponseBean(200,result.isSuccess(),result.getMsg(),null);
    }

    @RequestMapping(value = "/psdetail/{userId}/{psid}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean psDetail(@PathVariable("userId") String userId,@PathVariable("psid") String psid){
        PhysicsServer machine=physicsServerManager.getById(psid);
        WiseServer wiseServer=wiseServerManager.getById(machine.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                wiseServer.getUsername(),wiseServer.getPassword());
        if (bean!=null){
            PhysicsServerPool physicsServerPool=physicsServerPoolManager.getById(machine.getPoolId());
            WiseOSHelper.DesktopPoolServersResult result=wiseOSHelper.getDesktopPoolServers(AccessMode.MANAGE,wiseServer,bean.getAtoken()
                    ,physicsServerPool.getRemoteId());
            // Starts as an empty list so a missing or empty engine reply leads to the not-found
            // branch instead of a stream over null.
            List<WiseOSHelper.DesktopPoolServer> desktopPoolServers= new ArrayList<>();
            if (result!=null&&result.getData()!=null){
                desktopPoolServers=result.getData();
            }
            // A separate effectively final copy is needed because machine is reassigned after the
            // lambda, and a lambda can capture only effectively final locals.
            PhysicsServer finalMachine = machine;
            // Subtracting and comparing with zero unboxes any boxed id, so the comparison is by
            // value rather than by Long object reference.
            WiseOSHelper.DesktopPoolServer target=desktopPoolServers.stream().filter(s->s.getId()-finalMachine.getRemoteId()==0).findFirst().orElse(null);
            // Overwrites the stored connection and state fields, including the admin account, with
            // the engine's values and saves them. The returned bean carries the engine entry, not
            // the saved record.
            if (target!=null){
                machine.setRemoteId(target.getId());
                machine.setAdminUser(target.getAdminUser());
                machine.setAdminPwd(target.getAdminPwd());
                machine.setHostName(target.getHostName());
                machine.setIpAddress(target.getIpAddress());
                machine.setMaxConn(target.getMaxConn());
                machine.setNote(target.getNote());
                machine.setPstate(target.getPstate());
                machine.setStatus(target.getStatus());
                machine.setOnline(target.isOnline());
                machine=physicsServerManager.saveOrUpdate(machine);
                return new ResponseBean(200,true,"",target);
            }
        }
        // Reached when login fails or the pool listing has no server with this remote id; both
        // cases give the same failure bean.
        return new ResponseBean(200,false,"获取设备状态失败！",null);
    }

    @RequestMapping(value = "/template/subnet/{wiseServerId}/{templateId}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getTemplateSubnet(@PathVariable("wiseServerId") String wiseServerId,@PathVariable("templateId") Long templateId){
        WiseServer wiseServer=wiseServerManager.getById(wiseServerId);

        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                wiseServer.getUsername(),wiseServer.getPassword());
        if (bean==null){
            return new ResponseBean(200,false,"执行失败","");
        }
        WiseOSHelper.VmSubNetResult result=wiseOSHelper.getTemplateSubnet(AccessMode.MANAGE,wiseServer,bean.getAtoken(),
                templateId);
        return new ResponseBean(200,true,"complete",result);
    }

    /**
     * Returns the ADDomain config value for a WiseServer only when exactly one such config row
     * exists. Zero or several rows give null, and callers then use the bare username.
     */
    private String getAdDomain(String wiseServerId){
        List<WiseServerConfig> configs=wiseServerConfigManager.getByFilter("wiseServerId#EQUAL#"+wiseServerId+"_&_name#EQUAL#ADDomain");
        if (configs.size()==1){
            return configs.get(0).getValue();
        }
        return null;
    }

    /**
     * 生成服务器rdp文件
     * @param server
     * @return
     */
    @RequestMapping(value = "/server/connect/{server}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public String getServerRdpFile(@PathVariable("server") String server){
        // Renders an RDP file for a physical server as plain template output. The user comes from
        // the JWT of the current request and the password is that user's platform password.
        JWTHelper.VerifResult verifResult=JWTHelper.getLoginUser();
        PhysicsServer physicsServer=physicsServerManager.getById(server);
        String template="";
        WiseServer wiseServer=wiseServerManager.getById(physicsServer.getWiseServerId());
        Context context = new Context();
        Map<String,Object> variables=new HashMap();
        variables.put("address",physicsServer.getIpAddress());
        // Fixed to 3389, the standard RDP port; the address comes from the stored record, so the
        // port is not configurable per server here.
        variables.put("port","3389");
        String username=verifResult.getUser().getUsername();
        String addomain=getAdDomain(physicsServer.getWiseServerId());
        // With a domain configured, username U and domain D become U@D, the user principal name
        // form RDP accepts for domain logins.
        if (addomain!=null){
            username=username+"@";
            username=username+addomain;
        }
        variables.put("username",username);
        variables.put("password",verifResult.getUser().getPlatpwd());
        variables.put("servername",physicsServer.getHostName());
        // The desktop size is fixed at 1024 by 1024. Printer and clipboard redirection are on,
        // drives redirect dynamically, and devicesredirect "*" redirects all devices.
        variables.put("desktopwidth",1024);
        variables.put("desktopheight",1024);
        variables.put("redirectprinters","1");
        variables.put("redirectclipboard","1");
        variables.put("drivesredirect","DynamicDrives");
        variables.put("devicesredirect","*");
        // A non-blank gateway selects the gateway template and passes the gateway address; a null
        // or whitespace-only gateway selects the direct template.
        if (wiseServer.getGateway()!=null&&!wiseServer.getGateway().trim().isEmpty()){
            variables.put("rdGateway",wiseServer.getGateway());
            template="rdp_tem_desktop_gw";
        }else{
            template="rdp_tem_desktop";
        }

        context.setVariables(variables);

        return templateEngine.process(template,context);
    }

    /**
     * 生成桌面rdp文件
     * @param desktop
     * @return
     */
    @RequestMapping(value = "/desktop/connect/{desktop}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public String getDesktopRdpFile(@PathVariable("desktop") String desktop){
        JWTHelper.VerifResult verifResult=JWTHelper.getLoginUser();
        VirtualMachine virtualMachine=virtualMachineManager.getById(desktop);
        String template="";
        WiseServer wiseServer=wiseServerManager.getById(virtualMachine.getWiseServerId());
        Context context = new Context();
        Map<String,Object> variables=new HashMap();
        variables.put("address",virtualMachine.getIpaddress());
        variables.put("port","3389");
        String username=verifResult.getUser().getUsername();
        String addomain=getAdDomain(virtualMachine.getWiseServerId());
        if (addomain!=null){
            username=username+"@";
            username=username+addomain;
        }
        variables.put("username",username);
        variables.put("password",verifResult.getUser().getPlatpwd());
        variables.put("servername",virtualMachine.getName());
        variables.put("desktopwidth",1024);
        variables.put("desktopheight",1024);
        variables.put("redirectprinters","1");
        variables.put("redirectclipboard","1");
        variables.put("drivesredirect","DynamicDrives");
        variables.put("devicesredirect","*");
        if (wiseServer.getGateway()!=null&&!wiseServer.getGateway().trim().isEmpty()){
            variables.put("rdGateway",wiseServer.getGateway());
            template="rdp_tem_desktop_gw";
        }else{
            template="rdp_tem_desktop";
        }

        context.setVariables(variables);
        return templateEngine.process(template,context);
    }

    /**
     * 生成应用桌面rdp文件
     * @param server
     * @return
     */
    @RequestMapping(value = "/appserver/connect/{server}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public String getAppServerRdpFile(@PathVariable("server") String server){
        JWTHelper.VerifResult verifResult=JWTHelper.getLoginUser();
        AppServer appServer=appServerManager.getById(server);
        String template="";
        WiseServer wiseServer=wiseServerManager.getById(appServer.getWiseServerId());
        Context context = new Context();
        Map<String,Object> variables=new HashMap();
        variables.put("address",appServer.getAddress());
        variables.put("port","3389");
        String username=verifResult.getUser().getUsername();
        String addomain=getAdDomain(appServer.getWiseServerId());
        if (addomain!=null){
            username=username+"@";
            username=username+addomain;
        }
        // The file carries the app server's own username and password, not the logged-in user's
        // credentials.
        variables.put("username",appServer.getUsername());
        variables.put("password",appServer.getPassword());
        variables.put("servername",appServer.getName());
        variables.put("desktopwidth",1024);
        variables.put("desktopheight",1024);
        variables.put("redirectprinters","1");
        variables.put("redirectclipboard","1");
        variables.put("drivesredirect","DynamicDrives");
        variables.put("devicesredirect","*");
        if (wiseServer.getGateway()!=null&&!wiseServer.getGateway().trim().isEmpty()){
            variables.put("rdGateway",wiseServer.getGateway());
            template="rdp_tem_desktop_gw";
        }else{
            template="rdp_tem_desktop";
        }

        context.setVariables(variables);

        return templateEngine.process(template,context);
    }

    /**
     * 生成应用rdp文件
     * @param app
     * @return
     */
    @RequestMapping(value = "/application/connect/{app}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public String getApplicationRdpFile(@PathVariable("app") String app){
        JWTHelper.VerifResult verifResult=JWTHelper.getLoginUser();
        String template="";
        RdApp rdApp=rdAppManager.getById(app);
        AppServer appServer=appServerManager.getById(rdApp.getAppServerId());
        WiseServer wiseServer=wiseServerManager.getById(rdApp.getWiseServerId());
        Context context = new Context();
        Map<String,Object> variables=new HashMap();
        String username=verifResult.getUser().getUsername();
        // The AD domain is looked up through the app server's WiseServer, while the gateway check
        // below uses the RdApp's WiseServer.
        String addomain=getAdDomain(appServer.getWiseServerId());
        if (addomain!=null){
            username=username+"@";
            username=username+addomain;
        }
        variables.put("username",username);
        variables.put("password",verifResult.getUser().getPlatpwd());
        variables.put("redirectprinters","1");
        variables.put("drivesredirect","DynamicDrives");
        // Compared with the desktop files, device redirection is empty, clipboard redirection is
        // not set, no desktop size is passed, and the app command line and working directory are
        // left empty.
        variables.put("devicesredirect","");
        variables.put("port","3389");
        variables.put("appMode","1");
        variables.put("rdServer",appServer.getAddress());
        variables.put("alias",rdApp.getName());
        variables.put("displayName",rdApp.getName());
        variables.put("appCmdline","");
        variables.put("workingDir","");
        // Chooses between the gateway and direct app templates, using the same non-blank rule as
        // the desktop generators.
        if (wiseServer.getGateway()!=null&&!wiseServer.getGateway().trim().isEmpty()){
            template="rdp_tem_app_gw";
            variables.put("rdGateway",wiseServer.getGateway());
        }else{
            template="rdp_tem_app";
        }
        context.setVariables(variables);
        return templateEngine.process(template,context);
    }

    @RequestMapping(value = "/paracloud/cae/{userId}/{appId}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean caeUrl(@PathVariable("userId") String userId,@PathVariable("appId") String appId){
        CaeApp caeApp=caeAppManager.getById(appId);
        User user=userManager.getById(userId);
        ParaCloud paraCloud=paraCloudManager.getById(caeApp.getParaCloudId());
        ParaOSHelper.LoginBean bean=paraOSHelper.loginParaOS(paraCloud,user.getUsername(),user.getPlatpwd());
        // %d requires an integral remote id; a non-integer value from getRemoteId would make
        // String.format throw IllegalFormatConversionException.
        String urlPattern="https://%s/manager/#/appSubmit?atoken=%s&appId=%d";
        if (bean==null){
            return new ResponseBean(200,false,"用户登录失败！","");
        }
        String url=String.format(urlPattern,paraCloud.getAddress(),bean.getAtoken(),caeApp.getRemoteId());
        return new ResponseBean(200,true,"complete",url);
    }

    @RequestMapping(value = "/paracloud/cae/v2/{userId}/{appId}/{code}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean newCaeUrl(@PathVariable("userId") String userId,@PathVariable("appId") String appId,@PathVariable("code") String code){
        CaeApp caeApp=caeAppManager.getById(appId);
        User user=userManager.getById(userId);
        ParaCloud paraCloud=paraCloudManager.getById(caeApp.getParaCloudId());
        NewParaOSHelper.LoginBean bean=newParaOSHelper.loginParaOS(paraCloud,user.getUsername(),user.getPlatpwd());
        String urlPattern="http://192.168.211.220/api/otp/user/login";
        String url=String.format(urlPattern,paraCloud.getAddress(),bean.getToken(),caeApp.getRemoteId());
        return new ResponseBean(200,true,"complete",url);
    }
    @RequestMapping(value = "/paracloud/otp/login/{userId}/{appId}/{isIp}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean optLogin(@PathVariable("userId") String userId, @PathVariable("appId") String appId, @PathVariable("isIp") Boolean isIp) throws UnsupportedEncodingException {
        CaeApp caeApp=caeAppManager.getById(appId);
        User user=userManager.getById(userId);
        ParaCloud paraCloud=paraCloudManager.getById(caeApp.getParaCloudId());
        String host=httpUtils.schemaWrapper(isIp?paraCloud.getIntranet():paraCloud.getAddress());
        String redirectUrl=String.format("%s/#/JobSubmit/%s",host,caeApp.getCode());
        // An app named exactly "SSH" goes to the WebSSH page instead of a job submission form.
        if ("SSH".equals(caeApp.getName())){
            redirectUrl=String.format("%s/#/WebSSH",host);
        }
        // The target URL is URL-encoded so that its ':', '/' and '#' become %3A, %2F and %23. The
        // whole target then travels as the redirect parameter, and its fragment does not end the
        // outer URL.
        String urlPattern= URLEncoder.encode(redirectUrl,"utf-8");
        // Obtains a one-time login code for this user from the platform; the redirect endpoint
        // exchanges it for a session and then goes to the encoded target.
        String code=newParaOSHelper.loginOPT(paraCloud,user);

        String redirect=String.format("%s/api/otp/user/login/redirect?code=%s&redirect=%s",host,code,urlPattern);


        return new ResponseBean(200,true,"complete",redirect);
    }
    @RequestMapping(value = "/paracloud/otp/login/{userId}/{appCode}/{resubmitJobId}/{isIp}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean reSubmit(@PathVariable("userId") String userId,@PathVariable("appCode") String appCode,@PathVariable("resubmitJobId") String resubmitJobId, @PathVariable("isIp") Boolean isIp) throws UnsupportedEncodingException {
        List<CaeApp> caeAppList=caeAppManager.getByFilter("code#EQUAL#"+appCode);
        if (caeAppList.size()>0){
            CaeApp caeApp=caeAppList.get(0);
            User user=userManager.getById(userId);
            ParaCloud paraCloud=paraCloudManager.getById(caeApp.getParaCloudId());
            String host=httpUtils.schemaWrapper(isIp?paraCloud.getIntranet():paraCloud.getAddress());
            String redirectUrl=String.format("%s/?resubmitJobId=%s#/JobSubmit/%s",host,resubmitJobId,appCode);
            if ("SSH".equals(caeApp.getName())){
                redirectUrl=String.format("%s/#/WebSSH",host);
            }
            String urlPattern= URLEncoder.encode(redirectUrl,"utf-8");
            String code=newParaOSHelper.loginOPT(paraCloud,user);

            String redirect=String.format("%s/api/otp/user/login/redirect?code=%s&redirect=%s",host,code,urlPattern);


            return new ResponseBean(200,true,"complete",redirect);
        }else{
            // No CAE app with that code gives a 500 bean instead of an exception.
            return new ResponseBean(500,false,"未找到",null);
        }
    }
    @RequestMapping(value = "/paracloud/manage/opt/{module}/{path}/{isIp}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean optLoginByManage(@PathVariable("module") String module, @PathVariable("path") String path, @PathVariable("isIp") Boolean isIp) throws UnsupportedEncodingException {
        User user= JWTHelper.getLoginUser().getUser();
        if (user!=null){
            List<ParaCloud> paraClouds=paraCloudManager.findAll();
            if (paraClouds.size()>0){
                ParaCloud paraCloud=paraClouds.get(0);
                String host=httpUtils.schemaWrapper(isIp?paraCloud.getIntranet():paraCloud.getAddress());
                String redirectUrl=String.format("%s/admin/#/%s/%s?client=app",host,module,path);
                // The literal string "null" as the path segment means no sub-path; the route then
                // stops at the module.
                if ("null".equals(path)){
                    redirectUrl=String.format("%s/admin/#/%s?client=app",host,module);
                }
                String urlPattern= URLEncoder.encode(redirectUrl,"utf-8");
                String code="";
                // The user named "admin" gets a code from the platform-level loginOPT without user
                // details; every other user gets a code for their own account.
                if (user.getUsername().equals("admin")){
                    code=newParaOSHelper.loginOPT(paraCloud);
                }else{
                    code=newParaOSHelper.loginOPT(paraCloud,user);
                }
                String redirect=String.format("%s/api/otp/user/login/redirect?code=%s&redirect=%s",host,code,urlPattern);


                return new ResponseBean(200,true,"complete",redirect);
            }else{
                return new ResponseBean(200,false,"未找到ParaCloud配置",null);
            }
        }else{
            return new ResponseBean(403,false,"请登录",null);
        }
    }

    @RequestMapping(value = "/paracloud/login/{userId}/{appId}/{isIp}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean paraLogin(@PathVariable("userId") String userId, @PathVariable("appId") String appId, @PathVariable("isIp") Boolean isIp) throws UnsupportedEncodingException {
        CaeApp caeApp=caeAppManager.getById(appId);
        User user=userManager.getById(userId);
        ParaCloud paraCloud=paraCloudManager.getById(caeApp.getParaCloudId());
        String host=httpUtils.schemaWrapper(isIp?paraCloud.getIntranet():paraCloud.getAddress());
        String redirectUrl=String.format("%s/#/JobSubmit/%s",host,caeApp.getCode());
        String urlPattern= URLEncoder.encode(redirectUrl,"utf-8");

        NewParaOSHelper.LoginBean root = newParaOSHelper.loginParaOS(paraCloud,user.getUsername(),user.getPlatpwd());

        return new ResponseBean(200,true,"complete",root.getToken());
    }

    @RequestMapping(value = "/paracloud/task/list/{userId}/{isIp}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean paraCloudTaskList(@PathVariable("userId") String userId, @PathVariable("isIp") Boolean isIp) throws UnsupportedEncodingException {
        List<ParaCloud> byFilter=paraCloudManager.findAll();
        User user=userManager.getById(userId);
        if (byFilter.size()>0){
            ParaCloud paraCloud=byFilter.get(0);
            String host=httpUtils.schemaWrapper(isIp?paraCloud.getIntranet():paraCloud.getAddress());
            String redirectUrl=String.format("%s/#/JobCenter",host);
            String urlPattern= URLEncoder.encode(redirectUrl,"utf-8");
            String code=newParaOSHelper.loginOPT(byFilter.get(0),user);

            String redirectFull=String.format("%s/api/otp/user/login/redirect?code=%s&redirect=%s",host,code,urlPattern);
            return new ResponseBean(200,true,"complete",redirectFull);
        }else{
            return new ResponseBean(500,false,"paracloud未配置",null);
        }
    }

    /**
     * Pairs a ParaCloud with the job-center URL built for it, one entry per cloud the user could
     * log in to.
     */
    public static class TaskObject{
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

    @RequestMapping(value = "/paracloud/task/{userId}",produces = "application/json",method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean taskUrl(@PathVariable("userId") String userId){
        User user=userManager.getById(userId);
        List<TaskObject> results=new ArrayList<>();
        List<ParaCloud> paraClouds=paraCloudManager.findAll();
        for(ParaCloud cloud:paraClouds){
            ParaOSHelper.LoginBean bean=paraOSHelper.loginParaOS(cloud,user.getUsername(),user.getPlatpwd());
            String urlPattern="https://%s/manager/#/userJobCenter?atoken=%s";
            if (bean==null){
                continue;
            }
            TaskObject taskObject=new TaskObject();
            taskObject.setParaCloud(cloud);
            String url=String.format(urlPattern,cloud.getAddress(),bean.getAtoken());
            taskObject.setUrl(url);
            results.add(taskObject);
        }
        return new ResponseBean(200,true,"complete",results);
    }



    /**
     * Body for browsing directories on a server managed by a WiseServer. remoteId is a string here
     * and is parsed to long before the call; path, filter and showHidden are passed to the engine
     * unchanged.
     */
    public static class dirOption{
        private String appServerId;
        private String wiseServerId;
        private  String remoteId;
        private String filter;
        private  String path;
        private  Boolean showHidden;

        public String getAppServerId() {
            return appServerId;
        }

        public String getWiseServerId() {
            return wiseServerId;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public String getFilter() {
            return filter;
        }

        public String getPath() {
            return path;
        }

        public Boolean getShowHidden() {
            return showHidden;
        }

        public void setAppServerId(String appServerId) {
            this.appServerId = appServerId;
        }

        public void setWiseServerId(String wiseServerId) {
            this.wiseServerId = wiseServerId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setShowHidden(Boolean showHidden) {
            this.showHidden = showHidden;
        }

        public dirOption(String appServerId, String wiseServerId, String remoteId, String filter, String path, Boolean showHidden) {
            this.appServerId = appServerId;
            this.wiseServerId = wiseServerId;
            this.remoteId = remoteId;
            this.filter = filter;
            this.path = path;
            this.showHidden = showHidden;
        }

        public dirOption() {
        }
    }
    /**
     * Lists directories on a remote server through the WiseServer's service account. The server's
     * own name is passed along with the requested path, filter and hidden-file flag.
     */
    @RequestMapping(value = "/wiseserver/dirs",produces = "application/json",method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean getServerDirs(@RequestBody dirOption option){
        WiseServer wiseServer=wiseServerManager.getById(option.getWiseServerId());
        WiseOSHelper.LoginBean bean=wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,
                wiseServer.getUsername(),wiseServer.getPassword());
        if (bean==null){
            return new ResponseBean(200,false,"查询失败","");
        }
        // Long.parseLong throws NumberFormatException for a missing or non-numeric remoteId, so
        // the body must carry a decimal id.
        WiseOSHelper.ServerDirsResult result=wiseOSHelper.getServerDirs(AccessMode.MANAGE,wiseServer,bean.getAtoken(),
                Long.parseLong(option.getRemoteId()),wiseServer.getName(),option.getPath(),option.getFilter(),option.getShowHidden());
        return new ResponseBean(200,true,"complete",result);
    }
}
