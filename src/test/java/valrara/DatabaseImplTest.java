package valrara;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import valrara.exception.*;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;

import static org.junit.jupiter.api.Assertions.*;

public class DatabaseImplTest {
    public static class Po {
        @Id public String id;
        /**
         * The unique code is the key that upsert and update use when no id is given.
         */
        @FieldDesc(index = FieldDesc.Index.UNIQUE) @Rule(strict = true) public String code;
        @Rule(field = "names") public String name;
        /**
         * STARTS_WITH keeps rows whose path the query value starts with. PREFIX_OF keeps rows
         * whose path starts with the query value.
         */
        @Rule(field = "pathOf", type = RuleType.STARTS_WITH, strict = true)
        @Rule(field = "pathPrefix", type = RuleType.PREFIX_OF) public String path;
        /**
         * sort -1 returns results by n descending, which is why c comes before b.
         */
        @FieldDesc(sort = -1)
        @Rule(field = "nLt", type = RuleType.GREATER_THAN, strict = true)
        @Rule(field = "nLte", type = RuleType.GREATER_OR_EQUALS, strict = true)
        @Rule(field = "nGt", type = RuleType.LESS_THAN, strict = true)
        @Rule(field = "nGte", type = RuleType.LESS_OR_EQUALS, strict = true) public Integer n;
        /**
         * ALWAYS writes note on update even when it is null. NEVER keeps born unchanged on update
         * but still sets it on insert.
         */
        @FieldDesc(update = FieldDesc.When.ALWAYS) public String note;
        @FieldDesc(update = FieldDesc.When.NEVER) public String born;
        @Join(value = Owner.class, fieldName = "code") public String owner;
        /**
         * With no field given, the rule uses Q.attrs, and every given entry must match.
         */
        @Rule public Map<String, String> attrs;

        static Po of(String code, String name, String path, Integer n, String owner) {
            Po p = new Po();
            p.code = code; p.name = name; p.path = path; p.n = n; p.owner = owner; p.note = "note"; p.born = "born";
            return p;
        }
    }

    public static class Q {
        public String code, pathOf, pathPrefix;
        public List<String> names;
        public Integer nLt, nLte, nGt, nGte;
        public Map<String, String> attrs;
    }

    public static class Owner {
        @Id public String id;
        @Rule public String code;
        public String title;
    }

    public static class OQ {
        public String code;
    }

    static MongoServer server;
    static MongoClient client;
    static MongoTemplate mongo;
    static DatabaseImpl<Po, Q> db;
    static DatabaseImpl<Owner, OQ> owners;
    /**
     * insert sets the ids on these objects, and the tests use them later.
     */
    Po a, b, c;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port.
        server.bind("127.0.0.1", 0);
        client = new MongoClient(new ServerAddress(server.getLocalAddress()));
        mongo = new MongoTemplate(client, "valrara");
        db = new DatabaseImpl<>(mongo, Po.class, Q.class);
        owners = new DatabaseImpl<>(mongo, Owner.class, OQ.class);
        golog.TracingTestConfig.awaitIndexes();
    }

    @AfterAll
    static void stop() {
        golog.TracingTestConfig.awaitIndexes();
        client.close();
        server.shutdownNow();
    }

    @BeforeEach
    void fill() {
        // The collections are named entity_query and are cleared before each test, since the
        // server is shared by all tests.
        mongo.remove(new org.springframework.data.mongodb.core.query.Query(), "Po_Q");
        mongo.remove(new org.springframework.data.mongodb.core.query.Query(), "Owner_OQ");
        a = Po.of("a", "x", "/a", 1, "o1");
        db.insert(a);
        b = Po.of("b", "y", "/a/b", 2, "o1");
        c = Po.of("c", null, null, 3, "o2");
        db.insert(List.of(b, c));
        for (String code : new String[]{"o1", "o2"}) {
            Owner o = new Owner();
            o.code = code;
            // The titles "O1" and "O2" are what the join tests check.
            o.title = code.toUpperCase();
            owners.insert(o);
        }
    }

    static Q q() {
        return new Q();
    }

    static List<String> codes(List<Po> list) {
        return list.stream().map(p -> p.code).collect(Collectors.toList());
    }

    Po byCode(String code) {
        Q q = q();
        q.code = code;
        List<Po> list = db.query(q);
        return list.isEmpty() ? null : list.get(0);
    }

    @Test
    void insertAndQueryByIds() {
        assertEquals(3, db.queryCount(q()));
        assertEquals(List.of("a", "b"), codes(db.queryByIds(List.of(a.id, b.id))));
        assertTrue(db.queryByIds(List.of()).isEmpty());
    }

    @Test
    void upsertByIdByUniqueOrNeither() throws Exception {
        Po p = Po.of("a2", "x2", null, null, null);
        p.id = a.id;
        // With an id, upsert matches by id.
        db.upsert(p);
        assertEquals("x2", db.queryByIds(List.of(a.id)).get(0).name);
        p = Po.of("b", "y2", null, 5, null);
        p.note = null;
        // Without an id, upsert matches on the unique code. Null fields are kept except note
        // (ALWAYS), and "d" has no match so it is inserted.
        db.upsert(List.of(p, Po.of("d", "z", null, 4, null)));
        Po b2 = byCode("b"), d = byCode("d");
        assertEquals(List.of("y2", 5, "/a/b"), List.of(b2.name, b2.n, b2.path));
        assertNull(b2.note);
        assertEquals(List.of("z", "born"), List.of(d.name, d.born));
        // Owner has no unique field, so there is no key to upsert on.
        assertThrows(NoUniqueKeyException.class, () -> owners.upsert(new Owner()));
    }

    @Test
    void updateByIdAndQuery() {
        db.update(a.id, new Update().set("name", "x1"));
        assertEquals("x1", byCode("a").name);
        Po p = Po.of(null, "x2", "/z", null, null);
        p.note = null;
        p.born = "new";
        // Null fields are skipped and born (NEVER) is not changed, but note (ALWAYS) is cleared.
        db.update(a.id, p);
        Po a2 = byCode("a");
        assertEquals(List.of("x2", "/z", 1, "born"), List.of(a2.name, a2.path, a2.n, a2.born));
        assertNull(a2.note);
        Q q = q();
        q.nGte = 2;
        // nGte = 2 selects b and c.
        db.update(q, new Update().set("name", "many"));
        assertEquals(List.of("many", "many"), List.of(byCode("b").name, byCode("c").name));
        // Only the named fields are written, so path is cleared and n keeps 2.
        db.update(q, Po.of(null, "m2", null, 9, null), "name", "path");
        Po b2 = byCode("b");
        assertEquals(List.of("m2", 2), List.of(b2.name, b2.n));
        assertNull(b2.path);
    }

    @Test
    void updateByKeyFields() throws Exception {
        // Matches on code "a" and writes only name.
        db.update(Po.of("a", "x1", null, null, null), "name");
        db.update(List.of(Po.of("b", "y1", null, 7, null)));
        assertEquals("x1", byCode("a").name);
        Po b2 = byCode("b");
        assertEquals(List.of("y1", 7, "note", "born"), List.of(b2.name, b2.n, b2.note, b2.born));
        assertThrows(NoUniqueKeyException.class, () -> owners.update(new Owner()));
    }

    @Test
    void delete() {
        db.delete(a.id);
        Q q = q();
        q.code = "b";
        db.delete(q);
        assertEquals(List.of("c"), codes(db.query(q())));
    }

    @Test
    void collisionRules() {
        Q q = q();
        q.code = "a";
        assertEquals(List.of("a"), codes(db.query(q)));
        q = q();
        q.names = List.of("y");
        // Non-strict rules also match rows where the field is null, so c matches here but not in
        // the strict code query.
        assertEquals(List.of("c", "b"), codes(db.query(q)));
        db.update(a.id, new Update().set("attrs", Map.of("k", "1", "j", "2")));
        db.update(b.id, new Update().set("attrs", Map.of("k", "1", "j", "3")));
        q = q();
        q.attrs = Map.of("k", "1", "j", "2");
        assertEquals(List.of("c", "a"), codes(db.query(q)));
    }

    @Test
    void startsWithAndPrefixOfRules() {
        Q q = q();
        q.pathOf = "/a/b/c";
        assertEquals(List.of("b", "a"), codes(db.query(q)));
        q = q();
        q.pathPrefix = "/a/";
        assertEquals(List.of("c", "b"), codes(db.query(q)));
    }

    @Test
    void rangeRules() {
        Q q = q();
        q.nLt = 2;
        assertEquals(List.of("a"), codes(db.query(q)));
        q = q();
        q.nLte = 2;
        assertEquals(List.of("b", "a"), codes(db.query(q)));
        q = q();
        q.nGt = 2;
        assertEquals(List.of("c"), codes(db.query(q)));
        q.nGte = 2;
        q.nGt = null;
        assertEquals(List.of("c", "b"), codes(db.query(q)));
    }

    @Test
    void queryByCriteriaAndPages() {
        Criteria lt3 = Criteria.where("n").lt(3);
        assertEquals(List.of("b", "a"), codes(db.query(lt3)));
        assertEquals(2, db.queryCount(lt3));
        // Pages start at 1. Page 2 of size 1 over b, a is a, and both a page and a size of 0
        // throw.
        assertEquals(List.of("a"), codes(db.queryPage(lt3, 2, 1)));
        assertEquals(List.of("b"), codes(db.queryPage(q(), 2, 1)));
        assertThrows(IllegalArgumentException.class, () -> db.queryPage(q(), 0, 1));
        assertThrows(IllegalArgumentException.class, () -> db.queryPage(lt3, 1, 0));
    }

    @Test
    void aggregationBothForms() {
        List<Document> groups = db.aggregation(q(), Aggregation.group("owner").count().as("c"), Aggregation.sort(org.springframework.data.domain.Sort.Direction.ASC, "_id"));
        assertEquals(List.of("o1", 2, "o2", 1), groups.stream().flatMap(d -> List.of(d.get("_id"), d.get("c")).stream()).collect(Collectors.toList()));
        Q q = q();
        q.code = "b";
        // "doc" names the field of each result that holds the entity.
        List<Po> pos = db.aggregation(q, "doc", new DatabaseImpl.CustomAggregationOperation(new Document("$project", new Document("doc", "$$ROOT"))));
        assertEquals(List.of("b"), codes(pos));
    }

    @Test
    void joins() {
        db.joinChecks(owners);
        // Owner has no join field, and a table in another database cannot be joined.
        assertThrows(NoJoinFieldException.class, () -> owners.joinChecks(db));
        assertThrows(IllegalArgumentException.class, () -> db.joinChecks(new DatabaseImpl<>(new MongoTemplate(client, "other"), Owner.class, OQ.class)));
        OQ oq = new OQ();
        oq.code = "o1";
        // Po.owner is matched to Owner.code, and only owners with code o1 are kept.
        List<Pair<Po, Owner>> pairs = db.join(q(), owners, oq);
        assertEquals(List.of("b", "a"), pairs.stream().map(p -> p.getFirst().code).collect(Collectors.toList()));
        assertEquals("O1", pairs.get(0).getSecond().title);
        assertEquals(2, db.joinCount(q(), owners, oq));
        Q q = q();
        q.code = "c";
        // An empty OQ puts no filter on the owners.
        assertEquals(1, db.joinCount(q, owners, new OQ()));
        List<Pair<Po, Owner>> page = db.joinPage(q(), owners, oq, 2, 1);
        assertEquals(List.of("a", "O1"), List.of(page.get(0).getFirst().code, page.get(0).getSecond().title));
    }

    public static class NoCtor { public NoCtor(int i) { } }
    public static class BareId { public String id; @Rule public String code; }
    public static class LongId { @Id public Long id; }
    public static class NoRule { public String code; }
    public static class BadRuleField { @Rule(field = "nope") public String code; }
    public static class BadRuleType { @Rule(field = "code") public Date at; }
    public static class CrossType { @Rule(field = "nLt") public String code; }
    public static class IdJoin { @Id @Join(Owner.class) public String id; @Rule public String code; }
    public static class NoIndexJoin { @Join(value = Owner.class, fieldName = "title") public String t; }
    public static class MissingJoin { @Join(value = Owner.class, fieldName = "nope") public String t; }
    public static class IdTypeJoin { @Join(Owner.class) public String o; }
    public static class TwoJoins { @Join(value = Owner.class, fieldName = "code") public String o1, o2; }

    @Test
    void constructorChecks() {
        assertThrows(NoneConstructableException.class, () -> new DatabaseImpl<>(mongo, NoCtor.class, Q.class));
        // The id must be a String with @Id.
        assertThrows(MissleadingIdFieldException.class, () -> new DatabaseImpl<>(mongo, BareId.class, Q.class));
        assertThrows(MissleadingIdFieldException.class, () -> new DatabaseImpl<>(mongo, LongId.class, Q.class));
        // A class with no @Rule field is refused.
        assertThrows(IllegalStateException.class, () -> new DatabaseImpl<>(mongo, NoRule.class, Q.class));
        assertThrows(FieldMissMatchException.class, () -> new DatabaseImpl<>(mongo, BadRuleField.class, Q.class));
        // The rule field's type must match the field of Q it names.
        assertThrows(TypeIncompatibleException.class, () -> new DatabaseImpl<>(mongo, BadRuleType.class, Q.class));
        assertThrows(TypeIncompatibleException.class, () -> new DatabaseImpl<>(mongo, CrossType.class, Q.class));
        assertThrows(MeanlessJoinException.class, () -> new DatabaseImpl<>(mongo, IdJoin.class, Q.class));
        // The joined field must be indexed: Owner.code has a @Rule, title does not.
        assertThrows(NoIndexException.class, () -> new DatabaseImpl<>(mongo, NoIndexJoin.class, Q.class));
        assertThrows(FieldMissMatchException.class, () -> new DatabaseImpl<>(mongo, MissingJoin.class, Q.class));
        assertThrows(TypeIncompatibleException.class, () -> new DatabaseImpl<>(mongo, IdTypeJoin.class, Q.class));
        // Only one field may join a given class.
        assertThrows(DuplicatedJoinFieldException.class, () -> new DatabaseImpl<>(mongo, TwoJoins.class, Q.class));
    }
}
