/*
 * Storage contract for log records. It covers generic PO queries, model entity lookup and upsert,
 * appending action, operation, detail, stack, invoke and model logs, and paged queries. The paged
 * queries return a Pair of the page list and a Long total. Helper keeps the single active backend
 * in a static field, and LogQueryFacade reads it from there.
 */
package golog.plugin;

import golog.core.Insensitive;
import golog.core.Model;
import golog.model.ActionLog;
import golog.model.BasePO;
import golog.model.DetailLog;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.OperationLog;
import golog.model.QueryDTO;
import golog.model.StackLog;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.mongodb.core.query.Criteria;

public interface IBackend {

    <T extends BasePO> List<T> queryList(QueryDTO queryDTO, Class<T> poClass);

    <T extends BasePO> List<T> queryList(QueryDTO queryDTO, Criteria criteria, Class<T> poClass);

    /**
     * A model entity can be fetched either by name and id, or from an entity map keyed by
     * Insensitive together with its Model.
     */
    ModelPO getModelEntity(String modelName, String modelId);

    ModelPO getModelEntity(Map<Insensitive, Object> entity, Model model);

    List<ModelPO> listModelEntity(List<String> modelIds);

    void upsertModelEntity(ModelPO modelPO);

    List<ModelPO> queryModelByPage(Criteria mongoCriteria, int page, int rows);

    void appendAction(ActionLog actionLog);

    /**
     * The right side of each returned Pair is read by LogQueryFacade as the total count.
     */
    Pair<List<ActionLog>, Long> queryActionsByPage(QueryDTO queryDTO);

    @Deprecated
    ActionLog queryActionByUuid(String uuid);

    void appendOperations(List<OperationLog> operations);

    Pair<List<OperationLog>, Long> queryOperationsByPage(QueryDTO queryDTO);

    void appendDetailLogs(List<DetailLog> inserts);

    void appendStackLog(List<StackLog> stackLogList);

    void appendInvokeLogs(List<InvokeLog> invokes);

    void appendSecondaryInvokeLogs(List<InvokeLog> invokes);

    Pair<List<DetailLog>, Long> queryLogsPage(QueryDTO queryDTO);

    void appendModelLog(ModelLog modelLog);

    class Helper {

        /**
         * The field is public, so any code can assign the backend. volatile makes a new assignment
         * visible to threads calling current(). It is null until assigned, so callers must check
         * for it, as LogQueryFacade does.
         */
        public static volatile IBackend backend;

        public static IBackend current() {
            return backend;
        }

    }

}
