/*
 * Generic service base for an entity type T and its repository M. It wraps the repository's save,
 * delete and lookup calls, keeps each entity's extended properties in step through
 * PropertyManager, and turns filter strings and Filter lists into specifications for plain, paged,
 * counted and data-authorized queries. A subclass must assign repository through setRepository
 * before any method runs, because every method uses it. Saves write the entity first and then its
 * properties; lookups and deletes match properties by the entity id and its class simple name. The
 * change and delete hooks stay inactive until a subclass overrides the two monitorable flags.
 */
package com.norvalio.main.api.service;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.dao.common.BaseRepository;
import com.norvalio.main.graphql.input.Filter;
import com.norvalio.main.graphql.input.PageBean;
import com.norvalio.main.graphql.input.PageInput;
import com.norvalio.main.graphql.input.SpecificationFilter;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.service.AuthorizeService;
import com.norvalio.main.utils.BeanUtils;
import com.norvalio.main.utils.SpringContextHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

public abstract class BaseManager<T extends IdColumn, M extends BaseRepository<T>> implements ApplicationContextAware {
    /**
     * 记录上下文
     */
    private ApplicationContext context;

    /**
     * 实体仓库
     */
    protected M repository;

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this because the class implements ApplicationContextAware; the stored
        // context is exposed only through getContext, while the helpers below fetch beans through
        // SpringContextHelper.
        this.context = applicationContext;
    }

    /**
     * Each concrete manager implements this to assign the protected repository field; until it has
     * run, every repository call below throws NullPointerException.
     */
    public abstract void setRepository(M repository);

    /**
     * @Description: 获取上下文
     * @param:
     * @return: ApplicationContext
     */
    public ApplicationContext getContext() {
        return context;
    }

    /**
     * @Description: 清空缓存（当前为空操作）
     * @param:
     * @return: void
     */
    private void clearCache() {
    }

    /**
     * @Description: 是否带扩展字段
     * @param: t
     * @return: boolean
     */
    private boolean isExtendProps(T t) {
        // Compares only the simple name of the direct superclass, so an entity must extend
        // IdColumnAndExtendProps itself to get property handling; TrailRequest, whose superclass
        // is IdColumn, yields false, and its saves and loads skip PropertyManager.
        return t.getClass().getSuperclass().getSimpleName().compareTo("IdColumnAndExtendProps") == 0;
    }
    private List<Property> getExtendProps(T t) {
        // Calls getExtendProps by reflection and stamps each Property with the entity id and class
        // simple name, the same pair that getByIdWithProps and deleteProperties later match on;
        // any failure, including a null list that throws when iterated, yields an empty list so
        // the save continues without properties.
        try {
            Method getExtendPropsFunc = t.getClass().getMethod("getExtendProps");
            List<Property> props = (List<Property>)getExtendPropsFunc.invoke(t);
            for(Property p : props){
                p.setTargetId(t.getId());
                p.setPropType(t.getClass().getSimpleName());
            }
            return props;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private void setExtendProps(T t, List<Property> properties) {
        // Reflective setter; if the method is missing or the call fails, the exception is
        // swallowed and the entity keeps the properties it already had.
        try {
            Method setExtendPropsFunc = t.getClass().getMethod("setExtendProps", List.class);
            setExtendPropsFunc.invoke(t,properties);
        } catch (Exception e) {
        }
    }

    private PropertyManager getPropertyManager(){
        // Looked up from the static context helper on each call rather than injected.
        return SpringContextHelper.getBean(PropertyManager.class);
    }

    /**
     * @Description: 是否开启更新时间监控
     * @param:
     * @return: boolean
     */
    public boolean isChangeMonitorable(){
        // Off by default, so saveOrUpdate skips the extra load and changeListenter; a subclass
        // that returns true gets the stored record and the saved result passed to changeListenter.
        return false;
    }

    /**
     * @Description: 更新时间监听
     * @param: source
     * @param record
     * @return: void
     */
    public void changeListenter(T source, T record){

    }

    /**
     * @Description: 保存或更新记录
     * @param:
     * @return: T
     */
    @Transactional
    public T saveOrUpdate(T t){
        T source = null;

        // The stored version is loaded only when monitoring is on and the id is set, so the
        // listener can compare the old and new states; for a new record, source stays null.
        if (isChangeMonitorable()&&(t.getId()!=null)){
            source = getById(t.getId());
        }
        // entity keeps the caller's object, because t is then reassigned to whatever save returns;
        // the properties are read from the caller's object.
        T entity = t;
        t = repository.save(t);
        // Extended properties are written after the entity itself, so they carry its id.
        if (isExtendProps(entity)) {
            List<Property> properties = getExtendProps(entity);
            PropertyManager propertyManager = getPropertyManager();
            for (Property prop: properties){
                propertyManager.saveOrUpdate(prop);
            }
        }

        if (isChangeMonitorable()){
            changeListenter(source,t);
        }

        return t;
    }

    public List<T> saveOrUpdateAll(List<T> list){
        // Saves the elements one by one through saveOrUpdate and keeps their input order; an empty
        // list returns an empty list and a null list throws NullPointerException.
        List<T> result = new ArrayList();
        for (T t:list){
            result.add(saveOrUpdate(t));
        }
        return result;
    }

    /**
     * @Description: 保存或更新记录
     * @param:
     * @return: T
     */
    @Transactional
    public T saveOrUpdateRefreshProps(T t){
        T source = null;

        if (isChangeMonitorable()&&(t.getId()!=null)){
            source = getById(t.getId());
        }
        T entity = t;
        t = repository.save(t);
        if (isExtendProps(entity)) {
            List<Property> properties = getExtendProps(entity);
            PropertyManager propertyManager = getPropertyManager();
            // Unlike saveOrUpdate, this deletes every stored property for this type and id before
            // writing the current list, so properties dropped from the entity disappear; reversing
            // the two steps would delete the rows just written.
            propertyManager.deleteProperties(entity.getClass().getSimpleName(),t.getId());
            for (Property prop: properties){
                propertyManager.saveOrUpdate(prop);
            }
        }

        if (isChangeMonitorable()){
            changeListenter(source,t);
        }

        return t;
    }

    /**
     * Batch form of saveOrUpdateRefreshProps, with the same ordering and the same empty or null
     * list behaviour as saveOrUpdateAll.
     */
    public List<T> saveOrUpdateAllRefreshProps(List<T> list){
        List<T> result = new ArrayList();
        for (T t:list){
            result.add(saveOrUpdateRefreshProps(t));
        }
        return result;
    }

    /**
     * @Description: 监听是否开启删除
     * @param:
     * @return: boolean
     */
    public boolean isDeleteMonitorable(){
        return false;
    }

    /**
     * @Description: 删除监听
     * @param: t
     * @return: void
     */
    public void deleteListenter(T t){

    }

    /**
     * @Description: 移除关联属性
     * @param: id
     * @return: T
     */
    public T delete(String id){
        // An unknown id returns null and changes nothing; otherwise the entity is deleted, its
        // properties are removed by class simple name and id, and the listener runs last with the
        // deleted object.
        T t = repository.findById(id).orElse(null);
        if(t != null){
            repository.delete(t);
            PropertyManager propertyManager = getPropertyManager();
            propertyManager.deleteProperties(t.getClass().getSimpleName(),t.getId());
            if(isDeleteMonitorable()){
                deleteListenter(t);
            }
        }
        return t;
    }

    /**
     * @Description: 批量移除关联属性
     * @param:
     * @return: List<T>
     */
    public List<T> deleteAll(List<T> list){
        // An empty list returns at once without fetching PropertyManager; here properties are
        // removed before the entities, the reverse of delete(String).
        if(list.size()==0)
            return list;

        PropertyManager propertyManager = getPropertyManager();
        for (T t: list) {
            propertyManager.deleteProperties(t.getClass().getSimpleName(),t.getId());
        }

        repository.deleteAll(list);

        if(isDeleteMonitorable()){
            for (T t: list) {
                deleteListenter(t);
            }
        }

        return list;
    }

    /**
     * @Description: 移除所有关联属性
     * @param:
     * @return: List<T>
     */
    public List<T> deleteAll(){
        // All records are loaded first so that their ids are known for property removal and for
        // the listener; the same list is returned as the records that were removed.
        List<T> list = repository.findAll();

        PropertyManager propertyManager = getPropertyManager();
        for (T t: list) {
            propertyManager.deleteProperties(t.getClass().getSimpleName(),t.getId());
        }

        repository.deleteAll();

        if(isDeleteMonitorable()){
            for (T t: list) {
                deleteListenter(t);
            }
        }
        return list;
    }

    /**
     * @Description: 从数据库中取出记录，复制属性后覆盖更新数据库,这样可以避免更新不需要的字段
     * @param: t
     * @return: T
     */
    public T copyUpdateProps(T t){
        // The stored record, not t, is returned after being passed to
        // BeanUtils.copyNotNullProperties together with t, so the caller must save the result
        // because nothing is saved here; a null or empty id makes getById return null, and t comes
        // back unchanged.
        T old = getById(t.getId());
        // No stored record: the given object goes on to be saved as a new one (the price upserts rely on it).
        if (old == null) {
            return t;
        }

        BeanUtils.copyNotNullProperties(t, old);

        return old;
    }

    /**
     * @Description: 从数据库中取出记录，复制属性后覆盖更新数据库,这样可以避免更新不需要的字段
     * @param: t
     * @return: T
     */
    public T copyUpdateProps(T t,String copyNullProperties[]){
        T old = getById(t.getId());
        if (old == null) {
            return t;
        }

        // Passes null as the ignore list, so only copyNullProperties changes the copy compared
        // with the one-argument form.
        BeanUtils.copyNotNullProperties(t, old, null, copyNullProperties);

        return old;
    }

    /**
     * @Description: 从数据库中取出记录，复制属性后覆盖更新数据库,这样可以避免更新不需要的字段
     * @param: t
     * @return: T
     */
    public T copyUpdateProps(T t,String ignoreProperties[],String copyNullProperties[]){
        T old = getById(t.getId());
        if (old == null) {
            return t;
        }

        BeanUtils.copyNotNullProperties(t, old, ignoreProperties, copyNullProperties);

        return old;
    }

    /**
     * @Description: 根据id获取对象
     * @param: id
     * @return: T
     */
    public T getById(String id){
        clearCache();
        T t = null;
        // StringUtils.isEmpty is true for both null and an empty string, so either one returns
        // null without a query; an id with no row also gives null through orElse.
        if(!StringUtils.isEmpty(id)){
            if(id != null){
                t = repository.findById(id).orElse(null);
                return t;
            }
        }
        return null;
    }

    /**
     * @Description: 根据id获取对象，附带获取关联属性
     * @param: id
     * @return: T
     */
    public T getByIdWithProps(String id){
        clearCache();
        T t = null;
        if(!StringUtils.isEmpty(id)){
            if(id != null){
                t = repository.findById(id).orElse(null);
                if (t != null && isExtendProps(t)) {
                    PropertyManager propertyManager = getPropertyManager();
                    // Builds a string such as targetId#EQUAL#42_&_propType#EQUAL#Foo for an entity
                    // with id 42 of class Foo, matching the pair stamped in getExtendProps; the
                    // two conditions are joined with _&_, the same separator getFilterByStr splits
                    // on.
                    List<Property> properties = propertyManager.getByFilter("targetId#EQUAL#"+t.getId()+"_&_propType#EQUAL#"+t.getClass().getSimpleName());
                    setExtendProps(t, properties);
                }

                return t;
            }
        }
        return null;
    }

    /**
     * @Description: 判断对象是否存在
     * @param: id
     * @return: Boolean
     */
    public Boolean existById(String id) {
        clearCache();
        // The id goes to the repository with no empty or null check, unlike getById.
        return repository.existsById(id);
    }

    /**
     * @Description: 自定义条件查询
     * @param: filters
     * @param: filter
     * @return: List<T>
     */
    public List<T> getByFilter(List<Filter> filters, String filter) {
        clearCache();
        // The caller's list is extended in place, so the conditions parsed from filter are
        // appended to it and build up if the same list is reused; a null list is replaced by a
        // fresh one, and a null filter string adds nothing.
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.addAll(getFilterByStr(filter));
        SpecificationFilter<T> spec = new SpecificationFilter<T>(filters);

        List<T> resList = repository.findAll(spec);
        // A null repository result becomes an empty list, so callers never get null.
        if (resList == null) {
            return new ArrayList<>();
        }
        return resList;
    }

    /**
     * @Description: 单个条件查询
     * @param: filter
     * @return: List<T>
     */
    public List<T> getByFilter(Filter filter) {
        // Wraps the single Filter in a new list and queries with no filter string.
        List<Filter> filters = new ArrayList<>();
        filters.add(filter);
        return getByFilter(filters);
    }

    public List<T> getByFilter(String filter) {
        return getByFilter(null, filter);
    }

    /**
     * @Description: 列表条件查询
     * @param: filters
     * @return: List<T>
     */
    public List<T> getByFilter(List<Filter> filters) {
        return getByFilter(filters, null);
    }

    /**
     * @Description: 查找所有
     * @param:
     * @return: List<T>
     */
    public List<T> findAll() {
        clearCache();
        return repository.findAll();
    }

    /**
     * @Description: 从filterStr解析出条件
     * @param: filterStr
     * @return: List<Filter>
     */
    private List<Filter> getFilterByStr(String filterStr) {
        clearCache();
        List<Filter> filters = new ArrayList<>();

        if (filterStr == null) {
            return filters;
        } else if (filterStr.indexOf("_&_") > -1) {
            String[] filterStrs = filterStr.split("_&_");
            for (int i = 0; i < filterStrs.length; i++) {
                filters.add(new Filter(filterStrs[i]));
            }
        } else if (filterStr.indexOf("_|_") > -1) {
            Filter filter = new Filter();
            List<Filter> orFilters = new ArrayList<>();
            // The pipe is escaped because split takes a regular expression, where | means
            // alternation; the parts are grouped into one Filter's orFilters instead of being
            // added as separate list entries.
            String[] filterStrs = filterStr.split("_\\|_");
            for (int i = 0; i < filterStrs.length; i++) {
                orFilters.add(new Filter(filterStrs[i]));
            }
            filter.setOrFilters(orFilters);
            filters.add(filter);
        } else {
            filters.add(new Filter(filterStr));
        }
        return filters;
    }

    /**
     * @Description: 分页、条件查询
     * @param: page
     * @param: filters
     * @param: filter
     * @return: PageBean<T>
     */
    public PageBean<T> getByPageFilter(PageInput page, List<Filter> filters, String filter) {
        clearCache();
        // A null page falls back to PageInput.getDefault(); the filter list is then extended in
        // place as in getByFilter.
        if (page == null) {
            page = PageInput.getDefault();
        }
        Pageable pageable = PageInput.getPageable(page);

        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.addAll(getFilterByStr(filter));

        Specification<T> spec = new SpecificationFilter<T>(filters);

        Page<T> projectPages = repository.findAll(spec, pageable);

        PageBean pageBean = new PageBean(projectPages, page);
        // Null page data is replaced by an empty list, so the result always carries a list.
        if (pageBean.getData() == null) {
            pageBean.setData(new ArrayList<>());
        }

        return pageBean;
    }

    /**
     * @Description: 数据权限查询
     * @param: filters
     * @param: filter
     * @param: resourceKey
     * @param: key
     * @return: List<T>
     */
    public List<T> getByAuthFilter(List<Filter> filters, String filter, String resourceKey, String key) {
        AuthorizeService authorizeService = SpringContextHelper.getBean(AuthorizeService.class);
        clearCache();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // A null key becomes default, and resourceKey must not be null because it is lowercased;
        // the authorization filter is added first, ahead of the caller's filters and the parsed
        // conditions.
        if(key == null){
            key = "default";
        }
        Filter authFilter = authorizeService.generateDataAuth(resourceKey.toLowerCase(),key);

        // When generateDataAuth returns null, an empty list comes back without any query.
        if (authFilter != null){
            filters.add(authFilter);
            filters.addAll(getFilterByStr(filter));
            SpecificationFilter<T> spec = new SpecificationFilter<T>(filters);

            List<T> resList = repository.findAll(spec);
            if (resList == null) {
                return new ArrayList<>();
            }

            return resList;
        }else {
            return new ArrayList<>();
        }
    }

    /**
     * @Description: 数据权限分页查询
     * @param: page
     * @param: filters
     * @param: filter
     * @param: resourceKey
     * @param: key
     * @return: PageBean<T>
     */
    public PageBean<T> getByAuthPageFilter(PageInput page, List<Filter> filters, String filter, String resourceKey, String key) {
        AuthorizeService authorizeService = SpringContextHelper.getBean(AuthorizeService.class);
        clearCache();
        if (page == null) {
            page = PageInput.getDefault();
        }
        if(key == null){
            key = "default";
        }

        Pageable pageable = PageInput.getPageable(page);

        if (filters == null) {
            filters = new ArrayList<>();
        }
        Filter authFilter = authorizeService.generateDataAuth(resourceKey.toLowerCase(),key);
        if (authFilter != null){
            filters.add(authFilter);
            filters.addAll(getFilterByStr(filter));

            Page<T> projectPages = null;

            if(filters.size()==0) {
                projectPages = repository.findAll(pageable);
            }else{
                Specification<T> spec = new SpecificationFilter<T>(filters);
                projectPages = repository.findAll(spec, pageable);
            }

            PageBean pageBean = new PageBean(projectPages, page);
            if (pageBean.getData() == null) {
                pageBean.setData(new ArrayList<>());
            }
            return pageBean;
        }else {
            // With no authorization filter, an empty page is returned without a query: zero
            // totals, page 0, and rows set to the requested page size.
            PageBean<T> p = new PageBean<T>();
            p.setTotalPage(0);
            p.setTotal(0L);
            p.setRows(pageable.getPageSize());
            p.setPage(0);
            p.setData(new ArrayList<>());
            return p;
        }

    }

    public long countByFilter(String filter) {
        return countByFilter(null, filter);
    }

    public long countByFilter(List<Filter> filters) {
        return countByFilter(filters, null);
    }

    /**
     * Builds the same specification from the same in-place filter handling as getByFilter and
     * returns the repository's count for it.
     */
    public long countByFilter(List<Filter> filters, String filter) {
        clearCache();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.addAll(getFilterByStr(filter));
        SpecificationFilter<T> spec = new SpecificationFilter<T>(filters);
        return repository.count(spec);
    }
}
