/*
 * Keeps the last eight ints in a ring buffer with a running sum, so getAverage needs no rescan:
 * add updates the sum, the slots and the count, and getAverage divides by that count.
 */
package com.mirera.android.vhdvideo;

public class RunningAverageBuffer {

    private final int capacity = 8;
    private int[] buffer;
    private int push_head;
    private int tail;
    private int size;
    private int sum;


    public RunningAverageBuffer()
    {
        buffer = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

        push_head = 0;
        tail = -1;
        size = 0;
        sum = 0;
    }

    public void add(int element)
    {

        if(tail == -1) {  /* initial */
            tail = 0;
            sum = element;
        }else {
            sum += element;
        }

        if(size < capacity) {
            size++;
        }else {
            // When the buffer is full, push_head equals tail, so the oldest value must leave the
            // sum before its slot is overwritten below; after adding 1 to 8 (sum 36), adding 9
            // gives 45 - 1 = 44, and the average is 44 >>> 3 = 5.
            sum = sum - buffer[tail];
            tail = (tail + 1) % capacity;
        }

        buffer[push_head] = element;
        push_head = (push_head + 1) % capacity;

    }

    public int getAverage()
    {

        if(size < capacity)
        {
            // Before the buffer fills, the values 1, 2 and 4 give (int)(7/3f) = 2; with nothing
            // added yet, 0f/0f is NaN, which casts to 0.
            return (int)((float)sum/(float)size);
        } else {
            // divide by 8
           return sum>>>3 ;
        }
    }

    public void dumpBuffer()
    {
        System.out.println("size:" + this.size + ", tail=" + this.tail + ", head=" + this.push_head  + ", sum=" + this.sum);
        System.out.print("[");
        // Prints raw slots 0 to size-1, which are no longer oldest-first once the ring has
        // wrapped.
        for(int i=0; i< this.size; i++)
        {
            System.out.print(this.buffer[i] + " ");
        }
        System.out.print("]\n");
    }
}
