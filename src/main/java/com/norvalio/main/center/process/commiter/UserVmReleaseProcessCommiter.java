/*
 * Supplies the named inner process commiter for the shared workstation release flow. It takes the
 * same variable keys as the lock commiter, and getVariables hands the constructor's map to the
 * InnerProcessCommiter base.
 */
package com.norvalio.main.center.process.commiter;

import com.norvalio.main.api.service.process.InnerProcessCommiter;

import java.util.Map;

public class UserVmReleaseProcessCommiter extends InnerProcessCommiter {
    /**
     * Held by reference, so whatever the caller puts in the map after construction is what
     * getVariables returns.
     */
    private Map<String, Object> variables;

    public UserVmReleaseProcessCommiter(Map<String, Object> variables) {
        this.variables = variables;
    }

    @Override
    public String commiterName() {
        return "共享云工作站释放流程";
    }

    @Override
    public String commiterDescri() {
        return "支持的参数：user、userId、userName、userMail、userPhone;group、groupId、groupName;userVm、userVmId、userVmLockTime、userVmExpireTime、userVmBillType、userVmBillTime;vm、vmName；billType、resourceType、resourceName、lockTime、expireTime、currentTime、mailCC、mailAdmin";
    }

    @Override
    protected Map<String, Object> getVariables() {
        return this.variables;
    }
}
