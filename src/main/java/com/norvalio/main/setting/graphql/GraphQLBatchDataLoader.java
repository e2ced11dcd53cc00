/*
 * Base class for batch loaders. Resolvers call loadData with one key, and the DataLoader
 * registered under the subclass's class name collects the keys. load then runs the subclass's
 * queryData for the whole batch on another thread. convertResult helps subclasses return one value
 * per key, in key order.
 */
package com.norvalio.main.setting.graphql;

import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.dataloader.BatchLoader;
import org.dataloader.DataLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * GraphQL请求批量数据加载器
 * @param <K> key 键值对中的键名称  V value 键值对中的键值
 */
public abstract class GraphQLBatchDataLoader<K, V> implements BatchLoader<K, V> {
    private Logger logger = LoggerFactory.getLogger("GraphQLBatchDataLoader");

    /**
     * 查询数据实现方法
     * @param keys
     * @return
     */
    public abstract List<V> queryData(List<K> keys);

    /**
     * 加载数据方法
     * @param obj
     * @param environment
     * @return
     */
    public CompletableFuture<V> loadData(K obj, DataFetchingEnvironment environment) {
        if (obj == null) {
            // A null key is replaced by an empty string cast to K, so queryData receives "" in
            // place of null.
            obj = (K)"";
        }

        // The name must be the class name, matching how DataLoaderRegistryFactory registers each
        // loader.
        DataLoader<K, V> dataLoader = environment.getDataLoader(this.getClass().getName());
        return dataLoader.load(obj);
    }

    /**
     * 将数据转发到真实数据加载器执行
     * @param keys
     * @return
     */
    @Override
    public CompletionStage<List<V>> load(List<K> keys) {
        // Captured on the calling thread because supplyAsync runs on the common pool, where the
        // thread-local request attributes would otherwise be absent.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();   // 父线程中请求对象
        return CompletableFuture.supplyAsync(() -> {
            RequestContextHolder.setRequestAttributes(servletRequestAttributes, true);  // 将父线程中请求对象同样设置给子线程，子线程中则可使用
            try {
                return queryData(keys);
            } finally {
                // Cleared so the pooled thread does not keep this request's attributes for later
                // tasks.
                RequestContextHolder.resetRequestAttributes();
            }
        });
    };

    /**
     * 按id列表顺序组装结果，缺失的id使用nullData填充
     * @param idList
     * @param dataMap
     * @param nullData
     * @return
     */
    public List<V> convertResult(List<String> idList, Map<String, V> dataMap, V nullData) {
        // For example, ids [a, b, c] with dataMap holding only a and c give [value of a, nullData,
        // value of c]. A repeated id repeats its value.
        List<V> results = new ArrayList<>();
        idList.forEach(key -> {
            if (dataMap.containsKey(key)) {
                results.add(dataMap.get(key));
            } else {
                results.add(nullData);
            }
        });
        return results;
    }
}
