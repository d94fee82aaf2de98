/*
 * Package-local File, not java.io.File: plain record of name, length, size, timestamp.
 */
package com.bralavan.outeyeai.record;

public class File {
    public String name;
    public int length;
    public int size;
    public long timestamp;
}
