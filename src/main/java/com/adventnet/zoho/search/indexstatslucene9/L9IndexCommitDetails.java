/*
 * Describes one index commit: the segments file name, the segment count, a deletion flag, a size
 * and the file names it references. There are no setters, so values are fixed at construction. The
 * file name list is kept by reference, though, and getFileNames returns that same list, so a
 * change made by either side shows in both.
 */
package com.adventnet.zoho.search.indexstatslucene9;

import java.util.List;

/**
 * Details of an index commit.
 */
public class L9IndexCommitDetails {

    private String commitSegmentName;

    private int segCount;

    private boolean deleted;

    private int fileSize;

    private List<String> fileNames;

    public L9IndexCommitDetails(String commitSegmentName, int segCount, boolean deleted, int fileSize, List<String> fileNames) {
        this.commitSegmentName = commitSegmentName;
        this.segCount = segCount;
        this.deleted = deleted;
        this.fileSize = fileSize;
        this.fileNames = fileNames;
    }

    public String getCommitSegmentName() {
        return commitSegmentName;
    }

    public int getSegCount() {
        return segCount;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getFileSize() {
        return fileSize;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    @Override
    public String toString() {
        return "IndexCommitDetails{" +
                "commitSegmentName='" + commitSegmentName + '\'' +
                ", segCount=" + segCount +
                ", deleted=" + deleted +
                ", fileSize=" + fileSize +
                ", fileNames=" + fileNames +
                '}';
    }
}
