/*
 * Unit tests for core rules: Insensitive name folding and entity conversion, the hints read by
 * Model.of, I18n detail texts with and without a plugin, and StackSql splitting of multi-statement
 * SQL together with its parameters and generated keys.
 */
package golog.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import golog.config.RuntimeConfig;
import golog.plugin.I18nLogPlugin;
import golog.util.CacheToSql;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreRulesTest {

    @AfterEach
    void noPlugin() {
        // Cleared after every test so a plugin built in one test does not change another's texts.
        I18n.PLUGIN = null;
    }

    @Test
    void insensitiveFoldsCaseUnderscoresAndQuotes() {
        RuntimeConfig config = new RuntimeConfig();
        config.setModels(ImmutableList.of(CacheToSql.CACHE_OPS_MODEL));
        // The model named CacheOps is found from its snake_case spelling.
        assertEquals("CacheOps", config.lookupModel(Insensitive.ofModel("cache_ops")).getName());
        // Backticks are stripped and case and underscores ignored: `userId` equals user_id, and
        // USERID hashes alike.
        assertEquals(Insensitive.ofField("user_id"), Insensitive.ofField("`userId`"));
        assertEquals(Insensitive.ofField("user_id").hashCode(), Insensitive.ofField("USERID").hashCode());
        // A shorter name is not a match: userid folds differently from user.
        assertNotEquals(Insensitive.ofField("user_id"), Insensitive.ofField("user"));
        assertEquals("userId", Insensitive.ofField("`userId`").sensitive());

        Map<String, Object> entity = ImmutableMap.of("user_id", 7, "Name", "x");
        Map<Insensitive, Object> encoded = Insensitive.encodeEntity(entity);
        assertEquals(7, encoded.get(Insensitive.ofField("userId")));
        // Decoding gives back each key as originally written, so the round trip yields the same
        // map.
        assertEquals(entity, Insensitive.decodeEntity(encoded));
    }

    @Test
    void modelOfReadsHints() {
        // Hints per field: order_no is refid unique, shop_id is context and sku is unique; status
        // is explained as 状态; user_id relates to User.
        Model model = Model.of("Order", ImmutableMap.of("order_no", "refid unique", "shop_id", "context", "sku", "unique"),
                ImmutableList.of(new ModelField("status", "状态", null)), ImmutableMap.of("user_id", "User"));
        assertEquals(Insensitive.ofField("orderNo"), model.getRefidField());
        // Both fields hinted unique count, order_no and sku, the refid hint being on order_no too.
        assertEquals(2, model.getUniqueFields().size());
        assertTrue(model.getUniqueFields().contains(Insensitive.ofField("SKU")));
        // Context fields map the folded key back to the name as written.
        assertEquals("shop_id", model.getContextFields().get(Insensitive.ofField("shopId")));
        assertEquals("状态", model.getFields().get(Insensitive.ofField("STATUS")).getExplain());
        assertEquals("User", model.getRelationModelFields().get(Insensitive.ofField("userId")).sensitive());
    }

    @Test
    void i18nAsksThePluginAndFallsBack() {
        Model model = CacheToSql.CACHE_OPS_MODEL;
        ModelField field = new ModelField("status", "状态", null);
        // Without a plugin and with a null locale, the built-in Chinese texts are used.
        assertEquals("状态由A修改为B", I18n.detailUpdate(null, model, field, "A", "B"));
        assertEquals("状态设置为B", I18n.detailInsert(null, model, field, "B"));
        assertEquals("状态由A清空", I18n.detailDelete(null, model, field, "A"));

        Locale[] called = new Locale[1];
        // Only the plugin is constructed here; the assertions below expect I18n to use it, with no
        // assignment to I18n.PLUGIN in this test.
        new I18nLogPlugin() {
            @Override
            public Locale sessionLocale() {
                return Locale.ENGLISH;
            }

            @Override
            public void localCallback(Locale sessionLocale) {
                called[0] = sessionLocale;
            }

            @Override
            public String detailField(Locale locale, Model m, ModelField f) {
                return "Status";
            }

            @Override
            public String detailUpdateTo(Locale locale, String fieldName, String oldValue, String newValue) {
                return String.format("%s changed from %s to %s", fieldName, oldValue, newValue);
            }
        };
        // callback hands the locale on to the plugin's localCallback.
        I18n.callback(Locale.ENGLISH);
        assertEquals(Locale.ENGLISH, called[0]);
        assertEquals("Status changed from A to B", I18n.detailUpdate(Locale.ENGLISH, model, field, "A", "B"));
        // the plugin answers null for a set: the default text, with the plugin's field name
        assertEquals("Status设置为B", I18n.detailInsert(Locale.ENGLISH, model, field, "B"));
    }

    @Test
    void stackSqlSplitsStatementsAndParameters() {
        // The second ; sits inside a quoted literal together with a ?, and "; ;" leaves an empty
        // statement; three parameters and one generated key are given.
        StackSql sql = new StackSql("update a set x = ? where s = 'a;?'; ; delete from b where y in (?, ?)",
                new Object[]{1, 2, 3}, new Object[]{9L}, 5, 0, 1L, "db", Collections.emptyList());
        // Expected: two statements, with the quoted ; and ? ignored and the empty statement
        // dropped; parameters go out in order by each statement's ? count, 1 to the first and 2, 3
        // to the second, and the generated key stays with the first only.
        assertEquals(2, sql.splitMultiStatements().size());
        StackSql first = sql.splitMultiStatements().get(0);
        StackSql second = sql.splitMultiStatements().get(1);
        assertEquals("update a set x = ? where s = 'a;?'", first.getSql());
        assertEquals(1, first.getParameters().length);
        assertEquals(ImmutableList.of(2, 3), ImmutableList.copyOf(second.getParameters()));
        assertEquals(9L, first.getGeneratedKeys()[0]);
        assertNull(second.getGeneratedKeys());
    }
}
