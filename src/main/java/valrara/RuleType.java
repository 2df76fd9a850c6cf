package valrara;

import golog.model.QueryDTO;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import valrara.exception.TypeIncompatibleException;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Each rule pairs a validator that checks field types with a maker that builds Mongo criteria.
 * pField is the stored field name and qValue is the query value.
 */
public enum RuleType {
    /** equals, default query type */
    COLLISION(new CollisionTV(TypeValidator.EQUALS), new CollisionQM()),
    /** qField.startsWith(pField) */
    STARTS_WITH(new StartsWithTV(String.class), new StartsWithQM()),
    /**
     * pField.startsWith(qField)
     */
    PREFIX_OF(new DirectTV(String.class), new PrefixOfQM()),
    /** comparable. qField > pField */
    GREATER_THAN(new DirectTV(TypeValidator.NUMBERS), new RangeQM(Criteria::lt)),
    /** comparable. qField >= pField */
    GREATER_OR_EQUALS(new DirectTV(TypeValidator.NUMBERS), new RangeQM(Criteria::lte)),
    /** comparable. qField < pField */
    LESS_THAN(new DirectTV(TypeValidator.NUMBERS), new RangeQM(Criteria::gt)),
    /** comparable. qField <= pField */
    LESS_OR_EQUALS(new DirectTV(TypeValidator.NUMBERS), new RangeQM(Criteria::gte));

    public final TypeValidator typeValidator;
    public final QueryMaker queryMaker;

    RuleType(TypeValidator typeValidator, QueryMaker queryMaker) {
        this.typeValidator = typeValidator;
        this.queryMaker = queryMaker;
    }

    public abstract static class TypeValidator {
        /**
         * Types allowed for equality and join. Map is allowed for COLLISION's per-key matching.
         */
        static final Class<?>[] EQUALS = new Class<?>[] {
            // primitive
            short.class,
            int.class,
            long.class,
            boolean.class,
            // wrapper
            Short.class,
            Integer.class,
            Long.class,
            Boolean.class,
            // special
            String.class,
            ObjectId.class,
            BigInteger.class,
            // map
            Map.class};
        /**
         * Date is accepted here because range rules compare dates as well as numbers.
         */
        static final Class<?>[] NUMBERS = new Class<?>[] {
            // primitive
            short.class,
            int.class,
            long.class,
            float.class,
            double.class,
            // wrapper
            Short.class,
            Integer.class,
            Long.class,
            Float.class,
            Double.class,
            // special number
            BigInteger.class,
            BigDecimal.class,
            // java.util.Date
            Date.class};

        final Set<Class<?>> supports;

        public TypeValidator(Class<?>... supports) {
            // Insertion order keeps the type list in error messages as declared.
            this.supports = new LinkedHashSet<>(Arrays.asList(supports));
        }

        /** verify */
        final void check(Field pField, Class<?> pfType, Field qField, Class<?> qfType) {
            check(pField, pfType, qField, qfType, false);
        }

        /**
         * A null type means a collection without a concrete element class. With checkCompatible,
         * boxed types must be equal or both Number: int with Long passes, Integer with String
         * fails.
         */
        final void check(Field pField, Class<?> pfType, Field qField, Class<?> qfType, boolean checkCompatible) {
            if (pfType == null) {
                throw new TypeIncompatibleException(pfType, qfType, null,
                    String.format("字段 %s 的集合类型应指明范型，例如 'List<String>'", fieldName(pField)));
            } else if (!supports.contains(pfType)) {
                throw new TypeIncompatibleException(pfType, qfType, null,
                    String.format("字段 %s 类型不能是 %s，可选的是：%s", fieldName(pField), pfType.getName(), supports.toString()));
            }

            if (qfType == null) {
                throw new TypeIncompatibleException(pfType, qfType, null,
                    String.format("字段 %s 的集合类型应指明范型，例如 'List<String>'", fieldName(qField)));
            } else if (!supports.contains(qfType)) {
                throw new TypeIncompatibleException(pfType, qfType, null,
                    String.format("字段 %s 类型不能是 %s，可选的是：%s", fieldName(qField), qfType.getName(), supports.toString()));
            }

            if (checkCompatible) {
                pfType = wrapper(pfType);
                qfType = wrapper(qfType);
                if (!pfType.equals(qfType) && (!Number.class.isAssignableFrom(pfType)
                    || !Number.class.isAssignableFrom(qfType))) {
                    throw new TypeIncompatibleException(pfType, qfType, null,
                        String.format("不兼容的字段 %s 和 %s，应该类型相同或者都是Number的整数子类。", fieldName(pField), fieldName(qField)));
                }
            }
        }

        public abstract void validate(Field pField, Field qField);

        /**
         * Returns the element class of List<String>, but null for a raw List, a wildcard or a type
         * variable. Other fields return their own type.
         */
        final static Class<?> decollectionType(Field field) {
            Class<?> fType = null;
            if (Collection.class.isAssignableFrom(field.getType())) {
                Type gType = field.getGenericType();
                if (gType instanceof ParameterizedType) {
                    Type genericType = ((ParameterizedType)gType).getActualTypeArguments()[0];
                    if (genericType instanceof Class<?>) {
                        fType = (Class<?>)genericType;
                    }
                }
            } else {
                fType = field.getType();
            }
            return fType;
        }

        final static String fieldName(Field field) {
            // A null field stands for the document _id.
            return field == null ? "_id" : String.format("%s.%s", field.getDeclaringClass().getName(), field.getName());
        }
    }

    private static class CollisionTV extends TypeValidator {
        public CollisionTV(Class<?>... supports) {
            super(supports);
        }

        @Override
        public void validate(Field pField, Field qField) {
            Class<?> pfType = decollectionType(pField);
            Class<?> qfType = decollectionType(qField);
            check(pField, pfType, qField, qfType, true);
        }
    }

    private static class StartsWithTV extends TypeValidator {
        public StartsWithTV(Class<?>... supports) {
            super(supports);
        }

        @Override
        public void validate(Field pField, Field qField) {
            // Only the stored field may be a collection; the query field must itself be a String.
            check(pField, decollectionType(pField), qField, qField.getType());
        }
    }

    private static class DirectTV extends TypeValidator {
        public DirectTV(Class<?>... supports) {
            super(supports);
        }

        @Override
        public void validate(Field pField, Field qField) {
            // Neither side is unwrapped, so collection fields fail the supports check.
            check(pField, pField.getType(), qField, qField.getType());
        }
    }

    public static class JoinTV extends TypeValidator {
        public JoinTV(Class<?>... supports) {
            super(supports);
        }

        @Override
        public void validate(Field pField, Field qField) {
            throw new UnsupportedOperationException("Use validate(Field pField, String pfName, Field qField, String qfName) only!");
        }

        /**
         * A side named "_id" is typed as ObjectId and its Field is never read, so it may be null.
         */
        public void validate(Field pField, String pfName, Field qField, String qfName) {
            Class<?> pfType = "_id".equals(pfName) ? ObjectId.class : pField.getType();
            Class<?> qfType = "_id".equals(qfName) ? ObjectId.class : qField.getType();
            check(pField, pfType, qField, qfType, true);
        }
    }

    /** make criteria use rule */
    public static interface QueryMaker {
        public Criteria make(String pField, Object qValue, boolean strict);
    }

    public static void main(String[] args) {
        Criteria criteria = new CollisionQM().make("-id", new QueryDTO(), false);
        System.out.println(criteria);
    }

    private static class CollisionQM implements QueryMaker {
        @SuppressWarnings("rawtypes")
        @Override
        public Criteria make(String pField, Object qValue, boolean strict) {
            // Non-strict adds null so documents with a missing or null field also match. A strict
            // empty collection matches only documents without the field.
            if (qValue instanceof Collection) {
                List<Object> set = new ArrayList<>((Collection)qValue);
                if (strict && set.isEmpty()) {
                    return Criteria.where(pField).exists(false);
                } else if (!strict) {
                    set.add(null);
                }
                return Criteria.where(pField).in(set.toArray());
            } else if (qValue instanceof Map) {
                // Every map entry becomes a match on pField.key. Non-strict also accepts documents
                // lacking pField.
                List<Criteria> subCriterias = ((Map<?, ?>)qValue).entrySet().stream()
                    .map(e -> Criteria.where(pField + "." + e.getKey()).is(e.getValue()))
                    .collect(Collectors.toList());
                if (strict) {
                    return new Criteria().andOperator(subCriterias.toArray(new Criteria[0]));
                } else {
                    return new Criteria().orOperator(new Criteria().andOperator(subCriterias.toArray(new Criteria[0])),
                        Criteria.where(pField).exists(false));
                }
            } else {
                if (strict) {
                    return Criteria.where(pField).is(qValue);
                } else {
                    return Criteria.where(pField).in(qValue, null);
                }
            }
        }
    }

    private static class StartsWithQM implements QueryMaker {
        @Override
        public Criteria make(String pField, Object qValue, boolean strict) {
            // Lists every prefix of the query value, so a stored value matches if the query starts
            // with it. For example, "abc" gives [null, "", "a", "ab", "abc"] when not strict. The
            // capacity covers null, "" and one prefix per char.
            String sValue = qValue instanceof String ? (String)qValue : qValue.toString();
            List<Object> set = new ArrayList<>(2 + sValue.length());
            if (!strict) {
                set.add(null);
            }
            set.add("");
            for (int i = 1; i <= sValue.length(); i++) {
                set.add(sValue.substring(0, i));
            }
            return Criteria.where(pField).in(set.toArray());
        }
    }

    private static class PrefixOfQM implements QueryMaker {
        @Override
        public Criteria make(String pField, Object qValue, boolean strict) {
            String sValue = qValue instanceof String ? (String)qValue : qValue.toString();
            Criteria base = new Criteria().andOperator(Criteria.where(pField).gte(sValue),
                Criteria.where(pField).lte(sValue + '\uFFFF'));
            if (strict) {
                return base;
            } else {
                return new Criteria().orOperator(base, Criteria.where(pField).is(null));
            }

        }
    }

    private static class RangeQM implements QueryMaker {
        final BiFunction<Criteria, Object, Criteria> compareFunc;

        RangeQM(BiFunction<Criteria, Object, Criteria> compareFunc) {
            this.compareFunc = compareFunc;
        }

        @Override
        public Criteria make(String pField, Object qValue, boolean strict) {
            if (strict) {
                return compareFunc.apply(Criteria.where(pField), qValue);
            } else {
                // Non-strict also matches documents whose field is null or missing.
                return new Criteria().orOperator(compareFunc.apply(Criteria.where(pField), qValue),
                    Criteria.where(pField).is(null));
            }
        }
    }

    public static class FieldAccesser {
        final public Field field;
        final public Rule rule;

        /**
         * Opened so private fields can be read; reflection errors are rethrown unchecked.
         */
        public FieldAccesser(Field field, Rule rule) {
            field.setAccessible(true);
            this.field = field;
            this.rule = rule;
        }

        public Object get(Object instance) {
            try {
                return field.get(instance);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Anonymous HashMap subclass; the serialVersionUID is declared because HashMap is
     * Serializable.
     */
    private final static Map<Class<?>, Class<?>> WRAPPER = new HashMap<Class<?>, Class<?>>() {
        private static final long serialVersionUID = 1L;
        {
            put(boolean.class, Boolean.class);
            put(byte.class, Byte.class);
            put(char.class, Character.class);
            put(double.class, Double.class);
            put(float.class, Float.class);
            put(int.class, Integer.class);
            put(long.class, Long.class);
            put(short.class, Short.class);
            put(void.class, Void.class);
        }
    };

    /**
     * Null and non-primitive types are returned unchanged.
     */
    static Class<?> wrapper(Class<?> type) {
        if (type != null && type.isPrimitive()) {
            Class<?> ret = WRAPPER.get(type);
            return ret != null ? ret : type;
        }
        return type;
    }

    /**
     * Join fields must be equality types and compatible with each other.
     */
    public final static JoinTV JOIN_TV = new JoinTV(TypeValidator.EQUALS);
}
