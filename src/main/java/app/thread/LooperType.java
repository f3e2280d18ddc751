package app.thread;

/**
 * LooperPool 中的 Looper 类型
 */
public enum LooperType {
    /**
     * Each value maps to one background looper in LooperPool.getLooper.
     */
    IO,
    DATA,
    COMMAND,
    LOG;
}
