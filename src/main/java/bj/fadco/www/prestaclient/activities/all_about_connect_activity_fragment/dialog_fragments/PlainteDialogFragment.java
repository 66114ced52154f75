/*
 * A dialog in which the client writes a complaint about one technician, whose number arrives
 * through the fragment arguments. The widgets are looked up in onViewCreated, and the send
 * listener is attached later in onActivityCreated, so both fields are set by then. A click checks
 * the text and the connection, then sendPlainte posts the client's stored number, the technician's
 * number and the text. showResult comes back to the UI thread, shows the outcome and closes the
 * dialog only when the complaint was accepted.
 */
package bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.dialog_fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Le client porte plainte contre un technicien.
 * Use the {@link PlainteDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlainteDialogFragment extends AppCompatDialogFragment {
    public static final String TECH_NUM = "bj.fadco.www.prestaclient.dialog_fragments.TECH_NUM";
    private String telephoneTechnicien;
    private EditText etPlainte;
    private Button sendButton;

    public PlainteDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The number goes into the arguments rather than a constructor, because the framework
     * re-creates fragments through the empty constructor and restores only their arguments.
     */
    public static PlainteDialogFragment newInstance(String telephoneTechnicien) {
        PlainteDialogFragment fragment = new PlainteDialogFragment();
        Bundle args = new Bundle();
        args.putString(TECH_NUM, telephoneTechnicien);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // The fragment must be created through newInstance: without an arguments bundle,
        // getArguments is null and this line throws.
        telephoneTechnicien = getArguments().getString(TECH_NUM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plainte_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etPlainte = (EditText) view.findViewById(R.id.et_plainte);
        sendButton = (Button) view.findViewById(R.id.b_send_plainte);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a complaint of only spaces is refused with
                // form_invalidate and nothing is sent.
                String plainte = etPlainte.getText().toString().trim();
                if (plainte.isEmpty()) {
                    Toast.makeText(getContext(), R.string.form_invalidate, Toast.LENGTH_LONG).show();
                } else if (PrestaClient.getInstance().isOnline()) {
                    sendPlainte(plainte);
                } else {
                    Toast.makeText(getContext(), R.string.connexion_not_exist, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fields are form-encoded in the order they are added, so a text with spaces ends the body as
     * plainte=Travail%20mal%20fait, after the two phone fields. The client number is the one
     * stored by the login step.
     */
    private void sendPlainte(String plainte) {
        Request request = new Request.Builder()
                .url(WebServices.CLIENT_PLAINTE)
                .post(new FormBody.Builder()
                        .add("telephoneClient", String.valueOf(new PrefManager(getContext()).getClientNumber()))
                        .add("telephoneTechnicien", telephoneTechnicien)
                        .add("plainte", plainte)
                        .build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                // Only status 200 counts as sent; the unused body is closed first.
                showResult(response.code() == 200);
            }
        });
    }

    private void showResult(final boolean plainteSent) {
        // The answer can arrive after the dialog has been dismissed and detached, when getActivity
        // is null; the result is then dropped without a toast.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), plainteSent ? R.string.plainte_sent : R.string.erreur_plainte,
                        Toast.LENGTH_LONG).show();
                // On failure the dialog stays open with its text, so the client can press send
                // again.
                if (plainteSent) {
                    dismiss();
                }
            }
        });
    }
}
