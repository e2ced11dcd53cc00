/*
 * Serves three read-only GET endpoints under /api/product that load records through the injected
 * console model managers and copy selected fields into flat view classes, which are returned
 * inside a ResponseBean. /workstations merges virtual machine records and app server records into
 * one list of WorkStation, flagging the two sources with cad true and false. /appservers copies
 * only app server records into AppServer. /applicenses copies license records into the inner
 * AppLicenseModel and substitutes three built-in entries when none come back. Every manager is
 * queried with the same filter string, and each view object is built with its empty constructor
 * and then filled through setters.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/product")
@RestController
public class ProductRestApi {
    private Logger logger = LoggerFactory.getLogger(ProductRestApi.class);
    /**
     * Injected by Spring field injection; getWorkStation reads both this manager and
     * appServerModelManager, while getAppServers reads only the app server manager.
     */
    @Autowired
    private VirtualMachineModelManager virtualMachineModelManager;
    @Autowired
    private AppServerModelManager appServerModelManager;
    /**
     * Read only by getAppLicenses.
     */
    @Autowired
    private AppLicenseModelManager appLicenseModelManager;

    /**
     * Flat view row for /workstations in which all hardware figures are carried as strings. cad is
     * the only field that tells which source a row came from: true for virtual machines, false for
     * app servers. It is static nested, so it can be built without an enclosing controller
     * instance.
     */
    public static class WorkStation {
        private String category;
        private String model;
        private String brand;
        private String cpu;
        private String memory;
        private String disk;
        private String gpu;
        private String ghz;
        private String other;
        private boolean cad;

        /**
         * Arguments are taken in the same order as the fields are declared.
         */
        public WorkStation(String category, String model, String brand, String cpu, String memory, String disk, String gpu, String ghz, String other, boolean cad) {
            this.category = category;
            this.model = model;
            this.brand = brand;
            this.cpu = cpu;
            this.memory = memory;
            this.disk = disk;
            this.gpu = gpu;
            this.ghz = ghz;
            this.other = other;
            this.cad = cad;
        }

        public WorkStation() {

        }

        public String getCategory() {
            return category;
        }

        public String getModel() {
            return model;
        }

        public String getBrand() {
            return brand;
        }

        public String getCpu() {
            return cpu;
        }

        public String getMemory() {
            return memory;
        }

        public String getDisk() {
            return disk;
        }

        public String getGpu() {
            return gpu;
        }

        public String getGhz() {
            return ghz;
        }

        public String getOther() {
            return other;
        }

        public boolean isCad() {
            return cad;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setCpu(String cpu) {
            this.cpu = cpu;
        }

        public void setMemory(String memory) {
            this.memory = memory;
        }

        public void setDisk(String disk) {
            this.disk = disk;
        }

        public void setGpu(String gpu) {
            this.gpu = gpu;
        }

        public void setGhz(String ghz) {
            this.ghz = ghz;
        }

        public void setOther(String other) {
            this.other = other;
        }

        public void setCad(boolean cad) {
            this.cad = cad;
        }
    }

    /**
     * Builds the list in two passes, virtual machines first and then app servers, so the response
     * keeps that order and, within each part, the order returned by the manager. The copy maps
     * serverType to category, serverModel to model, cpuType to brand, the core count to cpu as
     * text, and memType, diskType, gpuType, highGhz and remark to the remaining fields. The
     * request and response parameters are accepted but not read.
     */
    @RequestMapping(value = "/workstations", produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getWorkStation(HttpServletRequest request, HttpServletResponse response) {
        List<WorkStation> workStations = new ArrayList<>();
        // The same filter string that every endpoint in this class passes to its manager.
        List<VirtualMachineModel> virtualMachineModels = virtualMachineModelManager.getByFilter("avaliable#NOT_EQUAL#false");
        for (VirtualMachineModel virtualMachineModel : virtualMachineModels) {
            WorkStation workStation = new WorkStation();
            workStation.setCategory(virtualMachineModel.getServerType());
            workStation.setModel(virtualMachineModel.getServerModel());
            workStation.setBrand(virtualMachineModel.getCpuType());
            // getCpuCore() is converted with toString(), so a core count of 8 becomes the string
            // "8". A record whose count is null throws NullPointerException here, and nothing in
            // this method catches it.
            workStation.setCpu(virtualMachineModel.getCpuCore().toString());
            workStation.setMemory(virtualMachineModel.getMemType());
            workStation.setDisk(virtualMachineModel.getDiskType());
            workStation.setGpu(virtualMachineModel.getGpuType());
            workStation.setGhz(virtualMachineModel.getHighGhz());
            workStation.setOther(virtualMachineModel.getRemark());
            // Marks rows from the virtual machine source; the app server loop below sets false,
            // and that flag is the only per-row marker of origin in the merged list.
            workStation.setCad(true);
            workStations.add(workStation);
        }
        // This second lookup's results are appended after every virtual machine row.
        List<AppServerModel> appServerModels = appServerModelManager.getByFilter("avaliable#NOT_EQUAL#false");
        for (AppServerModel appServerModel : appServerModels) {
            WorkStation workStation = new WorkStation();
            workStation.setCategory(appServerModel.getServerType());
            workStation.setModel(appServerModel.getServerModel());
            workStation.setBrand(appServerModel.getCpuType());
            workStation.setCpu(appServerModel.getCpuCore().toString());
            workStation.setMemory(appServerModel.getMemType());
            workStation.setDisk(appServerModel.getDiskType());
            workStation.setGpu(appServerModel.getGpuType());
            workStation.setGhz(appServerModel.getHighGhz());
            workStation.setOther(appServerModel.getRemark());
            workStation.setCad(false);
            workStations.add(workStation);
        }
        // When both managers return nothing, the result is still status 200 with an empty list
        // rather than an error.
        return new ResponseBean(200, true, "", workStations);
    }

    /**
     * Same fields as WorkStation minus the cad flag, used by /appservers, where every row comes
     * from one source and needs no origin marker.
     */
    public static class AppServer {
        private String category;
        private String model;
        private String brand;
        private String cpu;
        private String memory;
        private String disk;
        private String gpu;
        private String ghz;
        private String other;

        public AppServer(String category, String model, String brand, String cpu, String memory, String disk, String gpu, String ghz, String other) {
            this.category = category;
            this.model = model;
            this.brand = brand;
            this.cpu = cpu;
            this.memory = memory;
            this.disk = disk;
            this.gpu = gpu;
            this.ghz = ghz;
            this.other = other;
        }

        public AppServer() {

        }



        public String getCategory() {
            return category;
        }

        public String getModel() {
            return model;
        }

        public String getBrand() {
            return brand;
        }

        public String getCpu() {
            return cpu;
        }

        public String getMemory() {
            return memory;
        }

        public String getDisk() {
            return disk;
        }

        public String getGpu() {
            return gpu;
        }

        public String getGhz() {
            return ghz;
        }

        public String getOther() {
            return other;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setCpu(String cpu) {
            this.cpu = cpu;
        }

        public void setMemory(String memory) {
            this.memory = memory;
        }

        public void setDisk(String disk) {
            this.disk = disk;
        }

        public void setGpu(String gpu) {
            this.gpu = gpu;
        }

        public void setGhz(String ghz) {
            this.ghz = ghz;
        }

        public void setOther(String other) {
            this.other = other;
        }

    }

    /**
     * Repeats the app server copy from getWorkStation, but into AppServer objects. A mapping
     * changed in one loop must also change in the other, or the two endpoints will describe the
     * same record differently. The local named workStation holds an AppServer.
     */
    @RequestMapping(value = "/appservers", produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getAppServers(HttpServletRequest request, HttpServletResponse response) {
        List<AppServer> appServers = new ArrayList<>();
        List<AppServerModel> appServerModels = appServerModelManager.getByFilter("avaliable#NOT_EQUAL#false");
        for (AppServerModel appServerModel : appServerModels) {
            AppServer workStation = new AppServer();
            workStation.setCategory(appServerModel.getServerType());
            workStation.setModel(appServerModel.getServerModel());
            workStation.setBrand(appServerModel.getCpuType());
            // As in getWorkStation, a null core count throws NullPointerException here, and
            // nothing in this method catches it.
            workStation.setCpu(appServerModel.getCpuCore().toString());
            workStation.setMemory(appServerModel.getMemType());
            workStation.setDisk(appServerModel.getDiskType());
            workStation.setGpu(appServerModel.getGpuType());
            workStation.setGhz(appServerModel.getHighGhz());
            workStation.setOther(appServerModel.getRemark());
            appServers.add(workStation);
        }
        return new ResponseBean(200, true, "", appServers);
    }


    /**
     * Non-static inner class whose simple name matches the console model type, so getAppLicenses
     * spells the source type with its full package name. Because it is inner, each instance is
     * tied to the controller instance that creates it inside the handler method.
     */
    public class AppLicenseModel {

        private String name;
        private String remark;
        private String iconBase64;
        private String category;
        private String detailUrl;

        public AppLicenseModel(String name, String remark, String iconBase64, String category, String detailUrl) {
            this.name = name;
            this.remark = remark;
            this.iconBase64 = iconBase64;
            this.category = category;
            this.detailUrl = detailUrl;
        }

        public AppLicenseModel() {

        }

        public String getName() {
            return name;
        }

        public String getRemark() {
            return remark;
        }

        public String getIconBase64() {
            return iconBase64;
        }

        public String getCategory() {
            return category;
        }

        public String getDetailUrl() {
            return detailUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setIconBase64(String iconBase64) {
            this.iconBase64 = iconBase64;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setDetailUrl(String detailUrl) {
            this.detailUrl = detailUrl;
        }

    }


    /**
     * Copies name, remark, iconBase64, category and detailUrl from each license record, in the
     * order the manager returns them.
     */
    @RequestMapping(value = "/applicenses", produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getAppLicenses(HttpServletRequest request, HttpServletResponse response) {
        List<AppLicenseModel> appLicenseModels = new ArrayList<>();
        // Fully qualified because the simple name AppLicenseModel refers to the inner view class
        // within this controller.
        List<com.norvalio.main.api.model.console.AppLicenseModel> appLicenseModelList = appLicenseModelManager.getByFilter("avaliable#NOT_EQUAL#false");
        for (com.norvalio.main.api.model.console.AppLicenseModel appLicenseModel : appLicenseModelList) {
            AppLicenseModel workStation = new AppLicenseModel();
            workStation.setName(appLicenseModel.getName());
            workStation.setRemark(appLicenseModel.getRemark());
            workStation.setIconBase64(appLicenseModel.getIconBase64());
            workStation.setCategory(appLicenseModel.getCategory());
            workStation.setDetailUrl(appLicenseModel.getDetailUrl());
            appLicenseModels.add(workStation);
        }

        // The fixed entries are added only when the filtered lookup returns no records, so the
        // response list is never empty. A single real record suppresses all three.
        if (appLicenseModels.size() == 0) {
            AppLicenseModel appLicenseModel = new AppLicenseModel();
            appLicenseModel.setName("3DEXPERIENCE");
            appLicenseModel.setRemark("3DEXPERIENCE云平台是达索系统开发的基于公有云部署的云端协作平台，提供了以下多学科解决方案");
            // In these fixed entries iconBase64 holds a static image path rather than encoded
            // data, and detailUrl holds a relative service path. The same fields carry whatever
            // the manager supplies for real records.
            appLicenseModel.setIconBase64("/static/media/3de.png");
            appLicenseModel.setCategory("3d软件");
            appLicenseModel.setDetailUrl("/service/3de");
            appLicenseModels.add(appLicenseModel);

            AppLicenseModel appLicenseModel1 = new AppLicenseModel();
            appLicenseModel1.setName("PROCAST");
            appLicenseModel1.setRemark("ProCAST软件是由ESI公司开发的铸造过程的模拟软件采用基于有限元(FEM)的数值计算和综合求解的方法");
            appLicenseModel1.setIconBase64("/static/media/procast.png");
            appLicenseModel1.setCategory("3d软件");
            appLicenseModel1.setDetailUrl("/service/procast");
            appLicenseModels.add(appLicenseModel1);

            AppLicenseModel appLicenseModel2 = new AppLicenseModel();
            appLicenseModel2.setName("新迪3D");
            appLicenseModel2.setRemark("新迪3D是一款国产自主三维CAD软件，完全对标SolidWorks等软件，适用于机械装配、零件建模、图纸生成和模拟过程");
            appLicenseModel2.setIconBase64("/static/media/xindi.png");
            appLicenseModel2.setCategory("3d软件");
            appLicenseModel2.setDetailUrl("/service/xindi");
            appLicenseModels.add(appLicenseModel2);
        }

        // Returns status 200 in both branches; only the contents of the list differ.
        return new ResponseBean(200, true, "", appLicenseModels);
    }
}
