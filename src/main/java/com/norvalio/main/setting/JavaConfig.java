/*
 * Spring configuration that builds the application's infrastructure beans and runs a short startup
 * step once the context is ready. It creates Camel send and receive templates, a GraphQL servlet,
 * and an embedded Tomcat server that can also listen for HTTPS. It also sets up CORS and JSON
 * handling for MVC, a Quartz scheduler, and REST and JDBC clients. The Shiro beans form one chain:
 * random generator, hash service, password service, matcher, JDBC realm, security manager, and
 * finally the web filter and annotation advisor. After startup, run() calls
 * ZooKeeperHelper.registeNode, adds a shutdown hook and calls the server's own version endpoint
 * over HTTP on serverPort.
 */
package com.norvalio.main.setting;

import com.alibaba.nacos.api.config.annotation.NacosValue;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.ZooKeeperHelper;

import graphql.kickstart.servlet.EncryptGraphQLHttpServlet;
import graphql.kickstart.servlet.GraphQLConfiguration;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.camel.CamelContext;
import org.apache.camel.ConsumerTemplate;
import org.apache.camel.ProducerTemplate;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.authc.credential.PasswordService;
import org.apache.shiro.crypto.SecureRandomNumberGenerator;
import org.apache.shiro.crypto.hash.DefaultHashService;
import org.apache.shiro.crypto.hash.HashService;
import org.apache.shiro.crypto.hash.format.DefaultHashFormatFactory;
import org.apache.shiro.crypto.hash.format.HashFormatFactory;
import org.apache.shiro.crypto.hash.format.Shiro1CryptFormat;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * The type Java config bean.
 */
@Configuration
@Order(0) // first runner: registers this node before MailRouteRunner asks isMaster()
public class JavaConfig implements ApplicationRunner, ApplicationListener<ApplicationStartedEvent> {
    private Logger logger = LoggerFactory.getLogger(JavaConfig.class);

    /**
     * Supplies the home path, HTTPS switch, HTTPS port and keystore passwords read by
     * webServerFactory and createSslConnector.
     */
    @Autowired
    private SystemConfig systemConfig;

    /**
     * Both Camel templates come from this one context, so messages they send or receive go through
     * its endpoints.
     */
    @Autowired
    private CamelContext camelContext;

    @Bean
    public ProducerTemplate producerTemplate() {
        // The container calls this once, so the application shares a single producer template, and
        // likewise one consumer template below.
        return camelContext.createProducerTemplate();
    }

    @Bean
    public ConsumerTemplate consumerTemplate() {
        return camelContext.createConsumerTemplate();
    }

    /**
     * The GraphQLConfiguration argument is resolved from the container, and the bean takes the
     * method's name.
     */
    @Bean
    public EncryptGraphQLHttpServlet abstractGraphQLHttpServlet(final GraphQLConfiguration configuration) {
        return new EncryptGraphQLHttpServlet(configuration);
    }

    @Bean
    public ConfigurableServletWebServerFactory webServerFactory() {
        TomcatServletWebServerFactory factory = new TomcatServletWebServerFactory();
        // The document root is the home path joined with WAR_DIR, read when the bean is created,
        // so the home path must already be set by then.
        factory.setDocumentRoot(new File(FileHelper.join(systemConfig.getHomePath(), SystemConfig.WAR_DIR)));
        // The HTTPS connector is added next to the default HTTP connector rather than replacing
        // it, so when enabled the server listens on both ports.
        if (systemConfig.isHttpsEnabled()) {
            factory.addAdditionalTomcatConnectors(createSslConnector());
        }
        return factory;
    }

    private Connector createSslConnector() {
        // Building the connector from the NIO protocol class name is what makes the cast on the
        // next line hold.
        Connector connector = new Connector(Http11NioProtocol.class.getName());
        Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
        try {
            // getFile works only when the keystore exists as a plain file on the classpath;
            // otherwise it throws an IOException, handled below.
            File keystore = new ClassPathResource("norvalio.jks").getFile();
            connector.setScheme("https");
            connector.setSecure(true);
            connector.setPort(systemConfig.getHttpsPort());
            // The keystore password opens the store and the key password unlocks the private key
            // inside it; both come from systemConfig.
            protocol.setSSLEnabled(true);
            protocol.setKeystoreFile(keystore.getAbsolutePath());
            protocol.setKeystorePass(systemConfig.getHttpsKeyStorePassword());
            protocol.setKeyPass(systemConfig.getHttpsKeyPassword());
            return connector;
        } catch (IOException ex) {
            // Turning the error into an unchecked exception makes web server factory creation, and
            // so startup, fail.
            throw new IllegalStateException("can't access keystore: [" + "keystore" + "] or truststore: [" + "keystore" + "]", ex);
        }
    }


    @Bean
    public WebMvcConfigurer webMvcCorsConfigurer() {
        return new WebMvcConfigurer() {
            @Override
            public void addCorsMappings(CorsRegistry registry) {
                // CORS rules apply only to paths under /api/, and only these five HTTP methods are
                // allowed cross-origin.
                registry.addMapping("/api/**").allowedMethods("PUT", "DELETE", "GET", "POST", "PATCH");
            }

            @Override
            public void configureViewResolvers(ViewResolverRegistry registry) {
                // Lets content negotiation pick a Jackson JSON view when a handler returns a model
                // and view.
                registry.enableContentNegotiation(new MappingJackson2JsonView());
            }

            @Override
            public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
                // Adding a converter here stops Spring from registering its default converters, so
                // this plain ObjectMapper converter is the only one.
                MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter = new MappingJackson2HttpMessageConverter();
                mappingJackson2HttpMessageConverter.setObjectMapper(new ObjectMapper());

                List<MediaType> mediaTypes = new ArrayList<>();
                mediaTypes.add(MediaType.APPLICATION_JSON);
                // With only application/json listed, request and response bodies are converted
                // only for that media type.
                mappingJackson2HttpMessageConverter.setSupportedMediaTypes(mediaTypes);
                converters.add(mappingJackson2HttpMessageConverter);
            }
        };
    }

    @Bean(name = "scheduler")
    public SchedulerFactoryBean schedulerFactoryBean() {
        SchedulerFactoryBean schedulerFactoryBean = new SchedulerFactoryBean();
        Properties quartzProperties = new Properties();
        // Up to 25 Quartz jobs run at the same time; further triggered jobs wait for a free
        // thread.
        quartzProperties.setProperty("org.quartz.threadPool.threadCount", "25");
        schedulerFactoryBean.setQuartzProperties(quartzProperties);
        return schedulerFactoryBean;
    }

    @Bean(name = "restTemplate")
    public RestTemplate getRestTemplate(RestTemplateBuilder restTemplateBuilder) {
        // Connecting and reading each time out after 10 seconds, and a slower call fails with an
        // exception instead of blocking.
        RestTemplate restTemplate = restTemplateBuilder
                .setConnectTimeout(Duration.ofSeconds(10))
                .setReadTimeout(Duration.ofSeconds(10))
                .build();
        return restTemplate;
    }

    @Bean
    public JdbcTemplate getJdbcTemplate(@Qualifier("dataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean(name = "secureRandomNumberGenerator")
    public SecureRandomNumberGenerator getSecureRandomNumberGenerator() {
        // A single generator, injected into the hash service, produces the random public salts.
        return new SecureRandomNumberGenerator();
    }

    @Bean(name = "hashService")
    public HashService getHashService(SecureRandomNumberGenerator secureRandomNumberGenerator) {
        DefaultHashService defaultHashService = new DefaultHashService();
        // Each new hash uses the password service's default number of SHA-512 iterations and a
        // fresh random public salt. The Shiro1
        // format writes the algorithm, iteration count and salt into the stored string, so
        // changing these values affects only newly created hashes.
        defaultHashService.setHashIterations(DefaultPasswordService.DEFAULT_HASH_ITERATIONS);
        defaultHashService.setHashAlgorithmName("SHA-512");
        defaultHashService.setGeneratePublicSalt(true);
        defaultHashService.setRandomNumberGenerator(secureRandomNumberGenerator);
        return defaultHashService;
    }

    @Bean(name = "hashFormat")
    public Shiro1CryptFormat getShiro1CryptFormat() {
        return new Shiro1CryptFormat();
    }

    @Bean(name = "hashFormatFactory")
    public HashFormatFactory getDefaultHashFormatFactory() {
        return new DefaultHashFormatFactory();
    }

    @Bean(name = "passwordService")
    public PasswordService getDefaultPasswordService(HashService hashService, Shiro1CryptFormat shiro1CryptFormat, HashFormatFactory defaultHashFormatFactory) {
        DefaultPasswordService defaultPasswordService = new DefaultPasswordService();
        // New hashes are written in the Shiro1 crypt format, while the factory parses stored hash
        // strings back into hashes when passwords are compared.
        defaultPasswordService.setHashFormat(shiro1CryptFormat);
        defaultPasswordService.setHashFormatFactory(defaultHashFormatFactory);
        defaultPasswordService.setHashService(hashService);
        return defaultPasswordService;
    }

    @Bean(name = "credentialsMatcher")
    public CredentialsMatcher getPasswordMatcher(PasswordService passwordService) {
        PasswordMatcher passwordMatcher = new PasswordMatcher();
        // The matcher passes the submitted password and the stored string to the password service,
        // which hashes it again with the algorithm, iterations and salt parsed from that string.
        passwordMatcher.setPasswordService(passwordService);
        return passwordMatcher;
    }

    /**
     * shiro auth data source
     */
    @Bean(name = "jdbcRealm")
    public JdbcRealm getJdbcRealm(CredentialsMatcher credentialsMatcher, HashFormatFactory defaultHashFormatFactory, @Qualifier("dataSource") DataSource dataSource) {
        // The realm is built as ShiroJdbcRealm but is exposed and configured as a plain JdbcRealm.
        JdbcRealm jdbcRealm = new ShiroJdbcRealm();
        jdbcRealm.setDataSource(dataSource);
        // With lookup enabled the realm also loads permissions for each role, not just role names.
        jdbcRealm.setPermissionsLookupEnabled(true);
        jdbcRealm.setCredentialsMatcher(credentialsMatcher);
        // COLUMN salt style makes the realm read a salt value from the user's row together with
        // the password.
        jdbcRealm.setSaltStyle(JdbcRealm.SaltStyle.COLUMN);
        return jdbcRealm;
    }

    @Bean(name = "securityManager")
    public org.apache.shiro.mgt.SecurityManager getSecurityManager(JdbcRealm jdbcRealm) {
        // A web security manager is needed for the Shiro filter; setRealm is reached through
        // DefaultSecurityManager because the SecurityManager interface does not declare it.
        org.apache.shiro.mgt.SecurityManager securityManager = new DefaultWebSecurityManager();
        ((DefaultSecurityManager) securityManager).setRealm(jdbcRealm);
        return securityManager;
    }

    @Bean(name = "shiroFilter")
    public ShiroFilterFactoryBean getShiroFilterFactoryBean(org.apache.shiro.mgt.SecurityManager securityManager) {
        ShiroFilterFactoryBean shiroFilterFactoryBean = new ShiroFilterFactoryBean();
        shiroFilterFactoryBean.setSecurityManager(securityManager);
        // Filters that require login redirect to /login, and /index is the default page after a
        // successful login.
        shiroFilterFactoryBean.setLoginUrl("/login");
        shiroFilterFactoryBean.setSuccessUrl("/index");
        return shiroFilterFactoryBean;
    }

    @Bean(name = "lifecycleBeanPostProcessor")
    public static LifecycleBeanPostProcessor getLifecycleBeanPostProcessor() {
        return new LifecycleBeanPostProcessor();
    }

    @Bean(name = "defaultAdvisorAutoProxyCreator")
    @DependsOn("lifecycleBeanPostProcessor")
    public DefaultAdvisorAutoProxyCreator getDefaultAdvisorAutoProxyCreator() {
        DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator = new DefaultAdvisorAutoProxyCreator();
        // Class-based proxies let Shiro annotations work on beans without interfaces and keep
        // beans injectable by their concrete type.
        defaultAdvisorAutoProxyCreator.setProxyTargetClass(true);
        return defaultAdvisorAutoProxyCreator;
    }

    @Bean(name = "authorizationAttributeSourceAdvisor")
    public AuthorizationAttributeSourceAdvisor getAuthorizationAttributeSourceAdvisor(org.apache.shiro.mgt.SecurityManager securityManager) {
        // The advisor intercepts methods carrying Shiro authorization annotations and checks them
        // against the current subject, using the proxies created above.
        AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor = new AuthorizationAttributeSourceAdvisor();
        authorizationAttributeSourceAdvisor.setSecurityManager(securityManager);
        return authorizationAttributeSourceAdvisor;
    }

    /**
     * Read from Nacos with 8080 as the default, and updated in place when the setting changes;
     * run() uses it to build the self-call URL.
     */
    @NacosValue(value = "${server.port:8080}", autoRefreshed = true)
    private int serverPort;

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
    }

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        logger.info("Running SQL Script....");
        // Called once per startup, before the shutdown hook is added and before the self-call.
        ZooKeeperHelper.registeNode();

        // The hook runs when the JVM shuts down; super.run() does nothing because the thread has
        // no target, so the hook only logs.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                super.run();
                logger.info("Stop dataSource.");
            }
        });
        // Call the local version endpoint once after startup; the response is not used
        RestTemplate restTemplate = SpringContextHelper.getBean(RestTemplate.class);
        restTemplate.getForEntity("http://localhost:" + this.serverPort + "/api/setting/version", String.class);
    }

}
