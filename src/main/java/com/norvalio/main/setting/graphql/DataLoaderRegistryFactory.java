/*
 * Builds a fresh DataLoaderRegistry for a GraphQL request from the Spring beans annotated with
 * GraphQLDataLoader that also implement BatchLoader. The bean scan is cached in a static map
 * shared by all instances, and later calls reuse it. Each loader is registered under its class
 * name, which is the key GraphQLBatchDataLoader.loadData uses to look it up.
 */
package com.norvalio.main.setting.graphql;

import com.norvalio.main.utils.SpringContextHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.dataloader.BatchLoader;
import org.dataloader.DataLoader;
import org.dataloader.DataLoaderOptions;
import org.dataloader.DataLoaderRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 注册自定义数据加载器
 * 注意：BatchLoader类可以不适用GraphQLDataLoader注册，但是load方法中不会调用到该类
 */
@Component
public class DataLoaderRegistryFactory {

    private static final Logger logger = Logger.getLogger("DataLoaderRegistryFactory");
    /**
     * Keyed by class name. If the scan finds no loaders, the map stays empty and every call scans
     * again.
     */
    private static final Map<String, BatchLoader> batchLoaderMap = new ConcurrentHashMap<>();

    public DataLoaderRegistry create() {
        synchronized (batchLoaderMap) {
        if (batchLoaderMap.size() == 0) {
            //获取应用上下文
            ApplicationContext applicationContext = SpringContextHelper.getContext();

            //查找包含GraphQLDataLoader注解的bean
            Map<String, Object> loaderMap = applicationContext.getBeansWithAnnotation(GraphQLDataLoader.class);
            loaderMap.forEach((k, v) -> {
                if (v instanceof BatchLoader) {
                    batchLoaderMap.put(v.getClass().getName(), (BatchLoader) v);
                }
            });
        }
        }

        DataLoaderRegistry registry = new DataLoaderRegistry();

        batchLoaderMap.forEach((k, v) -> {
            //以类名为键注册，DataLoader只有在注册上下文中才能被找到
            registry.register(v.getClass().getName(), new DataLoader(v, DataLoaderOptions.newOptions().setCachingEnabled(false)));
        });

        return registry;
    }
}
