/*
 * Decodes a zlib-headed DEFLATE stream, or passes raw bytes through, from an InputStream. run() is
 * the producer: it reads bits from the raw input, builds Huffman tables per block and writes
 * decoded bytes into a 4096-byte circular window. readInto, readByte, readFully and skip consume
 * from readPos. Both sides synchronize on this object. Writers wait while the window would fill,
 * and readers wait while it is empty and not finished, so with inflating on, reading must run on a
 * different thread from run(). With inflating off, reads come straight from a 1024-byte raw buffer
 * limited by remaining, and finish() lets waiting readers drain and then get -1.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Inflating input stream decompressing through a circular window buffer
 */
public final class InflatingInputStream implements Runnable {

  private InputStream source;
  /**
   * Cleared by close(); raw reads then throw EOFException.
   */
  private boolean active;
  /**
   * bitMasks[n] has the low n bits set, so readBits supports 0 to 16 bits.
   */
  private static char[] bitMasks = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
  /**
   * Circular output buffer; indices wrap with & 4095, so its size must stay 4096.
   */
  private byte[] window = new byte[4096];
  /**
   * Unconsumed input bits, least significant first; bitCount says how many are valid.
   */
  private int bitBuffer;
  public int bitCount;
  /**
   * Decoded bytes in the window not yet read; writers keep it below 4096.
   */
  private int available;
  private boolean inflating;
  private int readPos;
  private int writePos;
  private boolean finished;
  public boolean decrypting;
  /**
   * Bytes still allowed from the source. It starts at 0, so raw reads throw EOFException until it
   * is set.
   */
  public long remaining;
  private byte[] inBuf = new byte[1024];
  /**
   * inPos equal to the buffer length means the buffer is empty, which forces a refill on the next
   * raw read.
   */
  private int inPos = inBuf.length;
  /**
   * When set, ProtocolHandler.stopRequested ends reads early.
   */
  boolean closeOnStop;

  public InflatingInputStream(InputStream source) {
    this.source = source;
    if (THJava.encryptionEnabled) {
      this.decrypting = false;
    }
    this.closeOnStop = true;
    this.active = true;
    // Leaves inflating off, so reads return raw bytes until enableInflating is called.
    reset();
  }


  public final void enableInflating() {
    // Returns early when already inflating, so a repeated call does not discard decoded bytes in
    // the window.
    if (this.inflating) {
      return;
    }
    reset();
    this.inflating = true;
  }


  public final void disableInflating() {
    if (!this.inflating) {
      return;
    }
    reset();
    this.inflating = false;
  }


  private void reset() {
    // Clears the window and bit state but not inBuf, so raw bytes already buffered are kept.
    this.writePos = this.available = this.bitCount = this.bitBuffer = 0;
    this.inflating = false;
    this.readPos = 0;
    this.finished = false;
  }


  public final synchronized void finish() {
    // Waiting readers wake, drain what is left, then get -1.
    this.finished = true;
    notify();
  }


  private synchronized void writeWindow(byte[] data, int count) {
    if (count <= 0) {
      return;
    }

    // Waits until at least one slot stays free after the write. run() is the only writer and
    // readers notify, so this wait ends as readers drain.
    while ((this.available + count) >= 4096) {
      try {
        wait();
      } catch (InterruptedException ex) {
      }
    }

    // Splits the copy at the wrap: with writePos 4000 and count 200, 96 bytes go to 4000..4095 and
    // 104 to 0..103, and writePos becomes 4200 & 4095 = 104.
    if ((this.writePos + count) > 4096) {
      System.arraycopy(data, 0, window, this.writePos,
                       4096 - this.writePos);
      System.arraycopy(data, 4096 - this.writePos, window, 0,
                       (this.writePos + count) & 4095);
    } else {
      System.arraycopy(data, 0, window, this.writePos, count);
    }

    this.writePos = ((this.writePos + count) & 4095);
    this.available += count;
    notify();
  }


  private final synchronized int readInto(byte[] buf, int off, int len) {
    int count;
    if (!this.inflating) {
      // The raw path skips the argument checks below.
      count = readRawBytes(buf, off, len);
    } else {

      if (buf == null) {
        throw new NullPointerException("Array in null");
      }

      if (len <= 0) {
        return 0;
      }
      if ((off < 0) || (len < 0) || ((off + len) > buf.length)) {
        throw new IndexOutOfBoundsException("Array index Out of bound");
      }

      while ((this.available <= 0) && !this.finished) {
        try {
          wait();
        } catch (InterruptedException ex) {
        }
      }

      // A stop request returns -1 even if bytes remain in the window.
      if (this.closeOnStop && ProtocolHandler.stopRequested) {
        return -1;
      }
      if (this.available <= 0) {
        return -1;
      }

      // May return fewer bytes than len; callers that need all of them use readFully.
      count = Math.min(this.available, len);

      if ((this.readPos + count) > 4096) {
        System.arraycopy(window, this.readPos, buf, off, 4096 - this.readPos);
        System.arraycopy(window, 0, buf, off + (4096 - this.readPos),
                         (this.readPos + count) & 4095);
      } else {
        System.arraycopy(window, this.readPos, buf, off, count);
      }

      this.readPos = ((this.readPos + count) & 4095);
      this.available -= count;
      // Wakes the writer once at least 3072 slots are free, that is when 1024 bytes or fewer
      // remain.
      if ((4096 - this.available) >= 3072) {
        notify();
      }

    }
    return count;
  }


  public final synchronized byte readByte() {
    byte value;
    if (!this.inflating) {
      value = (byte) readRawByte();
    } else {
      while ((this.available <= 0) && !this.finished) {
        try {
          wait();
        } catch (InterruptedException ex) {
        }
      }

      if (this.closeOnStop && ProtocolHandler.stopRequested) {
        return -1;
      }
      if (this.available <= 0) {
        return -1;
      }

      value = window[this.readPos];
      this.readPos = ((this.readPos + 1) & 4095);
      this.available--;
      if ((4096 - this.available) >= 3072) {
        notify();
      }
    }
    // Counted here for both paths; readInto leaves counting to readFully.
    ProtocolHandler.byteCount += 1L;
    return value;
  }


  public final void read(byte[] buf) throws IOException {
    if (buf == null) {
      throw new NullPointerException("Array in null");
    }
    if (buf.length == 0) {
      return;
    }
    readFully(buf, buf.length);
  }


  /**
   * Loops until len bytes arrive. A negative result comes only from the inflating path, since raw
   * reads throw instead, and it is rethrown unchecked as EOFException after counting the bytes
   * read so far.
   */
  public final void readFully(byte[] buf, int len) {
    int total = 0;
    int n;
    while ((n = readInto(buf, total, len - total)) >= 0 && (total += n) < len) {
    }
    ProtocolHandler.byteCount += total;
    if (n < 0) {
      throw sneakyThrow(new EOFException("BOLT EOF REACHED."));
    }
  }


  public final synchronized int skip(int n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    try {
      if (!this.inflating) {
        // Raw skips read and discard in chunks.
        return (int) skipBytes(n);
      }

      // Waits for n bytes or the end; after the end it skips only what is left.
      while ((this.available < n) && !this.finished) {
        try {
          wait();
        } catch (Exception ex) {
        }
      }

      if (this.closeOnStop && ProtocolHandler.stopRequested) {
        return 0;
      }

      n = Math.min(this.available, n);
      this.readPos = ((this.readPos + n) & 4095);
      this.available -= n;
      if ((4096 - this.available) >= 3072) {
        notify();
      }

    } catch (EOFException ex) {
    }
    ProtocolHandler.byteCount += n;
    return n;
  }


  public final void run() {
    try {
      // The first header byte is ignored. If bit 32 of the second is set, 4 more bytes follow and
      // are skipped.
      readBits(8);

      int headerFlags = readBits(8);
      if ((headerFlags & 32) != 0) {
        skipBytes(4L);
      }

      boolean isLast;
      do {
        // Each block starts with a last-block bit and a 2-bit type: 0 is stored, 1 uses fixed
        // codes, 2 carries its own code lengths, and 3 throws, which ends decoding.
        isLast = readBits(1) != 0;

        int type = readBits(2);
        int distanceCodeCount;
        short[] literals = new short[256];
        short[] distCodes = new short[256];
        int[] literalTree = null;
        int[] distanceTree = null;
        InflatingInputStream self = this;

        if (type == 0) {
          literalTree = null;
          distanceTree = null;
        } else if (type == 1) {
          // Fixed literal/length code lengths: 8 bits for 0-143, 9 for 144-255, 7 for 256-279 and
          // 8 for 280-287.
          byte[] lens = new byte[288];
          for (int i = 0; i <= 287; i++) {
            if ((i >= 0) && (i <= 143)) {
              lens[i] = 8;
            }
            if ((i >= 144) && (i <= 255)) {
              lens[i] = 9;
            }
            if ((i >= 256) && (i <= 279)) {
              lens[i] = 7;
            }
            if ((i >= 280) && (i <= 287)) {
              lens[i] = 8;
            }
          }

          literalTree = buildHuffmanTable(literals, lens, 288);

          // Reuses lens: its first 32 entries become 5 for the fixed distance codes.
          for (int i = 0; i <= 31; i++) {
            lens[i] = 5;
          }

          distanceTree = buildHuffmanTable(distCodes, lens, 32);
        } else if (type == 2) {
          // Literal code count is 257 plus 5 bits, distance count 1 plus 5 bits, and code-length
          // codes 4 plus 4 bits, read 3 bits each in the order below; unlisted ones stay 0.
          int literalCodeCount = self.readBits(5) + 257;
          distanceCodeCount = self.readBits(5) + 1;
          int extraBitLengthCodes = self.readBits(4);

          byte[] bitLengthOrder = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
          // Sized by literalCodeCount, at least 257, which covers the 19 entries used.
          byte[] bitLengthLengths = new byte[literalCodeCount];

          for (int i = 0; i < (4 + extraBitLengthCodes); i++) {
            bitLengthLengths[bitLengthOrder[i]] = ((byte) self.readBits(3));
          }

          short[] bitLengthCodes = new short[256];
          int[] bitLengthTree = buildHuffmanTable(bitLengthCodes, bitLengthLengths, 19);

          // Literal and distance lengths are read in two separate calls, so a repeat code cannot
          // run from one set into the other.
          byte[] codeLengths = self.readCodeLengths(bitLengthTree, bitLengthCodes,
                                              literalCodeCount);

          literalTree = buildHuffmanTable(literals, codeLengths,
                                             literalCodeCount);

          codeLengths = self.readCodeLengths(bitLengthTree, bitLengthCodes,
                                       distanceCodeCount);

          distanceTree = buildHuffmanTable(distCodes, codeLengths, distanceCodeCount);
        } else {
          throw new EOFException("Unknown compression type");
        }

        self.inflateBlock(type, literals, literalTree, distCodes, distanceTree);
      } while (!(isLast));
    } catch (Exception ex) {
    } catch (OutOfMemoryError err) {
      THJava.releaseMemory(THJava.memoryReserve, null);
    } finally {
      finish();
    }
  }


  /**
   * Builds canonical Huffman codes from lengths. It fills table, 256 entries indexed by the next 8
   * input bits, and returns a tree for codes longer than 8 bits. Each table entry packs length <<
   * 12 with either the symbol or, for long codes, the tree node reached after 8 bits.
   */
  private static int[] buildHuffmanTable(short[] table, byte[] lengths, int numCodes) {
    short[] lengthCounts = new short[16];
    short[] nextCodes = new short[16];

    int code = 0;

    int longCodeCount = 0;

    for (int i = 0; i < numCodes; i++) {
      if (lengths[i] > 8) {
        longCodeCount++;
      }
      lengthCounts[lengths[i]] = ((short) (lengthCounts[lengths[i]] + 1));
    }

    int[] tree = new int[16 + longCodeCount * 2];

    // Zero lengths mark unused symbols; clearing their count keeps them from shifting the codes.
    lengthCounts[0] = 0;

    for (int bits = 1; bits < 16; bits++) {
      // The first code of each length is (first code of the previous length + its count) << 1.
      code = code + lengthCounts[bits - 1];
      code = code << 1;
      nextCodes[bits] = (short) code;
    }

    int nextFreeNode = 1;

    for (int n = 0; n < numCodes; n++) {
      if (lengths[n] > 0) {
        int symbolCode = nextCodes[lengths[n]];
        int rev = 0;
        nextCodes[lengths[n]] = ((short) (symbolCode + 1));

        // Codes are stored most significant bit first but input is read least significant first,
        // so each code is bit-reversed by swapping bit i with bit length-1-i over the first half.
        int maxLength = lengths[n] + 1 >> 1;

        for (int i = 0; i < maxLength; i++) {
          if ((symbolCode & 1 << i) != 0) {
            rev |= 1 << lengths[n] - i - 1;
          }
          if ((symbolCode & 1 << lengths[n] - i - 1) != 0) {
            rev |= 1 << i;
          }
        }

        if (lengths[n] <= 8) {
          // A short code is copied to every entry whose low bits match it: a 7-bit code reversed
          // to 64 fills entries 64 and 192.
          int fillCount = 1 << 8 - lengths[n];

          for (int i = 0; i < fillCount; i++) {
            table[rev | i << lengths[n]] = ((short) (lengths[n] << 12 | n));
          }

        } else {

          // Long codes walk the tree by reversed bits. A node keeps its 1-child in the low 16 bits
          // and its 0-child in the high 16, and 0 means no child, since the root is never a child.
          int node = 0;

          for (int i = 0; i < lengths[n]; i++) {
            int child;

            if ((rev & 1 << i) != 0) {
              if ((child = tree[node] & 65535) == 0) {
                tree[node] |= nextFreeNode;
                node = nextFreeNode;
                nextFreeNode++;
              } else {
                node = child;
              }

            } else if ((child = tree[node] >> 16) == 0) {
              tree[node] |= nextFreeNode << 16;
              node = nextFreeNode++;
            } else {
              node = child;
            }

            if (i == 7) {
              table[rev & 255] = ((short) (lengths[n] << 12 | node));
            }

          }

          // The sign bit marks a leaf that holds the symbol.
          tree[node] = (n | Integer.MIN_VALUE);
        }
      }
    }

    return tree;
  }


  /**
   * Takes n bits, least significant first, adding whole bytes as needed; readBits(0) returns 0.
   */
  private final int readBits(int n) {
    while (this.bitCount < n) {
      this.bitBuffer |= (readRawByte() & 255) << this.bitCount;
      this.bitCount += 8;
    }
    int value = this.bitBuffer;
    this.bitBuffer >>= n;
    this.bitCount -= n;
    return value & bitMasks[n];
  }


  private int decodeSymbol(short[] codes, int[] table) {
    // One added byte is enough, since fewer than 8 bits plus 8 makes at least 8.
    if (this.bitCount < 8) {
      this.bitBuffer |= readRawByte() << this.bitCount;
      this.bitCount += 8;
    }

    int code = this.bitBuffer & 255;

    int symbol = codes[code] & 4095;

    int length = (codes[code] & 61440) >> 12;
    if (length <= 8) {
      this.bitBuffer >>= length;
      this.bitCount -= length;
      return symbol;
    }

    // Long code: skip the 8 bits already used, then follow one bit at a time from the node in the
    // table entry until a leaf, which is negative.
    int node = table[symbol];
    this.bitBuffer >>= 8;
    this.bitCount -= 8;

    while (node >= 0) {
      if (this.bitCount <= 0) {
        this.bitBuffer = readRawByte();
        this.bitCount = 8;
      }
      node = ((this.bitBuffer & 1) != 0) ? table[node & 65535] : table[node >> 16];

      this.bitBuffer >>= 1;
      this.bitCount--;
    }

    return node & 65535;
  }


  /**
   * Reads numLengths code lengths. 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros
   * and 18 writes 11-138 zeros; for example 18 with extra bits 5 gives 16 zeros.
   */
  private byte[] readCodeLengths(int[] table, short[] codes, int numLengths) {
    int count = 0;
    int last = 0;
    byte[] lengths = new byte[numLengths];

    byte[] bitsToRead = {2, 3, 7};
    byte[] offsets = {3, 3, 11};

    while (count < numLengths) {
      int symbol = decodeSymbol(codes, table);

      if (symbol < 16) {
        lengths[(count++)] = ((byte) symbol);
        last = symbol;
      } else if ((symbol >= 16) && (symbol <= 18)) {
        int repeat = offsets[(symbol - 16)] + readBits(bitsToRead[(symbol - 16)]);

        if (symbol == 16) {
          symbol = last;
        } else {
          symbol = 0;
        }
        while (repeat-- > 0) {
          lengths[(count++)] = ((byte) symbol);
        }
        last = symbol;
      } else {
        // Symbols above 18 only advance the count, leaving that length 0.
        count++;
        last = symbol;
      }
    }

    return lengths;
  }


  private void inflateBlock(int type, short[] literalCodes, int[] literalTree, short[] distanceCodes, int[] distanceTree) {
    int dataCount = 0;

    // Base lengths and extra bits for length symbols 257-285, indexed by symbol - 257; symbol 266
    // gives base 13 and 1 extra bit, so 13 or 14.
    short[] lengthOffsets = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};

    byte[] lengthBits = {
      0, 0, 0, 0, 0, 0, 0, 0,
      1, 1, 1, 1,
      2, 2, 2, 2,
      3, 3, 3, 3,
      4, 4, 4, 4,
      5, 5, 5, 5,
      0};

    // Base distances and extra bits for distance codes 0-29; code 4 gives 5 or 6.
    short[] distanceOffsets = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};

    byte[] distanceBits = {
      0, 0, 0, 0, 1, 1, 2, 2,
      3, 3, 4, 4, 5, 5,
      6, 6, 7, 7, 8, 8,
      9, 9, 10, 10, 11, 11,
      12, 12, 13, 13};

    int maxWrite = 64;
    byte[] data = new byte[maxWrite];

    int len = 0;
    if (type == 0) {
      // Stored block: drop bits to the byte boundary, then read the 16-bit length and its ignored
      // complement. After this the bit buffer is empty, so the data comes straight from the raw
      // input.
      readBits(this.bitCount & 7);
      len = readBits(16);
      readBits(16);
    }

    finished:
    for (;;) {
      if (type == 0) {
        int n;
        if (len > 0) {
          if ((n = Math.min(maxWrite, len)) != data.length) {
            data = new byte[n];
          }

          // readRawBytes may return fewer bytes, so it repeats until n bytes are filled.
          for (int i = 0; i < n; i += readRawBytes(data, i, n - i)) {
          }
          len -= n;
          writeWindow(data, n);
        } else {
          break finished;
        }
      } else {
        int symbol;
        if ((symbol = decodeSymbol(literalCodes, literalTree)) == 256) {
          break finished;
        }

        if (symbol < 256) {
          // Literals build up in data and go to the window 64 at a time.
          data[(dataCount++)] = ((byte) symbol);
          if (dataCount >= maxWrite) {
            writeWindow(data, dataCount);
            dataCount = 0;
          }
        } else {
          symbol -= 257;

          int length = lengthOffsets[symbol] + ((lengthBits[symbol] > 0) ? readBits(lengthBits[symbol]) : 0);

          int distanceCode = decodeSymbol(distanceCodes, distanceTree);
          int distance = distanceOffsets[distanceCode] + ((distanceBits[distanceCode] > 0) ? readBits(distanceBits[distanceCode]) : 0);
          synchronized (this) {
            // The wait and copy are under one lock, and pending literals are written before the
            // match, so the output order holds.
            while ((this.available + dataCount + length) >= 4096) {
              try {
                wait();
              } catch (InterruptedException ex) {
              }
            }

            if (dataCount > 0) {
              if ((this.writePos + dataCount) > 4096) {
                System.arraycopy(data, 0, window, this.writePos,
                                 4096 - this.writePos);
                System.arraycopy(data, 4096 - this.writePos, window, 0,
                                 (this.writePos + dataCount) & 4095);
              } else {
                System.arraycopy(data, 0, window, this.writePos, dataCount);
              }

              this.writePos = ((this.writePos + dataCount) & 4095);
              this.available += dataCount;
              dataCount = 0;
            }

            int copyLength = length;

            // Copies one byte at a time so a match may overlap its own output: distance 1 with
            // length 5 repeats the last byte five times.
            while (length > 0) {
              window[this.writePos] = window[
                  (this.writePos - distance + 4096 & 4095)];
              this.writePos = ((this.writePos + 1) & 4095);
              length--;
            }
            this.available += copyLength;
            notify();
          }
        }
      }
    }

    // Flushes literals still pending after the end symbol 256; a count of 0 writes nothing.
    writeWindow(data, dataCount);
  }


  public final void close() {
    // Raw reads throw after this, and every thread waiting on this object is woken.
    this.active = false;
    synchronized (this) {
      notifyAll();
    }
  }


  private int readRawByte() {
    try {
      if (!this.active) {
        throw new EOFException("BOLT EOF REACHED.");
      }

      if (this.inPos >= this.inBuf.length) {
        // A refill throws EOFException when nothing remains or a stop is requested. Otherwise it
        // reads min(1024, remaining) bytes, calling the source again until the buffer is full or
        // the source returns nothing.
        if (this.remaining <= 0L) {
          throw new EOFException("BOLT EOF REACHED.");
        }
        if (this.closeOnStop && ProtocolHandler.stopRequested) {
          throw new EOFException("BOLT EOF REACHED.");
        }
        long chunkSize;
        if ((chunkSize = Math.min(1024L, this.remaining)) != this.inBuf.length) {

          this.inBuf = new byte[(int) chunkSize];
        }

        int avail;
        try {
          avail = this.source.read(this.inBuf, 0, this.inBuf.length);
        } catch (IOException ex) {
          throw ex;
        }

        if (avail > 0) {
          this.remaining -= avail;
        }

        while ((avail > 0) && (avail < this.inBuf.length)) {
          if (!this.active) {
            throw new EOFException(
                "[" + Thread.currentThread() + "] Stopped.");
          }
          int count;

          try {
            count = this.source.read(this.inBuf, avail,
                                     this.inBuf.length - avail);
          } catch (IOException ex) {
            throw ex;
          }

          if (count > 0) {
            avail += count;
            this.remaining -= count;
          } else {
            break;
          }

        }

        if (avail <= 0) {
          throw new EOFException("BOLT EOF REACHED.");
        }
        if (THJava.encryptionEnabled && (this.decrypting)) {
          // When both flags are set, the refilled bytes pass through GraphicsUtil.encrypt in
          // place.
          GraphicsUtil.encrypt(this.inBuf, 0, avail, this.inBuf, 0, false);
        }
        // a short read (the source ended) is kept at the buffer's end, which ends its bytes
        this.inPos = this.inBuf.length - avail;
        System.arraycopy(this.inBuf, 0, this.inBuf, this.inPos, avail);
      }

      // Errors are rethrown unchecked, so an IOException passes through without being declared.
      return 0xFF & this.inBuf[(this.inPos++)];
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }


  private int readRawBytes(byte[] buf, int off, int len) {
    try {
      int total = 0;
      if (len <= 0) {
        return 0;
      }

      if (!this.active) {
        throw new EOFException("BOLT EOF REACHED.");
      }

      // Buffered bytes are served first; the rest is read from the source straight into the
      // caller's array.
      if (this.inPos + len <= this.inBuf.length) {
        System.arraycopy(this.inBuf, this.inPos, buf, off, len);
        total = len;
        this.inPos += len;
      } else {
        int avail;
        if ((avail = this.inBuf.length - this.inPos) > 0) {
          System.arraycopy(this.inBuf, this.inPos, buf, off, avail);
          total = avail;
        }

        this.inPos = this.inBuf.length;
        if (len - avail > 0) {
          if (this.remaining <= 0L) {
            throw new EOFException("BOLT EOF REACHED.");
          }
          if (this.closeOnStop && ProtocolHandler.stopRequested) {
            throw new EOFException("BOLT EOF REACHED.");
          }
          int read;
          try {
            read = this.source.read(buf, off + avail, len - avail);
          } catch (IOException ex) {
            throw ex;
          }

          if (read > 0) {
            this.remaining -= read;
            if (THJava.encryptionEnabled && (this.decrypting)) {
              // Transforms whole 8-byte blocks in the largest groups of at most 128 that fit. With
              // read = 21 there are two blocks, done as one 16-byte group, and 5 extra bytes.
              int blockCount = read >> 3;
              int extra = read & 0x7;
              for (int n = 128; (n > 0) && (blockCount > 0); n--) {
                if (n <= blockCount) {
                  this.inBuf = new byte[n << 3];
                  while ((n <= blockCount) && (blockCount > 0)) {
                    GraphicsUtil.encrypt(buf, off + total, n << 3, this.inBuf, 0,
                                       false);
                    System.arraycopy(this.inBuf, 0, buf, off + total, n << 3);
                    total += (n << 3);
                    blockCount -= n;
                  }

                }

              }

              // The extra bytes are completed to one block with single-byte source reads and
              // transformed. Only the extra bytes are returned; inPos = extra keeps the rest of
              // the block for the next read.
              if (extra > 0) {
                this.inBuf = new byte[8];
                System.arraycopy(buf, off + total, this.inBuf, 0, extra);
                for (int n = 0; n < 8 - extra; n++) {
                  if (!this.active) {
                    throw new EOFException("BOLT EOF REACHED.");
                  }
                  this.inBuf[(extra + n)] = ((byte) this.source.read());
                  this.remaining -= 1L;
                }

                GraphicsUtil.encrypt(this.inBuf, 0, 8, this.inBuf, 0,
                                   false);
                System.arraycopy(this.inBuf, 0, buf, off + total, extra);
                total += extra;
                this.inPos = extra;
              } else {
                // Marks the replaced buffer empty.
                this.inPos = this.inBuf.length;
              }

            } else {
              total += read;
            }
          } else {
            throw new EOFException("BOLT EOF REACHED.");
          }

        }

      }

      return total;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }


  /**
   * Reads and discards 1024-byte chunks plus the remainder, and returns n; a short input throws
   * EOFException instead.
   */
  private long skipBytes(long n) throws IOException {
    long loops = n / 1024L;
    int rest = (int) (n % 1024L);
    for (int i = 0; i < loops; i++) {
      read(new byte[1024]);
    }
    if (rest > 0) {
      read(new byte[rest]);
    }
    return n;
  }


  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
