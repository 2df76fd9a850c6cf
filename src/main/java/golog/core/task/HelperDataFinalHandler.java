/*
 * Turns a node's helper hints that name an API into InvokeLog entries, after the rest of the chain
 * has handled the node. Each log copies the task uuid, API type, name and timing, and the service
 * class when the node has a method. It also holds the serialized response and requests plus a
 * de-duplicated list of index words. A log is marked secondary when any of those values has a
 * SecondaryLog-annotated class.
 */
package golog.core.task;

import com.alibaba.fastjson.JSON;

import golog.annotation.SecondaryLog;
import golog.core.GologTask;
import golog.core.StackNode;
import golog.model.HelperData;
import golog.model.InvokeLog;
import golog.util.ReadableIndexer;
import golog.util.TypeHintUtil;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当前节点向上递归
 */
public class HelperDataFinalHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelperDataFinalHandler.class);

    @Override
    public void handle(StackNode currentNode, GologTask task) {
        // The next handlers run before the logs below are appended, so handlers later in the chain
        // do not see these InvokeLogs on the node.
        this.getNextHandler().handle(currentNode, task);

        //记录二级日志
        if (currentNode.getHelperHints() != null && !currentNode.getHelperHints().isEmpty()) {
            for (HelperData hd : currentNode.getHelperHints()) {
                if (StringUtils.isNotBlank(hd.getApiName())) {
                    InvokeLog log = new InvokeLog();
                    log.setUuid(task.getUuid());
                    log.setType(hd.getApiType());
                    log.setApi(hd.getApiName());
                    log.setMills(hd.getMills());
                    if (currentNode.getMethod() != null) {
                        log.setService(currentNode.getMethod().getDeclaringClass().getSimpleName());
                        log.setServiceClass(currentNode.getMethod().getDeclaringClass().getName());
                    }
                    log.setResponse(TypeHintUtil.serialize(hd.getResponse()));
                    // Missing requests become an empty list, so the index stream below can read
                    // them without a null check.
                    log.setRequests(hd.getRequests() == null ? Collections.emptyList() : Stream.of(hd.getRequests()).map(TypeHintUtil::serialize).collect(Collectors.toList()));
                    //返回值和入参的索引词, 去重
                    log.setIndex(Stream.concat(Stream.of(log.getResponse()), log.getRequests().stream())
                            .flatMap(o -> ReadableIndexer.shortens(o).stream())
                            .distinct()
                            .collect(Collectors.toList()));

                    //入参或者返回值为二次日志时, 为次要日志
                    if (isSecondary(hd.getResponse()) ||
                            (hd.getRequests() != null && Stream.of(hd.getRequests()).anyMatch(HelperDataFinalHandler::isSecondary))) {
                        log.setSecondary(true);
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("task [%s] handle hint %s to log %s", task.getThreadName(),
                                JSON.toJSONString(hd), JSON.toJSONString(log)));
                    }
                    currentNode.getInvokeLogs().add(log);
                }
            }
        }
    }

    /**
     * Caches, per class, whether it carries SecondaryLog, so each class is checked for the
     * annotation once.
     */
    private static final Map<Class<?>, Boolean> SECONDARY_LOG_TYPES = new ConcurrentHashMap<>(4096);

    private static final boolean isSecondary(Object v) {
        // A null response or request never marks a log secondary.
        if (v == null) {
            return false;
        }
        return SECONDARY_LOG_TYPES.computeIfAbsent(v.getClass(), c -> c.getAnnotation(SecondaryLog.class) != null);
    }

}
