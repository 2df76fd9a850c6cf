/*
 * Runs real SQL through a JdbcTemplate whose data source is a TracingDataSource wrapped around an
 * in-memory H2 database, then polls the log backend until the model logs, detail logs and entity
 * snapshots built from those statements appear. Db issues the statements as Spring-managed calls
 * so each one is traced, and Outer nests a failing call ahead of a successful one. The @BeforeEach
 * step registers the Account and cache-ops models and a session supplier, while the static ACCOUNT
 * model decides which columns act as keys, context, labelled fields or relations. Results are read
 * back through backend(), the Listener's shared static list and LogQueryFacade.
 */
package golog.it;

import static golog.TracingTestConfig.await;
import static golog.TracingTestConfig.backend;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import golog.TracingTestConfig;
import golog.config.RuntimeConfig;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.ModelField;
import golog.core.StackSql;
import golog.core.TypedFunction;
import golog.model.DetailLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.QueryDTO;
import golog.plugin.IDetailLogListener;
import golog.plugin.LogDistributor;
import golog.plugin.LogQueryFacade;
import golog.plugin.MysqlFrontend;
import golog.plugin.TracingDataSource;
import golog.plugin.model.LogQueryDTO;
import golog.plugin.model.LogResponseDTO;
import golog.util.CacheToSql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.Pair;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** Traced data access: every public call is one traced call running real SQL through TracingDataSource. */
@Service
class Db {
    /**
     * Injected from AppDb.jdbcTemplate, so every statement goes through TracingDataSource and not
     * through the raw H2 source.
     */
    @Autowired JdbcTemplate jdbc;

    /**
     * Returns the generated id of each inserted row in the order GeneratedKeyHolder lists them, so
     * a multi-row VALUES list yields several ids and a single-row insert yields a one-element
     * list.
     */
    public List<Long> insert(String sql, Object... args) {
        GeneratedKeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(c -> {
            // RETURN_GENERATED_KEYS is what makes the driver report the auto_increment ids;
            // without it the key list stays empty and the tests' get(0) calls would fail.
            PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            // JDBC parameter indexes are 1-based, hence i + 1.
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return ps;
        }, keys);
        // Only the first value of each key map is kept, converted through Number so that any
        // numeric key type ends up as a long.
        return keys.getKeyList().stream().map(m -> ((Number) m.values().iterator().next()).longValue()).collect(Collectors.toList());
    }

    public void update(String sql, Object... args) {
        jdbc.update(sql, args);
    }

    /**
     * Sends the SQL through a plain Statement with no bound parameters, not a PreparedStatement;
     * the insert with the explicit id 960 checks that this path also yields a snapshot.
     */
    public void execute(String sql) {
        jdbc.execute((ConnectionCallback<Boolean>) c -> {
            try (Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                return s.execute(sql);
            }
        });
    }

    /**
     * The update runs and then the method throws, so this traced call ends in an exception; the
     * tests expect no snapshot from SQL issued by such a call.
     */
    public void updateThenFail(String sql) {
        jdbc.update(sql);
        throw new IllegalStateException("rolled back");
    }
}

@Service
class Outer {
    @Autowired Db db;

    /**
     * Catching the expected exception lets the second, successful call still run inside the same
     * outer call, so the test can check that only the SQL of the failed inner call is dropped.
     */
    public void work(String failing, String ok) {
        try {
            db.updateThenFail(failing);
        } catch (IllegalStateException expected) {
        }
        db.update(ok);
    }
}

/**
 * The context joins the shared tracing config, the application database beans and the two traced
 * services.
 */
@SpringJUnitConfig({TracingTestConfig.class, SqlReplayTest.AppDb.class, Db.class, Outer.class})
class SqlReplayTest {
    @Configuration
    static class AppDb {
        /**
         * Each distinct name is its own in-memory database, and DB_CLOSE_DELAY=-1 keeps it alive
         * between connections, so calling h2("app") twice reaches the same tables. MODE=MySQL lets
         * on duplicate key update, values() and ifnull parse.
         */
        static DataSource h2(String name) {
            JdbcDataSource ds = new JdbcDataSource();
            ds.setURL("jdbc:h2:mem:" + name + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
            return ds;
        }

        @Bean
        JdbcTemplate jdbcTemplate() {
            DataSource raw = h2("app");
            // The schema is created on the raw source, so the DDL is not traced. The unique code
            // column is what sends the second upsert in the tests down the duplicate-key path.
            new JdbcTemplate(raw).execute("create table account(id bigint auto_increment primary key, code varchar(32) unique,"
                    + " name varchar(64), balance int, status int, owner_id bigint, tenant varchar(16), born timestamp, updated varchar(32));"
                    + " create table cache_ops(cacheKey varchar(64) primary key, cacheValue varchar(255), cacheExpires timestamp)");
            // Only the returned template is wrapped; the test class autowires this same bean as
            // jdbc.
            return new JdbcTemplate(TracingDataSource.wrap(raw));
        }

        @Bean
        MysqlFrontend mysqlFrontend() {
            MysqlFrontend frontend = new MysqlFrontend();
            // The listener test expects the recorded database name to be app, the second of these
            // two sources.
            frontend.setDataSources(Arrays.asList(h2("other"), h2("app")));
            return frontend;
        }

        @Bean
        LogDistributor logDistributor() {
            return new LogDistributor();
        }

        @Bean
        Listener listener() {
            return new Listener();
        }
    }

    // Appends every detail-log callback to a static list that is never cleared, so tests find
    // their own entries by model id.
    static class Listener implements IDetailLogListener {
        /**
         * Copy-on-write because the test thread streams the list while callbacks append to it.
         */
        static final List<Object[]> RECEIVED = new CopyOnWriteArrayList<>();

        @Override
        public void receive(DetailLog log, ModelPO entity, StackSql sql) {
            RECEIVED.add(new Object[]{log, entity, sql});
        }
    }

    // The first map gives columns roles: id as refid, code as unique, tenant and operator as
    // context. The field list supplies labels, and status values 1 and 2 are shown through a
    // TypedFunction map. owner_id points to User, so owner 7 becomes relation id User:7.
    static final Model ACCOUNT = Model.of("Account",
            Map.of("id", "refid", "code", "unique", "tenant", "context", "operator", "context"),
            Arrays.asList(new ModelField("name", "名称", null), new ModelField("balance", "余额", null),
                    new ModelField("status", "状态", TypedFunction.of(Map.of(1, "启用", 2, "停用"))), new ModelField("born", "生日", null)),
            Map.of("owner_id", "User"));

    @Autowired Db db;
    @Autowired Outer outer;
    @Autowired JdbcTemplate jdbc;

    @BeforeEach
    void config() {
        // The RuntimeConfig is not kept anywhere; the tests rely on its setters taking effect
        // beyond this method. The session supplier provides operator, which ACCOUNT treats as
        // context.
        RuntimeConfig config = new RuntimeConfig();
        config.setModels(Arrays.asList(ACCOUNT, CacheToSql.CACHE_OPS_MODEL));
        config.setSessionSupplier(() -> Map.of("operator", "alice"));
    }

    /** The model logs of one entity, newest first, once at least n are written. */
    static List<ModelLog> logs(String modelId, int n) throws InterruptedException {
        QueryDTO q = new QueryDTO();
        q.setModelId(modelId);
        return await(() -> {
            List<ModelLog> l = backend().queryList(q, ModelLog.class);
            return l.size() >= n ? l : Collections.emptyList();
        });
    }

    // Calls getEntity on the lookup result, so it is only used once the snapshot is known to
    // exist.
    static Map<String, Object> entity(String modelId) {
        return backend().getModelEntity("Account", modelId).getEntity();
    }

    @Test
    void insertsAndUpsertsMakeSnapshots() throws Exception {
        long id = db.insert("insert into account(code, name, balance) values (?, ?, ?)", "i-1", "Ann", 10).get(0);
        // Two rows from literal values with no parameters. The assertions expect -3 back as a
        // Long, while the parameter-bound 10 above comes back as an Integer.
        List<Long> ids = db.insert("insert into account(code, name, balance) values ('i-2', 'Bob', 2), ('i-3', 'Cy', -3)");
        // The first call with i-4 inserts Dorothy with balance 5. The second hits the unique code,
        // so name becomes concat(substr('Edward', 1, 3), '-', ifnull(null tenant, 'x')) = Edw-x
        // and balance becomes 5 + 7 - 1 = 11. The snapshot must evaluate these expressions, and
        // the database read below checks that it agrees.
        String upsert = "insert into account(code, name, balance) values (?, ?, ?) on duplicate key update"
                + " name = concat(substr(values(name), 1, 3), '-', ifnull(tenant, 'x')), balance = balance + values(balance) - 1, updated = now()";
        long up = db.insert(upsert, "i-4", "Dorothy", 5).get(0);
        db.insert(upsert, "i-4", "Edward", 7);

        assertEquals("Ann", logs("Account:" + id, 1).get(0).getCurr().get("name"));
        assertEquals(10, entity("Account:" + id).get("balance"));
        assertEquals("Bob", logs("Account:" + ids.get(0), 1).get(0).getCurr().get("name"));
        assertEquals(-3L, entity("Account:" + ids.get(1)).get("balance"));
        // Index 0 is the upsert's log, whose previous state is the first insert.
        ModelLog last = logs("Account:" + up, 2).get(0);
        assertEquals("Dorothy", last.getPrev().get("name"));
        assertEquals("Edw-x", last.getCurr().get("name"));
        Map<String, Object> upserted = entity("Account:" + up);
        assertEquals(11, ((Number) upserted.get("balance")).intValue());
        assertEquals(11, jdbc.queryForObject("select balance from account where id = ?", Integer.class, up));
        assertNotNull(upserted.get("updated"));

        // An explicit id sent through the plain-Statement path still yields a snapshot under
        // Account:960.
        db.execute("insert into account(id, code, name) values (960, 'i-5', 'Plain')");
        assertEquals("Plain", logs("Account:960", 1).get(0).getCurr().get("name"));
    }

    @Test
    void updatesFindSnapshotsOrReadTheRow() throws Exception {
        long id = db.insert("insert into account(code, name, balance, status) values (?, ?, ?, 1)", "CODE-2024-000123", "Ann", 10).get(0);
        // The row is found by its unique code, with status 1 inside the IN list; the balance goes
        // from 10 to 10 - 3 = 7.
        db.update("update account set balance = balance - ? where code = ? and status in (1, 2)", 3, "CODE-2024-000123");
        ModelLog found = logs("Account:" + id, 2).get(0);
        assertEquals(10, found.getPrev().get("balance"));
        assertEquals(7, found.getCurr().get("balance"));

        // Inserted through the test's own template rather than Db, so these rows have no earlier
        // snapshot. The update on 900 then has to read the row, which is why its previous state
        // holds name Raw.
        jdbc.update("insert into account(id, code, name, balance) values (900, 'r-1', 'Raw', 1), (901, 'r-2', 'Gone', 1)");
        db.update("update account set balance = ? where id = ?", 2, 900);
        ModelLog read = logs("Account:900", 1).get(0);
        assertEquals("Raw", read.getPrev().get("name"));
        assertEquals(2, entity("Account:900").get("balance"));

        // Two statements in one string. The second deletes row 901, so the previous state can only
        // hold what the WHERE clause pins (id and code), and the entity keeps those plus balance 5
        // as a Long.
        db.update("update account set balance = 5 where id = 901 and code = 'r-2'; delete from account where id = 901");
        ModelLog guessed = logs("Account:901", 1).get(0);
        assertEquals(Map.of("id", 901L, "code", "r-2"), guessed.getPrev());
        assertEquals(Map.of("id", 901L, "code", "r-2", "balance", 5L), entity("Account:901"));
    }

    @Test
    void updatesRewriteEveryMatchedSnapshot() throws Exception {
        db.insert("insert into account(code, name) values "
                + IntStream.range(0, 150).mapToObj(i -> "('bulk-" + i + "', 'bulk-todo')").collect(Collectors.joining(", ")));
        // This update matches on name, not on a key, so every matching snapshot must be rewritten.
        // The next update matches on the new name, so its 150 results only appear if all 150 rows
        // were rewritten.
        db.update("update account set name = 'bulk-done' where name = 'bulk-todo'");
        db.update("update account set balance = 1 where name = 'bulk-done'");
        Criteria done = Criteria.where("entity.name").is("bulk-done").and("entity.balance").is(1);
        // A page size of 200 exceeds the 150 rows, so one page holds them all.
        assertEquals(150, await(() -> {
            List<ModelPO> l = backend().queryModelByPage(done, 1, 200);
            return l.size() >= 150 ? l : Collections.emptyList();
        }).size());
    }

    @Test
    void splitsStatementsAndSkipsCallsThatThrew() throws Exception {
        // Row 950 comes from the call that throws and must have no snapshot. The second string is
        // split into an insert with balance 1 and an increment, giving 2.
        outer.work("insert into account(id, code, name) values (950, 'f-1', 'Lost')",
                "insert into account(id, code, name, balance) values (951, 's-1', 'Kept', 1); update account set balance = balance + 1 where id = 951");
        // Waits for both logs of 951, the insert and the update, before the balance check.
        logs("Account:951", 2);
        assertEquals(2L, entity("Account:951").get("balance"));
        assertNull(backend().getModelEntity("Account", "Account:950"));
    }

    @Test
    void notesDescribeChangesWithRelationsAndContext() throws Exception {
        long id = db.insert("insert into account(code, name, status, born, owner_id, tenant) values (?, ?, ?, ?, ?, ?)",
                "n-1", "Ann", 1, Timestamp.valueOf("2000-01-02 03:04:05"), 7L, "t1").get(0);
        // The null parameter clears name, and balance was null before, so its note is a set rather
        // than a change. Status moves from the label of 1 to the label of 2.
        db.update("update account set status = 2, name = ?, balance = 3 where id = ?", null, id);
        QueryDTO q = new QueryDTO();
        q.setModelId("Account:" + id);
        List<DetailLog> details = await(() -> {
            List<DetailLog> l = backend().queryList(q, DetailLog.class);
            return l.size() >= 2 ? l : Collections.emptyList();
        });
        // Index 1 is the older insert. Notes are compared as sets because their order is not
        // fixed, and the timestamp appears as it was given.
        assertEquals(Set.of("名称设置为Ann", "状态设置为启用", "生日设置为2000-01-02 03:04:05"), Set.copyOf(details.get(1).getNotes()));
        assertEquals(Set.of("状态由启用修改为停用", "名称由Ann清空", "余额设置为3"), Set.copyOf(details.get(0).getNotes()));
        // The relations list the entity itself first, then the User reached through owner_id 7.
        assertEquals(List.of("Account", "User"), details.get(0).getRelationNames());
        assertEquals(List.of("Account:" + id, "User:7"), details.get(0).getRelationIds());
        // tenant comes from the row's column, operator from the session supplier.
        assertEquals("t1", details.get(0).getContext().get("tenant"));
        assertEquals("alice", details.get(0).getContext().get("operator"));
    }

    @Test
    void detailLogsReachListeners() throws Exception {
        long id = db.insert("insert into account(code, name) values (?, ?)", "l-1", "Lu").get(0);
        // The filtered list stays empty until the listener has received this entity's callback.
        List<Object[]> got = await(() -> Listener.RECEIVED.stream()
                .filter(r -> ((DetailLog) r[0]).getModelId().equals("Account:" + id)).collect(Collectors.toList()));
        assertEquals(List.of("名称设置为Lu"), ((DetailLog) got.get(0)[0]).getNotes());
        assertEquals("Lu", ((ModelPO) got.get(0)[1]).getEntity().get("name"));
        StackSql sql = (StackSql) got.get(0)[2];
        // The StackSql carries the bound parameters in order, the generated keys and the database
        // name.
        assertEquals(List.of("l-1", "Lu"), Arrays.asList(sql.getParameters()));
        assertEquals(List.of(id), Arrays.asList(sql.getGeneratedKeys()));
        assertEquals("app", sql.getDatabaseName());
        // The first stack entry is the Db method that issued the SQL.
        assertEquals("golog.it.Db.insert", ((DetailLog) got.get(0)[0]).getStackTrace().get(0));
    }

    @Test
    void logsAndSnapshotsReadBack() throws Exception {
        long id = db.insert("insert into account(code, name) values (?, ?)", "READBACK-000000001", "Rae").get(0);
        String modelId = "Account:" + id;
        LogQueryDTO q = new LogQueryDTO();
        q.setModelName("Account");
        q.setModelId(modelId);
        List<LogResponseDTO> details = await(() -> LogQueryFacade.queryDetail(q).getLeft());
        assertEquals(List.of("名称设置为Rae"), details.get(0).getNotes());
        // The facade is built from a page factory, a count setter and a list setter; one insert
        // means a count of 1.
        Map<String, Object> page = new LogQueryFacade<Map<String, Object>>(HashMap::new, (m, c) -> m.put("count", c), (m, l) -> m.put("list", l))
                .queryDetailByPage(q);
        assertEquals(1L, page.get("count"));
        assertEquals("Rae", backend().getModelEntity("Account", modelId).getEntity().get("name"));
        // A lookup by the encoded unique code resolves to the same model id as the id-based
        // lookup.
        assertEquals(modelId, backend().getModelEntity(Insensitive.encodeEntity(Map.of("code", "READBACK-000000001")), ACCOUNT).getModelId());
        // Account:0 has no snapshot, so the real entity is expected first in the result.
        assertEquals(modelId, backend().listModelEntity(List.of(modelId, "Account:0")).get(0).getModelId());
        assertEquals(modelId, backend().queryModelByPage(Criteria.where("entity.name").is("Rae"), 1, 10).get(0).getModelId());
    }

    @Test
    void cacheOpsStatementGivesSnapshot() throws Exception {
        // CacheToSql.of returns SQL plus its arguments for cache_ops. The CACHE_OPS_MODEL
        // registered in config makes the snapshot's model id CacheOps:<key>.
        Pair<String, Object[]> op = CacheToSql.of("session:42", "token-1", 4102444800000L);
        db.update(op.getLeft(), op.getRight());
        ModelLog log = logs("CacheOps:session:42", 1).get(0);
        assertEquals("cache_ops", log.getTableName());
        // The expiry is stored in the snapshot as a Date, not as the raw argument.
        assertTrue(log.getCurr().get("cacheExpires") instanceof Date);
        assertEquals("token-1", backend().getModelEntity("CacheOps", "CacheOps:session:42").getEntity().get("cacheValue"));
    }
}
