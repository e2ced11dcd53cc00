package com.norvalio.main.center.process;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.process.Process;
import com.norvalio.main.api.service.process.ProcessCommiter;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.process.commiter.CustomProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppReleaseProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppServerLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppServerReleaseProcessCommiter;
import com.norvalio.main.center.process.commiter.UserDiskLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserDiskReleaseProcessCommiter;
import com.norvalio.main.center.process.commiter.UserPhysicsServerLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserPhysicsServerReleaseProcessCommiter;
import com.norvalio.main.center.process.commiter.UserVmLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserVmReleaseProcessCommiter;
import com.norvalio.main.center.process.service.UserLockAction;
import com.norvalio.main.center.process.service.UserUnLockAction;
import com.norvalio.main.center.process.service.appServer.AppServerLockAction;
import com.norvalio.main.center.process.service.appServer.AppServerReleaseAction;
import com.norvalio.main.center.process.service.appServer.AppServerUnLockAction;
import com.norvalio.main.center.process.service.disk.DiskLockAction;
import com.norvalio.main.center.process.service.disk.DiskReleaseAction;
import com.norvalio.main.center.process.service.disk.DiskUnLockAction;
import com.norvalio.main.center.process.service.physicsServer.PhysicsServerLockAction;
import com.norvalio.main.center.process.service.physicsServer.PhysicsServerPowerOffAction;
import com.norvalio.main.center.process.service.physicsServer.PhysicsServerPowerOnAction;
import com.norvalio.main.center.process.service.physicsServer.PhysicsServerReleaseAction;
import com.norvalio.main.center.process.service.physicsServer.PhysicsServerUnLockAction;
import com.norvalio.main.center.process.service.rdapp.RdAppLockAction;
import com.norvalio.main.center.process.service.rdapp.RdAppReleaseAction;
import com.norvalio.main.center.process.service.rdapp.RdAppUnLockAction;
import com.norvalio.main.center.process.service.vm.VmLockAction;
import com.norvalio.main.center.process.service.vm.VmPowerOffAction;
import com.norvalio.main.center.process.service.vm.VmPowerOnAction;
import com.norvalio.main.center.process.service.vm.VmPowerRestartAction;
import com.norvalio.main.center.process.service.vm.VmReleaseAction;
import com.norvalio.main.center.process.service.vm.VmUnLockAction;
import com.norvalio.main.module.process.ProcessManager;
import com.norvalio.main.service.ScheduleService;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

/**
 * As a Spring bean implementing ApplicationRunner, Spring Boot calls run(ApplicationArguments)
 * once the context is up; the scheduler later calls run() through the Task interface.
 */
@Service
public class ProcessService implements ApplicationRunner, Task {
    private Logger logger = LoggerFactory.getLogger(ProcessService.class);

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private ProcessManager processManager;


    /**
     * Committer instances built with a null process or null variables; in this class they are only
     * read for their key, name, description and inner flag, never started.
     */
    private List<ProcessCommiter> processCommiters = new ArrayList<>();
    /**
     * Action instances whose names, descriptions and class names are reported by
     * getRegisterActions.
     */
    private List<ServiceAction> registerActions = new ArrayList<>();

    /**
     * Insertion order here is the order in which commiterTemplates and getRegisterActions return
     * their entries, so adding or reordering lines changes what callers list.
     */
    public ProcessService() {

        processCommiters.add(new CustomProcessCommiter(null));
        processCommiters.add(new UserVmLockProcessCommiter(null));
        processCommiters.add(new UserVmReleaseProcessCommiter(null));
        processCommiters.add(new UserAppLockProcessCommiter(null));
        processCommiters.add(new UserAppReleaseProcessCommiter(null));
        processCommiters.add(new UserAppServerLockProcessCommiter(null));
        processCommiters.add(new UserAppServerReleaseProcessCommiter(null));
        processCommiters.add(new UserDiskLockProcessCommiter(null));
        processCommiters.add(new UserDiskReleaseProcessCommiter(null));
        processCommiters.add(new UserPhysicsServerLockProcessCommiter(null));
        processCommiters.add(new UserPhysicsServerReleaseProcessCommiter(null));

        registerActions.add(new UserUnLockAction());
        registerActions.add(new UserLockAction());

        registerActions.add(new VmLockAction());
        registerActions.add(new VmUnLockAction());
        registerActions.add(new VmPowerOnAction());
        registerActions.add(new VmPowerOffAction());
        registerActions.add(new VmPowerRestartAction());
        registerActions.add(new VmReleaseAction());

        registerActions.add(new RdAppLockAction());
        registerActions.add(new RdAppReleaseAction());
        registerActions.add(new RdAppUnLockAction());

        registerActions.add(new PhysicsServerLockAction());
        registerActions.add(new PhysicsServerPowerOffAction());
        registerActions.add(new PhysicsServerPowerOnAction());
        registerActions.add(new PhysicsServerReleaseAction());
        registerActions.add(new PhysicsServerUnLockAction());

        registerActions.add(new DiskLockAction());
        registerActions.add(new DiskReleaseAction());
        registerActions.add(new DiskUnLockAction());

        registerActions.add(new AppServerLockAction());
        registerActions.add(new AppServerReleaseAction());
        registerActions.add(new AppServerUnLockAction());
    }

    /**
     * Describes one committer for clients; commiterConfig holds a JSON string, and ignoreUnknown
     * lets Jackson read JSON carrying extra fields without failing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CommiterTemplate {
        private String commiterKey;
        private String commiterName;
        private String commiterDescri;
        private String commiterConfig;
        private boolean innerType;

        public String getCommiterKey() {
            return commiterKey;
        }

        public String getCommiterName() {
            return commiterName;
        }

        public String getCommiterDescri() {
            return commiterDescri;
        }

        public String getCommiterConfig() {
            return commiterConfig;
        }

        public boolean isInnerType() {
            return innerType;
        }

        public void setCommiterKey(String commiterKey) {
            this.commiterKey = commiterKey;
        }

        public void setCommiterName(String commiterName) {
            this.commiterName = commiterName;
        }

        public void setCommiterDescri(String commiterDescri) {
            this.commiterDescri = commiterDescri;
        }

        public void setCommiterConfig(String commiterConfig) {
            this.commiterConfig = commiterConfig;
        }

        public void setInnerType(boolean innerType) {
            this.innerType = innerType;
        }

        public CommiterTemplate() {
        }

        public CommiterTemplate(String commiterKey, String commiterName, String commiterDescri, String commiterConfig, boolean innerType) {
            this.commiterKey = commiterKey;
            this.commiterName = commiterName;
            this.commiterDescri = commiterDescri;
            this.commiterConfig = commiterConfig;
            this.innerType = innerType;
        }
    }

    /**
     * Builds one template per registered committer, in list order, copying key, name, description
     * and inner flag; only the config string differs by kind.
     */
    public List<CommiterTemplate> commiterTemplates() {
        ObjectMapper objectMapper = new ObjectMapper();
        List<CommiterTemplate> commiterTemplates = new ArrayList<>();
        for (ProcessCommiter processCommiter : processCommiters) {
            CommiterTemplate commiterTemplate = new CommiterTemplate();
            commiterTemplate.setCommiterKey(processCommiter.getCommiterKey());
            commiterTemplate.setCommiterName(processCommiter.commiterName());
            commiterTemplate.setCommiterDescri(processCommiter.commiterDescri());
            // Inner committers take no configuration, so they get an empty JSON object; others get
            // a default StatefulConfig serialized, which gives sqlScript and uid as empty strings
            // and delay as 0 for the user to fill in.
            if (processCommiter.isInnerProcess()) {
                commiterTemplate.setCommiterConfig("{}");
            } else {
                try {
                    commiterTemplate.setCommiterConfig(objectMapper.writeValueAsString(new CustomProcessCommiter.StatefulConfig()));
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
            commiterTemplate.setInnerType(processCommiter.isInnerProcess());
            commiterTemplates.add(commiterTemplate);
        }
        return commiterTemplates;
    }

    /**
     * Describes one registered action for clients; ignoreUnknown lets Jackson read JSON with extra
     * fields.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RegisterAction {
        private String actionClass;
        private String actionName;
        private String actionDescri;

        public String getActionClass() {
            return actionClass;
        }

        public String getActionName() {
            return actionName;
        }

        public String getActionDescri() {
            return actionDescri;
        }

        public void setActionClass(String actionClass) {
            this.actionClass = actionClass;
        }

        public void setActionName(String actionName) {
            this.actionName = actionName;
        }

        public void setActionDescri(String actionDescri) {
            this.actionDescri = actionDescri;
        }

        public RegisterAction() {
        }

        public RegisterAction(String actionClass, String actionName, String actionDescri) {
            this.actionClass = actionClass;
            this.actionName = actionName;
            this.actionDescri = actionDescri;
        }
    }

    /**
     * Returns one entry per registered action, in registration order, built fresh on each call.
     */
    public List<RegisterAction> getRegisterActions() {
        List<RegisterAction> result = new ArrayList<>();
        for (ServiceAction serviceAction : registerActions) {
            RegisterAction registerAction = new RegisterAction();
            registerAction.setActionName(serviceAction.actionName());
            registerAction.setActionDescri(serviceAction.actionDescri());
            // The fully qualified class name, e.g.
            // com.norvalio.main.center.process.service.vm.VmLockAction, so the entry names the
            // concrete class rather than a display label.
            registerAction.setActionClass(serviceAction.getClass().getName());
            result.add(registerAction);
        }
        return result;
    }



    public void run(ApplicationArguments args) throws Exception {
        // 任务调度模块
        scheduleService.submitMasterTask(UUID.randomUUID().toString(), "schedule process task",
                "0 */5 * * * ?", this, null );
    }

    /**
     * Scheduled body: each matching process is started on its own, and the method returns null as
     * its TaskResult.
     */
    public TaskResult run() {
        // The filter asks for records with inner equal to false and active equal to true, so inner
        // committers are never started here.
        List<Process> processes = processManager.getByFilter("inner#EQUAL#false_&_active#EQUAL#true");
        for (Process process : processes) {
            try {
                // processType must be the name of a class with a public constructor taking a
                // Process, and that class must implement ProcessCommiter or the cast below fails.
                Constructor constructor = Class.forName(process.getProcessType()).getConstructor(Process.class);
                ProcessCommiter commiter = (ProcessCommiter) constructor.newInstance(process);
                commiter.startProcess();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("执行外部流程失败： {}", e.getMessage());
            }
        }
        return null;
    }

}
