/*
 * Takes the client's phone number and posts it to the number-check web service. When the server
 * answers 200, it stores the number and sets the waiting-for-SMS flag that SmsReceiver checks
 * before it reads a code. The click handler checks the input and the connection, shows a blocking
 * progress dialog and calls checkNumber. checkNumber sends the request on OkHttp's own thread, and
 * showResult comes back to the UI thread to dismiss the dialog and show the outcome. A receiver,
 * registered for the whole life of the activity, closes this screen when the broadcast for a
 * verified code arrives.
 */
package bj.fadco.www.prestaclient.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bj.fadco.www.prestaclient.R;
import bj.fadco.www.prestaclient.common.PrestaClient;
import bj.fadco.www.prestaclient.common.helper.PrefManager;
import bj.fadco.www.prestaclient.common.helper.WebServices;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Le client donne son numéro; le serveur lui envoie un code par SMS (voir SmsReceiver).
 */
public class ClientLoginActivity extends AppCompatActivity {

    private PrefManager prefManager;
    private ProgressDialog progressDialog;
    private EditText clientTelephone;

    // HttpService envoie "bj.fadco.www" une fois le code vérifié.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefManager = new PrefManager(this);
        clientTelephone = (EditText) findViewById(R.id.client_telephone);
        Button loginButton = (Button) findViewById(R.id.login_button);

        // The dialog cannot be cancelled, so the user cannot close it and submit again while a
        // check is running; only showResult dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.progress_dialog_content));
        progressDialog.setCancelable(false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setSubtitle(getResources().getString(R.string.fragment_login_label));
        }

        // RECEIVE_SMS is needed for the code SMS to reach SmsReceiver; it is requested on every
        // start with request code 0, and this activity does not read the answer.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECEIVE_SMS}, 0);
        // The receiver is registered here and unregistered in onDestroy, so it lives as long as
        // the activity does. The login screen is therefore closed even when another screen, such
        // as registration, is on top of it.
        registerReceiver(receiver, new IntentFilter("bj.fadco.www"));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is trimmed, so a field holding only spaces counts as empty, and "
                // 97000001 " is posted as "97000001".
                String telephone = clientTelephone.getText().toString().trim();
                if (telephone.isEmpty()) {
                    Toast.makeText(ClientLoginActivity.this
                            , R.string.form_invalidate, Toast.LENGTH_LONG).show();
                } else if (PrestaClient.getInstance().isOnline()) {
                    // The isShowing guard keeps a second click from stacking another show call on
                    // the same dialog.
                    if (!progressDialog.isShowing()) {progressDialog.show();}
                    checkNumber(telephone);
                } else {
                    Toast.makeText(ClientLoginActivity.this
                            , R.string.connexion_not_exist, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The number is posted as the single form field "telephone". The enqueued callback runs off
     * the main thread, so both outcomes go through showResult instead of touching views here.
     */
    private void checkNumber(final String telephone) {
        Request request = new Request.Builder()
                .url(WebServices.CHECK_NUMBER)
                .post(new FormBody.Builder().add("telephone", telephone).build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showResult(false, telephone);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so it is closed at once; the status code is still
                // readable afterwards. Only 200 counts as accepted, so a 404 or 500 ends the same
                // way as a network failure.
                response.close();
                showResult(response.code() == 200, telephone);
            }
        });
    }

    private void showResult(final boolean numberAccepted, final String telephone) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is dismissed first, so it goes away in every outcome. The
                // number and the flag are written only on success; a refusal leaves the earlier
                // stored values as they were.
                if (progressDialog.isShowing()) {progressDialog.dismiss();}
                if (numberAccepted) {
                    prefManager.setClientNumber(telephone);
                    prefManager.setIsWaitingForSms(true);
                }
                Toast.makeText(ClientLoginActivity.this, numberAccepted ?
                        R.string.code_sms_sent : R.string.erreur_check_number, Toast.LENGTH_LONG).show();
            }
        });
    }
}
