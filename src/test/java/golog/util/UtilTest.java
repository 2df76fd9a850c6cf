/*
 * Exercises the golog.util helpers one at a time: method lookup from a method-reference string,
 * executors that order tasks by signals or run them on a pool, and date formatting. It also covers
 * shortening and hashing of index keys, bean property lookup, read-only map views, wrappers for
 * checked exceptions, type ratings for stacks and serialization, and building an upsert SQL
 * statement from a map. UtilSvc, annotated @Service at the end, is the type that stackTest rates
 * POSITIVE.
 */
package golog.util;

import golog.core.Insensitive;
import golog.core.TypedBiFunction;
import golog.core.TypedFunction;
import golog.core.TypedSupplier;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;

import static golog.util.TypeHintUtil.SerializationHint.*;
import static golog.util.TypeHintUtil.StackHint.*;
import static org.junit.jupiter.api.Assertions.*;

public class UtilTest {
    /**
     * Public bean with one getter, used as a property source and as a type that stackTest rates
     * NEGTIVE and serializeTest rates UNSAFE.
     */
    public static class Bean {
        public String getUserId() { return "u"; }
    }

    @Test
    void functionReference() {
        // The predicate keeps counts of 1 or less, which leaves two valueOf overloads; the loop
        // feeds each one "7" or 7 according to its input type.
        List<Method> valueOf = FunctionReference.listMethods("java.lang", "Integer :: valueOf", n -> n <= 1, true);
        assertEquals(2, valueOf.size());
        for (TypedFunction<Object, ?> f : FunctionReference.filterFunctions(valueOf))
            assertEquals(7, f.apply(String.class.equals(f.getInputType()) ? "7" : (Object) 7));
        List<TypedBiFunction<Object, Object, ?>> concat = FunctionReference.filterBiFunctions(
                FunctionReference.listMethods(null, "java.lang.String::concat", n -> true, true));
        assertEquals("ab", concat.get(0).apply("a", "b"));
        List<TypedSupplier<?>> now = FunctionReference.filterSuppliers(
                FunctionReference.listMethods("java.lang", "System::nanoTime", n -> true, true));
        assertEquals(1, now.size());
        // Text without :: yields an empty list, while an unknown class throws.
        assertTrue(FunctionReference.listMethods("x", "no expr", n -> true, true).isEmpty());
        assertThrows(RuntimeException.class, () -> FunctionReference.listMethods("x", "Nope::f", n -> true, true));
    }

    @Test
    void dagExecutorWaitsForSignal() throws Exception {
        // A unique signal name keeps this test apart from any other use of the static DagExecutor.
        String sig = "sig-" + System.nanoTime();
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(1);
        // b is submitted first but must not run until the task given sig below has finished.
        DagExecutor.execute(() -> { order.add("b"); done.countDown(); }, null, sig);
        DagExecutor.execute(SafeFunction.runnable(() -> { gate.await(); order.add("a"); }), sig);
        // After 100 ms b has still not run, because a is blocked on the gate.
        assertFalse(done.await(100, TimeUnit.MILLISECONDS));
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The order a then b shows that b ran only after a completed.
        assertEquals(List.of("a", "b"), order);
    }

    @Test
    void disorderExecutorRunsAll() throws Exception {
        DisorderExecutor ex = new DisorderExecutor(2);
        CountDownLatch done = new CountDownLatch(5);
        // A null task does not stop the later ones, and all five countdowns still arrive.
        ex.execute(null);
        for (int i = 0; i < 5; i++) ex.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    void dateIsString() {
        // GregorianCalendar months start at 0, so 4 is May.
        Date d = new GregorianCalendar(2024, 4, 6, 13, 14, 15).getTime();
        assertEquals("2024-05-06 13:14:15", DateIsString.of(d));
        assertEquals(d, DateIsString.parse("2024-05-06 13:14:15"));
        // Text that cannot be parsed gives null rather than an exception.
        assertNull(DateIsString.parse("bad"));
        // Adding 678 ms and then clearing the time part returns midnight of the same day.
        assertEquals(new GregorianCalendar(2024, 4, 6).getTime(), DateIsString.clearTimePart(new Date(d.getTime() + 678)));
    }

    @Test
    void readableIndexer() {
        // The first letter of each word is kept, with words split on camel case, underscore and
        // hyphen.
        assertEquals("ui", ReadableIndexer.shorten("userId"));
        assertEquals("ocn", ReadableIndexer.shorten("order_code-name"));
        // Each short key is followed by the value's last four characters, and a list uses its
        // element; the short value ab under x gives no entry.
        assertEquals(List.of("ui2345", "tcdef"), ReadableIndexer.shortens(Map.of("userId", 12345, "tags", List.of("abcdef"), "x", "ab")));
        assertTrue(ReadableIndexer.shortens(null).isEmpty());
        // A leading underscore is dropped from the key, and a set is compared because Map.of has
        // no fixed order.
        assertEquals(Set.of("i2345", "ci8765", "p1111"),
                Set.copyOf(ReadableIndexer.shortens(Map.of("_id", "abc12345", "customerId", 98765, "phone", "13800001111"))));
    }

    @Test
    void linearIndexer() {
        // Estimates are 18 for the six-character string, 16 for the eight-digit long and 1 for a
        // double.
        assertEquals(18, LinearIndexer.estimate("abc123"));
        assertEquals(16, LinearIndexer.estimate(12345678L));
        assertEquals(1, LinearIndexer.estimate(1.5));
        // A plain number under key k gets no hash.
        assertNull(LinearIndexer.hash("k", 123L));
        Integer h = LinearIndexer.hash("user_id", "abc123");
        // Field names are normalised through Insensitive, so user_id and userId hash alike. The
        // two masks share no bit, so the field hash and the value hash fill separate bit
        // positions.
        assertEquals((Insensitive.ofField("userId").hashCode() & 0x2AAAAAAA) | ("abc123".hashCode() & 0x55555555), h);
        assertEquals(List.of(h), LinearIndexer.hashs("userId", List.of("abc123")));
        // One value without a hash, here a, makes the whole list null.
        assertNull(LinearIndexer.hashs("userId", List.of("abc123", "a")));
    }

    @Test
    void propertyUtilAndViewAsMap() {
        // Property lookup ignores case and separators, so user_id finds the getter's userId.
        assertEquals("userId", PropertyUtil.propertiesOf(Bean.class).get(Insensitive.ofField("user_id")));
        // Each entry is computed by the function, and a null result counts as absent.
        Map<String, Integer> m = ViewAsMap.viewOf("abc", (s, k) -> s.indexOf(k) >= 0 ? s.indexOf(k) : null);
        assertEquals(1, m.get("b"));
        assertFalse(m.containsKey("z"));
        assertThrows(UnsupportedOperationException.class, () -> m.put("x", 1));
    }

    @Test
    void safeFunctionWrapsCheckedExceptions() {
        SafeFunction.DirtyException e = assertThrows(SafeFunction.DirtyException.class,
                () -> SafeFunction.function(s -> { throw new IOException("io"); }).apply("x"));
        assertEquals("io", e.causeMessage);
        assertThrows(IllegalStateException.class, () -> SafeFunction.runnable(() -> { throw new IllegalStateException(); }).run());
        assertThrows(SafeFunction.DirtyException.class, () -> SafeFunction.biFunction((a, b) -> { throw new Exception(); }).apply(1, 2));
        assertThrows(SafeFunction.DirtyException.class, () -> SafeFunction.consumer(a -> { throw new Exception(); }).accept(1));
        assertThrows(SafeFunction.DirtyException.class, () -> SafeFunction.biConsumer((a, b) -> { throw new Exception(); }).accept(1, 2));
    }

    @Test
    void typeHintUtil() {
        // The @Service class rates POSITIVE, this test class NORMAL, and plain beans and JDK
        // collections NEGTIVE; a name that matches no class also gives NEGTIVE.
        assertEquals(POSITIVE, TypeHintUtil.stackTest(UtilSvc.class));
        assertEquals(NORMAL, TypeHintUtil.stackTest(UtilTest.class));
        assertEquals(NEGTIVE, TypeHintUtil.stackTest(Bean.class));
        assertEquals(NEGTIVE, TypeHintUtil.stackTest(ArrayList.class));
        assertEquals(POSITIVE, TypeHintUtil.stackTest("golog.util.UtilSvc"));
        assertEquals(NEGTIVE, TypeHintUtil.stackTest("no.Such"));
        // String rates PLAIN, List STRUCT, HttpEntity DANGER, and a servlet request or a plain
        // bean UNSAFE.
        assertEquals(PLAIN, TypeHintUtil.serializeTest(String.class));
        assertEquals(STRUCT, TypeHintUtil.serializeTest(List.class));
        assertEquals(DANGER, TypeHintUtil.serializeTest(HttpEntity.class));
        assertEquals(UNSAFE, TypeHintUtil.serializeTest(ServletRequest.class));
        assertEquals(UNSAFE, TypeHintUtil.serializeTest(Bean.class));
    }

    @Test
    void typeHintUtilSerialize() {
        // A throwable becomes a map of class, message and stackTrace, with a nested map for its
        // cause.
        Map<?, ?> m = (Map<?, ?>) TypeHintUtil.serialize(new RuntimeException("top", new IOException("io")));
        assertEquals(RuntimeException.class.getName(), m.get("class"));
        assertEquals("top", m.get("message"));
        assertFalse(((List<?>) m.get("stackTrace")).isEmpty());
        assertEquals("io", ((Map<?, ?>) m.get("cause")).get("message"));
        UtilSvc svc = new UtilSvc();
        // A POSITIVE service comes back as the same object, a plain bean is reduced to its class
        // name, and an HttpEntity becomes its body and headers.
        assertSame(svc, TypeHintUtil.serialize(svc));
        assertEquals(Bean.class.getName(), TypeHintUtil.serialize(new Bean()));
        assertEquals(Map.of("body", "b", "headers", Map.of()), TypeHintUtil.serialize(new HttpEntity<>("b")));
    }

    @Test
    void cacheToSql() {
        // Builds an upsert for cache key k1 that expires at 1000 ms.
        Pair<String, Object[]> p = CacheToSql.of("k1", Map.of("n", 5, "list", List.of(1)), 1000L);
        String sql = p.getLeft();
        assertTrue(sql.startsWith("insert into cache_ops("));
        assertTrue(sql.contains("values (?, ?, ?, ?)\n    on duplicate key\nupdate\n       "));
        // Column names are read from the first parenthesis and paired with the parameters by
        // position, since Map.of gives no fixed column order.
        String[] cols = sql.substring(sql.indexOf('(') + 1, sql.indexOf(')')).split(", ");
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < cols.length; i++) {
            row.put(cols[i], p.getRight()[i]);
            assertTrue(sql.contains(cols[i] + " = values(" + cols[i] + ")"));
        }
        // The list is stored as its text [1], and the expiry becomes a Date beside cacheKey.
        assertEquals(Map.of("cacheKey", "k1", "n", 5, "list", "[1]", "cacheExpires", new Date(1000L)), row);
        // A value that is not a map, with a null expiry, leaves the key and the value as the only
        // parameters.
        assertEquals(Set.of("plain", "k2"), Set.of(CacheToSql.of("k2", "plain", null).getRight()));
    }
}

@Service
class UtilSvc {
}
