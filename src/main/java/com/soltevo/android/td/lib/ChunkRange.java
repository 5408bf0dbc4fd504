/*
 * Holds one saved range of a download and, when built, derives its resume and drawing values from
 * start and read.
 */
package com.soltevo.android.td.lib;

/**
 * A byte range of a download as it is saved and shown: it starts at start, ends at end, and read
 * bytes of it are on disk, so the next byte to fetch is at position = start + read.
 */
public class ChunkRange {
    public long start;
    public long end;
    public long position;
    public long read;
    public long downloaded;
    public long startOffset;
    public long currentOffset;

    /**
     * init overwrites the position argument: ChunkRange(0, 999, 300, 500) ends with position 800
     * (500 + 300), not 0.
     */
    public ChunkRange(long position, long end, long read, long start) {
        this.position = position;
        this.end = end;
        this.read = read;
        this.start = start;
        init();
    }

    /**
     * Derives the resume position and the drawn segment (startOffset, currentOffset long) from
     * start and read.
     */
    public void init() {
        downloaded = read;
        position = start + read;
        startOffset = start;
        currentOffset = read;
    }
}
