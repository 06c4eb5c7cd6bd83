// Stand-in for the imaging and rendering library: a task in a Multitask with its repetition policy.
package Beatmup.Pipelining;

import Beatmup.Rendering.SceneRenderer;

public class TaskHolder {
    final SceneRenderer task;
    Multitask.RepetitionPolicy policy;
    boolean armed = true;

    TaskHolder(SceneRenderer task, Multitask.RepetitionPolicy policy) {
        this.task = task;
        this.policy = policy;
    }
}
