/*
 * Builds and saves one audit record for a power operation a user runs on a desktop. The record
 * holds the user's and group's identity, the request's client IP, a location breakdown of that IP,
 * the virtual machine's and its wise server's names, the current time, the operation type and
 * whether it succeeded. All state is in the injected managers, so calls are independent of each
 * other. An IOException thrown inside the try is printed, and no record is saved.
 */
package com.norvalio.main.center.monitor;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.monitor.PowerLog;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.monitor.PowerLogManager;
import com.norvalio.main.utils.IpUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PowerLogService {

    @Autowired
    private PowerLogManager powerLogManager;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private GroupManager groupManager;

    private Logger logger = LoggerFactory.getLogger(PowerLogService.class);

    public void log(User user, VirtualMachine virtualMachine, String operationType, boolean result, HttpServletRequest request) {
        try {
            // The group is looked up from the user's group id, and the log takes its id and name
            // from the loaded group.
            Group group = groupManager.getById(user.getGroupId());

            PowerLog powerLog = new PowerLog();
            powerLog.setUserId(user.getId());
            powerLog.setAlias(user.getAlias());
            powerLog.setUsername(user.getUsername());
            powerLog.setGroupId(group.getId());
            powerLog.setGroupname(group.getName());
            String ipAddr = IpUtil.getIpAddr(request);
            powerLog.setIpaddress(ipAddr);
            String ipInfo = IpUtil.getIpInfo(ipAddr);
            // The lookup result is a "|"-separated string. Each "0|" segment is dropped and the
            // remaining separators become "-", so "X|0|Y|Z|W" is stored as "X-Y-Z-W".
            String powerIpInfo = ipInfo.replaceAll("0\\|", "").replaceAll("\\|", "-");
            powerLog.setIpInfo(powerIpInfo);
            String[] split = ipInfo.split("\\|");

            // The per-field columns are filled only when the split yields exactly five fields, and
            // each "0" field is stored as "-". With any other count the country, region, province,
            // city and ISP columns stay unset.
            if (split.length == 5) {
                powerLog.setIpCountry(split[0].equals("0") ? "-" : split[0]);
                powerLog.setIpRegional(split[1].equals("0") ? "-" : split[1]);
                powerLog.setIpProvince(split[2].equals("0") ? "-" : split[2]);
                powerLog.setIpCity(split[3].equals("0") ? "-" : split[3]);
                powerLog.setIpISP(split[4].equals("0") ? "-" : split[4]);
            }

            // A null virtual machine leaves the desktop and server columns empty. Otherwise the
            // wise server is loaded by the id the machine references.
            if (virtualMachine != null) {
                powerLog.setDesktopId(virtualMachine.getId());
                powerLog.setDesktopName(virtualMachine.getName());
                WiseServer wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());
                powerLog.setWiseServerName(wiseServer.getName());
            }
            powerLog.setOperationTime(new Date());
            powerLog.setOperationType(operationType);
            powerLog.setSuccess(result);
            powerLogManager.saveOrUpdate(powerLog);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
