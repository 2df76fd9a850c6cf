/*
 * Evaluates arithmetic on two SQL operands outside WHERE clauses. Each side is evaluated, a
 * non-numeric result is parsed as BigDecimal, and both are promoted to the wider of their two
 * types in the order short, int, long, float, double, BigDecimal; the subclass's op method for
 * that type then computes the result. A null on either side yields null.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.math.BigDecimal;
import java.util.function.Function;

import net.sf.jsqlparser.expression.BinaryExpression;

public abstract class ReplayBinaryExpression<T extends BinaryExpression> extends ReplayExpression<T> {

	@Override
	public String compose(T exp, Environment env, ClauseType clauseType) {
		return (exp.isNot() ? "NOT " : "") + ReplayExpression.convert(exp.getLeftExpression()).compose(exp.getLeftExpression(), env, clauseType) + " " + exp.getStringExpression()
				+ " " + ReplayExpression.convert(exp.getRightExpression()).compose(exp.getRightExpression(), env, clauseType);
	}

	@Override
	public Object eval(T exp, Environment env, ClauseType clauseType) {
		// WHERE-clause arithmetic is rejected before any operand is evaluated.
		if (ClauseType.UPDATE_WHERE.equals(clauseType)) {
			throw new RuntimeException("暂不支持where子句中的数字运算" + exp.toString());
		}
		Object l = ReplayExpression.convert(exp.getLeftExpression()).eval(exp.getLeftExpression(), env, clauseType);
		if (l == null) {
			// Returning here means the right operand is never evaluated.
			return null;
		}
		int li = Num.getIndex(l.getClass());
		// A non-numeric value such as the String "12.5" becomes BigDecimal 12.5; a string that is
		// not a number makes the BigDecimal constructor throw NumberFormatException.
		Number nl = (li >= 0) ? (Number) l : new BigDecimal(l.toString());
		if (li < 0) {
			li = Num.getIndex(BigDecimal.class);
		}
		Object r = ReplayExpression.convert(exp.getRightExpression()).eval(exp.getRightExpression(), env, clauseType);
		if (r == null) {
			return null;
		}
		int ri = Num.getIndex(r.getClass());
		Number nr = (ri >= 0) ? (Number) r : new BigDecimal(r.toString());
		if (ri < 0) {
			ri = Num.getIndex(BigDecimal.class);
		}
		// 将两侧数值统一提升为更宽的类型后再运算
		if (li < ri) {
			nl = Num.CONVERSION[ri].convertor.apply(nl);
			li = ri;
		} else if (li > ri) {
			nr = Num.CONVERSION[li].convertor.apply(nr);
			ri = li;
		}
		assert li == ri;
		return Num.CONVERSION[li].operator.unsafeInvoke(this, nl, nr);
	}

	/**
	 * One numeric width: its boxed class, how to convert any Number to it, and which op method to
	 * call. Position in CONVERSION is the promotion rank, so reordering the array changes results.
	 */
	public static class Num<T extends Number> {
		public static final Num<Short> SHORT = new Num<>(Short.class, Number::shortValue, ReplayBinaryExpression::opShort);
		public static final Num<Integer> INT = new Num<>(Integer.class, Number::intValue, ReplayBinaryExpression::opInt);
		public static final Num<Long> LONG = new Num<>(Long.class, Number::longValue, ReplayBinaryExpression::opLong);
		public static final Num<Float> FLOAT = new Num<>(Float.class, Number::floatValue, ReplayBinaryExpression::opFloat);
		public static final Num<Double> DOUBLE = new Num<>(Double.class, Number::doubleValue, ReplayBinaryExpression::opDouble);
		/**
		 * Converting through toString keeps a Double such as 0.1 as exactly 0.1 rather than its
		 * binary expansion.
		 */
		public static final Num<BigDecimal> DECIMAL = new Num<>(BigDecimal.class, n -> new BigDecimal(n.toString()), ReplayBinaryExpression::opDecimal);

		public static final Num<?>[] CONVERSION = { SHORT, INT, LONG, FLOAT, DOUBLE, DECIMAL };

		public final Class<T> type;
		public final Function<Number, T> convertor;
		public final OP<T> operator;

		public Num(Class<T> type, Function<Number, T> convertor, OP<T> operator) {
			this.type = type;
			this.convertor = convertor;
			this.operator = operator;
		}

		/**
		 * Returns the first entry whose type is assignable from t, or -1; Byte and BigInteger both
		 * give -1 and are then handled as BigDecimal by eval.
		 */
		static int getIndex(Class<?> t) {
			for (int i = 0; i < CONVERSION.length; i++) {
				if (CONVERSION[i].type.isAssignableFrom(t)) {
					return i;
				}
			}
			return -1;
		}

	}

	@FunctionalInterface
	public static interface OP<T extends Number> {

		public T invoke(ReplayBinaryExpression<?> op, T a, T b);

		@SuppressWarnings("unchecked")
		public default Number unsafeInvoke(ReplayBinaryExpression<?> op, Number a, Number b) {
			return invoke(op, (T) a, (T) b);
		}

	}

	public abstract Short opShort(Short a, Short b);

	public abstract Integer opInt(Integer a, Integer b);

	public abstract Long opLong(Long a, Long b);

	public abstract Float opFloat(Float a, Float b);

	public abstract Double opDouble(Double a, Double b);

	public abstract BigDecimal opDecimal(BigDecimal a, BigDecimal b);

}
