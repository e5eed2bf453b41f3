/*
 * Writes queued packets to the PC's output stream in order, one packet per queue take. When
 * signalEnabled is set, each write first waits for writeReady, which signal sets; several signals
 * before a wait count as one. The last packet taken is kept as pending so setOutput can requeue it
 * at the front when a dropped link resumes on a new stream. close marks the thread closed,
 * interrupts it if it is blocked, and drops the queue and output.
 */
package com.talratec;

import com.sytetec.protocol.PacketBuffer;
import com.sytetec.protocol.PacketQueue;

import java.io.OutputStream;

public final class UsbWriteThread extends Thread {
   public PacketQueue queue = null;
   public boolean closed = false;
   private OutputStream output;
   /**
    * Set by signal and cleared by each completed wait, so it releases at most one write.
    */
   private boolean writeReady = false;
   private boolean waiting = false;
   private PacketBuffer pending = null;
   public boolean signalEnabled = false;

   public UsbWriteThread(OutputStream output) {
      this.output = output;
      this.queue = new PacketQueue();
      this.signalEnabled = false;
   }

   /**
    * Returns at once if a signal already arrived or the writer is closed; an interrupt from close
    * returns without clearing writeReady.
    */
   private synchronized void awaitSignal() {
      if(!this.writeReady && !this.closed) {
         try {
            this.waiting = true;
            this.wait();
            this.waiting = false;
         } catch (InterruptedException e) {
            this.waiting = false;
            return;
         }
      }

      this.writeReady = false;
   }

   public final synchronized void close() {
      if(!this.closed) {
         this.closed = true;
         if(this.waiting) {
            this.interrupt();
         }

         // Also interrupts a take that is blocked on the queue, so run can see closed.
         if(this.queue.waiting) {
            this.interrupt();
         }

         this.queue = null;
         if(this.output != null) {
            try {
               this.output.close();
            } catch (Throwable ignored) {
            }

            this.output = null;
         }
      }

   }

   public final void setOutput(OutputStream output) {
      this.output = output;
      if(this.pending != null) {
         // The packet taken before the drop goes back at the head and is sent again on the new
         // stream.
         this.queue.add(0, this.pending);
      }

   }

   public final synchronized void signal() {
      // Signals are ignored until the opening message enables pacing.
      if(this.signalEnabled) {
         this.writeReady = true;
         this.notify();
      }

   }

   @Override
   public final void run() {
      try {
         while(TetherServer.running) {
            if(this.signalEnabled) {
               this.awaitSignal();
            }

            if(this.closed) {
               break;
            }

            NetUtils.reset();
            PacketBuffer packet = (PacketBuffer)this.queue.take();
            // Kept even after a successful write, so a reconnect resends the most recent packet.
            this.pending = packet;
            if(packet != null && TetherServer.running) {
               if(this.output == null) {
                  break;
               }

               try {
                  this.output.write(packet.data, 0, packet.length);
                  this.output.flush();
               } catch (Exception e) {
                  break;
               }
            } else {
               break;
            }
         }
      } catch (Exception e) {
         if(TetherServer.instance != null) {
            TetherServer.instance.disconnect("Usb write thread", false);
         }
      }

      // Any exit, including a break on a write error, closes the writer.
      this.close();
   }
}
