package unnamed;

/**
 * 数据上报回调函数。
 *
 */
public interface ReportCallback {

    /**
     * 上报数据组装完成后，上报程序会调用此函数通知回调方。
     * @param generator 上报数据生成器实例。
     * @param channel 渠道名称。
     */
    public void onDataReady(ReportBuilder generator, String channel);

}
