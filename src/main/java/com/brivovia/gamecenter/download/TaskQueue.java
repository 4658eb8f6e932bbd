/*
 * A single consumer thread takes items from the shared queue in order and runs each Runnable; any
 * other object, as stopTaskQueue adds, ends the loop.
 */
package com.brivovia.gamecenter.download;

import java.util.concurrent.BlockingQueue;

public class TaskQueue extends Thread {
	
    private BlockingQueue<Object> mQueue;

    public TaskQueue(BlockingQueue<Object> queue) {
        mQueue = queue;
    }
    
    public void stopTaskQueue() {
        mQueue.add(new Object());
    }

    public void scheduleTask(Runnable task) {
        mQueue.add(task);
    }

    @Override
    public void run() {
        while (true) {
            Object task;
            try {
                task = mQueue.take();
                if (task instanceof Runnable) {
                    ((Runnable) task).run();
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the thread goes back to waiting for the next
                // item.
                e.printStackTrace();
            }
        }
    }
}
