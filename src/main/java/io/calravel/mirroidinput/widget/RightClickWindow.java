/*
 * Inflates a menu layout into a focusable popup sized to its content and puts one shared click
 * handler on each direct child of the layout's root. A click closes the popup first, then maps the
 * child's id to an Operation and passes the view and that operation to the listener.
 */
package io.calravel.mirroidinput.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import io.calravel.mirroidinput.R;

/**
 * The file manager's menu: each item of its layout gives one operation, reported to the listener
 * as the window closes.
 */
public class RightClickWindow extends PopupWindow {

    public enum Operation {
        MORE, EXPORT, RENAME, DELETE
    }

    public interface OnClickListener {
        void onClick(View v, Operation operation);
    }

    private OnClickListener onClickListener;

    public RightClickWindow(Context context, int layoutId) {
        super(LayoutInflater.from(context).inflate(layoutId, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable, even a fully transparent one, is what lets an outside touch close
        // the popup on older platform versions.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        // The cast requires the layout root to be a ViewGroup. Only its direct children get the
        // handler, so a view nested deeper gives no operation.
        ViewGroup items = (ViewGroup) getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).setOnClickListener(itemClick);
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            Operation operation;
            if (v.getId() == R.id.txt_export) {
                operation = Operation.EXPORT;
            } else if (v.getId() == R.id.txt_rename) {
                operation = Operation.RENAME;
            } else if (v.getId() == R.id.txt_delete) {
                operation = Operation.DELETE;
            } else {
                // A child with any id other than the three named ones, or with no id, reports
                // MORE.
                operation = Operation.MORE;
            }
            // With no listener set, a click still closes the menu and nothing else happens.
            if (onClickListener != null) {
                onClickListener.onClick(v, operation);
            }
        }
    };
}
