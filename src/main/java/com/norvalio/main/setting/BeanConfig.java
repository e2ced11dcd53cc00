/*
 * Builds the Activiti engine as a chain of beans. A Spring engine configuration is set up on the
 * "dataSource" pool and the transaction manager. A factory bean turns that configuration into the
 * ProcessEngine, and the runtime and identity services are read off the engine. Separately, the
 * WeChat account list is bound from the environment into one WxMpService that holds a
 * configuration storage per app id. A static block raises graphql-java's default token limit when
 * the class is initialised.
 */
package com.norvalio.main.setting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import graphql.parser.ParserOptions;

import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;
import me.chanjar.weixin.mp.config.WxMpConfigStorage;
import me.chanjar.weixin.mp.config.WxMpHostConfig;
import me.chanjar.weixin.mp.config.impl.WxMpDefaultConfigImpl;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Beans the code injects or looks up that no library creates: the Activiti engine and its services,
 * and the multi-account WeChat service. (The Hazelcast member comes from hazelcast.yaml.)
 */
@Configuration
public class BeanConfig {

    static {
        // The schema files are parsed as one document, larger than graphql-java's default limit of
        // 15000 parse tokens; this runs before the schema parser bean is made.
        ParserOptions.setDefaultParserOptions(ParserOptions.getDefaultParserOptions().transform(o -> o.maxTokens(200000)));
    }

    /**
     * Engine work runs under the Spring transaction manager. DB_SCHEMA_UPDATE_TRUE lets the engine
     * create or upgrade its own tables in the data source when it starts.
     */
    @Bean
    public SpringProcessEngineConfiguration processEngineConfiguration(@Qualifier("dataSource") DataSource dataSource,
                                                                       PlatformTransactionManager transactionManager) {
        SpringProcessEngineConfiguration configuration = new SpringProcessEngineConfiguration();
        configuration.setDataSource(dataSource);
        configuration.setTransactionManager(transactionManager);
        configuration.setDatabaseSchemaUpdate(SpringProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE);
        return configuration;
    }

    /**
     * Spring calls getObject on this factory bean, so beans that ask for a ProcessEngine, such as
     * the two services below, receive the built engine rather than the factory.
     */
    @Bean
    public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration processEngineConfiguration) {
        ProcessEngineFactoryBean factoryBean = new ProcessEngineFactoryBean();
        factoryBean.setProcessEngineConfiguration(processEngineConfiguration);
        return factoryBean;
    }

    /**
     * Both service beans come from the one engine, so they share its configuration and data
     * source.
     */
    @Bean
    public RuntimeService runtimeService(ProcessEngine processEngine) {
        return processEngine.getRuntimeService();
    }

    @Bean
    public IdentityService identityService(ProcessEngine processEngine) {
        return processEngine.getIdentityService();
    }

    /**
     * One configuration per official account in setting norvalio.wechat.apps (callers switch by app
     * id); the first is the default. All API hosts point at norvalio.wechat.host.
     */
    @Bean
    public WxMpService wxMpService(Environment environment) {
        // Read as a plain string; when it is missing or empty, the configs keep the library's
        // default hosts.
        String host = environment.getProperty("norvalio.wechat.host");
        // Binder maps the keys of each list element onto a WechatApp through its setters; with no
        // list configured, orElse gives an empty list and the loop adds nothing.
        List<WechatApp> apps = Binder.get(environment)
                .bind("norvalio.wechat.apps", Bindable.listOf(WechatApp.class)).orElse(Collections.emptyList());
        // LinkedHashMap keeps the order of the setting, so the first app listed stays the first
        // key handed to the service.
        Map<String, WxMpConfigStorage> configs = new LinkedHashMap<>();
        for (WechatApp app : apps) {
            WxMpDefaultConfigImpl config = new WxMpDefaultConfigImpl();
            config.setAppId(app.getAppId());
            config.setSecret(app.getSecret());
            config.setToken(app.getToken());
            config.setAesKey(app.getAesKey());
            if (host != null && !host.isEmpty()) {
                // The same host is given for all three host fields of WxMpHostConfig.
                config.setHostConfig(new WxMpHostConfig(host, host, host));
            }
            // Keyed by app id: two entries with the same id keep only the later config, at the
            // earlier entry's position.
            configs.put(app.getAppId(), config);
        }
        WxMpService service = new WxMpServiceImpl();
        // With no apps configured, the service is returned without any configuration storage.
        if (!configs.isEmpty()) {
            service.setMultiConfigStorages(configs);
        }
        return service;
    }

    /**
     * Target of the Binder: one element of norvalio.wechat.apps, filled through its setters; the
     * fields hold the account credentials as given.
     */
    public static class WechatApp {
        private String appId;
        private String secret;
        private String token;
        private String aesKey;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getAesKey() {
            return aesKey;
        }

        public void setAesKey(String aesKey) {
            this.aesKey = aesKey;
        }
    }
}
