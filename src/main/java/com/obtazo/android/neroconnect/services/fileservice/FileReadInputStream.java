/*
 * Exposes a byte window of a file as a stream. On construction it skips offset bytes. After that
 * it reports end of stream once limit bytes have been consumed through read or skip. A limit of
 * zero or less means no upper bound. Every read, skip, mark and reset adjusts the shared counter
 * mRemaining.
 */
package com.obtazo.android.neroconnect.services.fileservice;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class FileReadInputStream extends FileInputStream {

  private long mOffset = 0;

  private long mLimit = 0;
  /**
   * Number of bytes that may still be delivered before read returns -1.
   */
  private long mRemaining = 0;
  private long mMarkLimit = 0;

  public FileReadInputStream(java.io.File file, long offset, long limit) throws IOException {
    super(file);

    mOffset = offset;
    mLimit = limit;
    prepare();
  }

  public FileReadInputStream(FileDescriptor fd, long offset, long limit) throws IOException {
    super(fd);

    mOffset = offset;
    mLimit = limit;
    prepare();
  }

  public FileReadInputStream(String path, long offset, long limit) throws IOException {
    super(path);

    mOffset = offset;
    mLimit = limit;
    mMarkLimit = limit;
    prepare();
  }

  /**
   * super.skip may skip fewer bytes than requested, so skipOffset reads and discards the rest to
   * reach the offset.
   */
  private void prepare() throws IOException {
    // skip offset bytes
    long skipped = super.skip(mOffset);

    // amount of bytes still needed to fulfill the offset
    long remOffset = mOffset - skipped;
    skipOffset(remOffset);

    // set the limit of bytes
    if (mLimit <= 0) {
      mLimit = Long.MAX_VALUE;
    }
    mRemaining = mLimit;
  }

  private long skipOffset(long remOffset) throws IOException {
    if (remOffset <= 0L) {
      return 0;
    }

    // Reads in 32 KiB chunks and stops early at end of file. For a remainder of 70000 bytes the
    // chunks are 32768, 32768, then 4464.
    byte[] tmp = new byte[32 * 1024];
    long sumSkipped = 0;

    do {
      int readAmount = (tmp.length > remOffset) ? (int) remOffset : tmp.length;
      int read = super.read(tmp, 0, readAmount);
      if (read <= 0) {
        break;
      }
      remOffset -= read;
      sumSkipped += read;
    } while (remOffset > 0);

    return sumSkipped;
  }

  @Override
  public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    if (mRemaining <= 0) {
      return -1;
    }

    if (byteOffset < 0 || byteCount < 0 || byteOffset + byteCount > buffer.length) {
      throw new IndexOutOfBoundsException();
    }

    // limit the read amount
    if (mRemaining <= byteCount) {
      byteCount = (int) mRemaining;
    }

    int read = super.read(buffer, byteOffset, byteCount);
    if (read > 0) {
      mRemaining -= read;
    }

    return read;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read() throws IOException {
    if (mRemaining <= 0) {
      return -1;
    }

    --mRemaining;
    return super.read();
  }

  @Override
  public long skip(long byteCount) throws IOException {
    if (mRemaining <= 0) {
      byteCount = 0;
    } else if (mRemaining <= byteCount) {
      byteCount = mRemaining;
    }

    mRemaining -= byteCount;
    return super.skip(byteCount);
  }

  @Override
  public void mark(int readLimit) {
    super.mark(readLimit);

    // Saving the budget lets reset restore the byte count together with the position.
    mMarkLimit = mRemaining;
  }

  @Override
  public synchronized void reset() throws IOException {
    super.reset();

    mRemaining = mMarkLimit;
  }
}
