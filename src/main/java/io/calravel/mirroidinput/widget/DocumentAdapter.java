/*
 * Binds DocumentInfo items to the item_document layout. BaseQuickAdapter inflates a row view and
 * calls convert for each item, which picks a folder or file icon from isDir and sets the name
 * text.
 */
package io.calravel.mirroidinput.widget;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import io.calravel.mirroidinput.R;

import java.util.List;

/**
 * Shows each file or folder as a thumbnail with its name under it.
 */
public class DocumentAdapter extends BaseQuickAdapter<DocumentInfo, BaseViewHolder> {

    public DocumentAdapter(List<DocumentInfo> data) {
        super(R.layout.item_document, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, DocumentInfo item) {
        holder.setImageResource(R.id.ly_thumb, item.isDir() ? R.drawable.icon_folder : R.drawable.icon_file);
        holder.setText(R.id.tv_fn, item.getFileName());
    }
}
