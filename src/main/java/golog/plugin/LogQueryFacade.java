/*
 * Adapts paged log queries to a page type chosen by the caller. The constructor takes a factory
 * for an empty page plus setters for the total count and the list. The instance methods fill one
 * fresh page from the static queries. Those static queries fetch the backend from IBackend.Helper,
 * convert the query with toQueryDTO(false), and map each raw DetailLog or OperationLog to a
 * LogResponseDTO.
 */
package golog.plugin;

import golog.model.DetailLog;
import golog.model.OperationLog;
import golog.plugin.model.LogQueryDTO;
import golog.plugin.model.LogResponseDTO;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * PageContainer is a type parameter standing for the caller's page class, not a concrete class.
 */
public class LogQueryFacade<PageContainer> {

    private final Supplier<PageContainer> pageIniter;
    private final BiConsumer<PageContainer, Long> countSetter;
    private final BiConsumer<PageContainer, List<LogResponseDTO>> listSetter;

    public LogQueryFacade(Supplier<PageContainer> pageIniter,
                          BiConsumer<PageContainer, Long> countSetter,
                          BiConsumer<PageContainer, List<LogResponseDTO>> listSetter) {
        this.pageIniter = pageIniter;
        this.countSetter = countSetter;
        this.listSetter = listSetter;
    }

    /**
     * Each call gets a new container from pageIniter. The count is set before the list. Exceptions
     * from queryDetail propagate before any container is created.
     */
    public PageContainer queryDetailByPage(LogQueryDTO query) {
        final Pair<List<LogResponseDTO>, Long> pair = queryDetail(query);
        final PageContainer ret = pageIniter.get();
        countSetter.accept(ret, pair.getRight());
        listSetter.accept(ret, pair.getLeft());
        return ret;
    }

    /**
     * Same flow as queryDetailByPage, but it reads operation logs through queryOperation.
     */
    public PageContainer queryOperationByPage(LogQueryDTO query) {
        final Pair<List<LogResponseDTO>, Long> pair = queryOperation(query);
        final PageContainer ret = pageIniter.get();
        countSetter.accept(ret, pair.getRight());
        listSetter.accept(ret, pair.getLeft());
        return ret;
    }

    /**
     * A null query throws NullPointerException with the given message. On success the list is a
     * new list in the backend's order, and the total is passed through unchanged.
     */
    public static Pair<List<LogResponseDTO>, Long> queryDetail(LogQueryDTO query) {
        Objects.requireNonNull(query, "入参LogQueryDTO不能为空");
        final IBackend backend = IBackend.Helper.current();
        if (backend != null) {
            final Pair<List<DetailLog>, Long> rawPage = backend.queryLogsPage(query.toQueryDTO(false));
            return Pair.of(rawPage.getLeft().stream().map(LogResponseDTO::of).collect(Collectors.toList()),
                    rawPage.getRight());
        }
        // Reached only when no backend has been assigned to IBackend.Helper.
        throw new RuntimeException("IBackend后端插件未配置");
    }

    public static Pair<List<LogResponseDTO>, Long> queryOperation(LogQueryDTO query) {
        Objects.requireNonNull(query, "入参LogQueryDTO不能为空");
        final IBackend backend = IBackend.Helper.current();
        // The same null-backend rule applies here, and the query is converted with the same false
        // argument as in queryDetail.
        if (backend != null) {
            final Pair<List<OperationLog>, Long> rawPage = backend.queryOperationsByPage(query.toQueryDTO(false));
            return Pair.of(rawPage.getLeft().stream().map(LogResponseDTO::of).collect(Collectors.toList()),
                    rawPage.getRight());
        }
        throw new RuntimeException("IBackend后端插件未配置");
    }

}
