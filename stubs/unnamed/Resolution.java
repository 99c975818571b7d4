// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector builds: screen size in pixels, height first.
package unnamed;

public class Resolution {

    private final int height;
    private final int width;

    public Resolution(int height, int width) {
        this.height = height;
        this.width = width;
    }
}
