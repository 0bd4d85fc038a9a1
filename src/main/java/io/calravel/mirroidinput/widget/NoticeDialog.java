/*
 * A Dialog with no view of its own that carries the fields of one download request: the package,
 * the link, the page and position names, two callback names and the shown name. Each field has
 * only a getter and a setter, and no method here reads or checks them. The code that shows the
 * dialog fills them in first and reads them back once the user picks.
 */
package io.calravel.mirroidinput.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * The off-Wi-Fi download notice. It keeps the download request until the user chooses; the notice
 * status is 0 before a choice, 1 for cancel and 2 for download.
 */
public class NoticeDialog extends Dialog {
    private String packageName;
    private String downloadUrl;
    private String page;
    private String pos;
    private String callback;
    private String endCallback;
    private String displayName;
    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    private boolean notice;
    /**
     * Starts at 0, meaning no choice yet; setNoticeStatus stores any int without checking that it
     * is 0, 1 or 2.
     */
    private int noticeStatus = 0;

    public NoticeDialog(Context context) {
        super(context);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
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

    public String getEndCallback() {
        return endCallback;
    }

    public void setEndCallback(String endCallback) {
        this.endCallback = endCallback;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isNotice() {
        return notice;
    }

    public void setNotice(boolean notice) {
        this.notice = notice;
    }

    public int getNoticeStatus() {
        return noticeStatus;
    }

    public void setNoticeStatus(int noticeStatus) {
        this.noticeStatus = noticeStatus;
    }
}
