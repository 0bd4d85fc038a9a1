/*
 * A file browser over external storage, shown as a three-column grid: the user can move between
 * folders, create folders, rename or delete entries, and export a file or folder by sending its
 * path to a local listener. currentPath is the shared state. listFiles sets it, and the back
 * button, the new-folder action and the refresh paths all read it. Export and temp-folder cleanup
 * run on worker threads and report back to the main thread through mHandler messages 1, 3 and 5. A
 * path with any character above 256 is first copied into a timestamped "_mirroidtemp" folder at
 * the storage root, and cleanMirroidcpy deletes such folders once they are older than 30 minutes.
 */
package io.calravel.mirroidinput.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;

import io.calravel.mirroidinput.FileUtils;
import io.calravel.mirroidinput.IOUtils;
import io.calravel.mirroidinput.Ln;
import io.calravel.mirroidinput.R;
import io.calravel.mirroidinput.widget.DocumentAdapter;
import io.calravel.mirroidinput.widget.DocumentInfo;
import io.calravel.mirroidinput.widget.RightClickWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileTransferActivity extends AppCompatActivity {

    /**
     * Name of the abstract-namespace local socket that sendExportFileRequest connects to first.
     */
    private final static String abstractName = "inputscrcpy";
    /**
     * Localhost TCP port that sendOtherExport uses when the local-socket attempt throws.
     */
    private static int port = 10019;
    /**
     * Registered in onCreate and unregistered in onDestroy; the null check there covers a destroy
     * that happens before registration.
     */
    private BroadcastReceiver broadcastReceiver;
    private LinearLayout ly_fileContet;

    /**
     * Produces 14-digit year-to-second stamps for export temp-folder names. Every export thread
     * uses this one instance.
     */
    private DateFormat simpleDf = new SimpleDateFormat("yyyyMMddHHmmss");
    private ImageView btn_back;

    /**
     * This handler is created while the activity is being constructed, so it runs on the main
     * thread. That lets worker threads post toasts and list refreshes through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 1 carries the Boolean export result, 3 means a subfolder name stopped
            // the export, and 5 means cleanup deleted a temp folder.
            switch (msg.what) {
                case 1:
                    boolean sendResult = (boolean) msg.obj;
                    if (sendResult) {
                        Toast.makeText(FileTransferActivity.this, getString(R.string.exportSendMsgSuc), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FileTransferActivity.this, getString(R.string.exportSendMsgFailed), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    Toast.makeText(FileTransferActivity.this, getString(R.string.exportNoticeMsg), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    // Temp folders live directly under the storage root, so only the root listing
                    // can have changed. Any other folder on screen is left as it is.
                    if (currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        changeDir(currentPath);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Topmost folder for navigation: pressing back here closes the activity instead of going up.
     */
    private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private ImageView btn_more;
    /**
     * Stays empty until listFiles lists an existing directory. After that it always holds the last
     * directory that was listed successfully.
     */
    private String currentPath = "";
    /**
     * Holds the rows on screen. It is changed in place by changeDir, the new-folder action, rename
     * and delete.
     */
    private DocumentAdapter adapter = new DocumentAdapter(new ArrayList<DocumentInfo>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On KitKat and later, the status and navigation bars are made translucent before the
        // layout is inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Must come before initView, because initView and initFilelist look up views in this
        // layout.
        setContentView(R.layout.activity_filetransfer);
        initView();
        registerBroadcast();
    }

    private void registerBroadcast() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An external refresh request is honoured only while the root is shown, the same
                // rule that message 5 follows.
                if ("io.calravel.mirroidinput.REFRESH_DELETE".equals(intent.getAction())) {
                    if (currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        changeDir(currentPath);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("io.calravel.mirroidinput.REFRESH_DELETE");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void initView() {
        ly_fileContet = (LinearLayout) findViewById(R.id.ly_filecontent);
        initFilelist();
        btn_back = (ImageView) findViewById(R.id.btn_goback);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below the root, back goes to the parent of the current folder. If the current
                // folder no longer exists on disk, the press does nothing.
                if (!TextUtils.isEmpty(currentPath) && !rootPath.equals(currentPath)) {
                    File file = new File(currentPath);
                    if (file.exists()) {
                        String path = file.getParent();
                        changeDir(path);
                    }
                } else {
                    // With an empty currentPath (nothing listed yet) the press is ignored; the
                    // activity closes only at the root.
                    if (rootPath.equals(currentPath)) {
                        finish();
                    }
                }
            }
        });

        btn_more = (ImageView) findViewById(R.id.btn_more);
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RightClickWindow rightClickWindow = new RightClickWindow(FileTransferActivity.this, R.layout.ly_rightmore);
                rightClickWindow.setOnClickListener(new RightClickWindow.OnClickListener() {
                    @Override
                    public void onClick(View v, RightClickWindow.Operation operation) {
                        if (operation == RightClickWindow.Operation.MORE) {
                            // reFileName keeps appending "1" until the name is free: if newFolder
                            // exists it tries newFolder1, then newFolder11, and so on.
                            String afterRe = reFileName(currentPath + "/newFolder");
                            File file = new File(afterRe);
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            // The new folder goes in at the top without re-sorting, so it stays
                            // first until the next changeDir sorts the list again.
                            adapter.getData().add(0, new DocumentInfo(file.getName(), file.getAbsolutePath(), file.isDirectory()));
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                rightClickWindow.showAsDropDown(v);
            }

        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 30 * 60 * 1000 = 1,800,000 ms, which removes temp folders last modified more
                // than 30 minutes ago. It runs off the main thread because it walks and deletes
                // files.
                cleanMirroidcpy(30 * 60 * 1000);
            }
        }).start();
    }

    /**
     * Recursive. Each clash adds one "1" to the end of the whole path, so a name with an extension
     * gets the digit after the extension.
     */
    private String reFileName(String name) {
        File tempFile = new File(name);
        if (tempFile.exists()) {
            return reFileName(name + "1");
        } else {
            return name;
        }
    }


    private void initFilelist() {
        RecyclerView recycler_files = (RecyclerView) findViewById(R.id.ly_files);
        // Three columns. The first listing is read before the adapter is attached and is handed
        // over at the end through setNewData.
        recycler_files.setLayoutManager(new GridLayoutManager(this, 3));
        // The PC's showCalravelTransfer command opens the list at <storage>/<showPath>.
        String showPath = getIntent().getStringExtra("showPath");
        List<DocumentInfo> list = listFiles(TextUtils.isEmpty(showPath) ? rootPath : rootPath + File.separator + showPath);

        recycler_files.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Folders are opened in place with changeDir. For files, FileUtils.openFile builds
                // the intent, and nothing happens if it returns null.
                if (adapter != null) {
                    DocumentInfo docInfo = (DocumentInfo) adapter.getData().get(position);
                    String path = docInfo.getFilePath();
                    if (docInfo.isDir()) {
                        changeDir(path);
                    } else {
                        Intent openFile = FileUtils.openFile(FileTransferActivity.this, path);
                        if (openFile != null) {
                            // setFlags replaces any flags already on the intent with just the
                            // read-URI grant, so the receiving app can read the file.
                            openFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(openFile);
                        }
                    }
                }
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                ViewGroup viewGroup = (ViewGroup) view;
                // Offsets for showAsDropDown, measured from the item's bottom-left corner. With a
                // 200-pixel thumbnail and a 40-pixel name, y = -100 - 40 - 10 = -150, which lifts
                // the popup back over the item.
                int x = view.getWidth() / 2;
                int y = -viewGroup.findViewById(R.id.ly_thumb).getHeight() / 2 - viewGroup.findViewById(R.id.tv_fn).getHeight() - 10;

                RightClickWindow rightClickWindow = new RightClickWindow(FileTransferActivity.this, R.layout.ly_rightclick);
                rightClickWindow.setOnClickListener(new RightClickWindow.OnClickListener() {
                    @Override
                    public void onClick(View v, RightClickWindow.Operation operation) {
                        // Every menu action first starts a cleanup pass, so stale temp folders are
                        // cleared before a new export may add one.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                cleanMirroidcpy(30 * 60 * 1000);
                            }
                        }).start();

                        // position and the adapter were captured at long-press time, so the entry
                        // is read again from the adapter's current data when a menu item is
                        // chosen.
                        DocumentInfo docInfo = (DocumentInfo) adapter.getData().get(position);
                        String path = docInfo.getFilePath();
                        boolean isDir = docInfo.isDir();
                        String name = docInfo.getFileName();
                        if (operation == RightClickWindow.Operation.EXPORT) {
                            new Thread(new Runnable() {
                                public void run() {
                                    boolean sendResult;
                                    boolean copied = true;
                                    String sendPath = path;
                                    // Subfolder names cannot be sent as they are, so the export
                                    // stops here and message 3 shows a notice. File names inside
                                    // the folder are not checked.
                                    if (isDir && checkSubDirSpecialChar(path)) {
                                        Message message = mHandler.obtainMessage();
                                        message.what = 3;
                                        mHandler.sendMessage(message);
                                        return;
                                    }
                                    // The check covers the whole path, folders included. Any
                                    // character above 256 sends the export through a copy under a
                                    // plain name at the storage root.
                                    if (hasSpecialChar(path)) {
                                        Date curDate = new Date(System.currentTimeMillis());
                                        String dateStr = simpleDf.format(curDate);
                                        // For example, a 14-digit stamp gives
                                        // <storage>/<stamp>_mirroidtemp, and reFileName adds "1"s
                                        // if two exports fall in the same second.
                                        sendPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dateStr + "_mirroidtemp";
                                        sendPath = reFileName(sendPath);
                                        File tempFileDir = new File(sendPath);
                                        if (!tempFileDir.exists()) {
                                            tempFileDir.mkdir();
                                        }

                                        if (isDir) {
                                            // A folder's contents are copied straight into the
                                            // temp folder, and a single file is copied into it
                                            // under its own name. Either way, the temp folder's
                                            // path is what gets sent.
                                            copied = copyFolder(path, sendPath);
                                        } else {
                                            copied = copyFile(path, sendPath + File.separator + name);
                                        }
                                    }
                                    // && short-circuits, so no request is sent when the copy
                                    // failed. The result reaches the main thread as message 1.
                                    sendResult = copied && sendExportFileRequest(sendPath);
                                    Message message = mHandler.obtainMessage();
                                    message.what = 1;
                                    message.obj = sendResult;
                                    mHandler.sendMessage(message);
                                    Ln.i("MMMMMMM    ========send export Result  ===" + sendResult);
                                }
                            }).start();
                        } else if (operation == RightClickWindow.Operation.RENAME) {
                            renameFile(path, name, position);
                        } else if (operation == RightClickWindow.Operation.DELETE) {
                            deleteFile(path, position);
                        }
                    }
                });

                // Compares the space below the item's bottom edge, taken in its parent's
                // coordinates, with 320 pixels to pick a popup placement.
                boolean topNoticeEnough = getScreenHeight(FileTransferActivity.this) - view.getBottom() > 320;

                if (topNoticeEnough) {
                    rightClickWindow.showAsDropDown(view, x, y, Gravity.NO_GRAVITY);
                } else {
                    int[] pos = new int[2];
                    view.getLocationOnScreen(pos);
                    int pupWidth = view.getMeasuredWidth();
                    int popHeight = view.getMeasuredHeight();
                    // Placement comes from the item's on-screen position and its own measured
                    // size. For an item at (100, 900) that is 300 by 400, this gives (100 + 150 -
                    // 150, 900 - 200) = (100, 700).
                    rightClickWindow.showAtLocation(view, Gravity.NO_GRAVITY, pos[0] + view.getWidth() / 2 - pupWidth / 2, pos[1] - popHeight / 2);
                }
                return true;
            }
        });
        recycler_files.setAdapter(adapter);
        // Attached only after both listeners are set, so the first rows already respond to taps.
        adapter.setNewData(list);
    }

    /**
     * Checks only subfolder names, never file names: true when any subfolder at any depth has a
     * name with a character above 256.
     */
    private boolean checkSubDirSpecialChar(String path) {
        File tempDir = new File(path);
        File[] fileArr = tempDir.listFiles();

        for (int i = 0; i < fileArr.length; i++) {
            if (fileArr[i].isDirectory()) {
                boolean hasSpecialChar = hasSpecialChar(fileArr[i].getName());
                // || tests the folder's own name first, so the search does not go into a folder
                // whose name already matches.
                if (hasSpecialChar || checkSubDirSpecialChar(fileArr[i].getAbsolutePath())) {
                    return true;
                }
            }
        }

        return false;
    }

    private void cleanMirroidcpy(long outTime) {
        Ln.i("MMMMMMM   start  cleanMirroidtemp");
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        try {
            File[] fileArr = tempDir.listFiles();
            for (int i = 0; i < fileArr.length; i++) {
                // indexOf returns -1 when the suffix is absent, so only directories whose names
                // contain "_mirroidtemp" get past this.
                if (!fileArr[i].isDirectory() || fileArr[i].getName().indexOf("_mirroidtemp") <= -1) {
                    continue;
                }
                long tempMin = fileArr[i].lastModified();
                // A folder modified at time t is deleted once the current time passes t + outTime.
                // With the 30-minute value, anything edited within the last half hour is kept.
                if (tempMin + outTime < System.currentTimeMillis()) {
                    Ln.i("MMMMMM    start  dirdelete files[i]" + fileArr[i].getAbsolutePath());
                    dirDelete(fileArr[i].getAbsolutePath());
                    Message message = mHandler.obtainMessage();
                    message.what = 5;
                    // One refresh message is posted for each deleted folder. The handler reloads
                    // only when the root is showing.
                    mHandler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            Ln.i("MMMMMMM   cleanMirroidcpy   Exception");
        }
        Ln.i("MMMMMMM    end  cleanMirroidtemp");
    }

    private boolean hasSpecialChar(String fileName) {
        boolean hasSpecialChar = false;
        for (int i = 0; i < fileName.length(); i++) {
            // Compares UTF-16 code units, so every character from 0 to 256 passes, including
            // accented Latin letters such as é (233). CJK characters and surrogate halves count as
            // special.
            if (fileName.charAt(i) > 256) {
                hasSpecialChar = true;
                break;
            }
        }
        return hasSpecialChar;
    }

    /**
     * Returns false without copying when the source is missing, is not a regular file, or cannot
     * be read. Any exception during the copy also returns false.
     */
    private boolean copyFile(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            if (!oldFile.exists()) {
                Ln.i("--Method--copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                Ln.i("--Method-- copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                Ln.i("--Method--copyFile:  oldFile cannot read.");
                return false;
            }

            // Try-with-resources closes both streams even if the copy fails. FileOutputStream
            // creates the target or truncates an existing one.
            try (FileInputStream fileInputStream = new FileInputStream(oldPath);
                 FileOutputStream fileOutputStream = new FileOutputStream(newPath)) {
                byte[] buffer = new byte[8192];
                int byteRead;
                while (-1 != (byteRead = fileInputStream.read(buffer))) {
                    fileOutputStream.write(buffer, 0, byteRead);
                }
                fileOutputStream.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean copyFolder(String oldPath, String newPath) {
        try {
            File newDir = new File(newPath);
            // mkdirs also creates missing parent folders. It fails only when the directory is
            // still absent afterwards.
            if (!newDir.exists() && !newDir.mkdirs()) {
                Ln.i("--Method-- =======copyFolder: cannot create directory.");
                return false;
            }
            File oldDir = new File(oldPath);
            String[] file = oldDir.list();
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                // Avoids a doubled separator when the caller's path already ends with one. The
                // recursive call below always joins with "/".
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }

                if (temp.isDirectory()) { //如果是子文件夹
                    // A failure anywhere in the tree ends the copy at once and returns false.
                    // Anything already copied stays in the target.
                    if (!copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i])) {
                        return false;
                    }
                } else if (!copyFile(temp.getPath(), newPath + "/" + temp.getName())) {
                    return false;
                }
            }

            // An exception here, for example from a null listing, is printed and turns into false
            // below.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private int[] calcPopWinPos(View anchorView, View contentView) {
        int[] windowPos = new int[2];
        final int[] anchorLoc = new int[2];
// 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();
// 获取屏幕的高宽
        final int screenHeight = getScreenHeight(anchorView.getContext());
        final int screenWidth = getScreenWidth(anchorView.getContext());
        // An unspecified measure lets the content report its natural size, which is used below as
        // the window size.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
// 计算contentView的高宽
        final int windowHeight = contentView.getMeasuredHeight();
        final int windowWidth = contentView.getMeasuredWidth();
// 判断需要向上弹出还是向下弹出显示
        final boolean isNeedShowUp = (screenHeight - anchorLoc[1] - anchorHeight < windowHeight);
        // With screen height 2000, an anchor at y = 1700 that is 100 high, and a 300-high window,
        // 2000 - 1700 - 100 = 200 < 300. The window therefore opens upward at y = 1400.
        if (isNeedShowUp) {
            // Both branches right-align the window to the screen edge; only the vertical position
            // depends on the available space.
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLoc[1] - windowHeight;
        } else {
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLoc[1] + anchorHeight;
        }
        return windowPos;
    }

    /**
     * Pixel sizes come from the context's resources, which reflect the current orientation.
     */
    private int getScreenHeight(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    private int getScreenWidth(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Opens a rename dialog whose field is prefilled with the current name. The rename is applied
     * only after the user confirms.
     */
    private void renameFile(String path, String name, int position) {
        final View renameView = LayoutInflater.from(this).inflate(R.layout.alert_rename, null);
        TextView txt_cancel = renameView.findViewById(R.id.txt_cancel);
        TextView txt_rename = renameView.findViewById(R.id.txt_rename);
        TextView txt_warn = renameView.findViewById(R.id.txt_warn);

        EditText edt_fileName = renameView.findViewById(R.id.txt_content);
        edt_fileName.setText(name);
        final AlertDialog noticeDialog = new AlertDialog.Builder(FileTransferActivity.this).setView(renameView).show();

        View.OnClickListener onclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier warning is cleared on each press, so the text shown always belongs
                // to the latest attempt.
                txt_warn.setText("");
                if (v.getId() == R.id.txt_rename) {
                    String newFileName = edt_fileName.getText().toString();
                    // Leaving the name unchanged closes the dialog without touching the file
                    // system.
                    if (newFileName != null && newFileName.equals(name)) {
                        noticeDialog.dismiss();
                    } else {
                        // Rejects empty names and any name containing / \ < > * ? | or a double
                        // quote. For example, "a:b" passes but "a/b" does not.
                        boolean matches = newFileName.matches("[^/\\\\<>*?|\"]+");
                        if (!matches) {
                            txt_warn.setText(getString(R.string.wrongFileName));
                        } else {
                            File file = new File(path);
                            // The new name stays in the same parent folder, so this only renames
                            // and never moves.
                            File dest = new File(file.getParentFile().getAbsolutePath() + "/" + newFileName);
                            // A failed renameTo, for example because the target already exists,
                            // keeps the dialog open with a warning.
                            if (!file.renameTo(dest)) {
                                txt_warn.setText(getString(R.string.wrongFileName));
                                return;
                            }
                            // The existing row is updated in place and not re-sorted. isDirectory
                            // is read again from dest after the rename.
                            DocumentInfo item = (DocumentInfo) adapter.getItem(position);
                            item.setFilePath(dest.getAbsolutePath());
                            item.setFileName(dest.getName());
                            item.setDir(dest.isDirectory());
                            adapter.notifyItemChanged(position);
                            noticeDialog.dismiss();
                        }
                    }
                } else if (v.getId() == R.id.txt_cancel) {
                    noticeDialog.dismiss();
                }
            }
        };

        txt_cancel.setOnClickListener(onclickListener);
        txt_rename.setOnClickListener(onclickListener);

        // Width can only be set once show() has created the window, so it is set here to 80% of
        // the screen width through getDeviceWidth.
        WindowManager.LayoutParams layoutParams = noticeDialog.getWindow().getAttributes();
        layoutParams.width = getDeviceWidth();
        noticeDialog.getWindow().setAttributes(layoutParams);
        noticeDialog.getWindow().setBackgroundDrawableResource(R.drawable.layoutshape);
    }

    /**
     * Asks for confirmation before deleting. Folders are removed recursively through dirDelete.
     */
    private void deleteFile(String path, int position) {
        final View deleteView = LayoutInflater.from(this).inflate(R.layout.alert_delete, null);
        TextView txt_cancel = deleteView.findViewById(R.id.txt_cancel);
        TextView txt_rename = deleteView.findViewById(R.id.txt_delete);
        final AlertDialog noticeDialog = new AlertDialog.Builder(FileTransferActivity.this).setView(deleteView).show();
        View.OnClickListener onclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.txt_delete) {
                    File file = new File(path);
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        dirDelete(path);
                    }
                    // The row is removed at the position captured by the long-press once deletion
                    // has been attempted.
                    adapter.getData().remove(position);
                    adapter.notifyItemRemoved(position);
                    noticeDialog.dismiss();
                } else if (v.getId() == R.id.txt_cancel) {
                    noticeDialog.dismiss();
                }
            }
        };
        txt_cancel.setOnClickListener(onclickListener);
        txt_rename.setOnClickListener(onclickListener);
        WindowManager.LayoutParams layoutParams = noticeDialog.getWindow().getAttributes();
        layoutParams.width = getDeviceWidth();
        noticeDialog.getWindow().setAttributes(layoutParams);
        noticeDialog.getWindow().setBackgroundDrawableResource(R.drawable.layoutshape);
    }

    /**
     * Deletes depth first, so each folder is already empty when its own delete runs. File.delete
     * cannot remove a folder that still has entries.
     */
    private void dirDelete(String path) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File sonFile : files) {
                if (sonFile.isFile()) {
                    sonFile.delete();
                } else if (sonFile.isDirectory()) {
                    dirDelete(sonFile.getAbsolutePath());
                }
            }
            file.delete();
        }
    }

    /**
     * Clears the grid, lists the new folder sorted, and saves it as the last opened path.
     */
    private void changeDir(String path) {
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
        // listFiles also updates currentPath, but only when path is an existing directory. A
        // missing path leaves an empty grid and the old currentPath.
        List<DocumentInfo> list = listFiles(path);
        adapter.addData(list);
        adapter.notifyDataSetChanged();
        // The path is saved even when the listing failed.
        commitPathChange(path);
    }

    private void commitPathChange(String path) {
        // commit writes to the private preferences file synchronously on the calling thread, under
        // the key LastOpenPath.
        getSharedPreferences("CALRAVEL_APP", MODE_PRIVATE).edit().putString("LastOpenPath", path).commit();
    }

    /**
     * Returns an empty list when the path is not an existing directory. In that case currentPath
     * keeps its old value.
     */
    private List<DocumentInfo> listFiles(String path) {
        List<DocumentInfo> list = new ArrayList<DocumentInfo>();
        File curfile = new File(path);
        if (curfile.exists() && curfile.isDirectory()) {
            currentPath = path;
            File[] listFiles = curfile.listFiles();
            // A null result from File.listFiles, such as for an unreadable folder, gives an empty
            // list instead of an exception.
            for (int i = 0; listFiles != null && i < listFiles.length; i++) {
                list.add(new DocumentInfo(listFiles[i].getName(), listFiles[i].getAbsolutePath(), listFiles[i].isDirectory()));
            }
            // Order: folders before files. Within a group, "Calravel" comes first, then folders not
            // starting with "." before dot-folders, then String.compareTo, which is
            // case-sensitive, so "B" sorts before "a".
            Collections.sort(list, new Comparator<DocumentInfo>() {
                @Override
                public int compare(DocumentInfo o1, DocumentInfo o2) {
                    if ((o1.isDir() && !o2.isDir())) {
                        return -1;
                    } else if ((!o1.isDir() && o2.isDir())) {
                        return 1;
                    } else {
                        if (o1.getFileName().equals("Calravel")) {
                            return -1;
                        } else if (o2.getFileName().equals("Calravel")) {
                            return 1;
                        } else
                            return (o1.isDir() && o1.getFileName().startsWith(".") && (o2.isDir() && !o2.getFileName().startsWith("."))) ? 1
                                    : ((o1.isDir() && !o1.getFileName().startsWith(".") && (o2.isDir() && o2.getFileName().startsWith("."))) ? -1 : o1.getFileName().compareTo(o2.getFileName()));
                    }
                }
            });
        }
        return list;
    }

    /**
     * Tries the abstract local socket first. If anything there throws, it falls back to TCP, and
     * the result is whether one of the two attempts wrote the full request.
     */
    private boolean sendExportFileRequest(String path) {
        boolean flag;
        try {
            LocalSocket clientSocket = new LocalSocket();
            // The single-argument LocalSocketAddress uses Android's abstract namespace, so no
            // socket file on disk is needed.
            clientSocket.connect(new LocalSocketAddress(abstractName));
            byte[] sendBytes = genSendBytes(path);
            IOUtils.writeFully(clientSocket.getFileDescriptor(), sendBytes, 0, sendBytes.length);
            clientSocket.close();
            flag = true;
        } catch (Exception e) {
            // Any failure, whether connecting or writing, moves to the localhost TCP route.
            flag = sendOtherExport(path);
        }
        return flag;
    }

    private boolean sendOtherExport(String path) {
        boolean flag = false;
        try {
            byte[] sendBytes = genSendBytes(path);
            InetAddress address = InetAddress.getByName("localhost");
            // The Socket constructor connects before returning and throws on failure, so the
            // isConnected check passes whenever this line is reached.
            Socket sk = new Socket(address, port);
            if (sk.isConnected()) {
                sk.getOutputStream().write(sendBytes);
                sk.getOutputStream().flush();
                sk.close();
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * The path is encoded as UTF-8, and the count returned by getTransfer for a limit of 8196 sets
     * how many of its bytes are copied.
     */
    private byte[] genSendBytes(String path) {
        byte[] pathbyte = path.getBytes(StandardCharsets.UTF_8);
        int length = getTransfer(pathbyte, 8196);

        // 4-byte request type (118) followed by the path bytes, at least 260 bytes in total
        byte[] sendBytes = intToBytes(118);
        // For example, a 20-byte path gives max(24, 260) = 260 bytes, with the path at offsets 4
        // to 23 and zeros after it. A 300-byte path gives 304 bytes.
        byte[] tempBytes = new byte[length + 4 > 260 ? length + 4 : 260];

        System.arraycopy(sendBytes, 0, tempBytes, 0, 4);
        System.arraycopy(pathbyte, 0, tempBytes, 4, length);
        return tempBytes;
    }

    /**
     * Little-endian: the lowest byte goes first. For 118 the result is {118, 0, 0, 0}.
     */
    public byte[] intToBytes(int num) {
        byte[] byteNum = new byte[4];
        for (int ix = 0; ix < 4; ++ix) {
            // ix = 0 gives offset 24, and that top byte goes to index 3. ix = 3 gives offset 0,
            // and that low byte goes to index 0.
            int offset = 32 - (ix + 1) * 8;
            byteNum[3 - ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

    /**
     * Delegates to IOUtils.getUtf8TruncationIndex. genSendBytes uses the result as the number of
     * path bytes to send.
     */
    private int getTransfer(byte[] pathbyte, int remain) {
        return IOUtils.getUtf8TruncationIndex(pathbyte, remain);
    }

    /**
     * Returns 80% of the display width, truncated to an int; for example, 1080 pixels gives 864.
     */
    private int getDeviceWidth() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        double a = outMetrics.widthPixels * 0.8;

        // a is 0 only when the width itself is 0, so this branch then returns 0.
        int b = a == 0 ? outMetrics.widthPixels : Double.valueOf(a).intValue();
        return b;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroadcast in onCreate, so the receiver does not outlive the activity.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }
}
