/*
 * Callback for a permission request: all granted, or the denied permissions listed.
 */
package io.calravel.mirroidinput.activity.listener;

import java.util.List;

public interface PermissionListener {

    void onGrantAll();

    void onDenied(List<String> deniedList);
}
