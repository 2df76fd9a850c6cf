/*
 * Exercises the reflective accessors: BeansJIT property getters, MapBean proxies that expose map
 * entries as typed Property handles, and TypedFunction, TypedBiFunction and TypedSupplier built
 * from Methods, classes and maps. The fixtures Bean, Vehicle with its two subclasses, and Person
 * supply public, private, inherited and static members, and each test checks both results and the
 * null or exception cases.
 */
package golog.jit;

import golog.core.TypedBiFunction;
import golog.core.TypedFunction;
import golog.core.TypedSupplier;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class JitTest {
    public static class Bean {
        public String name = "n";
        public int age = 7;
        private String secret = "s";
        public int getAge() { return age; }
        public static String greet(Bean b, String s) { return (b == null ? "nobody" : b.name) + s; }
    }

    public static class Vehicle {
        public String getMaker() { return "acme"; }
    }

    public static class Truck extends Vehicle {
    }

    public static class Bus extends Vehicle {
    }

    public interface Person extends MapBean {
        Property<String> name();
        Property<Integer> age();
        Property<List<String>> tags();
    }

    @Test
    void beansJitGetter() {
        Bean b = new Bean();
        assertEquals(Integer.valueOf(7), BeansJIT.get(b, "age"));
        assertEquals("n", BeansJIT.getter(Bean.class, "name").apply(b));
        // A private field with no getter is still read.
        assertEquals("s", BeansJIT.get(b, "secret"));
        // An unknown property yields null rather than an exception.
        assertNull(BeansJIT.get(b, "none"));
        assertEquals(1, (Integer) BeansJIT.get(Map.of("k", 1), "k"));
        assertThrows(IllegalArgumentException.class, () -> BeansJIT.getter(Bean.class, " "));
    }

    @Test
    void mapBeanProperties() {
        // Property methods are bound by their own names, so put("age", 3) and age().get() share
        // the same map entry.
        Person p = MapBean.instance(Person.class);
        p.name().set("amy");
        p.put("age", 3);
        assertEquals("amy", p.get("name"));
        assertEquals(3, p.age().get());
        assertEquals("age", p.age().name);
        p.tags().set(List.of("a"));
        assertEquals(List.of("a"), p.get("tags"));
        // The true flag gives an instance backed by a ConcurrentHashMap.
        assertTrue(MapBean.instance(Person.class, true) instanceof ConcurrentHashMap);
        // BadBean is a class, not an interface, so it is rejected.
        assertThrows(IllegalArgumentException.class, () -> MapBean.instance(BadBean.class));
    }

    public static class BadBean extends java.util.HashMap<String, Object> implements MapBean {
    }

    @Test
    void typedFunctionOf() throws Exception {
        TypedFunction<Object, Object> parse = TypedFunction.of(Integer.class.getMethod("parseInt", String.class));
        assertEquals(12, parse.apply("12"));
        assertEquals(Integer.class, parse.getOutputType());
        assertEquals("java.lang.Integer::parseInt", parse.getLambda());
        assertEquals(7, TypedFunction.of(Bean.class, "age").apply(new Bean()));
        // name has no getter, so no function is built. Truck and Bus reach getMaker through
        // Vehicle, and the two-argument static greet gives null.
        assertNull(TypedFunction.of(Bean.class, "name"));
        TypedFunction.of(Truck.class, "maker");
        assertEquals("acme", TypedFunction.of(Bus.class, "maker").apply(new Bus()));
        assertNull(TypedFunction.of(Bean.class.getMethod("greet", Bean.class, String.class)));
        TypedFunction<Object, Object> map = TypedFunction.of(Map.of(1, "one"));
        // The string key "1" is converted to match the Integer key 1.
        assertEquals("one", map.apply("1"));
        assertNull(map.apply(null));
    }

    @Test
    void typedBiFunctionPartialApplyStr() throws Exception {
        TypedBiFunction<Object, Object, Object> max = TypedBiFunction.of(Math.class.getMethod("max", int.class, int.class));
        assertEquals(5, max.apply(2, 5));
        // partialApplyStr trims " 9 " and parses it as the first argument, so max(9, 5) = 9.
        assertEquals(9, max.partialApplyStr(" 9 ").apply(5));
        TypedBiFunction<Object, Object, Object> greet = TypedBiFunction.of(Bean.class.getMethod("greet", Bean.class, String.class));
        // The string is read as JSON into a Bean; "null" gives a null Bean, which greet renders as
        // nobody.
        assertEquals("jo!", greet.partialApplyStr("{\"name\":\"jo\"}").apply("!"));
        assertEquals("nobody!", greet.partialApplyStr("null").apply("!"));
        // For an instance method the receiver is the first argument: "a".concat("b").
        assertEquals("ab", TypedBiFunction.of(String.class.getMethod("concat", String.class)).apply("a", "b"));
        TypedBiFunction<Object, Object, Object> before = TypedBiFunction.of(Date.class.getMethod("before", Date.class));
        // "2020" cannot be turned into a Date receiver, so a RuntimeException is expected.
        assertThrows(RuntimeException.class, () -> before.partialApplyStr("2020"));
    }

    @Test
    void typedSupplierOf() throws Exception {
        TypedSupplier<Object> now = TypedSupplier.of(System.class.getMethod("currentTimeMillis"));
        assertTrue((Long) now.get() > 0);
        assertEquals(long.class, now.getOutputType());
        // getAge needs a receiver, so it cannot be a supplier and of returns null.
        assertNull(TypedSupplier.of(Bean.class.getMethod("getAge")));
    }
}
