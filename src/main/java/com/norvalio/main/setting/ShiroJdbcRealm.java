package com.norvalio.main.setting;

import org.apache.shiro.realm.jdbc.JdbcRealm;

/**
 * JdbcRealm on this service's tables (c_user, c_user_role, c_role, c_role_perm, c_perm). The salt
 * column is empty: the Shiro1 hash in password carries its own salt.
 */
public class ShiroJdbcRealm extends JdbcRealm {

    public ShiroJdbcRealm() {
        setAuthenticationQuery("select password, salt from c_user where username = ?");
        setUserRolesQuery("select r.name from c_role r join c_user_role ur on ur.role_id = r.id "
                + "join c_user u on u.id = ur.user_id where u.username = ?");
        setPermissionsQuery("select p.perm from c_perm p join c_role_perm rp on rp.perm_id = p.id "
                + "join c_role r on r.id = rp.role_id where r.name = ?");
    }
}
