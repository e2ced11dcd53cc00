/*
 * Inner committer for the physical cloud workstation lock process. It keeps the variables map it
 * is given and returns it from getVariables. The description lists the user, group, workstation
 * and billing variable names the process accepts.
 */
package com.norvalio.main.center.process.commiter;

import com.norvalio.main.api.service.process.InnerProcessCommiter;

import java.util.Map;

public class UserPhysicsServerLockProcessCommiter extends InnerProcessCommiter {

    private Map<String, Object> variables;

    /**
     * The map is stored as given, not copied; ProcessService passes null because it only reads
     * name and description.
     */
    public UserPhysicsServerLockProcessCommiter(Map<String, Object> variables) {
        this.variables = variables;
    }

    public String commiterName() {
        return "物理云工作站锁定流程";
    }

    public String commiterDescri() {
        return "支持的参数：user、userId、userName、userMail、userPhone;" +
                "group、groupId、groupName;" +
                "userPhysicsServer、userPhysicsServerId、userPhysicsServerLockTime、userPhysicsServerExpireTime、userPhysicsServerBillType、userPhysicsServerBillTime、" +
                "physicsServer、physicsServerName；" +
                "billType、resourceType、resourceName、lockTime、expireTime、currentTime、mailCC、mailAdmin";
    }


    protected Map<String, Object> getVariables() {
        return variables;
    }
}
