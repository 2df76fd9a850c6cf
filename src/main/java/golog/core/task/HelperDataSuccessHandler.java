/*
 * Applies a node's helper hints before the rest of the chain runs. Each hint's context is merged
 * into the node context, and each hint with an operation note becomes an OperationLog added to the
 * node.
 */
package golog.core.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;

import golog.core.GologTask;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.StackNode;
import golog.model.HelperData;
import golog.model.OperationLog;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 输出用户操作对象级HelpHint
 */
public class HelperDataSuccessHandler extends AbstractTaskHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(HelperDataSuccessHandler.class);

	@Override
	public void handle(StackNode currentNode, GologTask task) {
		if (currentNode.getHelperHints() != null && !currentNode.getHelperHints().isEmpty()) {
			for (HelperData hd : currentNode.getHelperHints()) {
				if (hd.getContext() != null) {
					currentNode.contextPut(hd.getContext());
				}
				if (StringUtils.isNotBlank(hd.getOperatioNote())) {
					OperationLog log = new OperationLog();
					log.setUuid(task.getUuid());
					if (currentNode.getMethod() != null) {
						log.setService(currentNode.getMethod().getDeclaringClass().getSimpleName());
						log.setServiceClass(currentNode.getMethod().getDeclaringClass().getName());
					}
					log.setNote(hd.getOperatioNote());
					log.setDetails(hd.isOperationDetail());
					//model信息记录
					Model model = StringUtils.isNotBlank(hd.getOperationModel()) ?
							task.getConfig().lookupModel(Insensitive.ofModel(
									hd.getOperationModel())) : null;
					if (model != null) {
						log.setModelName(model.getName());
						log.setModelId(String.format("%s:%s", model.getName(), hd.getOperationRefid()));
						//关联对象只记录当前模型
						log.setRelationNames(ImmutableList.of(log.getModelName()));
						log.setRelationIds(ImmutableList.of(log.getModelId()));
						log.setDistinct(false);
					} else {
						//没有模型 = 简单日志
						log.setDistinct(true);
					}
					// The duration is the node's whole time span, so enter 1000 and exit 1250 give
					// 250.
					log.setMills(currentNode.getTimeExit() - currentNode.getTimeEnter());
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("task [%s] handle hint %s to log %s", task.getThreadName(),
								JSON.toJSONString(hd), JSON.toJSONString(log)));
					}
					currentNode.getOperationLogs().add(log);
				}
			}
		}

		// The merged hint contexts are already present when the following handlers run.
		this.getNextHandler().handle(currentNode, task);
	}
}
