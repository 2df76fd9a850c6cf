/*
 * Receives each distributed detail log together with its model entity and SQL context.
 * LogDistributor routes exceptions from receive to onException, which ignores them by default.
 */
package golog.plugin;

import golog.core.StackSql;
import golog.model.DetailLog;
import golog.model.ModelPO;

public interface IDetailLogListener {

    void receive(DetailLog logValue, ModelPO logEntity, StackSql stackSql) throws Exception;

    default void onException(Exception e) {
    }

}
