/*
 * Spring configuration for the tracing tests: an in-memory MongoServer on a free local port, a
 * MongoTemplate on database golog, a ValraraBackend initialised on it, and an advisor that wraps
 * every bean whose class is in golog.it with SpringMvcInterceptor. The static helpers let tests
 * wait for asynchronously written logs and reach the current global backend.
 */
package golog;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import golog.plugin.IBackend;
import golog.plugin.SpringMvcInterceptor;
import golog.plugin.ValraraBackend;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import valrara.DatabaseImpl;

import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.ComposablePointcut;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Spring context of the tests: mongo-java-server in-process, ValraraBackend on it, and SpringMvcInterceptor applied
 * to the beans of golog.it as an application applies it to its own package.
 */
@Configuration
public class TracingTestConfig {

    @Bean(destroyMethod = "shutdown")
    public MongoServer mongoServer() {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 binds a free port; mongoTemplate reads the bound address back.
        server.bind("127.0.0.1", 0);
        return server;
    }

    @Bean
    public MongoTemplate mongoTemplate(MongoServer server) {
        return new MongoTemplate(new MongoClient(new ServerAddress(server.getLocalAddress())), "golog");
    }

    @Bean
    public ValraraBackend valraraBackend(MongoTemplate mongoTemplate) {
        ValraraBackend backend = new ValraraBackend();
        backend.setMongoTemplate(mongoTemplate);
        backend.setDataLogCappedBytes(null);
        // init runs before awaitIndexes, so the index builds it starts are waited for before any
        // test writes.
        backend.init();
        awaitIndexes();
        return backend;
    }

    /**
     * Waits until DatabaseImpl's background index builds are done: mongo-java-server fails on writes that race them.
     */
    public static void awaitIndexes() {
        try {
            // Reads the private static pool by reflection and blocks until an empty task submitted
            // to it has run.
            Field pool = DatabaseImpl.class.getDeclaredField("ENSURE_INDEX_POOL");
            pool.setAccessible(true);
            ((ExecutorService) pool.get(null)).submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Bean
    public static DefaultAdvisorAutoProxyCreator autoProxyCreator() {
        DefaultAdvisorAutoProxyCreator creator = new DefaultAdvisorAutoProxyCreator();
        creator.setProxyTargetClass(true);
        return creator;
    }

    @Bean
    public DefaultPointcutAdvisor gologAdvisor() {
        // Matches every method of classes whose name starts with golog.it.
        return new DefaultPointcutAdvisor(new ComposablePointcut(c -> c.getName().startsWith("golog.it.")), new SpringMvcInterceptor());
    }

    /**
     * Polls until the supplier gives a non-empty list: tasks are handled on golog's background thread.
     */
    public static <T> List<T> await(Supplier<List<T>> query) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about 5 s; the last result may still be empty.
        for (int i = 0; i < 100; i++) {
            List<T> ret = query.get();
            if (!ret.isEmpty()) {
                return ret;
            }
            Thread.sleep(50);
        }
        return query.get();
    }

    public static IBackend backend() {
        return IBackend.Helper.current();
    }
}
