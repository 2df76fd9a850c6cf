/*
 * Mixin giving a default rendering of a node as its parser text.
 */
package golog.replay;

import net.sf.jsqlparser.expression.Expression;

public interface StringComposable<T extends Expression> {

	default String compose(T exp, Environment env, ClauseType clauseType) {
		return exp.toString();
	}

}
