/*
 * Runs device activation tasks one at a time on a background executor, holding them in a queue
 * until start() is called and then chaining each next task from the end of the previous one.
 * addTask caches the task's device with DeviceActivatorManager and then either runs the task at
 * once or offers it to pendingTasks. start() drains the queue up to the concurrency limit, and
 * each worker's finally block releases its slot and calls runNextTask. cancelAll cancels the
 * queued tasks and shuts the executor down, while taskIds is a separate id list kept by callers.
 */
package com.calverex.sdk.config.service.activator.parallel.task;

import android.text.TextUtils;

import com.calverex.sdk.hardware.ActivatorTask;
import com.calverex.sdk.hardware.DeviceActivatorManager;
import com.calverex.smart.android.common.utils.L;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskQueue {
    public static final String LOG_TAG = "Act_Parallel_TaskQueue";

    /**
     * With a limit of 1, tasks run strictly in order even though the executor has two threads,
     * because runningCount is checked before every submission.
     */
    public final int maxConcurrentTasks = 1;
    /**
     * Counts a task from submission in executeTask until its worker's finally block, so a task
     * that throws still gives back its slot.
     */
    public AtomicInteger runningCount = new AtomicInteger(0);
    public final Queue<ActivatorTask> pendingTasks = new LinkedBlockingQueue<>();
    public List<String> taskIds;
    public Status status;
    public ThreadPoolExecutor executor;

    public TaskQueue() {
        taskIds = new CopyOnWriteArrayList<>();
        status = Status.PENDING;
        // Two fixed threads with an unbounded work queue, so execute does not reject work while
        // the pool is live.
        executor = new ThreadPoolExecutor(2, 2,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public synchronized void addTask(ActivatorTask task) {
        if (null != task) {
            // The device is cached for every non-null task, whether it runs now or waits in the
            // queue.
            DeviceActivatorManager.getInstance()
                    .cacheDevice(task.getDeviceBean().token,
                            task.getDeviceBean().deviceType,
                            task.getDeviceBean().uuid,
                            task.getDeviceBean().productId,
                            task.getDeviceBean().mac,
                            task.getDeviceBean().address, task.getDeviceBean().extendsData);
        }
        // Before start(), or while another task runs, the task is queued. It is later picked up by
        // start() or by the running task's finally block, whose runNextTask holds the same lock, so
        // its poll cannot fall between this check and the offer.
        if (status == Status.RUNNING && runningCount.get() < maxConcurrentTasks) {
            executeTask(task);
        } else {
            boolean add = pendingTasks.offer(task);
            L.i(LOG_TAG, "add task success = " + add);
        }
    }


    /**
     * Polls null when the queue is empty, which executeTask ignores, so the chain stops until
     * addTask or start supplies more work.
     */
    public final synchronized void runNextTask() {
        if (runningCount.get() < maxConcurrentTasks) {
            executeTask(pendingTasks.poll());
        }
    }

    public boolean removeQueuedTask(String id) {
        // Locks pendingTasks itself, as cancelAll does, so the two cannot interleave; only the
        // first task with a matching id is removed, and TextUtils.equals lets a null id match a
        // null task id.
        synchronized (pendingTasks) {
            Iterator<ActivatorTask> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                // find first task
                if (TextUtils.equals(id, iterator.next().getTaskId())) {
                    iterator.remove();
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Status changes before draining so that later addTask calls run directly; with a limit of 1
     * the loop submits at most one task, and the rest follow through runNextTask.
     */
    public void start() {
        status = Status.RUNNING;
        if (pendingTasks.isEmpty()) {
            L.i(LOG_TAG, "tasks is empty");
        } else {
            while ((runningCount.get() < maxConcurrentTasks) && !pendingTasks.isEmpty()) {
                executeTask(pendingTasks.poll());
            }
        }
    }

    public final void executeTask(ActivatorTask task) {
        if (null == task) {
            return;
        }
        runningCount.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    L.i(LOG_TAG, "run ====== " + task.getTaskId());
                    task.run();
                } catch (Exception e) {
                    L.i(LOG_TAG, "happened exception " + e.getMessage());
                } finally {
                    runningCount.decrementAndGet();
                    // 继续执行
                    runNextTask();
                }
            }
        });
    }

    public enum Status {
        PENDING, RUNNING, FINISHED
    }


    public void cancelAll() {
        L.i(LOG_TAG, "TaskQueue cancelAll");
        // FINISHED makes later addTask calls queue their task instead of running it.
        status = Status.FINISHED;

        if (null != taskIds) {
            taskIds.clear();
        }
        synchronized (pendingTasks) {
            Iterator<ActivatorTask> iterator = pendingTasks.iterator();
            while(iterator.hasNext()) {
                iterator.next().cancel();
            }

            pendingTasks.clear();
        }
        // shutdown lets the running task finish, and shutdownNow interrupts it if it has not ended
        // within 100 ms; the executor reference is dropped only when that wait was not
        // interrupted.
        executor.shutdown();
        try {
            // Wait for termination
            if (!executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
            executor = null;
        } catch (InterruptedException e) {
            L.i(LOG_TAG, "shut down executor e -> " + e.getMessage());
        }
    }



    public void removeTaskId(String taskId){
        this.taskIds.remove(taskId);
    }

    /**
     * Returns the live list rather than a copy, so the caller sees removeTaskId and cancelAll
     * changes, and this queue sees the caller's changes.
     */
    public List<String> getTaskIds(){
        return taskIds;
    }
}
