/*
 * Shows one technician's details in a title-less, cancelable dialog, built from a JSON string
 * passed in the arguments. onCreate parses that string into infoTech, onViewCreated binds every
 * view, and onActivityCreated fills the views and wires the buttons, so it depends on both earlier
 * steps having run. Two panels share the dialog: a short summary (name and number) and a full
 * profile, toggled by the show and back buttons. Both call buttons pass the displayed number to
 * the host activity through OnFragmentInteractionListener, which onAttach requires the context to
 * implement.
 */
package bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.dialog_fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import bj.fadco.www.prestaclient.R;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TechInfoDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TechInfoDialogFragment extends AppCompatDialogFragment {
    /**
     * Argument key under which newInstance stores the technician JSON and onCreate reads it back.
     */
    public static final String TECH_INFO = "bj.fasegiar.mobile.android.presta_app.presta.TECH_INFO";
    private final String TAG = getClass().getSimpleName();
    private ImageButton callButton;
    private TextView techID;
    private TextView techNum;
    private LinearLayout techInfoLarge;
    private LinearLayout techInfoMin;
    private Button showInfoTech, callTech;
    private ImageButton backButton;
    /**
     * Parsed technician record; it stays null when the argument is missing or is not valid JSON.
     */
    private JSONObject infoTech;
    private TextView tvNom, tvPrenom, tvSexe, tvProfession, tvExpProf, tvDialLabelProfil,
    tvNum, tvMatricule;

    /**
     * Host activity callback, set in onAttach and cleared in onDetach, so the click handlers rely
     * on the dialog still being attached.
     */
    private OnFragmentInteractionListener mListener;

    public TechInfoDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the dialog with the raw JSON text in its arguments rather than parsed, so the
     * argument bundle holds only a String and onCreate parses it again each time the fragment is
     * created.
     */
    public static TechInfoDialogFragment newInstance(String techInfo) {
        TechInfoDialogFragment fragment = new TechInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(TECH_INFO, techInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, 0);
        // Both the bundle and the string are checked so that a dialog built without newInstance
        // keeps infoTech null instead of failing here.
        if (getArguments() != null &&
                getArguments().getString(TECH_INFO) != null) {
            try{
                this.infoTech = new JSONObject(getArguments().getString(TECH_INFO));
            }catch (Exception ex){

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tech_info_dialog, container, false);
    }

    /**
     * Only looks up the views; filling them waits until onActivityCreated, after infoTech has been
     * parsed.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        techID = (TextView)view.findViewById(R.id.tv_tech_id);
        tvDialLabelProfil = (TextView)view.findViewById(R.id.tv_dial_profil_label);
        techNum = (TextView)view.findViewById(R.id.tv_tech_num);
        callButton = (ImageButton)view.findViewById(R.id.ib_call_tech);
        showInfoTech = (Button)view.findViewById(R.id.b_show_tech_info);
        callTech = (Button)view.findViewById(R.id.b_call_Tech);
        techInfoMin = (LinearLayout)view.findViewById(R.id.ll_tech_info_min);
        techInfoLarge = (LinearLayout)view.findViewById(R.id.ll_tech_info_large);
        backButton = (ImageButton)view.findViewById(R.id.fb_go_back);

        tvNom = (TextView)view.findViewById(R.id.tech_profil_nom);
        tvPrenom = (TextView)view.findViewById(R.id.tech_profil_prenom);
        tvMatricule = (TextView)view.findViewById(R.id.tech_profil_matricule);
        tvSexe = (TextView)view.findViewById(R.id.tech_profil_sexe);
        tvNum = (TextView)view.findViewById(R.id.tech_profil_phone_number);
        tvProfession = (TextView)view.findViewById(R.id.tech_profil_profession);
        tvExpProf = (TextView)view.findViewById(R.id.tech_profil_exp_prof);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null infoTech or a missing telephone is caught here, which leaves the summary text as
        // the layout defines it.
        try {
            // optString returns an empty string for a missing key, so a record with only "nom"
            // shows that name followed by a trailing space.
            techID.setText(infoTech.optString("nom") + " " + infoTech.optString("prenom"));
            // getString throws when "telephone" is absent, and this text is what both call buttons
            // later read and trim.
            techNum.setText(infoTech.getString("telephone"));
        }catch (Exception ex){

        }
        // Fills the full-profile panel separately, so a failure here does not undo the summary set
        // just above.
        loadInfoTech();
        // Two separate buttons hand the same trimmed number to the host, which decides how to
        // confirm and place the call.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showAlertCallDialog(techNum.
                        getText().toString().trim());
            }
        });

        callTech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showAlertCallDialog(techNum.
                        getText().toString().trim());
            }
        });

        // The show and back handlers always set the two panels to opposite visibilities, so
        // exactly one panel is visible at a time.
        showInfoTech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                techInfoLarge.setVisibility(View.VISIBLE);
                techInfoMin.setVisibility(View.GONE);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                techInfoLarge.setVisibility(View.GONE);
                techInfoMin.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fills the full profile only when all seven listed keys are present; otherwise every profile
     * field keeps its layout text. "matricule" is not among the checked keys, so if it is absent
     * getString throws at the last step and the fields set before it stay filled.
     */
    private void loadInfoTech(){
        try{
            if(infoTech.has("nom") && infoTech.has("prenom") &&
                    infoTech.has("sexe") && infoTech.has("anneesExperiences") &&
                    infoTech.has("telephone") && infoTech.has("dateNaissance") &&
                    infoTech.has("profession"))
            {

                // The name and first name are joined and passed as the format argument of the
                // tv_dial_profil_label string resource.
                tvDialLabelProfil.setText(getResources().
                        getString(R.string.tv_dial_profil_label,infoTech.getString("nom") +
                                " " + infoTech.getString("prenom")));
                tvNom.setText(infoTech.getString("nom"));
                tvPrenom.setText(infoTech.getString("prenom"));
                // Only "M", in either case, is shown as masculine; any other value, including an
                // empty one, is shown as feminine.
                if(infoTech.getString("sexe").equalsIgnoreCase("M")) {
                    tvSexe.setText(R.string.tech_sexe_masculin);
                }else{
                    tvSexe.setText(R.string.tech_sexe_feminin);
                }
                tvProfession.setText(infoTech.getString("profession"));
                tvNum.setText(infoTech.getString("telephone"));
                // The experience value is inserted as text, so "5" is shown as "5 an(s)".
                tvExpProf.setText(String.format("%s an(s)",
                        infoTech.getString("anneesExperiences")));
                tvMatricule.setText(infoTech.getString("matricule"));
            }
        }catch (Exception ex){

        }
    }

    /**
     * Fails fast at attach time when the host does not implement the listener, rather than failing
     * later on a button click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TechInfoDialogFragment.OnFragmentInteractionListener) {
            mListener = (TechInfoDialogFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */

    public interface OnFragmentInteractionListener {
        /**
         * Receives the number shown in the dialog, already trimmed, when either call button is
         * pressed.
         */
        void showAlertCallDialog(String tel);
    }
}
