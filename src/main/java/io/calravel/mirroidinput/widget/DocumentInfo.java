/*
 * A plain mutable holder of a display name, a path and a folder flag. The constructor sets all
 * three, and each setter replaces one, so an entry can be renamed or moved in place.
 */
package io.calravel.mirroidinput.widget;

/**
 * One entry of the file manager's grid.
 */
public class DocumentInfo {
    private String fileName;
    private String filePath;
    private boolean isDir;

    public DocumentInfo(String fileName, String filePath, boolean isDir) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.isDir = isDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isDir() {
        return isDir;
    }

    public void setDir(boolean dir) {
        isDir = dir;
    }
}
