/*
 * Spring bean created eagerly that, once its properties are set, collects every IDetailLogListener
 * bean from the context into a static immutable map. The static sendDetail then hands each detail
 * log to all of those listeners. Before afterPropertiesSet runs, the map is empty and sendDetail
 * only writes its log line.
 */
package golog.plugin;

import com.google.common.collect.ImmutableMap;

import golog.core.StackSql;
import golog.model.DetailLog;
import golog.model.ModelPO;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(value = false)
public class LogDistributor implements ApplicationContextAware, InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogDistributor.class);

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls setApplicationContext before afterPropertiesSet, so the context is
        // available here. copyOf takes a snapshot, and listener beans added later are not picked
        // up.
        detailLogListeners = ImmutableMap.copyOf(applicationContext.getBeansOfType(IDetailLogListener.class));
    }

    /**
     * Static and volatile so static callers of sendDetail see the map published by the bean
     * instance. The keys are bean names.
     */
    private static volatile Map<String, IDetailLogListener> detailLogListeners = Collections.emptyMap();

    public static void sendDetail(DetailLog log, ModelPO entity, StackSql sql) {
        LOGGER.info("=====xqz========  sendDetail 分发 ");
        // Listeners run one after another on the caller's thread in the map's iteration order. A
        // listener that throws has its exception passed to its own onException, and the loop moves
        // on to the next listener.
        detailLogListeners.forEach((n, l) -> {
            try {
                l.receive(log, entity, sql);
            } catch (Exception e) {
                // If onException itself throws, the exception leaves sendDetail and the remaining
                // listeners are skipped.
                l.onException(e);
            }
        });
    }

}
