/*
 * Supplies the named inner process commiter for the physics-server workstation release flow.
 * commiterName gives its display name, commiterDescri lists the variable keys the flow accepts,
 * and getVariables hands the constructor's map to the InnerProcessCommiter base.
 */
package com.norvalio.main.center.process.commiter;

import com.norvalio.main.api.service.process.InnerProcessCommiter;

import java.util.Map;

public class UserPhysicsServerReleaseProcessCommiter extends InnerProcessCommiter {
    /**
     * The map is kept by reference, so changes the caller makes after construction show through
     * getVariables.
     */
    private Map<String, Object> variables;

    public UserPhysicsServerReleaseProcessCommiter(Map<String, Object> variables) {
        this.variables = variables;
    }

    @Override
    public String commiterName() {
        return "物理云工作站释放流程";
    }

    @Override
    public String commiterDescri() {
        return "支持的参数：user、userId、userName、userMail、userPhone;group、groupId、groupName;userPhysicsServer、userPhysicsServerId、userPhysicsServerLockTime、userPhysicsServerExpireTime、userPhysicsServerBillType、userPhysicsServerBillTime、physicsServer、physicsServerName；billType、resourceType、resourceName、lockTime、expireTime、currentTime、mailCC、mailAdmin";
    }

    @Override
    protected Map<String, Object> getVariables() {
        return this.variables;
    }
}
