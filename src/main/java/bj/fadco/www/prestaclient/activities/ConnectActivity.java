/*
 * Routes the start of the app. A client who is not logged in goes to registration if the number is
 * already verified and to login otherwise, and this activity finishes before inflating any layout.
 * For a logged-in client it hosts the home fragment and turns the JSON search results it receives
 * into a list dialog. Both the tap path (info card) and the long-press path (profile fragment)
 * store the chosen technician in a shared field before opening their fragment. Calling a
 * technician goes through a confirmation dialog and then the dialer.
 */
package bj.fadco.www.prestaclient.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;

import bj.fadco.www.prestaclient.R;
import bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.AboutTechFragment;
import bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.ClientFragmentAccueil;
import bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.dialog_fragments.TechInfoDialogFragment;
import bj.fadco.www.prestaclient.common.helper.PrefManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * L'activité de départ: elle envoie le client non connecté vers l'inscription, sinon elle montre
 * la recherche des techniciens, ses résultats, la fiche d'un technicien et son appel.
 */
public class ConnectActivity extends AppCompatActivity implements
        ClientFragmentAccueil.OnFragmentInteractionListener,
        AboutTechFragment.OnFragmentInteractionListener,
        TechInfoDialogFragment.OnFragmentInteractionListener {

    private JSONObject techSelected; // le technicien choisi dans les résultats

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);
        if (!prefManager.isLoged()) {
            startActivity(new Intent(this, prefManager.isVerified() ?
                    ClientRegisterActivity.class : ClientLoginActivity.class));
            // Returning right after finish skips setContentView and the fragment setup, which
            // would otherwise still run for a screen that is closing.
            finish();
            return;
        }
        setContentView(R.layout.activity_connect);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the home fragment that is already there, so
        // adding it only on a fresh start avoids a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ClientFragmentAccueil.newInstance()).commit();
        }
    }

    @Override
    public void goToSearchResult(String content) {
        try {
            // The content must be a JSON array of technician objects; malformed content falls into
            // the catch, and then no dialog is shown.
            final JSONArray techniciens = new JSONArray(content);
            String[] noms = new String[techniciens.length()];
            for (int i = 0; i < techniciens.length(); i++) {
                // optString returns an empty string for a missing key, so a row is still built: an
                // object with only "nom" gives that name followed by a space.
                noms[i] = techniciens.getJSONObject(i).optString("nom") + " "
                        + techniciens.getJSONObject(i).optString("prenom");
            }
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.search_result_title)
                    .setItems(noms, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Row i matches array index i because the names were built in array
                            // order.
                            techSelected = techniciens.optJSONObject(i);
                            TechInfoDialogFragment.newInstance(techSelected.toString())
                                    .show(getSupportFragmentManager(), null);
                        }
                    }).show();

            // This is set after show(), once the dialog has built its list view. Returning true
            // consumes the long press, so the tap listener does not also open the info card.
            dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    techSelected = techniciens.optJSONObject(i);
                    dialog.dismiss();
                    // Replacing the container and adding the step to the back stack lets Back
                    // bring the home fragment back.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, AboutTechFragment.newInstance())
                            .addToBackStack(null).commit();
                    return true;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until a result row has been tapped or long-pressed; each new choice overwrites the
     * previous one.
     */
    public JSONObject getTechSelected() {
        return techSelected;
    }

    @Override
    public void showAlertCallDialog(final String tel) {
        // The message resource is formatted with the number. "Yes" dials; "No" has no listener and
        // only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.call_dialog_message, tel))
                .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callIt(tel);
                    }
                })
                .setNegativeButton(R.string.non, null)
                .show();
    }

    @Override
    public void callIt(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in (for example tel:96000002).
        // The user still places the call, so no call permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }
}
