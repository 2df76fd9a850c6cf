/*
 * Before delegating, puts the task's session object, decoded by Insensitive.decodeEntity, into the
 * current node's context.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.Insensitive;
import golog.core.StackNode;

/**
 * 会话对象的属性放入节点上下文
 */
public class SessionContextHandler extends AbstractTaskHandler {

	@Override
	public void handle(StackNode currentNode, GologTask task) {
		currentNode.contextPut(Insensitive.decodeEntity(task.getSessionObject()));
		this.getNextHandler().handle(currentNode, task);
	}

}
