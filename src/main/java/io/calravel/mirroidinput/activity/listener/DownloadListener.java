/*
 * Logs per-file download progress as a percentage for okdownload tasks. infoReady records each
 * file's total length in a table keyed by file name, progress looks that length up to turn the
 * bytes received so far into a whole percentage, and taskEnd logs the exception behind the end.
 * progress relies on infoReady having already stored a length for the same file name.
 */
package io.calravel.mirroidinput.activity.listener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import io.calravel.mirroidinput.Ln;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DownloadListener extends DownloadListener4WithSpeed {
    /**
     * Total length per file name, written by infoReady and read by progress; two tasks with the
     * same file name share one entry.
     */
    Hashtable<String, Long> packageList = new Hashtable<>();
    // 任务开始
    @Override
    public void taskStart(@NonNull DownloadTask task) {

    }
    //BlockInfo封装了块的拉取偏移量信息，而BreakpointInfo则封装了下载到本地文件的信息和一些其保存，同步数据库使用的唯一标识
    // 开始获取数据的可用性
    public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        long totalLength = info.getTotalLength();  // 文件总大小
        String filename = task.getFilename();      // 文件名
        // A second infoReady for the same file name replaces the stored length, so later progress
        // calls use the newest value.
        packageList.put(filename, totalLength);
        Ln.i("MMMMMMM    infoReady:  getTotalLength :" + totalLength + "     fileName:" + filename);
    }

    // 开始连接
    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
    }

    // 连接完成
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
    }

    // 下载进度
    @Override
    public void progress(@NonNull DownloadTask task, long currentLength, @NonNull SpeedCalculator taskSpeed) {
        // Reads back the length infoReady stored under this task's file name.
        long longValue = packageList.get(task.getFilename()).longValue();
        if (longValue <= 0) {
            // No length was given (a chunked reply) or the file is empty: no percentage to log.
            return;
        }
        // Rounding mode 1 is BigDecimal.ROUND_DOWN, so the percentage is cut to one decimal and
        // then truncated to an int. For example, 1000 of 3000 bytes gives 100000 / 3000 = 33.3,
        // logged as 33.
        int intValue = BigDecimal.valueOf(currentLength * 100).divide(BigDecimal.valueOf(longValue), 1, 1).intValue();

        // The log line shows the stored total length next to the computed percentage.
        Ln.i("MMMMMMMMM   progress: curreentLength:" + currentLength + "        fileName:" + task.getFilename() + "    totalLength :" + String.valueOf(packageList.get(task.getFilename())) + "======pregress==" + intValue);
    }

    // 工作块传输process
    public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {
    }

    // 工作块 结束
    public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {
    }

    // 任务 结束
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
        // Only the exception is logged, not the EndCause value, so a null here does not show by
        // itself which way the task ended.
        Ln.i("MMMMMMM    realCause :=====" + realCause + "========== fileName:" + task.getFilename());
    }
}
