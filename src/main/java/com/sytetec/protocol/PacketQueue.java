package com.sytetec.protocol;

import java.util.LinkedList;

/**
 * A blocking FIFO. take() waits for an item and returns null when the waiting thread is
 * interrupted; waiting is true meanwhile, so a closer knows to interrupt it.
 */
public final class PacketQueue
{
  private final LinkedList<Object> items = new LinkedList<Object>();
  public volatile boolean waiting = false;

  public final synchronized void put(Object obj)
  {
    this.items.addLast(obj);
    // NotifyAll wakes every waiter. Each one rechecks emptiness in its loop, so only one takes a
    // single item.
    notifyAll();
  }

  public final synchronized void add(int index, Object obj)
  {
    this.items.add(index, obj);
    notifyAll();
  }

  public final synchronized boolean isEmpty()
  {
    return this.items.isEmpty();
  }

  public final synchronized Object take()
  {
    while (this.items.isEmpty()) {
      this.waiting = true;
      try {
        wait();
      } catch (InterruptedException e) {
        // A null item put on the queue looks the same to the taker as an interrupt.
        return null;
      } finally {
        // Waiting is cleared on every exit from wait(), including an interrupt.
        this.waiting = false;
      }
    }
    return this.items.removeFirst();
  }
}
