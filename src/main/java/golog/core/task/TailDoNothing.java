/*
 * Task handler whose handle method returns at once, leaving the node and task untouched.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;

public class TailDoNothing extends AbstractTaskHandler {

    @Override
    public void handle(StackNode node, GologTask task) {
        return;
    }
}
