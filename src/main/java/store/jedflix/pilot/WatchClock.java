package store.jedflix.pilot;

/**
 * Counts played time of one watch segment from once-a-second samples. start and end are the wall
 * seconds of the counted time.
 */
final class WatchClock {
    long start, end;
    private long millis, lastMonotonic, lastWall;
    private String lastKey;
    private boolean lastPlaying;

    /**
     * São Paulo has no daylight saving time, so its local day is UTC−3 throughout.
     */
    static long day(long wallSeconds) { return (wallSeconds - 3 * 3600) / 86400; }

    /**
     * True when the sample cannot continue the segment: other content, a play/pause change, a gap
     * of 5 s or more, a wall clock that moved more than 5 s away from the monotonic one, or a new
     * local day.
     */
    boolean boundary(String key, boolean playing, long monotonicMs, long wallSeconds) {
        if (lastKey == null) return false;
        long step = monotonicMs - lastMonotonic;
        return !key.equals(lastKey) || playing != lastPlaying || step < 0 || step >= 5_000
                || Math.abs((wallSeconds - lastWall) * 1000 - step) > 5_000 || day(wallSeconds) != day(lastWall);
    }

    void sample(String key, boolean playing, long monotonicMs, long wallSeconds) {
        if (lastKey == null) start = end = wallSeconds;
        else if (playing && lastPlaying) { millis += monotonicMs - lastMonotonic; end = wallSeconds; }
        lastKey = key; lastPlaying = playing; lastMonotonic = monotonicMs; lastWall = wallSeconds;
    }

    int seconds() { return (int) (millis / 1000); }

    /** After a flush, the next segment starts where this one ended. */
    void drained() { millis %= 1000; start = end; }

    void reset() { lastKey = null; millis = 0; start = end = 0; }
}
