package com.soltevo.android.td.lib;

public class ChunkRange2
{
    long start = 0;
    long end = 0;
    long total = 0;
    /**
     * end is start plus length: s=100, l=50 gives end 150.
     */
    public ChunkRange2(long s, long l, long t) {
        start = s;
        end = start + l;
        total = t;
    }

}
