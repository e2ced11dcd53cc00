/*
 * Exposes administrative endpoints under /api/query. One empties every cache known to the injected
 * CacheManager, one runs a SQL string taken from the request body, and one runs a stored script
 * looked up by id. Both query endpoints turn each result row into a map through a per-call
 * RowMapper that reads the column labels once, on the first row. Both report any exception as a
 * 400 ResponseBean carrying the exception text.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.operation.ScriptView;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.operation.ScriptViewManager;
import com.norvalio.main.utils.CamelCaseUtils;
import com.norvalio.main.utils.DateUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/query")
@RestController
public class QueryRestApi {
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ScriptViewManager scriptViewManager;
    @Autowired
    private CacheManager cacheManager;

    @RequestMapping(value = "/clearCache", produces = "application/json", method = RequestMethod.GET)
    @AuditLog(description = "clearCache ", type = "login")
    @ResponseBody
    public ResponseBean clearCache() {
        // The cache names are returned in the response so the caller sees which caches were
        // cleared. With no caches configured, the loop does nothing and the collection comes back
        // empty.
        Collection<String> cacheNames = cacheManager.getCacheNames();
        cacheNames.forEach(cacheName -> cacheManager.getCache(cacheName).clear());
        return new ResponseBean(200, true, "全部缓存已清除",cacheNames);
    }

    @RequestMapping(value = "/queryBySql", produces = "application/json", method = RequestMethod.POST)
    @AuditLog(description = "query SQL 查询接口", type = "login")
    @ResponseBody
    public ResponseBean queryBySql(@RequestBody Map<String, String> params) {
        // Only a missing sql key is rejected here; any other string goes to the database, and a
        // failure comes back through the catch below.
        String sql = params.get("sql");
        if (sql == null) {
            return new ResponseBean(400, false, "缺少sql",null);
        }
        String keyType = params.get("keyType"); //camel uppercamel underline lower upper
        try {
            List<Map<String, Object>> nativeObjs = jdbcTemplate.query(sql, new RowMapper<Map<String,Object>>() {
                // Filled on the first mapRow call and reused for later rows. The anonymous mapper
                // is created per request, so these arrays never carry columns from one query into
                // another.
                String[] colName = null;
                String[] colTransferName = null;
                // A null or unrecognized keyType returns the label unchanged. For example, keyType
                // upper turns user_name into USER_NAME, and lower turns USER_NAME into user_name.
                private String formatKeyType(String value, String keyType) {
                    if (keyType == null) {
                        return value;
                    }
                    switch (keyType) {
                        case "camel":
                            return CamelCaseUtils.toCamelCase(value);
                        case "uppercamel":
                            return CamelCaseUtils.toCapitalizeCamelCase(value);
                        case "underline":
                            return CamelCaseUtils.toUnderlineName(value);
                        case "lower":
                            return value.toLowerCase();
                        case "upper":
                            return value.toUpperCase();
                    }
                    return value;
                }
                @Override
                public Map<String,Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
                    if (colName == null) {
                        ResultSetMetaData rsm = rs.getMetaData();
                        int col = rsm.getColumnCount();
                        colName = new String[col];
                        colTransferName = new String[col];
                        for (int i = 0; i < col; i++) {
                            // Uses the column label, so an SQL alias such as AS total becomes the
                            // key; JDBC column indexes are 1-based, hence i + 1. Two columns with
                            // the same label collapse into one key, and lookup by label returns
                            // the first matching column's value.
                            colName[i] = rsm.getColumnLabel(i + 1);
                            colTransferName[i] = formatKeyType(colName[i], keyType);
                        }
                    }
                    Map<String, Object> columnMap = new HashMap<String, Object>();
                    for (int i = 0; i < colName.length; i++) {
                        // the MySQL driver answers DATETIME columns as LocalDateTime
                        if(rs.getObject(colName[i]) instanceof Date || rs.getObject(colName[i]) instanceof LocalDateTime) {
                            // Date values are read again through getTimestamp and formatted with
                            // the fixed pattern, so the client receives strings rather than driver
                            // date objects. Other values, including null, are put through
                            // unchanged from getObject.
                            columnMap.put(colTransferName[i], DateUtil.formatDate(rs.getTimestamp(colName[i]), "yyyy-MM-dd HH:mm:ss"));
                        }else{
                            columnMap.put(colTransferName[i], rs.getObject(colName[i]));
                        }
                    }
                    return columnMap;
                }
            });
            // A query that returns no rows never calls mapRow, so it yields an empty list with
            // status 200.
            return new ResponseBean(200, true, "查询成功", nativeObjs);
        }
        catch (Exception e) {
            // Any failure, from bad SQL to a driver error, becomes a 400 whose message is the
            // exception's toString text.
            return new ResponseBean(400, false, e.toString(), null);
        }
    }

    @RequestMapping(value = "/scriptView/{id}", produces = "application/json", method = RequestMethod.GET)
    @AuditLog(description = "query SQL 查询接口", type = "login")
    @ResponseBody
    public ResponseBean queryScriptView(@PathVariable("id") String id) {
        try {
            ScriptView scriptView = scriptViewManager.getById(id);
            List<Map<String, Object>> nativeObjs = jdbcTemplate.query(scriptView.getScript(), new RowMapper<Map<String,Object>>() {
                String[] colName = null;
                @Override
                public Map<String,Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
                    // Labels are read once from the first row's metadata, because every row of one
                    // result set shares the same columns.
                    if (colName == null) {
                        ResultSetMetaData rsm = rs.getMetaData();
                        int col = rsm.getColumnCount();
                        colName = new String[col];
                        for (int i = 0; i < col; i++) {
                            colName[i] = rsm.getColumnLabel(i + 1);
                        }
                    }
                    Map<String, Object> columnMap = new HashMap<String, Object>();
                    for (int i = 0; i < colName.length; i++) {
                        if(rs.getObject(colName[i]) instanceof Date || rs.getObject(colName[i]) instanceof LocalDateTime) {
                            columnMap.put(colName[i], DateUtil.formatDate(rs.getTimestamp(colName[i]), "yyyy-MM-dd HH:mm:ss"));
                        }else{
                            columnMap.put(colName[i], rs.getObject(colName[i]));
                        }
                    }
                    return columnMap;
                }
            });
            return new ResponseBean(200, true, "查询成功", nativeObjs);
        }
        catch (Exception e) {
            // Catches any exception, including a failed script lookup, so the endpoint never lets
            // an error propagate past this method.
            return new ResponseBean(400, false, e.toString(), null);

        }
    }
}
