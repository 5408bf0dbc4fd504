/*
 * Value holder for one drawn segment: a byte span and the total that the span is a fraction of.
 */
package com.soltevo.android.td.lib;

public class ProgressSegment
{
    long start = 0;
    long end = 0;
    long total = 0;
    /**
     * end is start plus length: start 100 and length 50 give end 150.
     */
    public ProgressSegment(long start, long length, long total) {
        this.start = start;
        end = this.start + length;
        this.total = total;
    }

}
