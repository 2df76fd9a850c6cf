/*
 * Type helpers for generated code: string parsers per type, wrapper lookup for primitives,
 * source-form type names and casts, and boxing and unboxing overloads. Generated source calls
 * boxing by name. The compiler then picks the overload that matches the expression's static type,
 * so a primitive becomes its wrapper and a reference passes through boxing(Object).
 */
package golog.jit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public class TypesJIT {
    /**
     * Insertion order matters, because parserOf's fallback returns the first entry whose key is a
     * subtype of the requested type.
     */
    private static final Map<Class<?>, Function<String, ?>> POOL = new LinkedHashMap<Class<?>, Function<String, ?>>();
    private static final Map<Class<?>, Class<?>> PRIM_WRAP = new HashMap<>();
    private static final Map<Class<?>, String> PRIM_NAME = new HashMap<>();

    static {
        PRIM_WRAP.put(void.class, Void.class);
        PRIM_WRAP.put(boolean.class, Boolean.class);
        PRIM_WRAP.put(byte.class, Byte.class);
        PRIM_WRAP.put(char.class, Character.class);
        PRIM_WRAP.put(short.class, Short.class);
        PRIM_WRAP.put(int.class, Integer.class);
        PRIM_WRAP.put(long.class, Long.class);
        PRIM_WRAP.put(float.class, Float.class);
        PRIM_WRAP.put(double.class, Double.class);

        PRIM_NAME.put(void.class, "void");
        PRIM_NAME.put(boolean.class, "boolean");
        PRIM_NAME.put(byte.class, "byte");
        PRIM_NAME.put(char.class, "char");
        PRIM_NAME.put(short.class, "short");
        PRIM_NAME.put(int.class, "int");
        PRIM_NAME.put(long.class, "long");
        PRIM_NAME.put(float.class, "float");
        PRIM_NAME.put(double.class, "double");

        POOL.put(String.class, Function.identity());
        POOL.put(Long.class, Long::parseLong);
        POOL.put(Integer.class, Integer::parseInt);
        POOL.put(BigDecimal.class, BigDecimal::new);
        POOL.put(BigInteger.class, BigInteger::new);
        POOL.put(Double.class, Double::parseDouble);
        POOL.put(Float.class, Float::parseFloat);
        POOL.put(Boolean.class, Boolean::parseBoolean);
    }

    /**
     * A primitive is first mapped to its wrapper, then looked up exactly, then by subtype in
     * insertion order. For example, Number has no exact entry and gets Long::parseLong, and Object
     * gets the identity parser. With no match, the result is null.
     */
    public static <T> Function<String, ? extends T> parserOf(Class<T> type) {
        if (type.isPrimitive()) type = (Class<T>) PRIM_WRAP.get(type);
        Function<String, ? extends T> ret = (Function<String, ? extends T>) POOL.get(type);
        if (ret == null) {
            for (Map.Entry<Class<?>, Function<String, ?>> entry : POOL.entrySet())
                if (type.isAssignableFrom(entry.getKey())) return (Function<String, ? extends T>) entry.getValue();
        }
        return ret;
    }

    public static String classSrcName(Class<?> type) {
        // Arrays recurse on the component type, so int[][] gives "int[][]". Nested classes get '.'
        // in place of '$'.
        if (type.isArray()) {
            return classSrcName(type.getComponentType()) + "[]";
        } else if (type.isPrimitive()) {
            return PRIM_NAME.get(type);
        } else {
            return type.getName().replace('$', '.');
        }
    }

    public static String classSrcCast(Class<?> type, String expr) {
        // A primitive is cast to its wrapper and unboxed by the matching unbox overload, so int
        // gives golog.jit.TypesJIT.unbox((java.lang.Integer) expr).
        if (type.isPrimitive()) return String.format("golog.jit.TypesJIT.unbox((%s) %s)", boxType(type).getName(), expr);
        else return "(" + type.getName() + ") " + expr;
    }

    public static String classSrcBoxing(String expr) {
        return "golog.jit.TypesJIT.boxing(" + expr + ")";
    }

    public static Class<?> boxType(Class<?> type) {
        if (type.isPrimitive()) return PRIM_WRAP.get(type);
        else return type;
    }

    /**
     * Each unbox overload relies on auto-unboxing, so a null argument throws NullPointerException.
     */
    public static boolean unbox(Boolean v) {
        return v;
    }

    public static Boolean boxing(boolean v) {
        return v;
    }

    public static byte unbox(Byte v) {
        return v;
    }

    public static Byte boxing(byte v) {
        return v;
    }

    public static char unbox(Character v) {
        return v;
    }

    public static Character boxing(char v) {
        return v;
    }

    public static short unbox(Short v) {
        return v;
    }

    public static Short boxing(short v) {
        return v;
    }

    public static int unbox(Integer v) {
        return v;
    }

    public static Integer boxing(int v) {
        return v;
    }

    public static long unbox(Long v) {
        return v;
    }

    public static Long boxing(long v) {
        return v;
    }

    public static float unbox(Float v) {
        return v;
    }

    public static Float boxing(float v) {
        return v;
    }

    public static double unbox(Double v) {
        return v;
    }

    public static Double boxing(double v) {
        return v;
    }

    /**
     * This overload is chosen for reference-typed expressions, so objects and null pass through as
     * they are.
     */
    public static Object boxing(Object v) {
        return v;
    }
}
