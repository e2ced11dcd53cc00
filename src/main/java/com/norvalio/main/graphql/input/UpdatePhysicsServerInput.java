/*
 * Carries server settings as a mutable bean with one getter and setter per field, and applies no
 * validation or defaults of its own, so String fields stay null until set.
 */
package com.norvalio.main.graphql.input;

/**
 * Input of updatePhysicsServer: new settings of an existing physical desktop.
 */
public class UpdatePhysicsServerInput {
    private String physicsServerId;
    private String hostName;
    private String ipAddress;
    private String adminUser;
    /**
     * Stored and returned as the plain text given; nothing here hashes or masks it.
     */
    private String adminPwd;
    private String note;
    /**
     * A primitive int, so if never set it reads 0, which cannot be told apart from an explicit
     * zero.
     */
    private int maxConnPerUser;

    public String getPhysicsServerId() {
        return physicsServerId;
    }

    public void setPhysicsServerId(String physicsServerId) {
        this.physicsServerId = physicsServerId;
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

    public void setAdminPwd(String adminPwd) {
        this.adminPwd = adminPwd;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getMaxConnPerUser() {
        return maxConnPerUser;
    }

    public void setMaxConnPerUser(int maxConnPerUser) {
        this.maxConnPerUser = maxConnPerUser;
    }
}
