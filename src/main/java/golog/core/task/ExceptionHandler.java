/*
 * Guards the rest of the chain for one node. A null node stops processing, and any exception from
 * later handlers is logged as a warning instead of escaping, so IteratorHandler's loop goes on
 * with the next child.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionHandler.class);

    @Override
    public void handle(StackNode currentNode, GologTask task) {
        if (currentNode == null) {
            return;
        }
        try {
            this.getNextHandler().handle(currentNode, task);
        } catch (Exception e) {
            //不可以影响正常业务逻辑, 但是日志还是要打印的.
            LOGGER.warn("解析时异常", e);
        }
    }

}
