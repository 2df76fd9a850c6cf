/*
 * Runs a task through a fixed, singly linked chain of handlers built once when the class loads,
 * with one instance per class in HANDLERS. process sets the task's locale for Spring and I18n,
 * then passes the root StackNode to the chain head. Each handler decides when, and with which
 * node, it calls getNextHandler.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.I18n;
import golog.core.StackNode;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 异步或同步思维日志产生流程
 */
public abstract class AbstractTaskHandler {
	
	private AbstractTaskHandler nextHandler;

	/**
	 * 执行顺序逻辑
	 */
	private static final Class<?>[] HANDLERS = new Class<?>[] {
			//第一阶段：摘要日志持久化处理
			PersistHandler.class,
			//第二阶段：批量加载处理
			SqlHandler.class,
			IteratorHandler.class,
			ExceptionHandler.class,
			HelperDataFinalHandler.class,//只记录结构和类型，深度摘要日志
			//第三阶段：决议条件注入处理
			RollbackHandler.class,
			HardcodeContextHandler.class,
			SessionContextHandler.class,
			ParameterContextHandler.class,
			//第四阶段：满足条件的摘要日志输出
			ModelContextHandler.class,
			OperationLogHandler.class,//操作日志
			HelperDataSuccessHandler.class,
			//第五阶段：http响应处理
			RestControllerHandler.class,
			TailDoNothing.class};

	static {
		// If any listed class cannot be instantiated with its no-argument constructor, class
		// initialisation fails and no task can be processed.
		try {
			HANDLER_CHAIN = (AbstractTaskHandler) HANDLERS[0].newInstance();
			AbstractTaskHandler current = AbstractTaskHandler.HANDLER_CHAIN;
			for (int i = 1; i < HANDLERS.length; i++) {
				AbstractTaskHandler next = (AbstractTaskHandler) HANDLERS[i].newInstance();
				// The final instance in the list keeps a null nextHandler.
				current.nextHandler = next;
				current = next;
			}
		} catch (Exception e) {
			//这一步如果出错，就不要继续玩下去了
			throw new RuntimeException(e);
		}
	}

	/**
	 * 责任链
	 */
	private static final AbstractTaskHandler HANDLER_CHAIN;
	
	public static void process(GologTask task) {
		// Without a task locale, the thread's current LocaleContextHolder setting is left as it
		// is.
		if (task.getLocale() != null) {
			LocaleContextHolder.setLocale(task.getLocale());
			I18n.callback(task.getLocale());
		}
		HANDLER_CHAIN.handle(task.getRootStack(), task);
	}

	public abstract void handle(StackNode currentNode, GologTask task);

	public AbstractTaskHandler getNextHandler() {
		return nextHandler;
	}

}
