// Stand-in for the issue reporter library's MemLog: an in-memory log of the last user actions,
// which UserActionLog writes and an issue report takes as its log file.
package co.touchlab.ir;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

public class MemLog {
    private static final int MAX_LINES = 500;
    private static final MemLog INSTANCE = new MemLog();

    private final Deque<String> lines = new ArrayDeque<String>();

    public static MemLog getInstance() {
        return INSTANCE;
    }

    /**
     * A user action; the oldest line goes once MAX_LINES are kept.
     */
    public synchronized void ua(String type, String message) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        lines.addLast(time + " " + type + ": " + message);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
