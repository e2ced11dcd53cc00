/*
 * Outer committer that reads its process's JSON config as a StatefulConfig, runs the configured
 * SQL, and starts the process once for each returned row whose id is not yet recorded. While
 * super.startProcess runs, the current row is what getVariables returns, so the base class sees
 * one row's columns at a time. After a successful start, the id is saved in StateManager under
 * "cpc_state" with the configured delay. Instances are made with new or by reflection, so beans
 * come from SpringContextHelper rather than injection.
 */
package com.norvalio.main.center.process.commiter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.process.Process;
import com.norvalio.main.api.service.process.OuterProcessCommiter;
import com.norvalio.main.module.common.StateManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class CustomProcessCommiter extends OuterProcessCommiter {
    /**
     * State key under which started row ids are recorded in StateManager.
     */
    public static final String CPC_STATE = "cpc_state";
    /**
     * Row currently being processed; null until startProcess reaches its first row, then replaced
     * on each iteration.
     */
    private Map<String, Object> variables;

    public CustomProcessCommiter(Process process) {
        super(process);
    }

    public String commiterName() {
        return "有状态自定义流程触发器";
    }

    public String commiterDescri() {
        return "用户能够根据状态参数构建自定义的流程触发事件";
    }

    protected Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * Returns false only when the config JSON cannot be parsed; otherwise returns true even if
     * some or all rows failed to start.
     */
    public boolean startProcess() {

        StateManager stateManager = SpringContextHelper.getBean(StateManager.class);
        JdbcTemplate jdbcTemplate = SpringContextHelper.getBean(JdbcTemplate.class);
        ObjectMapper objectMapper = new ObjectMapper();
        StatefulConfig statefulConfig = null;
        try {
            statefulConfig = objectMapper.readValue(getProcess().getConfig(), StatefulConfig.class);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return false;
        }

        // Each row becomes a map from column label to value, so SQL aliases become variable names;
        // if two columns share a label the later one wins.
        List<Map<String, Object>> results = jdbcTemplate.query(statefulConfig.getSqlScript(), new RowMapper<Map<String, Object>>() {
            @Override
            public Map<String, Object> mapRow(ResultSet rs, int i) throws SQLException {
                ResultSetMetaData md = rs.getMetaData();
                int columnCount = md.getColumnCount();
                Map<String, Object> rowData = new HashMap<String, Object>();
                for (int j = 1; j <= columnCount; j++) {
                    rowData.put(md.getColumnLabel(j), rs.getObject(j));
                }
                return rowData;
            }
        });

        for (Map<String, Object> variables : results) {
            this.variables = variables;
            // uid names the id column; with uid "vm_id" and a row {vm_id=42} the id is "42", and a
            // row lacking that column or holding null gets a null id and is skipped.
            String uniqueId = Objects.toString(variables.get(statefulConfig.getUid()), null);
            if (uniqueId != null && !stateManager.isStateExist(uniqueId, CPC_STATE)) {
                boolean success = super.startProcess();
                if (success) {
                    // State is saved only on success, so a row whose start failed is tried again
                    // on the next scheduled run.
                    stateManager.saveState(uniqueId, CPC_STATE, statefulConfig.getDelay());
                }
                try {
                    // The 100 ms pause follows each attempted start; an interrupt is only printed
                    // and the loop continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Config read from the process's JSON; keys missing from the JSON keep the defaults of empty
     * strings and 0, and unknown keys are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class StatefulConfig {
        private String sqlScript = "";
        private String uid = "";
        private Long delay = 0L;

        public String getSqlScript() {
            return sqlScript;
        }

        public String getUid() {
            return uid;
        }

        public Long getDelay() {
            return delay;
        }

        public void setSqlScript(String sqlScript) {
            this.sqlScript = sqlScript;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setDelay(Long delay) {
            this.delay = delay;
        }

        public StatefulConfig() {
        }

        public StatefulConfig(String sqlScript, String uid, Long delay) {
            this.sqlScript = sqlScript;
            this.uid = uid;
            this.delay = delay;
        }
    }
}
