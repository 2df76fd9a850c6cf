/*
 * Pins down how replay turns parsed SQL expressions into values, Mongo criteria, SET maps or
 * rewritten SQL, depending on the ClauseType passed to eval. Each test wraps its text in an UPDATE
 * statement for JSqlParser and converts the Expression with ReplayExpression.convert. It then
 * evaluates the result against an Environment that carries the model, positional parameters, an
 * old entity and an insert object. Criteria results are compared through their Document text, and
 * the WHERE tests also read the model index collector that evaluation fills.
 */
package golog.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import golog.core.Insensitive;
import golog.core.Model;
import golog.util.LinearIndexer;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.update.Update;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;

/** The rules SqlHandler's replay rests on: what each expression kind gives in each clause. */
class ReplayRulesTest {

    /**
     * Model Acc, under which id conditions become modelId values such as Acc:7 in the tests below.
     */
    static final Model MODEL = Model.of("Acc", Map.of("id", "refid"), Collections.emptyList(), Collections.emptyMap());

    /**
     * Builds a fresh Environment on each call, so index collectors do not carry over between
     * tests. The old row holds balance 10 and name Dorothy, and the insert object holds balance 5;
     * the arithmetic cases below rely on these values.
     */
    static Environment env(Object... parameters) {
        Environment env = new Environment();
        env.setModel(MODEL);
        env.setParameters(parameters);
        Map<Insensitive, Object> old = new HashMap<>();
        old.put(Insensitive.ofField("balance"), 10);
        old.put(Insensitive.ofField("name"), "Dorothy");
        env.setOldEntity(old);
        env.setInsertObject(Insensitive.encodeEntity(Map.of("balance", 5)));
        return env;
    }

    /** The WHERE of <code>update t set x = 1 where ...</code>, so <code>?</code> are numbered as in a statement. */
    static Expression where(String condition) throws Exception {
        return ((Update) CCJSqlParserUtil.parse("update t set x = 1 where " + condition)).getWhere();
    }

    /**
     * Wraps the text as the right side of SET x = ..., so eval sees one value expression, with ?
     * numbered from the first.
     */
    static Object eval(String expression, Environment env, ClauseType clause) throws Exception {
        Expression exp = ((Update) CCJSqlParserUtil.parse("update t set x = " + expression)).getExpressions().get(0);
        return ReplayExpression.convert(exp).eval(exp, env, clause);
    }

    /** A query as Document.toString() shows it, where 1 and 1L look alike. */
    static String query(String json) {
        return Document.parse(json).toString();
    }

    static Object evalWhere(String condition, Environment env, ClauseType clause) throws Exception {
        Expression exp = where(condition);
        Object ret = ReplayExpression.convert(exp).eval(exp, env, clause);
        // Criteria become their Document text so they compare with query(), and other results such
        // as maps or null pass through.
        return ret instanceof Criteria ? ((Criteria) ret).getCriteriaObject().toString() : ret;
    }

    @Test
    void valuesAndSetExpressions() throws Exception {
        Environment env = env(7, "x");
        assertEquals(7, eval("?", env, ClauseType.INSERT_VALUES));
        assertEquals("s", eval("'s'", env, ClauseType.INSERT_VALUES));
        // Integer literals come back as Long and decimals as BigDecimal, while a ? keeps the
        // parameter's own type, here Integer 7.
        assertEquals(12L, eval("12", env, ClauseType.INSERT_VALUES));
        assertEquals(new BigDecimal("1.5"), eval("1.5", env, ClauseType.INSERT_VALUES));
        assertEquals(-3L, eval("-3", env, ClauseType.INSERT_VALUES));
        assertTrue(((String) eval("now()", env, ClauseType.INSERT_VALUES)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(((String) eval("CURRENT_TIMESTAMP", env, ClauseType.INSERT_VALUES)).matches("\\d{4}-.*"));

        // values(balance) reads the insert object (5) and bare balance reads the old entity (10),
        // so 5 + 10 gives 15.
        assertEquals(15, eval("values(balance) + balance", env, ClauseType.INSERT_UPDATE));
        // Old balance 10 minus (7 + 1) gives 2, a Long because the literal 1 is a Long.
        assertEquals(2L, eval("balance - (? + 1)", env, ClauseType.UPDATE_SET));
        assertEquals(new BigDecimal("11.5"), eval("balance + 1.5", env, ClauseType.UPDATE_SET));
        assertEquals("x", eval("ifnull(note, ?)", env("x"), ClauseType.UPDATE_SET));
        // Trace: substr('Dorothy', 2, 3) gives 'oro', and substr with -2 takes the last two
        // characters 'hy'; the two are joined by '-'.
        assertEquals("oro-hy", eval("concat(substr(name, 2, 3), '-', substr(name, -2))", env, ClauseType.UPDATE_SET));
        // A function replay does not support throws rather than returning a value.
        assertThrows(RuntimeException.class, () -> eval("upper(name)", env, ClauseType.UPDATE_SET));
    }

    @Test
    void whereBecomesQueryOnSnapshots() throws Exception {
        Environment env = env(7);
        // An id condition becomes a modelId formed from the model name and the parameter, Acc:7.
        assertEquals(query("{\"modelId\": \"Acc:7\"}"), evalWhere("id = ?", env, ClauseType.UPDATE_WHERE));
        assertEquals(query("{\"modelId\": {\"$in\": [\"Acc:1\", \"Acc:2\"]}}"), evalWhere("id in (1, 2)", env, ClauseType.UPDATE_WHERE));
        // Conditions on the id do not feed the model index.
        assertTrue(env.getModelIndexCollector().isEmpty());

        // Other columns are queried under entity.: <> becomes $ne, IS NULL becomes $exists false,
        // NOT IN becomes $nin, and the top-level ANDs flatten into one $and list.
        assertEquals(query("{\"$and\": [{\"$or\": [{\"entity.a\": {\"$ne\": 1}}, {\"entity.b\": 2}]}, {\"entity.b\": {\"$lt\": 2}}, {\"entity.c\": {\"$lte\": 3}},"
                        + " {\"entity.d\": {\"$gt\": 4}}, {\"entity.e\": {\"$gte\": 5}}, {\"entity.f\": {\"$exists\": false}},"
                        + " {\"entity.g\": {\"$exists\": true}}, {\"entity.h\": {\"$nin\": [1]}}, {\"entity.code\": \"CODE-2024-000123\"}]}"),
                evalWhere("(a <> 1 or b = 2) and b < 2 and c <= 3 and d > 4 and e >= 5 and f is null and g is not null and h not in (1)"
                        + " and code = 'CODE-2024-000123'", env, ClauseType.UPDATE_WHERE));
        // only the certain = and IN go to the index; its long values give modelIndex hashes
        assertEquals(Set.of(Insensitive.ofField("code")), env.getModelIndexCollector().keySet());
        // optimizeQuery puts the modelIndex hash of the collected code value ahead of the given
        // criteria.
        Criteria query = LinearIndexer.optimizeQuery(env, "modelIndex", Criteria.where("modelName").is("Acc"));
        assertEquals(query("{\"$and\": [{\"modelIndex\": " + LinearIndexer.hash("code", "CODE-2024-000123") + "}, {\"modelName\": \"Acc\"}]}"),
                query.getCriteriaObject().toString());
    }

    @Test
    void whereBecomesSetAndLookup() throws Exception {
        Environment env = env(7, "O'Brien", Timestamp.valueOf("2000-01-02 03:04:05"));
        // Only the plain equalities enter the map: the range on born and the IN on x are left out.
        assertEquals(Map.of("id", 7, "name", "O'Brien"), evalWhere("id = ? and name = ? and born > ? and x in (1)", env, ClauseType.UPDATE_WHERE_AS_SET));
        // An OR has no SET form, so the result is null.
        assertNull(evalWhere("id = 1 or id = 2", env, ClauseType.UPDATE_WHERE_AS_SET));

        // compose writes the WHERE back as SQL with each ? replaced by a literal. The quote in
        // O'Brien is doubled, the Timestamp is written as a quoted date string, and the ifnull
        // call stays as text.
        Expression exp = where("id = ? and (name in (?, 'x') or born = ?) and ifnull(a, 0) = 1");
        assertEquals("id = 7 AND (name IN ('O''Brien', 'x') OR born = '2000-01-02 03:04:05') AND ifnull(a, 0) = 1",
                ReplayExpression.convert(exp).compose(exp, env, ClauseType.UPDATE_WHERE));
    }

    @Test
    void whereItCannotQueryFails() {
        // Arithmetic on a column, a column compared with an expression, and LIKE have no query
        // form here, so each must throw.
        for (String condition : List.of("balance + 1 = 2", "balance = balance + 1", "name like 'a%'")) {
            assertThrows(RuntimeException.class, () -> evalWhere(condition, env(), ClauseType.UPDATE_WHERE), condition);
        }
    }
}
