/*
 * Runs the rest of the handler chain first, then, for each operation log on this node that is in
 * details mode and has a model id, fills its operations and notes from every detail log with the
 * same model id, searching each node reached by iterating currentNode.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;
import golog.model.DetailLog;
import golog.model.OperationLog;

import java.util.ArrayList;
import java.util.Objects;

/**
 * 明细模式的操作日志带上其下同一模型的明细日志的操作和说明
 */
public class OperationLogHandler extends AbstractTaskHandler {

	@Override
	public void handle(StackNode currentNode, GologTask task) {
		// Delegating before the merge means the merge sees the detail logs as the later handlers
		// leave them.
		this.getNextHandler().handle(currentNode, task);
		for (OperationLog log : currentNode.getOperationLogs()) {
			if (!log.isDetails() || log.getModelId() == null) {
				continue;
			}
			// Fresh lists replace any earlier value, so running the merge twice does not duplicate
			// entries.
			log.setOperations(new ArrayList<>());
			log.setNotes(new ArrayList<>());
			for (StackNode node : currentNode) {
				for (DetailLog detail : node.getDetailLogs()) {
					if (Objects.equals(detail.getModelId(), log.getModelId())) {
						log.getOperations().addAll(detail.getOperations());
						log.getNotes().addAll(detail.getNotes());
					}
				}
			}
		}
	}

}
