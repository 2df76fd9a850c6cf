/*
 * Supplies the per-type subtraction operations that ReplayBinaryExpression uses for `a - b`. There
 * is one operation for each boxed numeric type.
 */
package golog.replay.exp;

import java.math.BigDecimal;

import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;

public class ReplaySubtraction extends ReplayBinaryExpression<Subtraction> {

    @Override
    public Short opShort(Short a, Short b) {
        // Short arithmetic is done in int, so the result is cast back and wraps on overflow:
        // -32768 - 1 gives 32767. BigDecimal subtraction is exact.
        return (short) (a - b);
    }

    @Override
    public Integer opInt(Integer a, Integer b) {
        return a - b;
    }

    @Override
    public Long opLong(Long a, Long b) {
        return a - b;
    }

    @Override
    public Float opFloat(Float a, Float b) {
        return a - b;
    }

    @Override
    public Double opDouble(Double a, Double b) {
        return a - b;
    }

    @Override
    public BigDecimal opDecimal(BigDecimal a, BigDecimal b) {
        return a.subtract(b);
    }

}
