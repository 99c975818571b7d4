package unnamed;

/**
 * 监听宿主对象，为数据上报提供监听触发源。
 * 
 */
public interface ListenerHost {

    /**
     * 开始监听触发源。
     */
    void start();

    /**
     * 增加一个监听回调。
     */
    void addListener(ReportCallback callback);

    /**
     * 停止监听触发源。
     */
    void stop();

    /**
     * 移除注册的监听回调。
     */
    void removeListener(ReportCallback callback);

    /**
     * 强制立即进行数据上报。
     */
    void flush();

}
