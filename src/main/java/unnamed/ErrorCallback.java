package unnamed;

/**
 * 出现错误时的回调函数。
 * 
 */
public interface ErrorCallback {
    
    /**
     * 当出现错误时，提示类调用此函数通知回调方。
     */
    public void onError(Throwable throwable);
    
}
