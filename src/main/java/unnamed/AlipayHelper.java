/*
 * Starts an Alipay payment: pay posts the chosen product and coupon ids to the server, which
 * answers with a signed order string. startAlipay hands that string to the SDK PayTask on a new
 * thread, and the raw result comes back as a Message to payHandler on the thread that built this
 * helper. Only a result status of "9000" reaches the callback; every other outcome ends in a
 * toast. The context must be an Activity, since startAlipay casts it for PayTask.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvobex.express.common.Globel;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;
import com.alipay.PayResult;
import com.alipay.sdk.app.PayTask;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

public class AlipayHelper {

    private Context context;
    private static final int MSG_PAY_RESULT = 1;

    public AlipayHelper(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Set in the constructor and may be null, which payHandler checks before calling it.
     */
    ResultCallback callback;

    /**
     * The progress dialog opened first is closed on each way out: the early return, onSuccess and
     * onFailure.
     */
    public void pay(String productId, String couponSid) {
        Globel.startProgressDialog(context, "充值", "正在获取充值的信息，请稍等...");

        // The request is skipped only when both ids are empty; with one set, the other is still
        // sent, possibly null or empty.
        if (StringUtil.isNullorEmpty(productId)
                && StringUtil.isNullorEmpty(couponSid)) {
            Toast.makeText(context, "请选择充值的金额！", Toast.LENGTH_SHORT).show();
            Globel.stopProgressDialog();
            return;
        }

        HttpRequest httpRequest = new HttpRequest(context);
        Map<String, String> map = new HashMap<String, String>();
        map.put("productId", productId);
        map.put("couponSid", couponSid);

        httpRequest.post("http://api.example/app/alipaySign", map,
                new AjaxCallBack<Object>() {

                    @Override
                    public void onLoading(long count, long current) {
                    }

                    @Override
                    public void onSuccess(Object t) {
                        Globel.stopProgressDialog();
                        // The response body is cast to String and parsed by ResultMap; a success
                        // with an empty "sign" closes the dialog and shows nothing more.
                        ResultMap resultMap = new ResultMap((String) t);
                        if (resultMap.isSuccess()) {
                            if (!StringUtil.isNullorEmpty(resultMap.get("sign"))) {
                                startAlipay(resultMap.get("sign"));
                            }
                        } else {
                            // A server message is shown when present, otherwise a generic retry
                            // text.
                            if (StringUtil.isNullorEmpty(resultMap.getMessage())) {
                                UiUtils.showInfo(context,
                                        "获取商品信息失败!请稍后重试");
                            } else {
                                UiUtils.showInfo(context,
                                        resultMap.getMessage());
                            }
                        }

                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo,
                            String strMsg) {
                        t.printStackTrace();
                        UiUtils.showInfo(context,
                                "获取商品信息失败!请稍后重试");
                        Globel.stopProgressDialog();
                    }
                });

    }

    /**
     * Runs on the thread that created this helper, so the toasts and callback below touch the UI
     * from that thread; only MSG_PAY_RESULT is handled.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PAY_RESULT: {
                // msg.obj is the string PayTask.pay returned; PayResult is built from it and its
                // status code is read below.
                PayResult payResult = new PayResult((String) msg.obj);
                payResult.getResult();
                
                String resultStatus = payResult.getResultStatus();

                // resultStatus 为“9000”代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                    
                    if(null != callback){
                        // Success is reported only here, for status "9000"; "8000" and any other
                        // status give a toast but no callback.
                        callback.execute("sucess", null);
                    }
                    
                } else {
                    // “8000”代表支付结果确认中
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 其他值判断为支付失败
                        Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT)
                                .show();

                    }
                }
                break;
            }

            default:
                break;
            }
        };
    };

    /**
     * PayTask.pay blocks while the payment is made, so it runs on its own thread and hands its
     * result back through payHandler instead of touching the UI.
     */
    private void startAlipay(String payInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask((Activity) context);
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                msg.what = MSG_PAY_RESULT;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
