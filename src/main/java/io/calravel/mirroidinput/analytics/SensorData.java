/*
 * Plain data holder for one record: package name, page, position, callbacks, retry count, URL,
 * display name and a notice flag. The constructor sets the five string fields. URL, try count and
 * notice keep their defaults until their setters are called.
 */
package io.calravel.mirroidinput.analytics;

public class SensorData {
    /**
     * Starts null, unlike the other strings, which start empty; only setDisplayName sets it.
     */
    private String displayName;
    private String packageName = "";
    private String page = "";
    private String pos = "";
    private String callback = "";
    /**
     * Public, so it can be changed directly as well as through setNotice.
     */
    public boolean notice = true;
    private String endCallback = "";
    /**
     * Starts at zero; nothing in this class changes it apart from setTryCount.
     */
    private int tryCount = 0;
    private String url = "";

    /**
     * Passing null replaces the empty-string default with null.
     */
    public SensorData(String packageName, String page, String pos, String callback, String endCallback) {
        this.packageName = packageName;
        this.page = page;
        this.pos = pos;
        this.callback = callback;
        this.endCallback = endCallback;
    }

    public String getEndCallback() {
        return endCallback;
    }

    public void setEndCallback(String endCallback) {
        this.endCallback = endCallback;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isNotice() {
        return notice;
    }

    public void setNotice(boolean notice) {
        this.notice = notice;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
