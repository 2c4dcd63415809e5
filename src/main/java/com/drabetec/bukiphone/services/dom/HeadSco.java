/*
 * Holds one entry's relative path, offset and size, all kept as strings and parsed from a single
 * comma-separated line.
 */
package com.drabetec.bukiphone.services.dom;

public class HeadSco {

    private String offset;
    private String relativePath;
    private String size;

    // Parses "relativePath,offset,size"
    public HeadSco(String str){
        // split drops trailing empty parts, so "a,1," yields two elements and value[2] throws
        // ArrayIndexOutOfBoundsException; any parts after the third are ignored.
        String[] value;
        value = str.split(",");
        setRelativePath(value[0]);
        setOffset(value[1]);
        setSize(value[2]);
    }

    public String getOffset() {
        return offset;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getSize() {
        return size;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
