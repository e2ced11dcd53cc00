/*
 * A mutable bean: each setter stores its argument unchanged and each getter returns it, with no
 * validation, trimming or defaults applied. Callers that need required fields or a sane connection
 * limit must check them before use.
 */
package com.norvalio.main.graphql.input;

/**
 * Input of createPhysicsServer: a new desktop pool on a cloud server with one physical desktop
 * in it.
 */
public class CreatePhysicsServerInput {
    /**
     * Every String field stays null until its setter is called.
     */
    private String wiseServerId;
    private String poolName;
    private String note;
    private String hostName;
    private String ipAddress;
    private String adminUser;
    private String adminPwd;
    /**
     * Being a primitive, this reads as 0 when never set, so an omitted value cannot be told apart
     * from an explicit 0.
     */
    private int maxConnPerUser;

    public String getWiseServerId() {
        return wiseServerId;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getAdminUser() {
        return adminUser;
    }

    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }

    public String getAdminPwd() {
        return adminPwd;
    }

    /**
     * The password is held and returned exactly as given; nothing here masks or transforms it.
     */
    public void setAdminPwd(String adminPwd) {
        this.adminPwd = adminPwd;
    }

    public int getMaxConnPerUser() {
        return maxConnPerUser;
    }

    public void setMaxConnPerUser(int maxConnPerUser) {
        this.maxConnPerUser = maxConnPerUser;
    }
}
