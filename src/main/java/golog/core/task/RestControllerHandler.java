/*
 * Before delegating, turns a call on a class that Spring finds annotated with @Controller into an
 * ActionLog on the node. The log records the class names, serialized arguments and return value,
 * any error's type and message, the method name and the elapsed time.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;
import golog.model.ActionLog;
import golog.util.TypeHintUtil;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Controller;

/**
 * 控制器(@RestController/@Controller)的调用生成请求日志
 */
public class RestControllerHandler extends AbstractTaskHandler {

	@Override
	public void handle(StackNode currentNode, GologTask task) {
		if (currentNode.getMethod() != null
				&& AnnotationUtils.findAnnotation(currentNode.getMethod().getDeclaringClass(), Controller.class) != null) {
			Class<?> controller = currentNode.getMethod().getDeclaringClass();
			ActionLog log = new ActionLog();
			log.setUuid(task.getUuid());
			log.setController(controller.getSimpleName());
			log.setControllerClass(controller.getName());
			// A null argument array stays null rather than becoming an empty list.
			log.setControllerRequest(currentNode.getParameters() == null ? null
					: Stream.of(currentNode.getParameters()).map(TypeHintUtil::serialize).collect(Collectors.toList()));
			log.setControllerResponse(TypeHintUtil.serialize(currentNode.getReturnValue()));
			if (currentNode.getError() != null) {
				log.setExceptionType(currentNode.getError().getClass().getName());
				log.setExceptionMessage(currentNode.getError().getMessage());
			}
			log.setOperation(currentNode.getMethod().getName());
			// Elapsed time is exit minus enter. For example, an enter of 1500 and an exit of 1620
			// give 120.
			log.setMills(currentNode.getTimeExit() - currentNode.getTimeEnter());
			currentNode.setActionLog(log);
		}
		this.getNextHandler().handle(currentNode, task);
	}

}
