/*
 * Client home search screen: it downloads job categories with their professions, fills two
 * cascading spinners, and on the send button queries the technician search service, then passes
 * the raw JSON result to the host activity. onActivityCreated builds the progress dialog and
 * action bar and posts the first getCategorieMetier load; swipe-to-refresh repeats it. Both
 * requests run asynchronously through OkHttp, and their callbacks return to the UI thread with
 * runOnUiThread. Each spinner position indexes both a label list and a parallel id list, where
 * position 0 holds a placeholder label and the id "-1". isCharged blocks the search until the
 * category spinner has been filled.
 */
package bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import bj.fadco.www.prestaclient.R;
import bj.fadco.www.prestaclient.common.PrestaClient;
import bj.fadco.www.prestaclient.common.helper.WebServices;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ClientFragmentAccueil#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClientFragmentAccueil extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = getClass().getSimpleName();
    private OnFragmentInteractionListener mListener;
    private Spinner techCategorieProf;
    private Spinner techProf;
    private LinearLayout techProfessionWrapper;
    /**
     * Full category array from the last successful load; the category listener searches it for the
     * professions of the selected label.
     */
    private JSONArray categorieMetier;
    /**
     * Spinner labels; index 0 is always the placeholder string from resources.
     */
    private ArrayList<String> categorie, profession;
    /**
     * Ids parallel to the label lists, so the label at spinner position 2 has its id at index 2,
     * and the placeholder maps to "-1".
     */
    private ArrayList<String> categorieMapId, professionMapId;
    /**
     * Shown only during a technician search and not cancelable, so the screen waits until a search
     * callback dismisses it.
     */
    private ProgressDialog progressDialog;
    private Button sendButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * False at each reload and until fillCategorieMetierSpinner runs; it stays false when a load
     * fails or returns nothing.
     */
    private boolean isCharged = false;

    public ClientFragmentAccueil() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ClientFragmentAccueil.
     */
    public static ClientFragmentAccueil newInstance() {
        // The Bundle stays empty; the fragment needs no arguments.
        ClientFragmentAccueil fragment = new ClientFragmentAccueil();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.client_fragment_accueil, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        techCategorieProf = (Spinner) view.findViewById(R.id.technician_categorie_professionnelle);
        techProfessionWrapper = (LinearLayout) view.findViewById(R.id.tech_profession_wrapper);
        techProf = (Spinner) view.findViewById(R.id.technician_profession);
        sendButton = (Button) view.findViewById(R.id.b_ok_button);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because it needs a context; setCancelable(false) stops the user dismissing
        // it with back.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.progress_dialog_content));
        progressDialog.setCancelable(false);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null && actionBar.isShowing()){
            actionBar.setTitle(getResources().getString(R.string.app_name));
            actionBar.setSubtitle(getResources().getString(R.string.client_fragment_accueil_label));
        }

        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the first load to a later pass of the UI thread's message queue instead
        // of running it inside this lifecycle call.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (PrestaClient.getInstance().isOnline()) {
                    isCharged = false;
                    getCategorieMetier();
                } else
                    Toast.makeText(getContext(), R.string.connexion_not_exist, Toast.LENGTH_LONG).show();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both conditions share one message, so the no-connection toast also appears when
                // the categories have not finished loading.
                if (PrestaClient.getInstance().isOnline() && isCharged) {

                    // Every search callback dismisses the dialog except a null response or one
                    // that arrives after the activity is gone.
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                    kindOfChoice();
                } else
                    Toast.makeText(getContext(), R.string.connexion_not_exist, Toast.LENGTH_LONG).show();

            }
        });
    }

    private void kindOfChoice() {
        try {
            // Category at position 0 gives 0 (all technicians); a chosen category with profession
            // at 0 gives 1; any other profession position gives 2. For example, category 3 with
            // profession 0 gives 1.
            short choixDeRecherche = 0;

            if (techCategorieProf.getSelectedItemPosition() == 0)
                choixDeRecherche = 0;
            else if (techProf.getSelectedItemPosition() == 0)
                choixDeRecherche = 1;
            else if (techProf.getSelectedItemPosition() != 0)
                choixDeRecherche = 2;

            getTechList(choixDeRecherche);

        } catch (Exception e) {
        }
    }

    private Request makeSearchRequest(int kindOfChoice) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(WebServices.SEARCH_TECH_BY_JOB).newBuilder();

        // The service takes typeChoix "autre", "categorie" or "metier", and the last two also take
        // the selected id as "choix". Any other value adds no parameter.
        if (kindOfChoice == 0) { // Tous les techniciens
            urlBuilder.addQueryParameter("typeChoix", "autre");
        } else if (kindOfChoice == 1) { // Par catégorie
            urlBuilder.addQueryParameter("typeChoix", "categorie");
            // Kind 1 with the category spinner at position 2 sends choix=categorieMapId.get(2).
            urlBuilder.addQueryParameter("choix", String.valueOf(categorieMapId.get(techCategorieProf.getSelectedItemPosition())));
        } else if (kindOfChoice == 2) {// Par métier
            urlBuilder.addQueryParameter("typeChoix", "metier");
            urlBuilder.addQueryParameter("choix", String.valueOf(professionMapId.get(techProf.getSelectedItemPosition())));
        }

        String url = urlBuilder.build().toString();
        // A plain GET, so the whole query is carried in the URL.
        return new Request.Builder().url(url).get().build();
    }

    /**
     * A new client is created for each search. Callbacks run off the UI thread, so every view or
     * dialog change goes through runOnUiThread. Once the fragment has left its activity, a callback
     * changes nothing.
     */
    private void getTechList(int kindOfChoice) {
        OkHttpClient client = new OkHttpClient();
        Request request = makeSearchRequest(kindOfChoice);

        if (request != null) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    if (response != null) {
                        final int code = response.code();
                        // The body is read before the detach check; string() reads it fully and
                        // closes it.
                        final String content = response.body().string();
                        if (getActivity() == null)
                            return;
                        // Only status 200 is parsed; any other code just dismisses the dialog
                        // without a message.
                        if (code == 200) {
                            try {
                                JSONArray jsonArray = new JSONArray(content);
                                // An empty array shows the not_found toast, while a non-empty one
                                // is passed on as the raw content string rather than the parsed
                                // array.
                                if (jsonArray.length() == 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                            Toast.makeText(getContext(), R.string.not_found, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();

                                            mListener.goToSearchResult(content);
                                        }
                                    });

                                }

                            } catch (JSONException e) {
                                // Text that is not a JSON array dismisses the dialog with no
                                // message.
                                e.printStackTrace();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                });
                            }


                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }
                            });

                        }
                    }
                }
            });
        }
    }


    private Request makeCategorieMetierRequest() {
        // The category request carries no query parameters.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(WebServices.CATEGORIE_METIER).newBuilder();

        String url = urlBuilder.build().toString();
        return new Request.Builder().url(url).get().build();
    }

    /**
     * Turns the refresh indicator on. Every outcome below, except a null response or a fragment
     * that has left its activity, turns it off again.
     */
    private void getCategorieMetier() {
        swipeRefreshLayout.setRefreshing(true);
        OkHttpClient client = new OkHttpClient();
        Request request = makeCategorieMetierRequest();

        if (request != null) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (getActivity() == null)
                        return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(getContext(), R.string.connexion_not_exist, Toast.LENGTH_LONG).show();
                        }
                    });

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    if (response != null) {
                        final int code = response.code();
                        final String content = response.body().string();
                        if (getActivity() == null)
                            return;
                        if (code == 200) {
                            try {
                                // Replaced on every successful load; the category listener reads
                                // the newest array.
                                categorieMetier = new JSONArray(content);
                                // An empty array only stops the indicator, so the spinners keep
                                // their previous content and isCharged stays false.
                                if (categorieMetier.length() == 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                } else {
                                    int objectNumber = categorieMetier.length();
                                    categorie = new ArrayList<>();
                                    // Adding the placeholder and "-1" first keeps both lists
                                    // aligned with spinner positions.
                                    categorie.add(getResources().getString(R.string.default_spinner_selection_for_dialog));

                                    categorieMapId = new ArrayList<>();
                                    categorieMapId.add("-1");

                                    // Only categories that have at least one profession are listed
                                    for (int i = 0; i < objectNumber; i++) {

                                        // For example, three categories where one has an empty
                                        // "metiers" array give a spinner of three entries: the
                                        // placeholder plus the two others at positions 1 and 2 of
                                        // both lists.
                                        if (categorieMetier.getJSONObject(i).has("metiers") && categorieMetier.getJSONObject(i).getJSONArray("metiers").length() != 0) {
                                            categorie.add(categorieMetier.getJSONObject(i).getString("libelle"));
                                            categorieMapId.add(categorieMetier.getJSONObject(i).getString("id"));
                                        }

                                    }

                                    // The lists are built on the network thread, but the adapter
                                    // must be set on the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fillCategorieMetierSpinner();
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                // A missing "libelle" or "id", or any other error, stops the
                                // indicator silently; the spinner keeps its previous adapter and
                                // isCharged stays false.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }


                        } else {
                            // A non-200 status shows the categorie_metier_error toast instead of
                            // the no-connection one.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(getContext(), R.string.categorie_metier_error, Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }
                }
            });
        }
    }

    private void setSpinAdapter(Spinner spinner, String[] spinContent) {
        // The adapter wraps the given array, using the platform's simple spinner layouts for both
        // the closed item and the dropdown.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, spinContent);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    private void fillCategorieMetierSpinner() {
        // Filling the spinner also enables the search and stops the indicator, and it installs a
        // new selection listener each time, which replaces the previous one.
        setSpinAdapter(techCategorieProf, categorie.toArray(new String[0]));
        swipeRefreshLayout.setRefreshing(false);
        isCharged = true;

        techCategorieProf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The placeholder is recognised by comparing labels with index 0, ignoring case,
                // rather than by position.
                if (categorie != null)
                    if (!categorie.get(0).equalsIgnoreCase(categorie.get(i))) {

                        JSONObject targetCategorie = null;
                        try {
                            for (int j = 0; j < categorieMetier.length(); j++) {
                                // Categories are matched by label, so when two labels are equal
                                // ignoring case, the first one in categorieMetier supplies the
                                // professions.
                                if (categorieMetier.getJSONObject(j).getString("libelle").equalsIgnoreCase(categorie.get(i))) {
                                    targetCategorie = categorieMetier.getJSONObject(j);
                                    break;
                                }
                            }
                            if (targetCategorie != null) {
                                JSONArray professionJSONArray = targetCategorie.getJSONArray("metiers");
                                // Both profession lists are rebuilt with a fresh placeholder and
                                // "-1" for each category selected, so ids always follow the
                                // current category.
                                profession = new ArrayList<>();
                                profession.add(getResources().getString(R.string.default_spinner_selection_for_dialog_profession));

                                professionMapId = new ArrayList<>();
                                professionMapId.add("-1");

                                for (int k = 0; k < professionJSONArray.length(); k++) {
                                    profession.add(professionJSONArray.getJSONObject(k).getString("libelle"));
                                    professionMapId.add(professionJSONArray.getJSONObject(k).getString("id"));
                                }

                                // Setting a new adapter on the profession spinner returns it to
                                // the placeholder at position 0 whenever the category changes.
                                fillProfessionSpinner();
                            }

                        } catch (JSONException e) {

                        }


                    } else if (categorie.get(0).equalsIgnoreCase(categorie.get(i))) {
                        // Choosing the placeholder hides the profession spinner; its last adapter
                        // stays set but is not visible.
                        if (techProfessionWrapper.getVisibility() == View.VISIBLE) {
                            techProfessionWrapper.setVisibility(View.GONE);
                        }
                    }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void fillProfessionSpinner() {

        if (profession != null) {
            setSpinAdapter(techProf, profession.toArray(new String[2]));
            // The profession row becomes visible only once it has entries for the chosen category.
            if (techProfessionWrapper.getVisibility() == View.GONE) {
                techProfessionWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The network callbacks check getActivity() rather than this field before they touch the
        // UI.
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // Same path as the first load: isCharged is reset so searches are refused until the new
        // categories are shown.
        if (PrestaClient.getInstance().isOnline()) {
            isCharged = false;
            getCategorieMetier();
        } else
            Toast.makeText(getContext(), R.string.connexion_not_exist, Toast.LENGTH_LONG).show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment so that the search result can be shown.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the raw JSON array text of a non-empty search result.
         */
        void goToSearchResult(String content);
    }
}
