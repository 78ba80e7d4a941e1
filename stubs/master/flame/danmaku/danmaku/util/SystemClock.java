// Stand-in for the bullet-comment library's SystemClock, which is not served: a sleep that does not throw.
package master.flame.danmaku.danmaku.util;

public class SystemClock {

    public static void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
