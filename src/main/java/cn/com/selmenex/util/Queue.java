/*
 * A first-in, first-out queue of objects held in 100-slot blocks linked into a ring. block is the
 * head block and block[100] the last; head is the read position in the first block and tail the
 * write position in the last. put writes into the last block and links in a new block when it is
 * full. get reads from the head block and unlinks that block once all 100 of its slots are read.
 */
package cn.com.selmenex.util;

import java.util.NoSuchElementException;

/**
 * 由长度为 102 的块组成的环形链表队列：每块前 100 个位置存放元素，
 * [100] 指向前一块，[101] 指向后一块；头块的 [100] 即最后一块。
 */
public class Queue {
  Object[] block = null;

  int size = 0;
  int head = 0;
  int tail = 0;

  public void clear() {
    this.block = null;
    this.size = 0;
  }
  public Object get(){
    if (this.block == null)
      throw new NoSuchElementException();
    // With a single block left, a read position that has reached the write position means no items
    // remain.
    if ((this.block == this.block[100]) && (this.head >= this.tail))
      throw new NoSuchElementException();

    Object item = this.block[this.head];
    ++this.head;
    if (this.head >= 100) {
      Object[] oldHead = this.block;
      this.block = ((Object[])this.block[101]);

      this.block[100] = oldHead[100];
      ((Object[])oldHead[100])[101] = this.block;
      this.head = 0;
      // The only block was read to its end: the next put fills it again from its first slot.
      if (this.block == oldHead) this.tail = 0;
    }
    --this.size;
    return item;
  }

  public boolean isEmpty()
  {
    return this.size == 0;
  }

  public Object peek(int index) {
    if ((index < 0) || (index >= this.size)) {
      throw new IndexOutOfBoundsException();
    }
    index += this.head;
    int blockIndex = index / 100;

    // half is roughly half the block count plus one. Earlier blocks are reached by walking forward
    // from the head block, later ones by walking back from the last. Example: head 30, size 250
    // and index 100 give position 130 in block 1; half is 2, so the walk takes one step forward
    // and reads slot 30.
    int half = this.size / 100;
    half = (half >> 1) + 1;

    Object[] current = null;
    if (blockIndex < half) {
      current = this.block;
      for (int k = 0; k < blockIndex; ++k)
        current = (Object[])current[101];
    } else {
      current = (Object[])this.block[100];
      for (int k = (this.head + this.size - 1) / 100; k > blockIndex; --k) {
        current = (Object[])current[100];
      }
    }
    return current[(index % 100)];
  }

  public void put(Object item) {
    if (this.block == null) {
      this.block = new Object[102];
      this.block[100] = this.block;
      this.block[101] = this.block;
      this.head = 0;
      this.tail = 0;
    } else if (this.tail >= 100) {
      Object[] last = (Object[])this.block[100];
      // The new block is linked between the last block and the head block, so it becomes the last
      // one.
      Object[] newBlock = new Object[102];
      this.block[100] = newBlock;
      last[101] = newBlock;
      newBlock[100] = last;
      newBlock[101] = this.block;
      this.tail = 0;
    }

    ((Object[])this.block[100])[this.tail] = item;
    ++this.tail;
    ++this.size;
  }

  public int size() {
    return this.size;
  }
}
