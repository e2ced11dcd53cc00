/*
 * Builds one JPA predicate when Spring Data calls toPredicate. The top-level list goes through
 * toPredicates, which maps each filter through the per-filter toPredicate. That method recurses
 * for grouped filters. Otherwise it resolves the named attribute, converts the text value with
 * convert or convertList, and picks the CriteriaBuilder call from the criteria. The only state is
 * the filter list from the constructor, which is read on every call.
 */
package com.norvalio.main.graphql.input;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * JPA specification built from a list of filters: the filters are ANDed, a filter with orFilters
 * is the OR of its children, one with andFilters their AND. Values are converted to the
 * attribute's Java type (Boolean, numbers, enums by name, Date from millis or
 * yyyy-MM-dd[ HH:mm:ss]). An empty IN matches nothing, an empty NOT_IN everything.
 */
public class SpecificationFilter<T> implements Specification<T> {
    private final List<Filter> filters;

    public SpecificationFilter(List<Filter> filters) {
        this.filters = filters;
    }

    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        // cb.and over an empty array is a conjunction, so a null or empty filter list matches
        // every row.
        return cb.and(toPredicates(filters, root, cb));
    }

    /**
     * Null lists and null entries add no predicate; an OR group whose entries are all null becomes
     * an empty disjunction and matches nothing.
     */
    private Predicate[] toPredicates(List<Filter> list, Root<T> root, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        if (list != null) {
            for (Filter filter : list) {
                if (filter != null) {
                    predicates.add(toPredicate(filter, root, cb));
                }
            }
        }
        return predicates.toArray(new Predicate[0]);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Predicate toPredicate(Filter filter, Root<T> root, CriteriaBuilder cb) {
        // orFilters takes precedence over andFilters, and either group ignores this filter's own
        // field, value and criteria; an empty group list counts as absent.
        if (filter.getOrFilters() != null && !filter.getOrFilters().isEmpty()) {
            return cb.or(toPredicates(filter.getOrFilters(), root, cb));
        }
        if (filter.getAndFilters() != null && !filter.getAndFilters().isEmpty()) {
            return cb.and(toPredicates(filter.getAndFilters(), root, cb));
        }
        // field must name an attribute of the root entity, and that attribute's Java type drives
        // every conversion below.
        Path<Object> path = root.get(filter.getField());
        Class<?> type = path.getJavaType();
        String value = filter.getValue();
        switch (filter.getCriteria()) {
            case EQUAL: {
                Object v = convert(type, value);
                // Empty text on a non-String attribute converts to null, so EQUAL with "" on an
                // Integer attribute becomes IS NULL.
                return v == null ? cb.isNull(path) : cb.equal(path, v);
            }
            case NOT_EQUAL: {
                Object v = convert(type, value);
                return v == null ? cb.isNotNull(path) : cb.notEqual(path, v);
            }
            case LIKE:
                // The value is used as the pattern as given; no wildcards are added.
                return cb.like(path.as(String.class), value);
            case IN: {
                // "1,2" on an Integer attribute becomes [1, 2]; items are not trimmed, so "1, 2"
                // fails in Integer.valueOf.
                List<Object> values = convertList(type, value);
                return values.isEmpty() ? cb.disjunction() : path.in(values);
            }
            case NOT_IN: {
                List<Object> values = convertList(type, value);
                return values.isEmpty() ? cb.conjunction() : cb.not(path.in(values));
            }
            case IS_NULL:
                return cb.isNull(path);
            case NOT_NULL:
                return cb.isNotNull(path);
            case GREATER_THAN:
                // The raw casts let the Object-typed path and the converted value fit the
                // Comparable bounds of the comparison methods.
                return cb.greaterThan((Expression<Comparable>) (Expression) path, (Comparable) convert(type, value));
            case LESS_THAN:
                return cb.lessThan((Expression<Comparable>) (Expression) path, (Comparable) convert(type, value));
            case LE_OR_EQ:
                return cb.lessThanOrEqualTo((Expression<Comparable>) (Expression) path, (Comparable) convert(type, value));
            default:
                throw new IllegalArgumentException("Unsupported criteria " + filter.getCriteria());
        }
    }

    private static List<Object> convertList(Class<?> type, String value) {
        List<Object> values = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            // split drops trailing empty items, so "a,b," gives two values, while an empty inner
            // item converts to null for non-String types.
            for (String item : value.split(",")) {
                values.add(convert(type, item));
            }
        }
        return values;
    }

    /**
     * Converts the filter text to the attribute type; an empty text is null for non-String types.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, String value) {
        // String attributes keep the text unchanged, empty text included.
        if (value == null || type == String.class) {
            return value;
        }
        if (value.isEmpty()) {
            return null;
        }
        // Any text other than "true", ignoring case, yields false.
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(value);
        }
        if (type == Float.class || type == float.class) {
            return Float.valueOf(value);
        }
        if (type == Short.class || type == short.class) {
            return Short.valueOf(value);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value);
        }
        // The text must match a constant name exactly, or Enum.valueOf throws.
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        if (Date.class.isAssignableFrom(type)) {
            return toDate(value);
        }
        return value;
    }

    private static Date toDate(String value) {
        // An optional minus sign followed by digits is read as epoch milliseconds, so "1000" is
        // one second after the epoch.
        if (value.matches("-?\\d+")) {
            return new Date(Long.parseLong(value));
        }
        // Text of ten characters or fewer uses the date-only pattern, and longer text uses the
        // date-time pattern; parsing uses the default time zone and ignores characters left after
        // the pattern.
        String pattern = value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            // A new formatter is made per call, since SimpleDateFormat instances are not meant for
            // concurrent use.
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date value " + value, e);
        }
    }
}
