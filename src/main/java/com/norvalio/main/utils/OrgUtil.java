/*
 * Generates hierarchical org paths made of four-digit segments, one segment per level.
 */
package com.norvalio.main.utils;

import com.norvalio.main.api.model.account.Org;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class OrgUtil {

    public static String generateOrgPath(Org parent) {

        int pathLength = 4;
        int counts = 0;
        if (parent != null) {
            pathLength = parent.getOrgPath().length() + 4;
        }
        JdbcTemplate jdbcTemplate = SpringContextHelper.getBean(JdbcTemplate.class);

        // Takes the highest last segment among all paths of the target length, under any parent.
        // Parent '0001' gives length 8, so if the highest is '00020003' the result is '00010004';
        // with no path of that length, coalesce yields 0 and the new segment is '0001'.
        counts = jdbcTemplate.queryForObject("select coalesce(max(cast(right(`org_path`, 4) as unsigned)), 0) from c_org where LENGTH(`org_path`) = ?", Integer.class, pathLength);

        if (parent == null) {
            return StringUtils.leftPad(String.valueOf(counts + 1), 4, "0");
        }

        return parent.getOrgPath() + StringUtils.leftPad(String.valueOf(counts + 1), 4, "0");
    }

}
