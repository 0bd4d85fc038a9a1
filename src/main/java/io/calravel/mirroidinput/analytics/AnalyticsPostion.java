package io.calravel.mirroidinput.analytics;

/**
 * A position on a page, reported by name.
 */
public class AnalyticsPostion {

    private final String postion;

    public AnalyticsPostion(String postion) {
        this.postion = postion;
    }

    public String getPostion() {
        return postion;
    }
}
