/*
 * A mutable bean holding five string values, filled either all at once through the five-argument
 * constructor or one at a time through the setters; the no-argument constructor leaves every field
 * null.
 */
package com.norvalio.main.api.webapp;

public class Resource {
    private String wiseClientWin7;
    private String wiseClientWin10;
    private String norvaLioClient;
    private String wiseDisk;
    private String userGuide;

    public String getWiseClientWin7() {
        return wiseClientWin7;
    }

    public void setWiseClientWin7(String wiseClientWin7) {
        this.wiseClientWin7 = wiseClientWin7;
    }

    public String getWiseClientWin10() {
        return wiseClientWin10;
    }

    public void setWiseClientWin10(String wiseClientWin10) {
        this.wiseClientWin10 = wiseClientWin10;
    }

    public String getNorvaLioClient() {
        return norvaLioClient;
    }

    public void setNorvaLioClient(String norvaLioClient) {
        this.norvaLioClient = norvaLioClient;
    }

    public String getWiseDisk() {
        return wiseDisk;
    }

    public void setWiseDisk(String wiseDisk) {
        this.wiseDisk = wiseDisk;
    }

    public String getUserGuide() {
        return userGuide;
    }

    public void setUserGuide(String userGuide) {
        this.userGuide = userGuide;
    }

    /**
     * Assigns the arguments in declaration order: wiseClientWin7, wiseClientWin10, norvaLioClient,
     * wiseDisk, userGuide. All five are String, so passing two of them in swapped order still
     * compiles.
     */
    public Resource(String wiseClientWin7, String wiseClientWin10, String norvaLioClient, String wiseDisk, String userGuide) {
        this.wiseClientWin7 = wiseClientWin7;
        this.wiseClientWin10 = wiseClientWin10;
        this.norvaLioClient = norvaLioClient;
        this.wiseDisk = wiseDisk;
        this.userGuide = userGuide;
    }

    public Resource() {
    }
}
