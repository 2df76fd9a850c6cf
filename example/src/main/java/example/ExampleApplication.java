/*
 * Spring Boot host for golog with one model, Orders, registered as the current RuntimeConfig. An
 * auto-proxy creator and an advisor put SpringMvcInterceptor around every class under
 * example.orders. The application DataSource is wrapped by TracingDataSource and handed to
 * MysqlFrontend. Exactly one backend bean is built, chosen by golog.backend. Mongo
 * auto-configuration is excluded, so the only Mongo template is the one built by hand for the
 * mongo backend. LogQueryFacade returns each result page as a map.
 */
package example;

import clickHouse.ClickHouseBackendFacotry;

import com.mongodb.MongoClientURI;

import golog.config.RuntimeConfig;
import golog.core.Model;
import golog.core.ModelField;
import golog.core.TypedFunction;
import golog.plugin.IBackend;
import golog.plugin.IDetailLogListener;
import golog.plugin.LogDistributor;
import golog.plugin.LogQueryFacade;
import golog.plugin.MysqlFrontend;
import golog.plugin.SpringMvcInterceptor;
import golog.plugin.TracingDataSource;
import golog.plugin.ValraraBackend;
import golog.util.JsonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.aop.support.ComposablePointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;

import ru.yandex.clickhouse.settings.ClickHouseProperties;

/**
 * The example host: an orders application with golog wired as an application wires it.
 * The application's own beans live in example.orders; the backend is chosen by golog.backend (mongo or clickhouse).
 */
@SpringBootApplication(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public RuntimeConfig gologConfig() {
        // The RuntimeConfig constructor makes the new instance the process-wide current config, so
        // creating this bean replaces the default one that StackTraceSession and StackNode read.
        RuntimeConfig config = new RuntimeConfig();
        // StackNode.fetchStackTrace keeps only Java frames whose class name starts with this
        // prefix when it appends the frames below a traced call.
        config.setBasePackage("example.orders");
        // Maps each stored status code to its label, and becomes the convertor of the status
        // field.
        Map<String, String> statusLabels = new LinkedHashMap<>();
        statusLabels.put("NEW", "created");
        statusLabels.put("PAID", "paid");
        statusLabels.put("SHIPPED", "shipped");
        // The hints mark id as the refid and a unique key, and customer as a context field, so
        // ModelContextHandler copies customer into a node's context for operation logs on Orders.
        // Map.of rejects null or duplicate keys, and there are no relations.
        config.setModels(Collections.singletonList(Model.of("Orders",
                Map.of("id", "refid unique", "customer", "context"),
                Arrays.asList(new ModelField("customer", "customer", null),
                        new ModelField("amount", "amount", null),
                        new ModelField("status", "order status", TypedFunction.of(statusLabels))),
                Collections.emptyMap())));
        return config;
    }

    @Bean
    public static DefaultAdvisorAutoProxyCreator autoProxyCreator() {
        DefaultAdvisorAutoProxyCreator creator = new DefaultAdvisorAutoProxyCreator();
        // Class-based (subclass) proxies let classes with no interface, such as OrderService and
        // OrderController, be advised and still be injected by their concrete type.
        creator.setProxyTargetClass(true);
        return creator;
    }

    @Bean
    public DefaultPointcutAdvisor gologAdvisor() {
        // The class filter matches names with the prefix "example.orders."; the trailing dot
        // leaves out a package such as example.ordersx. ComposablePointcut keeps its default
        // method matcher, so every method of a matched class is advised.
        return new DefaultPointcutAdvisor(new ComposablePointcut(c -> c.getName().startsWith("example.orders.")),
                new SpringMvcInterceptor());
    }

    @Bean
    public DataSource dataSource(DataSourceProperties properties) {
        // The pool is built from the spring.datasource properties and then wrapped, so every bean
        // that injects DataSource receives the wrapped one.
        return TracingDataSource.wrap(properties.initializeDataSourceBuilder().build());
    }

    @Bean
    public MysqlFrontend mysqlFrontend(DataSource dataSource) {
        MysqlFrontend frontend = new MysqlFrontend();
        frontend.setDataSource(dataSource);
        return frontend;
    }

    @Bean
    public LogDistributor logDistributor() {
        return new LogDistributor();
    }

    @Bean
    public IDetailLogListener detailLogger() {
        // Logs each detail log's model id, its notes encoded as JSON, and the text of the SQL
        // statement that produced it.
        return (log, entity, sql) -> LOGGER.info("detail log {}: {} by {}", log.getModelId(), JsonUtils.encode(log.getNotes()), sql.getSql());
    }

    // Built only when golog.backend equals mongo; if the property is absent, neither backend bean
    // exists.
    @Bean
    @ConditionalOnProperty(name = "golog.backend", havingValue = "mongo")
    public IBackend valraraBackend(@Value("${golog.mongo.uri}") String uri) {
        ValraraBackend backend = new ValraraBackend();
        backend.setMongoTemplate(new MongoTemplate(new SimpleMongoDbFactory(new MongoClientURI(uri))));
        backend.setDataLogCappedBytes(null);// mongo-java-server makes no capped collections
        backend.init();
        return backend;
    }

    @Bean
    @ConditionalOnProperty(name = "golog.backend", havingValue = "clickhouse")
    public IBackend clickHouseBackend(@Value("${golog.clickhouse.url}") String url) {
        // Built by the factory from the given URL, with default ClickHouseProperties.
        return ClickHouseBackendFacotry.get(url, new ClickHouseProperties(), "golog");
    }

    @Bean
    public LogQueryFacade<Map<String, Object>> logQueryFacade() {
        // Each page is a new LinkedHashMap; the total count goes under "total" and the rows go
        // under "list".
        return new LogQueryFacade<>(LinkedHashMap::new, (page, total) -> page.put("total", total), (page, list) -> page.put("list", list));
    }

}
