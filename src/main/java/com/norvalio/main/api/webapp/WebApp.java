/*
 * Holds the port and root path that configure a standalone web application; the constructor sets
 * both, the setters may replace them, and the port is an Integer that may be null.
 */
package com.norvalio.main.api.webapp;

/**
 * 配置独立的web应用程序
 */
public class WebApp {

    /**
     * 构造一个应用
     * @param port 此应用绑定的端口号
     * @param docBase 此应用的根路径
     */
    public WebApp(Integer port, String docBase) {
        this.port = port;
        this.docBase = docBase;
    }

    public Integer getPort() {
        return port;
    }

    public String getDocBase() {
        return docBase;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setDocBase(String docBase) {
        this.docBase = docBase;
    }

    // 绑定端口号
    private Integer port;
    // 根路径
    private String docBase;
}
