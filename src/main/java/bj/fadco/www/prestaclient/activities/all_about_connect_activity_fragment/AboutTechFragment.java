/*
 * Shows the profile of the technician chosen in the hosting ConnectActivity and lets the client
 * file a complaint about that technician or call them. onViewCreated binds the views first, then
 * onActivityCreated reads the technician JSON from the activity, sets the action bar, wires the
 * complaint button and fills the fields through loadInfoTech. The value under "telephone" feeds
 * both the complaint dialog and the call menu item, which passes it to the host through
 * OnFragmentInteractionListener. The home button removes the fragment and pops the back stack, and
 * onDetach resets the action bar text and up button that were set on entry.
 */
package bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bj.fadco.www.prestaclient.R;
import bj.fadco.www.prestaclient.activities.ConnectActivity;
import bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.dialog_fragments.PlainteDialogFragment;
import bj.fadco.www.prestaclient.common.helper.WebServices;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AboutTechFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AboutTechFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach; the call menu item relies on it being present.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Technician record supplied by ConnectActivity. The keys read are nom, prenom, sexe,
     * anneesExperiences, telephone, profession, photo and matricule.
     */
    private JSONObject techSelected;
    private TextView tvNom, tvPrenom, tvExpProf, tvSexe, tvMatricule, tvProfession, tvNum;
    private ImageView techProfilPicture;
    private Button plainteButton;

    public AboutTechFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AboutTechFragment.
     */
    public static AboutTechFragment newInstance() {
        // The Bundle stays empty because all technician data comes from the host activity, not
        // from arguments.
        AboutTechFragment fragment = new AboutTechFragment();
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
        return inflater.inflate(R.layout.fragment_about_tech, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvNom = (TextView) view.findViewById(R.id.tech_profil_nom);
        tvPrenom = (TextView) view.findViewById(R.id.tech_profil_prenom);
        tvMatricule = (TextView) view.findViewById(R.id.tech_profil_matricule);
        tvSexe = (TextView) view.findViewById(R.id.tech_profil_sexe);
        tvNum = (TextView) view.findViewById(R.id.tech_profil_phone_number);
        tvProfession = (TextView) view.findViewById(R.id.tech_profil_profession);
        tvExpProf = (TextView) view.findViewById(R.id.tech_profil_exp_prof);
        plainteButton = (Button) view.findViewById(R.id.b_plainte_button);
        techProfilPicture = (ImageView) view.findViewById(R.id.tech_pic_profil);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This cast sits outside the try below, so a host that is not a ConnectActivity makes it
        // throw ClassCastException.
        techSelected = ((ConnectActivity)getActivity()).getTechSelected();

        // A missing "nom" or "prenom" leaves the subtitle part empty. If anything else throws, the
        // click listener and loadInfoTech below are skipped and nothing is reported.
        try {
            // Without this call the fragment never receives onCreateOptionsMenu or
            // onOptionsItemSelected.
            setHasOptionsMenu(true);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.setTitle(getResources().getString(R.string.about_tech_from_client));

                actionBar.setSubtitle(techSelected.optString("nom") + " " + techSelected.optString("prenom"));
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            plainteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // getString throws when "telephone" is missing; the exception is caught
                        // and the dialog is not shown.
                        PlainteDialogFragment plainteDialogFragment = PlainteDialogFragment.newInstance(techSelected.getString("telephone"));
                        // Using the child fragment manager ties the dialog to this fragment rather
                        // than to the activity.
                        plainteDialogFragment.show(getChildFragmentManager(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            loadInfoTech();

        } catch (Exception e) {
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Removing first and then popping ensures this fragment leaves the screen even if
                // it was never added to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction().remove(AboutTechFragment.this).commit();
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.menu_call:
                try {
                    // A missing "telephone" or a null listener after detach lands in the empty
                    // catch, so nothing happens.
                    mListener.callIt(techSelected.getString("telephone"));
                } catch (Exception e) {

                }
                break;
        }
        // The superclass result is returned even for handled items, so these items are not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    private void loadInfoTech() {
        try {
            // Only these six keys are checked. A missing "photo" counts as empty. "matricule" is
            // read last without a check, so if it is missing, getString throws and only it stays
            // unset.
            if (techSelected.has("nom") && techSelected.has("prenom") &&
                    techSelected.has("sexe") && techSelected.has("anneesExperiences") && techSelected.has("telephone") &&
                    techSelected.has("profession")) {

                if (!techSelected.optString("photo").isEmpty()) {
                    // The stored file name is appended as the "fichier" query value, e.g. "a.jpg"
                    // gives GET_PHOTO?fichier=a.jpg.
                    Uri uri = Uri.parse(WebServices.GET_PHOTO + "?fichier=" + techSelected.getString("photo"));
                    // No disk cache is used, so each display downloads the photo again. The avatar
                    // placeholder shows until the photo arrives, and it is centre-cropped into the
                    // view.
                    Glide.with(this)
                            .load(uri).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop()
                            .placeholder(R.drawable.avatar).crossFade()
                            .into(techProfilPicture);
                }

                tvNom.setText(techSelected.getString("nom"));
                tvPrenom.setText(techSelected.getString("prenom"));

                // Only "M" in either case gives the masculine label; any other value, including an
                // empty one, shows the feminine label.
                if (techSelected.getString("sexe").equalsIgnoreCase("M"))
                    tvSexe.setText(R.string.tech_sexe_masculin);
                else
                    tvSexe.setText(R.string.tech_sexe_feminin);
                tvProfession.setText(techSelected.getString("profession"));
                tvNum.setText(techSelected.getString("telephone"));
                // A value of "5" is shown as "5 an(s)".
                tvExpProf.setText(String.format("%s an(s)", techSelected.getString("anneesExperiences")));
                tvMatricule.setText(techSelected.getString("matricule"));
            }
        } catch (Exception e) {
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
        mListener = null;
        // Resets the title, subtitle and up button that onActivityCreated set, so the next screen
        // does not inherit them.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.setTitle(null);

            actionBar.setSubtitle(null);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment so that the technician's phone number can be called.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the technician's "telephone" string exactly as it is stored.
         */
        void callIt(String phoneNumber);
    }
}
