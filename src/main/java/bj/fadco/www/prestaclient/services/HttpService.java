/*
 * Verifies an SMS code received on the device by posting it to the server together with the stored
 * phone number. onHandleIntent checks connectivity, reads the code from the intent extra, and
 * verifyOtp sends the request asynchronously. On a 200 reply it clears the waiting flag, marks the
 * client verified, opens the registration screen and broadcasts an intent; 409 and 403 only show a
 * message. All messages and the broadcast go through a main-thread Handler, since both
 * onHandleIntent and the response callbacks run off the main thread.
 */
package bj.fadco.www.prestaclient.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import bj.fadco.www.prestaclient.R;
import bj.fadco.www.prestaclient.activities.ClientRegisterActivity;
import bj.fadco.www.prestaclient.common.PrestaClient;
import bj.fadco.www.prestaclient.common.helper.PrefManager;
import bj.fadco.www.prestaclient.common.helper.WebServices;
import bj.fadco.www.prestaclient.receivers.SmsReceiver;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A service which send a challenge response to verify the client.
 */
public final class HttpService extends IntentService {
    private static String TAG = HttpService.class.getSimpleName();
    private Handler handler;
    private PrefManager pref;

    public HttpService() {
        super(HttpService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null){
            // Created for every intent; it targets the main looper because toasts shown from the
            // worker thread or from the network callback threads need a thread with a looper.
            handler = new Handler(Looper.getMainLooper());
            if(PrestaClient.getInstance().isOnline()){
                // Created only on the online path, so the request builder and the 200 handler
                // below rely on this assignment having happened first.
                pref = new PrefManager(this);

                // The extra key is the one defined by SmsReceiver; a missing extra yields null
                // here.
                String otp = intent.getStringExtra(SmsReceiver.CODE_SMS);
                verifyOtp(otp);
            }else{
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connexion_not_exist),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    /**
     * Builds a form POST to the CHECK_CODE_SMS endpoint; String.valueOf turns a null code or a
     * missing stored number into the text "null" rather than failing.
     */
    private Request makeCheckCodeSmsRequest(String codeSms) {
        HttpUrl.Builder urlBuilder = HttpUrl.
                parse(WebServices.CHECK_CODE_SMS).newBuilder();
        // The endpoint URL takes no query parameters, so the builder only turns the constant into
        // a string; all data goes in the form body.
        String url = urlBuilder.build().toString();
        // Form values are URL-encoded so that characters like '+' or '&' reach the server intact
        RequestBody body = new FormBody.Builder()
                .add("code", String.valueOf(codeSms))
                .add("telephone", String.valueOf(pref.getClientNumber()))
                .add("userType", "client")
                .build();
        return new Request
                .Builder()
                .url(url)
                .post(body)
                .addHeader("content-type", "application/x-www-form-urlencoded")
                .build();
    }

    /**
     * Send a simple http post request.
     *
     * @param otp The code sms
     */
    private void verifyOtp(String otp) {
        final OkHttpClient client = new OkHttpClient();
        Request request = makeCheckCodeSmsRequest(otp);
        if (request != null) {
            // enqueue returns at once and the callback later runs on a network thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Any network failure, such as no route to the host or a timeout, is reported
                    // with the same message as being offline.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HttpService.this,
                                    R.string.connexion_not_exist,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response != null) {
                        int code = response.code();
                        // Only the status code is used, so the body is closed at once to release
                        // the connection.
                        response.close();
                        if (code == 200) {
                            // The order of these writes means both flags have been committed
                            // before the registration screen is started.
                            pref.setIsWaitingForSms(false);
                            pref.setIsVerified(true);
                            Intent activity = new Intent(HttpService.this,
                                    ClientRegisterActivity.class);
                            // A service is not an activity, so starting an activity from it needs
                            // a new task.
                            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(activity);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Sent on the main thread after the activity start, with only
                                    // an action string and no extras.
                                    sendBroadcast(new Intent("bj.fadco.www"));
                                }
                            });
                        } else if(code == 409){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HttpService.this,
                                            R.string.client_verified,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if(code == 403){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HttpService.this,
                                            R.string.code_non_verified,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            });
        }
    }
}
