/*
 * Shows the global connection state as an icon, with a busy spinner and an upload flag, and turns
 * taps on the icon into a login prompt or a refresh request. updateStatus() reads
 * Globel.getConnectStatus() and sets the icon and visibilities. It runs at inflation, on attach,
 * after a login popup reports back, and, for views built with the single-argument constructor, on
 * every connection change pushed through the listener. Tap results reach the caller only through
 * the callback set with setKeyValueCallBack(), as the keys "connected" and "refresh".
 */
package com.syvobex.express.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;

import unnamed.LoginPopup;
import unnamed.ResultCallback;

public class ConnectStatusView extends RelativeLayout{
	ImageView  statusIcon;
	ImageView uploadFlagIcon;
	ProgressBar busyIndicator;
	ResultCallback keyValueCallback;
	/**
	 * Non-null only when the single-argument constructor ran; onAttachedToWindow uses that to
	 * decide whether to register again.
	 */
	Globel.ConnectListener connectListener;
	
	public ConnectStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public ConnectStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Only this constructor registers for connection changes, so a view inflated from XML through
	 * the other two constructors only updates on explicit updateStatus() calls. The registration
	 * lasts while the view is in a window, so a closed screen is not kept by it.
	 */
	public ConnectStatusView(Context context) {
		super(context);
		initViews();
		Globel.addConnectListener(connectListener = new Globel.ConnectListener(){
			@Override
			public void update(int newStatus){
				updateStatus();
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(connectListener != null){
			// Removing before adding keeps a view that is attached again from holding two
			// registrations. The refresh that follows catches status changes made while the view
			// was detached, which reached no listener.
			Globel.removeConnectListener(connectListener);
			Globel.addConnectListener(connectListener);
			updateStatus();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Globel.removeConnectListener(connectListener);
		super.onDetachedFromWindow();
	}
	
	public void setKeyValueCallBack(ResultCallback callback){
		keyValueCallback = callback;
	}
	
	private void initViews(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.view_connect_status, this, true);
		statusIcon = (ImageView) findViewById(R.id.ivStatus);
		uploadFlagIcon = (ImageView) findViewById(R.id.ivUploadFlag);
		busyIndicator = (ProgressBar) findViewById(R.id.pbBusy); 
		
		// connect status: -1 disconnected, 1 connected, otherwise connecting
		statusIcon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				if(Globel.getConnectStatus() == -1){
					// Casting the context requires the view to have been created with an Activity.
					// Whatever key and value the popup returns, the view is redrawn from the
					// current status and the caller is told "connected".
					LoginPopup.show((Activity)getContext(), new ResultCallback(){
						@Override
						public void execute(String key,Object value){
							updateStatus();
							if(keyValueCallback != null){
								keyValueCallback.execute("connected","");
							}
						}
					});
					
				}else if(Globel.getConnectStatus() == 1){
					
					// A tap while connecting, meaning any status other than -1 or 1, does nothing.
					if(keyValueCallback != null){
						keyValueCallback.execute("refresh","");
					}
				}
			}
		});
		
		updateStatus();
	}
	
	/**
	 * updateStatus hides this flag in every state, so a flag shown here disappears on the next
	 * status change or attach.
	 */
	public void setUploadStatus(boolean isShow){
		if(isShow){
			uploadFlagIcon.setVisibility(VISIBLE);
		}else{
			uploadFlagIcon.setVisibility(GONE);
		}
	}
	
	
	public void updateStatus(){
		if(Globel.getConnectStatus() == -1){
			statusIcon.setImageResource(R.drawable.disconnect);
			busyIndicator.setVisibility(GONE);
			uploadFlagIcon.setVisibility(GONE);
		}else if(Globel.getConnectStatus() == 1){
			statusIcon.setImageResource(R.drawable.connect_green);
			busyIndicator .setVisibility(GONE);
			uploadFlagIcon.setVisibility(GONE);
		}else{
			statusIcon.setImageResource(R.drawable.connect_light_green);
			busyIndicator .setVisibility(VISIBLE);
			uploadFlagIcon.setVisibility(GONE);
		}
	}
}
