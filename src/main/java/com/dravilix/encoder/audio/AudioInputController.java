/*
 * Buffers PCM audio between a producer and an audio encoder. enqueue copies each chunk into a
 * Message for a background HandlerThread. That thread's callback merges the chunk into the shared
 * InputBuffer under the write lock and resets offset to 0. Readers either hold the read lock
 * through lockBuffer and release it with unlockRead, or copy bytes with readBytes and then advance
 * offset with consume under the write lock. startInputAudioThread must run before enqueue, which
 * does nothing while no handler exists. stopInputAudioThread discards both queued messages and
 * unread bytes.
 */
package com.dravilix.encoder.audio;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.dravilix.encoder.utils.DataUtils;
import com.dravilix.encoder.utils.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 在后台线程中把音频数据写入缓冲区，等待音频编码器读取。
 */

public class AudioInputController {

  /**
   * Readers share the read lock while writeBuffer and consume take the write lock, so a merge
   * never runs while a reader holds lockBuffer's lock.
   */
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
  private final Lock readLock = rwLock.readLock();
  private final Lock writeLock = rwLock.writeLock();

  private HandlerThread handlerThread;
  private Handler handler;

  private InputBuffer buffer;

  public class InputBuffer {
    // unread bytes are data[offset..]; available is filled in by lockBuffer()
    public byte[] data = new byte[0];
    public volatile int offset;
    public int available;
  }

  public AudioInputController() {
    buffer = new InputBuffer();
  }

  //启动一个线程加入音轨。
  public boolean startInputAudioThread(int index) {
    // Returns false only when both thread and handler exist; otherwise it creates whichever is
    // missing, so a call after stopInputAudioThread starts a new thread.
    if (handlerThread != null && handler != null) {
      return false;
    }
    if (handlerThread == null) {
      String threadName = "audio_mix-" + index;
      handlerThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
      handlerThread.start();
    }
    if (handler == null) {
      handler = new Handler(handlerThread.getLooper(), messageCallback);
    }
    return true;
  }

  public void stopInputAudioThread() {
    Log.d("Yf_InputAudioController", "stopInputAudioThread");
    // A fresh buffer drops unread bytes; consume clamps its offset against whichever buffer is
    // current.
    buffer = new InputBuffer();
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
    if (handlerThread != null) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
        handlerThread.quitSafely();
      } else {
        handlerThread.quit();
      }
      handlerThread = null;
    }
  }

  /**
   * Returns with the read lock still held, so the caller must call unlockRead, and must do so
   * before consume, because a ReentrantReadWriteLock read lock cannot be upgraded to the write
   * lock.
   */
  public InputBuffer lockBuffer() {
    readLock.lock();
    buffer.available = buffer.data.length - buffer.offset;
    return buffer;
  }

  public int getAvailable() {
    return buffer.data.length - buffer.offset;
  }

  public byte[] readAll() {
    int size = getAvailable();
    if (size > 0) {
      return readBytes(size, true);
    }
    return null;
  }

  public byte[] readBytes(int count, boolean consume) {
    byte[] result = null;
    readLock.lock();
    // With fewer than count unread bytes, for example 100 available and count 200, this returns
    // null and consumes nothing.
    if (getAvailable() >= count) {
      result = DataUtils.copyBytes(buffer.data, buffer.offset, count);
      // The read lock is released before consume takes the write lock, since holding both on one
      // thread would block it.
      readLock.unlock();
      if (consume) {
        consume(count);
      }
    } else {
      readLock.unlock();
    }
    return result;
  }

  public void unlockRead() {
    readLock.unlock();
  }

  public void consume(int length) {
    writeLock.lock();
    if (buffer != null) {
      // at most what the buffer holds: stopInputAudioThread may have emptied it since the read
      buffer.offset = Math.min(buffer.offset + length, buffer.data.length);
    }
    writeLock.unlock();
  }

  /**
   * put bytes to internal buffer on the handler thread
   *
   * @param data bytes to enqueue
   * @param size number of bytes enqueued
   */
  public void enqueue(byte[] data, int size) {
    if (handler != null) {
      // A copy of the size bytes goes into the message, so the caller may refill its array at
      // once; a negative size (a failed read) enqueues nothing.
      handler.sendMessage(handler.obtainMessage(0, size, 0, DataUtils.copyBytes(data, 0, Math.max(size, 0))));
    }
  }

  private Handler.Callback messageCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      writeBuffer((byte[]) msg.obj, msg.arg1);
      return false;
    }
  };

  private void writeBuffer(byte[] data, int size) {
    // With more than 6000 unread bytes, the handler thread pauses 10 ms before merging, which
    // gives readers time to drain the buffer.
    if (buffer.data.length - buffer.offset > 6000) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    writeLock.lock();
    buffer.data = DataUtils.mergePcm(data, buffer.data, buffer.offset);
    buffer.offset = 0;
    writeLock.unlock();
  }
}
