/*
 * Lets a courier submit identity verification: a real name, an ID card number and a photo of the
 * card. onCreate fixes one temporary image Uri, wires the views, then refreshBindState shows the
 * current verification state from the shared Globel.courier. A card photo comes from the camera or
 * the gallery and always passes through the crop screen. The cropped result is decoded and saved
 * as a JPEG named after the courier's sid. submitBind then reads that file, Base64-encodes it and
 * posts it with the form fields, and on success replaces Globel.courier with the server's copy.
 */
package com.syvobex.express.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.Courier;
import com.syvobex.express.util.FileUtils;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

import unnamed.AnalyticsHelper;
import unnamed.CompanyEditPopup;
import unnamed.ImageLoader;
import unnamed.JsonUtil;
import unnamed.ResultCallback;

public class AccountActivity extends FragmentActivity implements OnClickListener{

	TextView phoneText;
	TextView statusText;
	EditText cardIdEdit;
	EditText nameEdit;
	EditText companyEdit;
	LinearLayout photoPickLayout;
	TextView photoTipText;
	ImageView cardPhotoView;
	Button bindButton;
	Button localPhotoButton;
	Button cameraPhotoButton;
	Button cancelButton;
	
	LinearLayout photoRegionLayout;
	/**
	 * Single temporary file under the external storage root; the camera writes here, and the crop
	 * step both reads from and writes back to it.
	 */
	private Uri photoUri;
	/**
	 * True while the card photo is at its normal size; a tap multiplies both sides by 3 (100x100
	 * becomes 300x300) and sets it false, and the next tap divides back.
	 */
	boolean enlarged = true;
	/**
	 * Requested crop output in pixels; with the 4:4 aspect extras the crop is a 500x500 square.
	 */
	private int cropWidth = 500;
	private int cropHeight = 500;
	/**
	 * Request codes that onActivityResult uses to tell capture, crop and gallery results apart.
	 */
	private static final int REQUEST_CAPTURE = 10001;
	private static final int REQUEST_CROP = 10002;
	private static final int REQUEST_PICK = 10003;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_account);
		// Fixed file name, so each new capture or crop overwrites the previous temporary image.
		photoUri = Uri.parse("file://"+Environment.getExternalStorageDirectory().getAbsolutePath()+"/temp.jpg");
		
		initViews();
		refreshBindState();
	}

	private void initViews()
	{
		phoneText = (TextView) this.findViewById(R.id.tvPhone);
		statusText = (TextView)this.findViewById(R.id.tvStatus);
		cardIdEdit = (EditText) this.findViewById(R.id.etICCardNo);
		nameEdit = (EditText)this.findViewById(R.id.etRealName);
		companyEdit = (EditText)this.findViewById(R.id.etCompany);
		photoPickLayout = (LinearLayout) findViewById(R.id.llGetPhoto);
		photoTipText = (TextView)this.findViewById(R.id.tvPhotoTip);
		cardPhotoView = (ImageView) this.findViewById(R.id.ivICCardPhoto);
		bindButton = (Button) findViewById(R.id.btnBind);
		photoRegionLayout = (LinearLayout)this.findViewById(R.id.llPhotoRegion);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		localPhotoButton = (Button) findViewById(R.id.btnFromLocal);
		cameraPhotoButton = (Button) findViewById(R.id.btnFromCam);
		
		photoRegionLayout.setVisibility(View.GONE);
		localPhotoButton.setOnClickListener(this);
		cameraPhotoButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		photoPickLayout.setOnClickListener(this);
		cardPhotoView.setOnClickListener(this);
		bindButton.setOnClickListener(this);
		
		// Company is restored from preferences with an empty default; a choice made in the popup
		// is written back to preferences and shown in the field.
		companyEdit.setText(PrefUtil.read(this, "userCompany",""));
		companyEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CompanyEditPopup.show(AccountActivity.this, "", new ResultCallback() {
					
					@Override
					public void execute(String key, Object t) {
						PrefUtil.write(AccountActivity.this, "userCompany", key);
						companyEdit.setText(key);
					}
				});
			}
		});
		
		((TextView)this.findViewById(R.id.tvAppTitle)).setText("账户身份认证");
		ImageView ivLogo = (ImageView) this.findViewById(R.id.ivLogo);
		((View)ivLogo.getParent()).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AccountActivity.this.finish();
			}
		});
	}
	/**
	 * Does nothing while Globel.courier is null. Status 2 shows as pending and 1 as verified, and
	 * both hide the bind button. Status 3 shows as rejected and keeps the button so the courier
	 * can resubmit. Any other value is treated as not yet bound.
	 */
	private void refreshBindState()
	{
		if( Globel.courier != null )
		{
			phoneText.setText(Globel.courier.mphone);
			cardIdEdit.setText(Globel.courier.cardid);
			nameEdit.setText(Globel.courier.getUname());
			if( Globel.courier.bindtype == 2 )
			{
				statusText.setText("审核中...");
				statusText.setVisibility(View.VISIBLE);
				statusText.setTextColor(getResources().getColor(R.color.orange));
				// The server photo is fetched by courier sid, so the stored card image appears
				// without a local file.
				String url = "http://courier-app.example/app/getBindImage?userId="+Globel.courier.sid;
				cardPhotoView.setVisibility(View.VISIBLE);
				photoTipText.setVisibility(View.GONE);
				ImageLoader.getInstance(this).addTask(url, cardPhotoView);
				bindButton.setVisibility(View.GONE);
			}
			else if (Globel.courier.bindtype == 1)
			{
				statusText.setText("已认证");
				statusText.setVisibility(View.VISIBLE);
				statusText.setTextColor(getResources().getColor(R.color.green));
				String url = "http://courier-app.example/app/getBindImage?userId="+Globel.courier.sid;
				cardPhotoView.setVisibility(View.VISIBLE);
				photoTipText.setVisibility(View.GONE);
				ImageLoader.getInstance(this).addTask(url, cardPhotoView);
				bindButton.setVisibility(View.GONE);
			}
			else if (Globel.courier.bindtype == 3)
			{
				statusText.setText("审核未通过");
				statusText.setVisibility(View.VISIBLE);
				statusText.setTextColor(getResources().getColor(R.color.red));
				String url = "http://courier-app.example/app/getBindImage?userId="+Globel.courier.sid;
				cardPhotoView.setVisibility(View.VISIBLE);
				photoTipText.setVisibility(View.GONE);
				ImageLoader.getInstance(this).addTask(url, cardPhotoView);
				bindButton.setVisibility(View.VISIBLE);
			}
			else
			{
				// No photo exists yet, so the tip replaces the image and the status line stays
				// hidden.
				photoTipText.setVisibility(View.VISIBLE);
				statusText.setTextColor(getResources().getColor(R.color.default_font_color_gray));
				statusText.setText("未绑定");
				statusText.setVisibility(View.GONE);
				bindButton.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivICCardPhoto:
			// For pending or verified couriers a tap only toggles the zoom. Otherwise it opens the
			// photo-source panel, but only while the bind button is enabled, which stops being
			// true after a successful submit.
			if( (Globel.courier.bindtype == 2) || (Globel.courier.bindtype == 1) )
			{
				ViewGroup.LayoutParams lp = cardPhotoView.getLayoutParams();
				if (enlarged) {
					lp.width *= 3;
					lp.height *= 3;
					enlarged = false;
				} else {
					lp.width /= 3;
					lp.height /= 3;
					enlarged = true;
				}
				cardPhotoView.setLayoutParams(lp);
			}
			else
			{
				if( bindButton.isEnabled() )
				{
					photoRegionLayout.setVisibility(View.VISIBLE);
				}
			}
			
			break;
		case R.id.btnBind:
			submitBind();
			break;
		case R.id.btnFromLocal:
			// Gallery picks carry crop extras too, but their result still goes through startCrop
			// under REQUEST_PICK.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			// 指定开启系统相册
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 4);
			intent.putExtra("aspectY", 4);
			intent.putExtra("outputX", cropWidth);
			intent.putExtra("outputY", cropHeight);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", false);
			startActivityForResult(Intent.createChooser(intent, "选择图片..."), REQUEST_PICK);

			break;
		case R.id.btnFromCam:
			takePhoto();
			break;
		case R.id.btnCancel:
			photoRegionLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Canceled results are ignored entirely, so the temporary file and the displayed photo
		// stay as they were.
		if (resultCode != RESULT_CANCELED) {
			super.onActivityResult(reqCode, resultCode, data);
			switch (reqCode) {
			case REQUEST_CAPTURE: // 拍照
				// 拍好照片后自动跳到剪裁
				startCrop(photoUri, photoUri, REQUEST_CROP);
				break;
			case REQUEST_PICK: // 系统图库
				// 选好图片后自动跳到剪裁
				// 此时的Uri使用data.getData()
				startCrop(data.getData(), photoUri, REQUEST_CROP);
				break;
			case REQUEST_CROP: // 剪裁
				// The cropped image is copied to the per-courier file, because submitBind looks
				// only at that path. The panel is then hidden.
				if (photoUri != null) {
					Bitmap bitmap = decodeUri(photoUri);
					if (bitmap != null) {
						saveBitmap(FileUtils.getPath()+"/"+Globel.courier.sid+".jpg",bitmap);
						photoTipText.setVisibility(View.GONE);
						cardPhotoView.setVisibility(View.VISIBLE);
						cardPhotoView.setImageBitmap(bitmap);
						photoRegionLayout.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	}
	
	private void submitBind()
	{
		// Checks run in order: name, then ID number, then photo file. The first failure shows a
		// message, focuses the field where there is one, and sends nothing.
		if( StringUtil.isNullorEmpty(nameEdit.getText().toString()) )
		{
			UiUtils.showInfo(this, "真实姓名不能为空！");
			nameEdit.requestFocus();
			return;
		}
		if( StringUtil.isNullorEmpty(cardIdEdit.getText().toString()) )
		{
			UiUtils.showInfo(this, "身份证号码不能为空！");
			cardIdEdit.requestFocus();
			return;
		}
		
		// Must match the path saveBitmap writes in the crop result, FileUtils.getPath() plus "/"
		// plus sid plus ".jpg".
		File file = new File(FileUtils.getPath()+"/"+Globel.courier.sid+".jpg");
		if( (file == null) || (!file.exists()) )
		{
			UiUtils.showInfo(this, "没有身份证照片信息！请拍照后再试");
			return;
		}
		// read the saved card photo into memory
		try {
			FileInputStream fileInput=new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until read returns -1 at end of file; for example, a
            // 2500-byte file takes three reads of 1024, 1024 and 452 bytes.
            byte[] b = new byte[1024];
            int leng;
            while((leng = fileInput.read(b))>0)
            {
                bos.write(b, 0, leng);
            }                           
            byte[] photoData =bos.toByteArray();
			Map<String,String> map = new HashMap<String, String>();
			map.put("uname", nameEdit.getText().toString());
			map.put("cardid", cardIdEdit.getText().toString());
			// Base64.DEFAULT wraps the encoded text with line breaks every 76 characters.
			map.put("bindImage", Base64.encodeToString(photoData,0,photoData.length,Base64.DEFAULT));
			// userId is sent only when a courier is loaded; the name, ID and image fields are
			// always sent.
			if( Globel.courier != null )
			{
				map.put("userId", Globel.courier.getSid());
			}
			// The dialog opened here is closed in both onSuccess and onFailure, so every finished
			// request dismisses it.
			Globel.startProgressDialog(this, "身份绑定", "正在提交身份信息，请稍等...");
			HttpRequest httpRequest = new HttpRequest(this);
			String url = "http://courier-app.example/app/bindCard";
			httpRequest.post(url,map, new AjaxCallBack<Object>() {

				@Override
				public void onLoading(long count, long current) {
					
				}

				@Override
				public void onSuccess(Object t) {
					Globel.stopProgressDialog();
					// The response body is parsed as a string. A failed result shows the server's
					// message, or the default text when it has none.
					ResultMap resultMap = new ResultMap((String) t);
					
					if (!resultMap.isSuccess()) {
						UiUtils.showInfo(AccountActivity.this,
								resultMap.getMessage("绑定失败！请稍后重试"));
					} else {
						// The server's "dt" object becomes the new shared courier. Its image task
						// is then removed so the next load fetches the newly submitted photo
						// instead of the cached one.
						Globel.courier = JsonUtil.json2bean(resultMap.get("dt"), Courier.class);
						String url = "http://courier-app.example/app/getBindImage?userId="+Globel.courier.sid;
						ImageLoader.getInstance(AccountActivity.this).removeTask(url);
						UiUtils.showInfo(AccountActivity.this, resultMap.getMessage("绑定身份信息已经提交，我们将尽快审核。感谢你的支持！"));
						statusText.setText("审核中...");
						// With the button disabled, tapping the card photo no longer opens the
						// photo panel.
						bindButton.setEnabled(false); //disable button
						
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Globel.stopProgressDialog();
					t.printStackTrace();
					UiUtils.showInfo(AccountActivity.this, "绑定失败！请稍后重试");
				}

				@Override
				public void onStart() {

				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open photo panel, and leaves the screen only when the panel is
		// already hidden.
		if( photoRegionLayout.getVisibility() == View.VISIBLE )
		{
			photoRegionLayout.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}


	@Override
	protected void onResume() {
		// The analytics helper is notified on every resume and pause so it can track time spent on
		// this screen.
		AnalyticsHelper.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.onPause(this);
		super.onPause();
	}

	/**
	 * 从相机获取图片
	 */
	public void takePhoto() {
		// 拍照
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app saves the full image to photoUri rather than returning a thumbnail in the
		// result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, REQUEST_CAPTURE);
	}

	/**
	 * 开始裁减图片代码
	 * 
	 * @param srcUri
	 *            输入URI
	 * @param destUri
	 *            输出URI
	 * @param requestCode
	 *            请求码
	 */
	private void startCrop(Uri srcUri, Uri destUri, int requestCode) {
		// Asks a crop activity for a square JPEG of cropWidth x cropHeight written to destUri.
		// "return-data" is false, so the result is read from the file and not from the intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(srcUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 4);
		intent.putExtra("outputX", cropWidth);
		intent.putExtra("outputY", cropHeight);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 读取uri指向的图片
	 * 
	 * @param uri
	 *            图片uri
	 * @return bitmap图片，读取失败时为null
	 */
	private Bitmap decodeUri(Uri uri) {
		Bitmap bitmap = null;
		try {
			// The result is null when the stream cannot be opened or the content is not a
			// decodable image, and the crop handler skips both cases.
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void saveBitmap(String filePath,Bitmap mBitmap){ 

	
		FileOutputStream fOut = null; 
		try{ 
			// An existing file is reused, and FileOutputStream truncates it, so a previous photo
			// for the same sid is replaced.
			File f= new File(filePath); 
			if(!f.exists()){
				f.createNewFile();
			}
			fOut = new FileOutputStream(f); 
			// JPEG at quality 50 keeps the uploaded Base64 payload small. Any exception is only
			// logged, so callers cannot detect a failed save.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut); 
			fOut.flush(); 
		}catch (Exception e){ 
			e.printStackTrace(); 
		} finally{ 
			if(fOut!=null){
				try { fOut.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		} 
		 
	}
}
