package unnamed;

/**
 * 此回调接口，通常用于通知用户操作的进度，例如文件压缩、保存、更新等。
 * 
 */
public interface ProgressCallback {

    /**
     * 当操作状态发生改变时，提示组件调用此函数通知回调方。
     * @param state 操作状态的标识值。
     */
    public void onStateChanged(int state);

    /**
     * 当操作进度变化时，提示组件调用此函数通知回调方。
     * @param progress 进度描述。
     */
    public void onProgress(int progress);

    /**
     * 当操作结束后，提示组件调用此函数通知回调方。
     * @param state 结束时的状态标识。
     */
    public void onFinished(int state);

}
