/*
 * Inner committer for the application server lock process. It keeps the variables map it is given
 * and returns it from getVariables. The description lists the variable names available to the
 * process.
 */
package com.norvalio.main.center.process.commiter;

import com.norvalio.main.api.service.process.InnerProcessCommiter;

import java.util.Map;

public class UserAppServerLockProcessCommiter extends InnerProcessCommiter {

    private Map<String, Object> variables;

    /**
     * The map is stored as given, not copied; ProcessService passes null because it only reads
     * name and description.
     */
    public UserAppServerLockProcessCommiter(Map<String, Object> variables) {
        this.variables = variables;
    }

    public String commiterName() {
        return "应用服务器锁定流程";
    }

    public String commiterDescri() {
        return "支持的参数：user、userId、userName、userMail、userPhone;" +
                "group、groupId、groupName;" +
                "userAppServer、userAppServerId、userAppServerLockTime、userAppServerExpireTime、userAppServerBillType、userAppServerBillTime;" +
                "appServer、appServerName;" +
                "billType、resourceType、resourceName、lockTime、expireTime、currentTime、mailCC、mailAdmin";
    }


    protected Map<String, Object> getVariables() {
        return variables;
    }
}
