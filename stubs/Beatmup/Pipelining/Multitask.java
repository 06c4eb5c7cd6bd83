// Stand-in for the imaging and rendering library: runs its tasks in order, synchronously. A task
// added without a policy runs on every pass; a REPEAT_UPDATE one only once after each re-arming.
package Beatmup.Pipelining;

import Beatmup.Context;
import Beatmup.Rendering.SceneRenderer;

import java.util.ArrayList;
import java.util.List;

public class Multitask {
    public enum RepetitionPolicy {
        REPEAT_UPDATE
    }

    private final Context context;
    private final List<TaskHolder> tasks = new ArrayList<>();

    public Multitask(Context context) {
        this.context = context;
    }

    public TaskHolder addTask(SceneRenderer task, RepetitionPolicy policy) {
        TaskHolder holder = new TaskHolder(task, policy);
        tasks.add(holder);
        return holder;
    }

    public TaskHolder addTask(SceneRenderer task) {
        return addTask(task, null);
    }

    public void measure() {
    }

    public void setRepetitionPolicy(TaskHolder holder, RepetitionPolicy policy) {
        holder.policy = policy;
        holder.armed = true;
    }

    /** Runs a pass now */
    public void repeat(boolean abort) {
        execute();
    }

    /** Runs a pass and returns its time in milliseconds */
    public float execute() {
        long start = System.nanoTime();
        synchronized (context) {
            for (TaskHolder h : tasks)
                if (h.policy == null || h.armed) {
                    h.armed = false;
                    h.task.render();
                }
        }
        return (System.nanoTime() - start) / 1e6f;
    }

    public Context getContext() {
        return context;
    }
}
