/*
 * Applies a unary sign to an evaluated value. It keeps the boxed numeric type for Integer, Long,
 * BigDecimal, Double and Float.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.math.BigDecimal;
import java.math.MathContext;

import net.sf.jsqlparser.expression.SignedExpression;

public class ReplaySigned extends ReplayExpression<SignedExpression> {

    @Override
    public Object eval(SignedExpression exp, Environment env, ClauseType clauseType) {
        Object v = ReplayExpression.convert(exp.getExpression()).eval(exp.getExpression(), env, clauseType);
        // A null value, or any sign other than '-', returns the value unchanged.
        if (v != null && exp.getSign() == '-') {
            if (v instanceof Integer) {
                return -1 * (Integer) v;
            } else if (v instanceof Long) {
                return -1L * (Long) v;
            } else if (v instanceof BigDecimal) {
                return ((BigDecimal) v).negate();
            } else if (v instanceof Double) {
                return -1d * (Double) v;
            } else if (v instanceof Float) {
                return -1f * (Float) v;
            } else if (v instanceof Number) {
                // Other numbers, such as Short or BigInteger, are read from their decimal string
                // into a BigDecimal at 16-digit DECIMAL64 precision. So Short 5 becomes BigDecimal
                // -5, and a non-number throws.
                return new BigDecimal(v.toString(), MathContext.DECIMAL64).negate();
            } else {
                throw new RuntimeException("负(-)单目运算符不支持的类型：" + v.getClass().getName());
            }
        } else {
            return v;
        }
    }

}
