/*
 * Serializes commands to a lock so that only the head of a FIFO deque is in flight at a time.
 * Adding to an empty queue, or removing a head while others wait, hands the new head to
 * onCommandReady; markHeadSent then stamps it and starts a watch on a private handler thread that
 * calls onCommandTimeout if the command is still queued about 30 seconds later. Every queue method
 * is synchronized on the instance, and onCommandReady runs while that lock is held, so it may call
 * back into the queue on the same thread.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

public final class CommandQueue {

    public interface QueueListener {
        void onCommandReady(NinjaLockCommand command);
        void onCommandTimeout(NinjaLockCommand command);
    }

    /// Reference to the listener that is notified about updates.
    QueueListener listener;

    Deque<NinjaLockCommand> queue;
    protected HandlerThread thread;
    protected Handler handler;

    /**
     * The only place the fields are set. The thread must be started before getLooper, which
     * returns null for a thread that is not alive.
     */
    public static CommandQueue create(QueueListener queueListener) {
        CommandQueue q = new CommandQueue();
        q.listener = queueListener;
        q.queue = new ArrayDeque<NinjaLockCommand>();
        q.thread = new HandlerThread("NL2CommandQueueManager thread");
        q.thread.start();
        q.handler = new Handler(q.thread.getLooper());
        return q;
    }

    /**
     * On collection, drops any pending timeout runnables and quits the handler thread's looper;
     * any exception here is swallowed.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        try {
            if(this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            if(this.thread != null) {
                this.thread.quit();
                this.thread = null;
            }
        } catch (Exception e) {
        }

    }

    public synchronized final long size() {
        return queue.size();
    }

    public synchronized final NinjaLockCommand peekCommand() {
        return queue.peek();
    }

    /**
     * Returns the new size, and a null command leaves the queue as it is. Only the step from empty
     * to one entry dispatches, because otherwise the current head is still in flight.
     */
    public synchronized final long enqueue(NinjaLockCommand command) {
        if(command == null) {
            return queue.size();
        }
        this.queue.add(command);
        if(queue.size() == 1) {
            dispatchHead();
        }
        return queue.size();
    }

    /**
     * Inserts the command directly behind the head, ahead of all other waiting ones. For [A,B,C]
     * plus X, B and C move to a temporary deque in order, X is appended to [A], and B and C
     * follow, giving [A,X,B,C]. With zero or one entry, appending lands in the same place, so it
     * delegates to enqueue.
     */
    public synchronized final void enqueueNext(NinjaLockCommand command) {
        if(queue.size() <= 1 || command == null) {
            enqueue(command);
        } else {
            Deque<NinjaLockCommand> tempQueue = new ArrayDeque<>();
            while(queue.size() > 1) {
                NinjaLockCommand c = queue.pollLast();
                tempQueue.addFirst(c);
            }
            queue.add(command);
            while(tempQueue.size() > 0) {
                NinjaLockCommand c = tempQueue.poll();
                queue.add(c);
            }
            if(queue.size() == 1) {
                dispatchHead();
            }
        }
    }

    /**
     * Drops the head and hands the next one, if any, to the listener.
     */
    public synchronized final void dequeue() {
        if(this.queue.size() > 0) {
            NinjaLockCommand c = this.queue.poll();
        }
        if (this.queue.size() > 0) {
            dispatchHead();
        }
    }

    /**
     * Empties the queue without notifying the listener; running timeout watches end at their next
     * check because contains then returns false.
     */
    public synchronized final void clear() {
        this.queue.clear();
    }

    private synchronized void dispatchHead() {
        if(this.listener != null) {
            this.listener.onCommandReady(queue.peek());
        }
    }

    public synchronized final boolean containsCommand(NinjaLockCommand.CommandType commandType, boolean includeSent) {
        for (NinjaLockCommand command : queue) {
            if (!includeSent && command.sentAt != null) continue;
            if (command.commandType.equals(commandType)) return true;
        }
        return false;
    }

    public synchronized final void markHeadSent() {
        NinjaLockCommand command = this.queue.peek();
        if(command != null) {
            command.sentAt = new Date();
            scheduleTimeout(command);
        }
    }

    /**
     * Polls once a second while the command stays queued and fires once more than 30000 ms have
     * passed since sentAt; a dequeue before then ends the watch silently. Runnables on the one
     * handler thread run in turn, so a later watch starts only after this loop exits.
     */
    private synchronized final void scheduleTimeout(final NinjaLockCommand command) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                while (queue.contains(command)) {
                    if (command.sentAt == null || new Date().getTime() <= command.sentAt.getTime() + 30000) {
                        AppUtils.sleepQuietly(1000L);
                    } else {
                        if (listener != null) {
                            listener.onCommandTimeout(command);
                        }
                        break;
                    }
                }
            }
        });
    }

}
