/*
 * Integration tests that write every log type through a ClickHouseBackend built by
 * ClickHouseBackendFacotry and read it back, against a ClickHouseStub HTTP server started
 * in-process on a free port. All tests share one server and backend, so each test writes under its
 * own uuid or model ids and queries only those. Writes pass through queues and land
 * asynchronously, so reads are polled with await before asserting. Other tests cover paged
 * filters, model snapshots, SQL traced through TracingDataSource over H2 and replayed on the
 * snapshots, and failures against a server without tables.
 */
package clickHouse;

import chstub.ClickHouseStub;

import com.sun.net.httpserver.HttpServer;

import golog.config.RuntimeConfig;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.ModelField;
import golog.core.StackTraceSession;
import golog.model.AbstractLogPO;
import golog.model.ActionLog;
import golog.model.DetailLog;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.OperationLog;
import golog.model.QueryDTO;
import golog.model.StackLog;
import golog.plugin.IBackend;
import golog.plugin.TracingDataSource;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.Pair;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.yandex.clickhouse.BalancedClickhouseDataSource;
import ru.yandex.clickhouse.settings.ClickHouseProperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ClickHouseBackend through the persist queues against the ClickHouse stand-in (stubs/chstub) started in-process.
 */
class ClickHouseBackendTest {

    static HttpServer server;
    static String url;
    static ClickHouseBackend backend;
    /**
     * Global backend found before the tests, restored in stop because some tests assign
     * IBackend.Helper.backend.
     */
    static IBackend previous;

    @BeforeAll
    static void start() throws Exception {
        // The schema resource is passed to the stub so the golog tables exist; port 0 lets the
        // system pick a port, which is read back into url.
        String schema = new String(ClickHouseBackendTest.class.getResourceAsStream("/clickhouse-schema.sql").readAllBytes(), StandardCharsets.UTF_8);
        server = ClickHouseStub.start(0, schema);
        url = "jdbc:clickhouse://127.0.0.1:" + server.getAddress().getPort() + "/golog";
        previous = IBackend.Helper.current();
        backend = ClickHouseBackendFacotry.get(url, props(), "golog");
    }

    @AfterAll
    static void stop() {
        IBackend.Helper.backend = previous;
        server.stop(0);
    }

    static ClickHouseProperties props() {
        ClickHouseProperties props = new ClickHouseProperties();
        // The ClickHouse driver is told not to compress its exchanges with the server.
        props.setCompress(false);
        return props;
    }

    /** queued writes land within one drain round (~2 s): poll, bounded */
    static <T> T await(Supplier<T> query, Predicate<T> done) throws InterruptedException {
        // At most 100 polls 100 ms apart, about 10 s; the last result is returned even when still
        // not done, so the caller's assertion reports what was actually stored.
        for (int i = 0; i < 100 && !done.test(query.get()); i++) {
            Thread.sleep(100);
        }
        return query.get();
    }

    /**
     * Fills the fields every log type shares, with context shop=s9 indexed as shop:s9, plus model
     * id, relations and a note on operation and detail logs; the detail note holds a quote,
     * backslash, tab, comma, newline and brackets to exercise escaping on the way in and out.
     */
    static <T extends AbstractLogPO> T log(T log, String uuid, String modelId, long mills) {
        log.setUuid(uuid);
        log.setMills(mills);
        log.setContext(Map.of("shop", "s9"));
        log.indexContext();
        if (log instanceof OperationLog) {
            ((OperationLog) log).setModelId(modelId);
            ((OperationLog) log).setRelationIds(List.of(modelId, "Shop:9"));
            ((OperationLog) log).setNote("paid " + modelId);
        } else if (log instanceof DetailLog) {
            ((DetailLog) log).setModelId(modelId);
            ((DetailLog) log).setRelationNames(List.of("Order"));
            ((DetailLog) log).setNotes(List.of("it's a \\ note\twith tab,\nline and [']"));
        }
        return log;
    }

    static QueryDTO query(String uuid) {
        QueryDTO query = new QueryDTO();
        query.setUuid(uuid);
        return query;
    }

    @Test
    void everyAppendReachesItsTableThroughTheQueues() throws Exception {
        String uuid = "append";
        backend.appendOperations(List.of(log(new OperationLog(), uuid, "Order:1", 1)));
        backend.appendDetailLogs(List.of(log(new DetailLog(), uuid, "Order:1", 2)));
        ActionLog action = log(new ActionLog(), uuid, null, 3);
        action.setControllerRequest(List.of("1", "a'b"));
        backend.appendAction(action);
        StackLog stack = new StackLog();
        stack.setUuid(uuid);
        stack.setSequence(1L);
        stack.setMills(4L);
        stack.setClassName("a.B");
        backend.appendStackLog(List.of(stack));
        ModelLog modelLog = new ModelLog();
        modelLog.setUuid(uuid);
        modelLog.setSequence(2L);
        modelLog.setMills(5L);
        modelLog.setPrev(Map.of());
        // The integer 2 is expected back as the string "2".
        modelLog.setCurr(Map.of("name", "x\ty", "qty", 2));
        backend.appendModelLog(modelLog);
        // The same invoke is sent once as primary (api pay) and once as secondary (api ping); the
        // secondary one goes to a separate table.
        for (boolean secondary : new boolean[]{false, true}) {
            InvokeLog invoke = new InvokeLog();
            invoke.setUuid(uuid);
            invoke.setMills(6L);
            invoke.setApi(secondary ? "ping" : "pay");
            invoke.setRequests(List.of(Map.of("amount", 1)));
            if (secondary) {
                backend.appendSecondaryInvokeLogs(List.of(invoke));
            } else {
                backend.appendInvokeLogs(List.of(invoke));
            }
        }

        QueryDTO query = query(uuid);
        for (Class<? extends golog.model.BasePO> type : List.of(OperationLog.class, DetailLog.class, ActionLog.class, StackLog.class, ModelLog.class, InvokeLog.class)) {
            // Each type must show exactly one row for this uuid once it appears; for InvokeLog
            // that also shows the secondary invoke stayed out of the primary table.
            assertEquals(1, await(() -> backend.queryList(query, type), l -> !l.isEmpty()).size(), type.getSimpleName());
        }
        DetailLog detail = backend.queryList(query, DetailLog.class).get(0);
        assertEquals(List.of("it's a \\ note\twith tab,\nline and [']"), detail.getNotes());
        assertEquals(Map.of("shop", "s9"), detail.getContext());
        assertEquals(List.of("shop:s9"), detail.getContextIndex());
        // The quote inside a controller request survives the round trip.
        assertEquals(List.of("1", "a'b"), backend.queryList(query, ActionLog.class).get(0).getControllerRequest());
        assertEquals(Map.of("name", "x\ty", "qty", "2"), backend.queryList(query, ModelLog.class).get(0).getCurr());
        assertEquals("pay", backend.queryList(query, InvokeLog.class).get(0).getApi());
        // The secondary table is not reached through queryList, so a plain driver connection reads
        // it; the supplier rethrows checked SQL errors unchecked so it fits await.
        try (Connection conn = new BalancedClickhouseDataSource(url, props()).getConnection()) {
            Supplier<String> api = () -> {
                try (ResultSet rs = conn.createStatement().executeQuery("select api from golog.SecondaryInvokeLog_QueryDTO_all where uuid = 'append'")) {
                    return rs.next() ? rs.getString(1) : null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
            assertEquals("ping", await(api, Objects::nonNull));
        }
    }

    @Test
    void pagedQueriesCountAndFilter() throws Exception {
        String uuid = "page";
        // Three operations, two details and two actions are written under uuid page.
        backend.appendOperations(List.of(log(new OperationLog(), uuid, "Order:1", 1), log(new OperationLog(), uuid, "Order:2", 1), log(new OperationLog(), uuid, "Order:3", 1)));
        backend.appendDetailLogs(List.of(log(new DetailLog(), uuid, "Order:1", 1), log(new DetailLog(), uuid, "Order:2", 1)));
        for (String operation : List.of("place", "cancel")) {
            ActionLog action = log(new ActionLog(), uuid, null, 1);
            action.setOperation(operation);
            action.setControllerRequest(List.of());
            action.setControllerClass("shop.OrderController");
            backend.appendAction(action);
        }

        QueryDTO query = query(uuid);
        // Page size 2 over 3 rows: page 1 holds 2, page 2 holds 1, and the total stays 3 on both.
        query.setPageSize(2);
        Pair<List<OperationLog>, Long> page = await(() -> backend.queryOperationsByPage(query), p -> p.getRight() == 3);
        assertEquals(2, page.getLeft().size());
        assertEquals(3L, page.getRight());
        assertTrue(page.getLeft().get(0).getNote().startsWith("paid Order:"));
        query.setPageNo(2);
        assertEquals(Pair.of(1, 3L), size(backend.queryOperationsByPage(query)));
        query.setPageNo(1);
        query.setModelIds(List.of("Order:1", "Order:3"));
        // Filters combine: model ids Order:1 and Order:3 within the window of 60 s either side of
        // now give 2 rows, although no row is indexed as shop:x.
        query.setContextIndex(List.of("shop:s9", "shop:x"));
        query.setCreateTimeFrom(new Date(System.currentTimeMillis() - 60_000));
        query.setCreateTimeTo(new Date(System.currentTimeMillis() + 60_000));
        assertEquals(Pair.of(2, 2L), size(backend.queryOperationsByPage(query)));
        query.setModelIds(null);
        // With model ids cleared, only the row for Order:2 lists Order:2 among its relation ids.
        query.setRelationIds(List.of("Order:2"));
        assertEquals(Pair.of(1, 1L), size(backend.queryOperationsByPage(query)));
        // An end time an hour ago excludes every row, and the count drops to 0 as well.
        query.setCreateTimeTo(new Date(System.currentTimeMillis() - 3_600_000));
        assertEquals(Pair.of(0, 0L), size(backend.queryOperationsByPage(query)));

        QueryDTO logs = query(uuid);
        // queryLogsPage pages the detail logs, then is narrowed by one model id.
        assertEquals(Pair.of(2, 2L), size(await(() -> backend.queryLogsPage(logs), p -> p.getRight() == 2)));
        logs.setModelId("Order:2");
        assertEquals("Order:2", backend.queryLogsPage(logs).getLeft().get(0).getModelId());

        QueryDTO actions = query(uuid);
        actions.setPageSize(1);
        // Page size 1 over two actions gives one row and a total of 2; the operation filter then
        // picks the cancel action.
        assertEquals(Pair.of(1, 2L), size(await(() -> backend.queryActionsByPage(actions), p -> p.getRight() == 2)));
        actions.setOperation("cancel");
        assertEquals("cancel", backend.queryActionsByPage(actions).getLeft().get(0).getOperation());
        ActionLog byUuid = backend.queryActionByUuid(uuid);
        assertEquals("shop.OrderController", byUuid.getControllerClass());
        assertEquals(Map.of("shop", "s9"), byUuid.getContext());
        // The empty controller request written above is expected back as null.
        assertNull(byUuid.getControllerRequest());
    }

    static Pair<Integer, Long> size(Pair<? extends List<?>, Long> page) {
        return Pair.of(page.getLeft().size(), page.getRight());
    }

    @Test
    void modelEntitiesUpsertGetAndList() {
        // Two Shop snapshots keyed Shop:1 and Shop:2, each entity holding an integer id and a
        // distinct code.
        for (int id = 1; id <= 2; id++) {
            ModelPO po = new ModelPO();
            po.setModelName("Shop");
            po.setModelId("Shop:" + id);
            po.setEntity(Map.of("id", id, "code", "code-" + id + "-0123456789abcdef"));
            backend.upsertModelEntity(po.indexed());
        }
        assertEquals("code-1-0123456789abcdef", backend.getModelEntity("Shop", "Shop:1").getEntity().get("code"));
        assertNull(backend.getModelEntity("Shop", "Shop:3"));
        // With id hinted as refid unique, the entity value 2 finds Shop:2.
        Model byRefid = Model.of("Shop", Map.of("id", "refid unique"), List.of(), Map.of());
        assertEquals("Shop:2", backend.getModelEntity(Insensitive.encodeEntity(Map.of("id", 2)), byRefid).getModelId());
        // With code hinted unique, lookup by code finds Shop:1; an unknown code gives null rather
        // than an error.
        Model byCode = Model.of("Shop", Map.of("id", "refid", "code", "unique"), List.of(), Map.of());
        assertEquals("Shop:1", backend.getModelEntity(Insensitive.encodeEntity(Map.of("code", "code-1-0123456789abcdef")), byCode).getModelId());
        assertNull(backend.getModelEntity(Insensitive.encodeEntity(Map.of("code", "code-9-0123456789abcdef")), byCode));
        // Missing ids are left out; results are sorted because their order is not asserted.
        assertEquals(List.of("Shop:1", "Shop:2"), backend.listModelEntity(List.of("Shop:1", "Shop:2", "Shop:3")).stream()
                .map(ModelPO::getModelId).sorted().collect(Collectors.toList()));
    }

    /** one traced call running one SQL statement; its task is handled on golog's background thread */
    static void traced(DataSource ds, String sql, Object... params) throws Exception {
        // Opens a traced method around the statement so TracingDataSource reports its SQL into a
        // session; afterMethod in finally closes it even when the statement throws.
        StackTraceSession.beforeMethod(ClickHouseBackendTest.class.getDeclaredMethod("traced", DataSource.class, String.class, Object[].class), new Object[0]);
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } finally {
            StackTraceSession.afterMethod(null, null);
        }
    }

    @Test
    void tracedUpdateIsReplayedOnTheSnapshotInClickHouse() throws Exception {
        // Member model: id is refid and unique, and name is explained as 名称, which the update note
        // below is expected to use.
        new RuntimeConfig().setModels(List.of(Model.of("Member", Map.of("id", "refid unique"), List.of(new ModelField("name", "名称", null)), Map.of())));
        // The traced sessions write through the global backend, so it is pointed at the ClickHouse
        // one.
        IBackend.Helper.backend = backend;
        JdbcDataSource h2 = new JdbcDataSource();
        // H2 in-memory database in MySQL mode; DB_CLOSE_DELAY=-1 keeps it alive after the
        // connection that created the table closes.
        h2.setURL("jdbc:h2:mem:clickhouseBackend;MODE=MySQL;DB_CLOSE_DELAY=-1");
        try (Connection conn = h2.getConnection()) {
            conn.createStatement().execute("CREATE TABLE member (id BIGINT PRIMARY KEY, name VARCHAR(64), email VARCHAR(64))");
        }
        DataSource ds = TracingDataSource.wrap(h2);
        traced(ds, "INSERT INTO member (id, name, email) VALUES (?, ?, ?)", 7, "Ann", "ann.member@example.com");
        traced(ds, "INSERT INTO member (id, name, email) VALUES (?, ?, ?)", 8, "Cy", "cy.member@example.com");
        // Waits for the second insert's snapshot so the update is replayed on stored snapshots.
        await(() -> backend.getModelEntity("Member", "Member:8"), Objects::nonNull);
        // The WHERE clause matches on id and email, both of which belong to Member:7.
        traced(ds, "UPDATE member SET name = ? WHERE id = ? AND email = ?", "Bob", 7, "ann.member@example.com");

        ModelPO ann = await(() -> backend.getModelEntity("Member", "Member:7"), p -> p != null && "Bob".equals(p.getEntity().get("name")));
        // The snapshot holds every column, email included, with values as strings.
        assertEquals(Map.of("id", "7", "name", "Bob", "email", "ann.member@example.com"), ann.getEntity());
        assertEquals("Cy", backend.getModelEntity("Member", "Member:8").getEntity().get("name"));
        QueryDTO query = new QueryDTO();
        query.setModelId("Member:7");
        // Two model logs for Member:7: the insert, whose prev is empty, and the update, whose curr
        // holds only the changed name.
        List<ModelLog> logs = await(() -> backend.queryList(query, ModelLog.class), l -> l.size() == 2);
        ModelLog update = logs.stream().filter(l -> !l.getPrev().isEmpty()).findFirst().get();
        assertEquals("Ann", update.getPrev().get("name"));
        assertEquals(Map.of("name", "Bob"), update.getCurr());
        List<DetailLog> details = await(() -> backend.queryLogsPage(query).getLeft(), l -> l.size() == 2);
        assertTrue(details.stream().anyMatch(d -> d.getNotes().toString().contains("Bob")), details.toString());
        // a second update of the same row is replayed once, from its newest version
        traced(ds, "UPDATE member SET name = ? WHERE id = ? AND email = ?", "Eve", 7, "ann.member@example.com");
        // Exactly one note mentions Eve, and it names Bob as the old value, so the second update
        // started from the snapshot left by the first.
        List<String> toEve = await(() -> backend.queryLogsPage(query).getLeft(), l -> l.size() >= 3).stream()
                .map(d -> d.getNotes().toString()).filter(n -> n.contains("Eve")).collect(Collectors.toList());
        assertEquals(List.of("[名称由Bob修改为Eve]"), toEve);

        traced(ds, "INSERT INTO member (id, name, email) VALUES (?, ?, ?)", 9, "Dee", "dee.member@example.com");
        traced(ds, "INSERT INTO member (id, name, email) VALUES (?, ?, ?)", 10, "Dee", "dee2.member@example.com");
        await(() -> backend.getModelEntity("Member", "Member:10"), Objects::nonNull);
        // The WHERE clause matches on name, not on the key, and hits both Member:9 and Member:10;
        // each snapshot must get the new email.
        traced(ds, "UPDATE member SET email = ? WHERE name = ?", "dees@example.com", "Dee");
        for (String id : List.of("Member:9", "Member:10")) {
            assertEquals("dees@example.com", await(() -> backend.getModelEntity("Member", id).getEntity().get("email"), "dees@example.com"::equals), id);
        }
    }

    @Test
    void failedWritesAndReadsAreNotTakenForSuccess() throws Exception {
        // Started without a schema, so this server has no tables.
        HttpServer noTables = ClickHouseStub.start(0);
        try {
            String noTablesUrl = "jdbc:clickhouse://127.0.0.1:" + noTables.getAddress().getPort() + "/golog";
            ClickHouseBackend failing = ClickHouseBackendFacotry.get(noTablesUrl, props(), "golog");
            IBackend.Helper.backend = backend;
            // A failed queue write reports false.
            assertFalse(failing.appendActionLogsQueue(List.of(log(new ActionLog(), "failing", null, 1))));
            // A failed read throws instead of returning an empty list; the repository's count
            // below does the same.
            assertThrows(RuntimeException.class, () -> failing.queryList(query("failing"), DetailLog.class));
            ClickHousePersistRepository repository = new ClickHousePersistRepository(
                    new BalancedClickhouseDataSource(noTablesUrl, props()).getConnection());
            assertThrows(RuntimeException.class, () -> repository.count("select count() from golog.DetailLog_QueryDTO_all", List.of()));
        } finally {
            noTables.stop(0);
        }
    }

}
