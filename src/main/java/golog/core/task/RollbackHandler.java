/*
 * After the rest of the chain runs, empties the operation logs of a node marked as rolled back and
 * leaves its other logs in place.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;

/**
 * 以异常结束或处于异常节点之下的节点已回滚: 不输出成功类日志(操作日志), 调用日志和请求日志照常
 */
public class RollbackHandler extends AbstractTaskHandler {

	@Override
	public void handle(StackNode currentNode, GologTask task) {
		this.getNextHandler().handle(currentNode, task);
		if (currentNode.isRolledBack()) {
			currentNode.getOperationLogs().clear();
		}
	}

}
