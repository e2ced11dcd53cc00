/*
 * Inner committer for the remote application release process. It keeps the variables map it is
 * given and returns it from getVariables. The description lists the variable names the process
 * accepts.
 */
package com.norvalio.main.center.process.commiter;

import com.norvalio.main.api.service.process.InnerProcessCommiter;

import java.util.Map;

public class UserAppReleaseProcessCommiter extends InnerProcessCommiter {

    private Map<String, Object> variables;

    /**
     * The map is stored as given; ProcessService passes null because it only reads name and
     * description.
     */
    public UserAppReleaseProcessCommiter(Map<String, Object> variables) {
        this.variables = variables;
    }

    public String commiterName() {
        return "远程应用释放流程";
    }

    public String commiterDescri() {
        return "支持的参数：user、userId、userName、userMail、userPhone;" +
                "group、groupId、groupName;" +
                "userApp、userAppId、userAppLockTime、userAppExpireTime、userAppBillType、userAppBillTime;" +
                "app、appName;" +
                "billType、resourceType、resourceName、lockTime、expireTime、currentTime、mailCC、mailAdmin";
    }


    protected Map<String, Object> getVariables() {
        return variables;
    }
}
