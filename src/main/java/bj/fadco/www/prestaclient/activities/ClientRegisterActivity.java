/*
 * Registers a client by collecting a last and first name next to a phone number already kept in
 * preferences, then posting them to WebServices.REGISTER_CLIENT. A button click validates the form
 * and checks connectivity. It then shows a blocking progress dialog and calls clientInformation,
 * which fills the shared clientInfo object. register then sends the request that
 * makeRegisterRequest builds from clientInfo, so clientInfo must be complete before register runs.
 * OkHttp callbacks arrive off the UI thread and hand all UI work back through runOnUiThread. Only
 * an HTTP 200 updates preferences and moves on to ConnectActivity.
 */
package bj.fadco.www.prestaclient.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bj.fadco.www.prestaclient.R;
import bj.fadco.www.prestaclient.common.PrestaClient;
import bj.fadco.www.prestaclient.common.helper.PrefManager;
import bj.fadco.www.prestaclient.common.helper.WebServices;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ClientRegisterActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();

    private PrefManager prefManager ;
    private ProgressDialog progressDialog;
    /**
     * Null until the first valid click; written by clientInformation and read only by
     * makeRegisterRequest.
     */
    private JSONObject clientInfo; // informations du client

    private EditText clientNom, clientPrenom;
    private TextView tvClientPhone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefManager = new PrefManager(this);
        tvClientPhone = (TextView)findViewById(R.id.client_number);
        // The phone number is shown read-only from preferences and is sent as the telephone field.
        tvClientPhone.setText(prefManager.getClientNumber());
        clientNom = (EditText)findViewById(R.id.client_nom);
        clientPrenom = (EditText)findViewById(R.id.client_prenom);
        Button registerButton = (Button)findViewById(R.id.register_button);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.progress_dialog_content));
        // Not cancelable, so the user cannot dismiss it while the request runs; only the network
        // callbacks dismiss it.
        progressDialog.setCancelable(false);

        ActionBar actionBar = getSupportActionBar();
        // The title and subtitle are set only when an action bar exists and is visible.
        if(actionBar != null && actionBar.isShowing()){
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setSubtitle(getResources().getString(R.string.fragment_register_label));
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: non-empty names first, then connectivity, and only then the
                // dialog and the request.
                if(validateForm()){
                    if (PrestaClient.getInstance().isOnline()){

                        // The guard keeps a dialog that is already showing from being shown a
                        // second time.
                        if (!progressDialog.isShowing()){progressDialog.show();}
                        clientInformation();
                    }else {
                        Toast.makeText(ClientRegisterActivity.this
                                ,R.string.connexion_not_exist,Toast.LENGTH_LONG).show();
                    }
                }else {
                   Toast.makeText(ClientRegisterActivity.this
                           ,R.string.form_invalidate,Toast.LENGTH_LONG).show();
                }
            }
        });

    }
    /**
     * construire l'objet json contenant les informations du client
     */
    private void clientInformation(){
        try {
            clientInfo = new JSONObject();
            // Trimmed values are stored under the exact keys that makeRegisterRequest reads back
            // with getString.
            clientInfo.putOpt("nom",clientNom.getText().toString().trim())
                    .putOpt("prenom",clientPrenom.getText().toString().trim());
            clientInfo.putOpt("telephone",tvClientPhone.getText().toString()
                    .trim());

            // Called last, because the request needs all three keys to be present.
            register();

        }catch (Exception e){
        }
    }

    /**
     * contruction d'un objet okHttp Request
     */
    private Request makeRegisterRequest(){
        // Stays null if anything in the try block throws; register treats null as "send nothing".
        Request request = null;
        try {
            final MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
            // No query parameters are added, so the URL is just REGISTER_CLIENT as parsed by
            // HttpUrl.
            final HttpUrl.Builder urlBuilder = HttpUrl.parse(WebServices.REGISTER_CLIENT).newBuilder();
            String url = urlBuilder.build().toString();

            // Each value is URL-encoded as UTF-8 to form an x-www-form-urlencoded body; for
            // example, nom "Jean Paul" becomes "nom=Jean+Paul".
            RequestBody body = RequestBody.create(mediaType, "nom="+URLEncoder.encode(clientInfo.getString("nom"), "UTF-8")
                    +"&prenom="+URLEncoder.encode(clientInfo.getString("prenom"), "UTF-8")
                    +"&telephone="+URLEncoder.encode(clientInfo.getString("telephone"), "UTF-8"));

            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .build();

        }catch (Exception e ){
        }
        return request;

    }


    private void register(){
        // A new client is built on every call, with one-minute connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1L, TimeUnit.MINUTES)
                .readTimeout(1L, TimeUnit.MINUTES)
                .build();

        final Request request = makeRegisterRequest();
        if (request!=null){
            // enqueue returns at once; the callbacks run on an OkHttp worker thread, so the
            // dialog, preferences and navigation are handled on the UI thread.
            client.newCall(request).enqueue(new okhttp3.Callback(){
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A network failure only dismisses the dialog; no message is shown to
                            // the user.
                            if (progressDialog.isShowing()){ progressDialog.dismiss();}
                        }
                    });
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if(response != null){
                        // Only exactly 200 counts as success; any other status, including other
                        // 2xx codes, goes to the error toast.
                        if (response.code() == 200) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (progressDialog.isShowing()){ progressDialog.dismiss();}
                                    // Marks the client as logged in but not yet verified before
                                    // handing over to ConnectActivity.
                                    prefManager.setIsVerified(false);
                                    prefManager.setIsLoged(true);
                                    // envoie le client sur l'activité de connexion
                                    Intent i = new Intent(ClientRegisterActivity.this, ConnectActivity.class);
                                    // Starts ConnectActivity with FLAG_ACTIVITY_NEW_TASK, and
                                    // finish removes this screen so Back does not return to the
                                    // form.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                    finish();

                                }
                            });


                        } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing()){
                                            progressDialog.dismiss();}
                                            Toast.makeText(ClientRegisterActivity.this
                                                    ,R.string.erreur_inscription,Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        // Closes the response in both branches; the posted runnables never read
                        // the response, so closing it here is independent of them.
                        response.close();
                    }
                }
            });
        }
    }

    /**
     * Only the two name fields are checked, and whitespace-only input counts as empty; the phone
     * number comes from preferences and is not checked.
     */
    private boolean validateForm(){
       return !clientNom.getText().toString().trim().isEmpty() &&
               !clientPrenom.getText().toString().trim().isEmpty();
    }
}
