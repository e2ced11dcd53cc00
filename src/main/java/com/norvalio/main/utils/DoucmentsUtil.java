/*
 * Builds the next documents_path, a chain of four-digit segments. It reads the highest last
 * segment among stored c_documents paths of the target length through the JdbcTemplate bean, then
 * appends that number plus one.
 */
package com.norvalio.main.utils;

import com.norvalio.main.api.model.protal.Documents;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class DoucmentsUtil {

    /**
     * 产生子目录的path,调用类查询数据时,需对path预处理查询
     * 例如: 
     *  当前指定的父目录的path为001002,需要查询此目录子目录时,
     *  传入path = 0010020001, 表示需要查询001002的子目录。
     *  当前指定的父目录的path为00100001,需要查询此目录子目录时,
     *  传入path = 001000010001, 表示需要查询00100001的子目录。
     * @param parent 父目录，为null时生成顶层path
     */
    public static String generateDocumentsPath(Documents parent) {
        int pathLength = 4;
        int counts = 0;
        if (parent != null) {
            pathLength = parent.getDocumentsPath().length() + 4;
        }
        //load databse template
        JdbcTemplate jdbcTemplate = SpringContextHelper.getBean(JdbcTemplate.class);
        // The counter spans every path of that length, not only this parent's children; with no
        // rows coalesce gives 0, so the first segment is 0001.
        counts = jdbcTemplate.queryForObject("select coalesce(max(cast(right(`documents_path`, 4) as unsigned)), 0)"
               + " from c_documents where LENGTH(`documents_path`) = ?", Integer.class, pathLength);
        if (parent == null) {
            return StringUtils.leftPad(String.valueOf(counts + 1), 4, "0");
        } else {
            // For example, parent 0002 and a largest length-8 suffix of 0007 yield 00020008.
            return parent.getDocumentsPath() + StringUtils.leftPad(String.valueOf(counts + 1), 4, "0");
        }
    }
}
