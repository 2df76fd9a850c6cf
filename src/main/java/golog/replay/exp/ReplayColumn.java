/*
 * Resolves a column to the matching field of the Environment's old-entity map; an absent field
 * gives null, and an unset map throws NullPointerException.
 */
package golog.replay.exp;

import golog.core.Insensitive;
import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import net.sf.jsqlparser.schema.Column;

public class ReplayColumn extends ReplayExpression<Column> {

	@Override
	public Object eval(Column exp, Environment env, ClauseType clauseType) {
		return env.getOldEntity().get(Insensitive.ofField(exp.getColumnName()));
	}

}
