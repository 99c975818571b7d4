/*
 * Starts a WeChat in-app payment. pay() checks that the WeChat client is installed, that it
 * supports payment and that a product is chosen, then posts the product, coupon and device IP to
 * the server to get a signed order. On a successful reply that carries a sign, fillPayReq() copies
 * the order fields into the shared PayReq and sends it through the WeChat API.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.syvobex.express.common.Globel;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

public class WeChatPay{
	private Context context;
	/**
	 * Created with a fixed app id; fillPayReq registers the app id from the server reply before
	 * each send.
	 */
	final IWXAPI wxApi;
	/**
	 * One PayReq, reused and overwritten by each successful order.
	 */
	PayReq payReq;
	
	public WeChatPay(Context context){
		this.context=context;
		wxApi=WXAPIFactory.createWXAPI(this.context,  "YOUR_WECHAT_APP_ID");
		payReq=new PayReq();
	}
	
	//微信充值
	public void pay(String productId,String couponSid){
		// 判断微信客户端是否安装
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(context, "没有安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		// 判断微信是否支持支付功能
		if (!wxApi.isWXAppSupportAPI()) {
			Toast.makeText(context, "当前版本不支持支付功能", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtil.isNullorEmpty(productId)){
			Toast.makeText( context, "请选择充值的金额！", Toast.LENGTH_SHORT).show();
			return;
		}
		Globel.startProgressDialog(context, "充值", "正在获取充值的信息，请稍等...");
		HttpRequest httpRequest = new HttpRequest( context);
		Map<String, String> map = new HashMap<String, String>();
		map.put("productId", productId);
		map.put("couponSid", couponSid);
		String ip=ScreenUtil.getWifiIpAddress(context);
		if(StringUtil.isNullorEmpty(ip)||"0.0.0.0".equals(ip)){
			ip=ScreenUtil.getGprsIpAddress();
		}
		if(StringUtil.isNullorEmpty(ip))
			ip="127.0.0.1";
		map.put("ip", ip);
		httpRequest.post("https://pay.example/app/weixinSign", map, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(Object o) {
				// The progress dialog closes on both success and failure; a successful reply
				// without a sign returns with no message.
				Globel.stopProgressDialog();
				ResultMap resultMap = new ResultMap((String) o);
				if (!resultMap.isSuccess()) {
					if (StringUtil.isNullorEmpty(resultMap.getMessage())) {
						UiUtils.showInfo(context, "获取商品信息失败!请稍后重试");
					} else {
						UiUtils.showInfo(context, resultMap.getMessage());
					}
					return;
				}
				if (StringUtil.isNullorEmpty(resultMap.get("sign")))
					return;
				fillPayReq(resultMap);
			}
			
			@Override
			public void onLoading(long count, long current) {
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				UiUtils.showInfo(context, "获取商品信息失败!请稍后重试");
				Globel.stopProgressDialog();
			}
		});
	}
	
	/**
	 * Keys follow the server reply. extData is copied only when present, so otherwise the reused
	 * payReq keeps its earlier value.
	 */
	private void fillPayReq(ResultMap resultMap){
		payReq.appId = resultMap.get("appid");
		payReq.partnerId = resultMap.get("partnerid");
		payReq.prepayId = resultMap.get("prepayid");
		payReq.packageValue = resultMap.get("package");
		payReq.nonceStr = resultMap.get("noncestr");
		payReq.timeStamp = resultMap.get("timestamp");
		payReq.sign = resultMap.get("sign");
		if(!StringUtil.isNullorEmpty(resultMap.get("extData")))
			payReq.extData=resultMap.get("extData");
		wxApi.registerApp(payReq.appId);
		wxApi.sendReq(payReq);
	}
}
