/*
 * Sends each child of the node, in the node's iteration order, through the remaining chain; the
 * node itself is not passed on.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;

/**
 * 逐个处理当前节点的子节点
 */
public class IteratorHandler extends AbstractTaskHandler {

	@Override
	public void handle(StackNode currentNode, GologTask task) {
		for (StackNode nextNode : currentNode) {
			this.getNextHandler().handle(nextNode, task);
		}
	}

}
