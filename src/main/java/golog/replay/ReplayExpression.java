/*
 * Maps each JSqlParser expression class to a replayer that evaluates a parsed SQL node against an
 * Environment, producing a plain value, a Mongo Criteria or a field map depending on the node and
 * clause type. Callers look up a replayer with convert, then call eval or compose on it with that
 * same node; composite replayers recurse through convert for their children. Replayers are stored
 * as shared instances, so they must keep no per-call state.
 */
package golog.replay;

import golog.replay.exp.ReplayAddition;
import golog.replay.exp.ReplayAndExpression;
import golog.replay.exp.ReplayAndExpressionAsSet;
import golog.replay.exp.ReplayBinaryCriteria;
import golog.replay.exp.ReplayColumn;
import golog.replay.exp.ReplayDoubleValue;
import golog.replay.exp.ReplayEqualsToAsSet;
import golog.replay.exp.ReplayFunction;
import golog.replay.exp.ReplayInExpression;
import golog.replay.exp.ReplayIsNullExpression;
import golog.replay.exp.ReplayJdbcParameter;
import golog.replay.exp.ReplayLongValue;
import golog.replay.exp.ReplayOrExpression;
import golog.replay.exp.ReplayParenthesis;
import golog.replay.exp.ReplaySigned;
import golog.replay.exp.ReplayStringValue;
import golog.replay.exp.ReplaySubtraction;
import golog.replay.exp.ReplayTimeKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeKeyExpression;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;

import org.springframework.data.mongodb.core.query.Criteria;

@SuppressWarnings("rawtypes")
public abstract class ReplayExpression<T extends Expression> {

	/**
	 * Evaluates exp in the given clause context; the result type depends on the implementation,
	 * for example a number for arithmetic and a Criteria for comparisons.
	 */
	public abstract Object eval(T exp, Environment env, ClauseType clauseType);

	/**
	 * Default rendering is the parser's own text of the node; composite replayers override it to
	 * render their children through their own replayers.
	 */
	public String compose(T exp, Environment env, ClauseType clauseType) {
		return exp.toString();
	}

	/**
	 * Registry keyed by exact runtime class, filled once in the static block and only read
	 * afterwards.
	 */
	private final static Map<Class<? extends Expression>, ReplayExpression<?>> REPLAYERS = new HashMap<>();
	static {
		REPLAYERS.put(Parenthesis.class, new ReplayParenthesis());
		REPLAYERS.put(Addition.class, new ReplayAddition());
		REPLAYERS.put(Subtraction.class, new ReplaySubtraction());
		REPLAYERS.put(Column.class, new ReplayColumn());
		REPLAYERS.put(DoubleValue.class, new ReplayDoubleValue());
		REPLAYERS.put(Function.class, new ReplayFunction());
		REPLAYERS.put(JdbcParameter.class, new ReplayJdbcParameter());
		REPLAYERS.put(LongValue.class, new ReplayLongValue());
		REPLAYERS.put(StringValue.class, new ReplayStringValue());
		REPLAYERS.put(TimeKeyExpression.class, new ReplayTimeKey());
		REPLAYERS.put(SignedExpression.class, new ReplaySigned());
		// and and or
		REPLAYERS.put(AndExpression.class,
				new ReplayExpressionSwitch<>(ClauseType.UPDATE_WHERE, new ReplayAndExpression(), ClauseType.UPDATE_WHERE_AS_SET, new ReplayAndExpressionAsSet()));
		// OR has a single replayer, unlike AND and =, which are wrapped in ReplayExpressionSwitch
		// so that UPDATE_WHERE yields a Criteria and UPDATE_WHERE_AS_SET yields a field map; any
		// other clause type makes those two throw.
		REPLAYERS.put(OrExpression.class, new ReplayOrExpression());
		// in and is null
		REPLAYERS.put(InExpression.class, new ReplayInExpression());
		REPLAYERS.put(IsNullExpression.class, new ReplayIsNullExpression());
		// = <> < <= > >=
		REPLAYERS.put(EqualsTo.class,
				new ReplayExpressionSwitch<>(ClauseType.UPDATE_WHERE, new ReplayBinaryCriteria<>((c, v) -> new Criteria(c).is(v)), ClauseType.UPDATE_WHERE_AS_SET,
						new ReplayEqualsToAsSet()));
		// Each comparison turns the field name and the evaluated right side into a Spring Data
		// Criteria; for example a < 5 becomes new Criteria(field).lt(5), with the field chosen by
		// ReplayAbstractCriteria.
		REPLAYERS.put(NotEqualsTo.class, new ReplayBinaryCriteria<>((c, v) -> new Criteria(c).ne(v)));
		REPLAYERS.put(MinorThan.class, new ReplayBinaryCriteria<>((c, v) -> new Criteria(c).lt(v)));
		REPLAYERS.put(MinorThanEquals.class, new ReplayBinaryCriteria<>((c, v) -> new Criteria(c).lte(v)));
		REPLAYERS.put(GreaterThan.class, new ReplayBinaryCriteria<>((c, v) -> new Criteria(c).gt(v)));
		REPLAYERS.put(GreaterThanEquals.class, new ReplayBinaryCriteria<>((c, v) -> new Criteria(c).gte(v)));
	}

	@SuppressWarnings("unchecked")
	public static <E extends Expression> ReplayExpression<E> convert(E expression) {
		// A null expression fails fast with NullPointerException instead of reaching the lookup.
		Objects.requireNonNull(expression, "参数expression不能为null。");
		// Lookup uses getClass(), not instanceof, so a subclass of a registered type is not found
		// and falls through to the exception below.
		final ReplayExpression<E> ret = (ReplayExpression<E>) REPLAYERS.get(expression.getClass());
		if (ret == null) {
			throw new RuntimeException(String.format("暂不支持的SQL表达式类型：%s。", expression.getClass().getName()));
		}
		return ret;
	}

}
