/*
 * Builds the row filter that a query on a resource must carry for the logged-in user.
 * generateDataAuth gathers the user's role ids and loads the QueryCriteria stored for those roles
 * and the resource. It then asks runScript for each criteria's allowed values: runScript rewrites
 * the criteria's SQL so that holders become JDBC parameters, and paramValue reads each parameter
 * from the user, the role or the org. The values are merged into a single IN filter when every
 * criteria tests one field with IN; otherwise they become an AND group holding an OR group of the
 * remaining criteria.
 */
package com.norvalio.main.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.account.dataperm.ConditionEnmu;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.graphql.input.CriteriaEnmu;
import com.norvalio.main.graphql.input.Filter;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.dataperm.DataPermManager;
import com.norvalio.main.module.account.dataperm.QueryCriteriaManager;
import com.norvalio.main.utils.JWTHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Data permissions: turns the QueryCriteria of the current user's roles for a resource into one
 * Filter. Each criteria's script is run with its holders (e.g. _userid) bound as parameters to the
 * named field of the user, the criteria's role or the user's org; the returned values form
 * "field criteria values". null means no access.
 */
@Service
public class AuthorizeService {
    private Logger logger = LoggerFactory.getLogger(AuthorizeService.class);

    /**
     * Parses each criteria's params JSON into QueryCriteria.ScriptParams; one instance is reused
     * for every call.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private JdbcTemplate jdbcTemplate;
    /**
     * The managers below are injected as lazy proxies, so each target bean is looked up on its
     * first method call rather than when this service is created.
     */
    @Lazy
    @Autowired
    private UserRoleManager userRoleManager;
    @Lazy
    @Autowired
    private RoleManager roleManager;
    @Lazy
    @Autowired
    private OrgManager orgManager;
    @Lazy
    @Autowired
    private DataPermManager dataPermManager;
    @Lazy
    @Autowired
    private QueryCriteriaManager queryCriteriaManager;

    /**
     * resource and key are passed unchanged to getByRoleIdAndResource to pick the criteria; a
     * missing user, no roles or no matching criteria each return null at once.
     */
    public Filter generateDataAuth(String resource, String key) {
        User user = JWTHelper.getLoginUser().getUser();
        if (user == null) {
            return null;
        }
        // Role ids come from the UserRole rows found with the manager's "field#OP#value" filter
        // string on the user id.
        List<String> roleIds = userRoleManager.getByFilter("userId#EQUAL#" + user.getId()).stream()
                .map(UserRole::getRoleId).collect(Collectors.toList());
        if (roleIds.isEmpty()) {
            return null;
        }
        List<QueryCriteria> criterias = queryCriteriaManager.getByRoleIdAndResource(roleIds, resource, key);
        if (criterias.isEmpty()) {
            return null;
        }

        List<Filter> filters = new ArrayList<>();
        List<Filter> andFilters = new ArrayList<>();
        Set<String> orValues = null;
        Set<String> andValues = null;
        boolean sameInField = true;
        // The first criteria's field is the reference: the single IN merge below applies only if
        // every criteria uses IN on this same non-null field.
        String field = criterias.get(0).getField();
        for (QueryCriteria criteria : criterias) {
            List<String> values = runScript(criteria, user);
            // One filter per criteria, with its values joined by commas; a script that yields
            // nothing gives an empty value string.
            Filter criteriaFilter = new Filter(criteria.getField(), String.join(",", values), criteria.getCriteria());
            filters.add(criteriaFilter);
            sameInField &= criteria.getCriteria() == CriteriaEnmu.IN && field != null && field.equals(criteria.getField());
            // Any condition other than AND, including null, is handled as OR.
            if (criteria.getConditionEnmu() == ConditionEnmu.AND) {
                andFilters.add(criteriaFilter);
                // AND values are intersected ({a,b,c} then {b,c,d} leaves {b,c}) and OR values are
                // unioned; LinkedHashSet keeps the scripts' order and drops duplicates.
                if (andValues == null) {
                    andValues = new LinkedHashSet<>(values);
                } else {
                    andValues.retainAll(values);
                }
            } else {
                if (orValues == null) {
                    orValues = new LinkedHashSet<>();
                }
                orValues.addAll(values);
            }
        }
        if (sameInField) {
            // OR criteria widen, AND criteria narrow the allowed values of the one field.
            Set<String> allowed = orValues == null ? andValues : orValues;
            // Example: OR criteria giving {a,b} and {b,c} union to {a,b,c}, and an AND criteria
            // giving {b,c,d} cuts that to {b,c}. allowed is the same set object as orValues, or
            // andValues when there are no OR criteria, so retainAll edits it in place.
            if (orValues != null && andValues != null) {
                allowed.retainAll(andValues);
            }
            return new Filter(field, String.join(",", allowed), CriteriaEnmu.IN);
        }
        // Reached only when the criteria are not all IN on one field; a lone criteria of that kind
        // is returned as built.
        if (filters.size() == 1) {
            return filters.get(0);
        }
        // Likewise here: the OR criteria are ORed together, and each AND criterion narrows that.
        filters.removeAll(andFilters);
        // The OR group, when any OR criteria exist, goes first in the AND list, giving AND(OR(or1,
        // or2…), and1, and2…); with only AND criteria the result is a plain AND of them.
        if (!filters.isEmpty()) {
            Filter orFilter = new Filter();
            orFilter.setOrFilters(filters);
            andFilters.add(0, orFilter);
        }
        Filter filter = new Filter();
        filter.setAndFilters(andFilters);
        return filter;
    }

    /** Runs the criteria's script; every holder, quoted or not, becomes a bound parameter. */
    private List<String> runScript(QueryCriteria criteria, User user) {
        List<String> result = new ArrayList<>();
        // A blank script means no allowed values, not an error.
        if (criteria.getScript() == null || criteria.getScript().trim().isEmpty()) {
            return result;
        }
        try {
            List<QueryCriteria.Param> params = new ArrayList<>();
            if (criteria.getParams() != null && !criteria.getParams().isEmpty()) {
                params = objectMapper.readValue(criteria.getParams(), QueryCriteria.ScriptParams.class).getParams();
            }
            List<Object> args = new ArrayList<>();
            String sql = criteria.getScript();
            if (params != null && !params.isEmpty()) {
                // Holders are sorted longest first, so that in the alternation a holder that
                // begins another one (say _user against _userid) cannot cut the longer one short.
                String holders = params.stream().map(QueryCriteria.Param::getHolder)
                        .sorted(Comparator.comparingInt(String::length).reversed())
                        .map(Pattern::quote).collect(Collectors.joining("|"));
                // The quoted form is tried first, so a holder written as '_userid' is replaced
                // together with its quotes; either form becomes ?, and each match adds one
                // argument in order of appearance.
                Matcher matcher = Pattern.compile("'(" + holders + ")'|(" + holders + ")").matcher(sql);
                StringBuffer bound = new StringBuffer();
                while (matcher.find()) {
                    String holder = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                    // A match is always one of the params' holders, so the lookup finds it; if two
                    // params share a holder, the first one wins.
                    QueryCriteria.Param param = params.stream().filter(p -> holder.equals(p.getHolder())).findFirst().get();
                    args.add(paramValue(param, criteria, user));
                    matcher.appendReplacement(bound, "?");
                }
                matcher.appendTail(bound);
                sql = bound.toString();
            }
            // From each row the column named like the criteria's field (compared without case) is
            // taken, or else the row's first column; null values are skipped and the others are
            // kept as strings.
            for (Map<String, Object> row : jdbcTemplate.queryForList(sql, args.toArray())) {
                Object value = row.entrySet().stream()
                        .filter(e -> e.getKey().equalsIgnoreCase(criteria.getField()))
                        .map(Map.Entry::getValue).findFirst()
                        .orElse(row.isEmpty() ? null : row.values().iterator().next());
                if (value != null) {
                    result.add(String.valueOf(value));
                }
            }
        } catch (Exception e) {
            // Bad params JSON, an unreadable property or a SQL error is logged with the criteria
            // id, and the values collected until then are returned.
            logger.error("数据权限脚本执行失败 {}：{}", criteria.getId(), e.getMessage());
        }
        return result;
    }

    private Object paramValue(QueryCriteria.Param param, QueryCriteria criteria, User user) {
        // The holder reads from the user by default, from the role of the DataPerm owning the
        // criteria for ROLE_OBJ, or from the user's org for ORG_OBJ. The param's field is read as
        // a bean property, and a missing role or org binds null.
        Object target = user;
        if (param.getType() == QueryCriteria.Param.ROLE_OBJ) {
            DataPerm dataPerm = dataPermManager.getById(criteria.getDataPermId());
            Role role = dataPerm == null ? null : roleManager.getById(dataPerm.getRoleId());
            target = role;
        } else if (param.getType() == QueryCriteria.Param.ORG_OBJ) {
            Org org = orgManager.getById(user.getOrgId());
            target = org;
        }
        return target == null ? null : new BeanWrapperImpl(target).getPropertyValue(param.getField());
    }
}
