/*
 * Static user-feedback helpers. Toasts are queued through one shared Handler, views are measured
 * before layout, and blocking progress dialogs are built. Each show method puts its text into a
 * Bundle under infoKey and sends a message whose what code picks the wording. The handler then
 * shows the toast using the Application stored by setApplication, so that setter has to run before
 * any toast is shown. The handler is created when the class loads and is bound to that thread's
 * Looper, so show calls only queue work and return at once.
 */
package com.syvobex.express.control;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

//在ui表现上的一些和用户体验有关的div
public class UiHelper {
	private static final String TAG = UiHelper.class.getSimpleName();
	
    /**
     * The Bundle key that every show method writes its text under and that the handler reads back.
     */
    protected static String infoKey = "info";
    /**
     * These what codes select the toast wording in the handler.
     */
    protected static final int TYPE_DEVELOPING = 0;
    protected static final int TYPE_MODE = 1;
    protected static final int TYPE_TIPS = 2;
    
    /**
     * Stays null until setApplication is called; it is used as the Context for every toast.
     */
    private static Application application = null;

    // 通知 handler
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String info = msg.getData().getString(infoKey);
        	
        	// A what code outside the three types below matches no case, so no toast is shown.
        	switch(msg.what){
        	case TYPE_DEVELOPING:
    			Toast.makeText(application, 
    					info + " 正在开发中，请期待下个版本"
    					, Toast.LENGTH_SHORT).show();
        		break;
        	case TYPE_MODE:
    			Toast.makeText(application, 
    					"进入 "+info
    					, Toast.LENGTH_SHORT).show();
        		break;
        	case TYPE_TIPS:
    			Toast.makeText(application, 
    					info
    					, Toast.LENGTH_SHORT).show();
        		break;
        	}
        }
    };
    
    public static void setApplication(Application application){
    	UiHelper.application = application;
    }

	//显示 <modeName> 正在开发中的提示
    public static void showTODO(String modeName){
    	// The handler appends an under-development notice after the given name.
    	Message msg = new Message();
        msg.what = TYPE_DEVELOPING;
        Bundle bundle = new Bundle();
        bundle.putString(infoKey, modeName);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }
    
    /**
     * The handler prefixes the name with an "enter" phrase.
     */
    public static void showMode(String modeName){
    	Message msg = new Message();
        msg.what = TYPE_MODE;
        Bundle bundle = new Bundle();
        bundle.putString(infoKey, modeName);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }
    
    /**
     * The text is logged here and then shown unchanged.
     */
    public static void showTips(String tips){
    	Log.d(TAG, "tips = " + tips);
		Message msg = new Message();
        msg.what = TYPE_TIPS;
        Bundle bundle = new Bundle();
        bundle.putString(infoKey, tips);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }
    
	//显示提示网络问题的toast
    public static void showNetErrorTips(){
		// Goes through showTips, so the message is also logged.
		showTips("网络不给力呀，请检查您的网络设置是否正确~");
	}
	
    public static void showDevLog(String str){
    }
    
    //以 UNSPECIFIED 模式测量控件
    public static void measureView(View view){
    	// An UNSPECIFIED spec with size 0 lets the view report its own preferred size, which can
    	// then be read from getMeasuredWidth and getMeasuredHeight.
    	int widthSpec = View.MeasureSpec.makeMeasureSpec(0
    			, View.MeasureSpec.UNSPECIFIED);
    	int heightSpec = View.MeasureSpec.makeMeasureSpec(0
    			, View.MeasureSpec.UNSPECIFIED);
    	view.measure(widthSpec, heightSpec);
    }
    
    public static void measureContainerView(View container){
    	ViewGroup.LayoutParams lp = container.getLayoutParams();
    	// A view that has no layout params yet is treated as fill-width and wrap-height.
    	if (lp == null) lp = new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	
    	// A parent spec of 0 means UNSPECIFIED with size 0, so only a positive lp.width becomes an
    	// EXACTLY width, and fill or wrap widths stay unconstrained.
    	int widthSpec = ViewGroup.getChildMeasureSpec(
    			0, 0, lp.width);
        int heightSpec;
        // A fixed height such as 120 is measured EXACTLY, while wrap or fill heights are measured
        // UNSPECIFIED so the content decides.
        if (lp.height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height,
            		View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0,
            		View.MeasureSpec.UNSPECIFIED);
        }
        container.measure(widthSpec, heightSpec);
    }
    
    /**
     * The dialog is returned after show so the caller can dismiss it when the blocking work
     * finishes.
     */
    public static ProgressDialog showBlockProgressDlg(
    		Context context, String msg,
    		boolean cancelable){
    	ProgressDialog pd = UiHelper.getBlockProgressDlg(
        		context, msg, cancelable);
        pd.show();
        return pd;
    }
    
    public static ProgressDialog getBlockProgressDlg(
    		Context context, String msg,
    		boolean cancelable){
    	ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(msg);
        // When cancelable is false, the back key cannot close the dialog.
        pd.setCancelable(cancelable);
        return pd;
    }
}
