package com.norvalio.main.rest;

/**
 * Login-name helper of the user API (no endpoint of its own is served).
 */
public class UserRestApi {

    /**
     * Splits "user@domain" or "domain\\user" into user name and AD domain; a plain name has a null
     * domain.
     */
    public static UserAndDomain getUserAndDomain(String loginName) {
        if (loginName != null) {
            int slash = loginName.indexOf('\\');
            if (slash > 0 && slash < loginName.length() - 1) {
                return new UserAndDomain(loginName.substring(slash + 1), loginName.substring(0, slash));
            }
            int at = loginName.lastIndexOf('@');
            if (at > 0 && at < loginName.length() - 1) {
                return new UserAndDomain(loginName.substring(0, at), loginName.substring(at + 1));
            }
        }
        return new UserAndDomain(loginName, null);
    }

    public static class UserAndDomain {
        private final String username;
        private final String addomain;

        public UserAndDomain(String username, String addomain) {
            this.username = username;
            this.addomain = addomain;
        }

        public String getUsername() {
            return username;
        }

        public String getAddomain() {
            return addomain;
        }
    }
}
