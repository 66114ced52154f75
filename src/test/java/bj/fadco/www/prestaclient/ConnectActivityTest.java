/*
 * Robolectric tests of the start screen against the mock server inherited from ServeurTest. They
 * cover routing a client who is not logged in, loading categories and jobs, the three kinds of
 * search, the result dialog with its tap and long-press paths, dialing, and sending a complaint.
 * Each exchange follows the same order: queue a canned response, trigger the action, take the
 * recorded request to check its path, then await the effect on screen, because answers arrive on
 * OkHttp's threads. Glide is reset after every test.
 */
package bj.fadco.www.prestaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import bj.fadco.www.prestaclient.activities.ClientLoginActivity;
import bj.fadco.www.prestaclient.activities.ClientRegisterActivity;
import bj.fadco.www.prestaclient.activities.ConnectActivity;
import bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.AboutTechFragment;
import bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.ClientFragmentAccueil;
import bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.dialog_fragments.PlainteDialogFragment;
import bj.fadco.www.prestaclient.activities.all_about_connect_activity_fragment.dialog_fragments.TechInfoDialogFragment;
import bj.fadco.www.prestaclient.common.helper.PrefManager;

import com.bumptech.glide.Glide;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * L'activité de départ: aiguillage, recherche, résultats, fiche, profil, appel d'un technicien et
 * plainte contre lui.
 */
public class ConnectActivityTest extends ServeurTest {
    /**
     * Category 1 holds jobs 11 and 12, and category 2 holds none; the search tests expect these
     * ids in their query strings.
     */
    static final String CATEGORIES = "[{\"id\":\"1\",\"libelle\":\"Plomberie\",\"metiers\":"
            + "[{\"id\":\"11\",\"libelle\":\"Plombier\"},{\"id\":\"12\",\"libelle\":\"Chauffagiste\"}]},"
            + "{\"id\":\"2\",\"libelle\":\"Jardinage\",\"metiers\":[]}]";
    /**
     * Only the second technician has a photo, which the profile test expects to be downloaded; the
     * complaint test uses the first technician's number.
     */
    static final String TECHNICIENS = "[{\"nom\":\"Adjovi\",\"prenom\":\"Rose\",\"sexe\":\"F\","
            + "\"anneesExperiences\":\"3\",\"telephone\":\"96000001\",\"dateNaissance\":\"1990-01-01\","
            + "\"profession\":\"Plombier\",\"matricule\":\"T001\"},"
            + "{\"nom\":\"Dossou\",\"prenom\":\"Marc\",\"sexe\":\"M\",\"anneesExperiences\":\"7\","
            + "\"telephone\":\"96000002\",\"dateNaissance\":\"1985-05-05\",\"profession\":\"Chauffagiste\","
            + "\"matricule\":\"T002\",\"photo\":\"marc.png\"}]";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Glide keeps one process-wide instance; its non-public static tearDown is called through
     * reflection so the next test builds a fresh one.
     */
    @After
    public void tearDownGlide() throws Exception {
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    @Test
    public void startSendsClientByState() throws Exception {
        // With no flags set, the activity finishes and starts login; once the number is marked
        // verified, it starts registration instead.
        assertEquals(ClientLoginActivity.class.getName(), startedBy(Robolectric.setupActivity(ConnectActivity.class)));
        new PrefManager(app).setIsVerified(true);
        assertEquals(ClientRegisterActivity.class.getName(), startedBy(Robolectric.setupActivity(ConnectActivity.class)));

        // Once logged in, the container holds the home fragment, whose category request
        // loadCategories answers.
        ConnectActivity activity = startLogged();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ClientFragmentAccueil);
        assertEquals(2, loadCategories(activity).getAdapter().getCount());
    }

    @Test
    public void searchByCategoryAndJob() throws Exception {
        final ConnectActivity activity = startLogged();
        Spinner categories = loadCategories(activity);
        assertEquals("Plomberie", categories.getAdapter().getItem(1));

        // Selecting a category reveals the job field, whose spinner then lists that category's
        // jobs.
        categories.setSelection(1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.tech_profession_wrapper).getVisibility() == View.VISIBLE;
            }
        });
        Spinner metiers = (Spinner) activity.findViewById(R.id.technician_profession);
        assertEquals("Chauffagiste", metiers.getAdapter().getItem(2));

        // With a category chosen and no job, the search uses typeChoix=categorie with id 1, and an
        // empty array ends in the not_found toast.
        server.enqueue(new MockResponse().setBody("[]"));
        activity.findViewById(R.id.b_ok_button).performClick();
        assertEquals("/PrestaServer/webresources/entities.technicien/listeTechnicien?typeChoix=categorie&choix=1",
                takeRequest().getPath());
        await(new Callable<Boolean>() {
            public Boolean call() { return app.getString(R.string.not_found).equals(ShadowToast.getTextOfLatestToast()); }
        });

        // With job 12 selected, the query switches to typeChoix=metier with that id, and the test
        // waits until the latest dialog has closed.
        metiers.setSelection(2);
        server.enqueue(new MockResponse().setBody("[]"));
        activity.findViewById(R.id.b_ok_button).performClick();
        assertEquals("/PrestaServer/webresources/entities.technicien/listeTechnicien?typeChoix=metier&choix=12",
                takeRequest().getPath());
        await(new Callable<Boolean>() {
            public Boolean call() { return !ShadowDialog.getLatestDialog().isShowing(); }
        });

        // A body that is not JSON must still leave the latest dialog closed.
        server.enqueue(new MockResponse().setBody("erreur"));
        activity.findViewById(R.id.b_ok_button).performClick();
        takeRequest();
        await(new Callable<Boolean>() {
            public Boolean call() { return !ShadowDialog.getLatestDialog().isShowing(); }
        });
    }

    @Test
    public void categoriesWithoutJobsThenScreenLeft() throws Exception {
        new PrefManager(app).setIsLoged(true);
        // The activity is built through a controller so the test can pause, stop and destroy it
        // later.
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        server.enqueue(new MockResponse().setBody("[{\"id\":\"2\",\"libelle\":\"Jardinage\",\"metiers\":[]}]"));
        takeRequest();
        final Spinner categories = (Spinner) controller.get().findViewById(R.id.technician_categorie_professionnelle);
        await(new Callable<Boolean>() {
            public Boolean call() { return categories.getAdapter() != null; }
        });
        // The single category, which has no jobs, still fills the spinner.
        assertEquals(1, categories.getAdapter().getCount());

        ((ClientFragmentAccueil) controller.get().getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        takeRequest();
        controller.pause().stop().destroy();
        answerAfterLeaving(new MockResponse().setBody(CATEGORIES));
    }

    @Test
    public void resultTapShowsCardAndCalls() throws Exception {
        ConnectActivity activity = startLogged();
        // searchAll leaves the spinners untouched, so it searches with typeChoix=autre; the dialog
        // rows are "nom prenom".
        ListView results = searchAll(activity);
        assertEquals("Adjovi Rose", results.getAdapter().getItem(0));
        // Position 1 is the second technician; idling the main looper runs the transaction posted
        // by the dialog fragment's show.
        results.performItemClick(null, 1, 1);
        shadowOf(app.getMainLooper()).idle();

        // The info card is the second fragment, after the home fragment.
        Fragment card = activity.getSupportFragmentManager().getFragments().get(1);
        assertTrue(card instanceof TechInfoDialogFragment);
        assertEquals("Dossou Marc", ((TextView) card.getView().findViewById(R.id.tv_tech_id)).getText().toString());
        assertEquals("96000002", ((TextView) card.getView().findViewById(R.id.tv_tech_num)).getText().toString());

        // The call button opens the confirmation dialog; its positive button must send a dial
        // intent for the card's number.
        card.getView().findViewById(R.id.ib_call_tech).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertDialed("96000002");
    }

    @Test
    public void resultLongPressShowsProfile() throws Exception {
        final ConnectActivity activity = startLogged();
        ListView results = searchAll(activity);
        // The 404 answers the photo download that the profile fragment starts; the profile fields
        // must fill in regardless.
        server.enqueue(new MockResponse().setResponseCode(404));
        // A long press on row 1 replaces the container with the profile of the second technician.
        results.getOnItemLongClickListener().onItemLongClick(results, null, 1, 1);
        shadowOf(app.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutTechFragment);
        // The profile shows the value "M" as "Masculin".
        assertEquals("Masculin", ((TextView) activity.findViewById(R.id.tech_profil_sexe)).getText().toString());
        assertEquals("T002", ((TextView) activity.findViewById(R.id.tech_profil_matricule)).getText().toString());
        // Only the second technician has a "photo" key, so the download request names that file.
        assertEquals("/PrestaServer/webresources/entities.technicien/download?fichier=marc.png", takeRequest().getPath());

        shadowOf(activity).clickMenuItem(R.id.menu_call);
        assertDialed("96000002");

        // Up must return to the home fragment, which requests the categories again, so
        // loadCategories answers that new request.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ClientFragmentAccueil;
            }
        });
        loadCategories(activity);
    }

    @Test
    public void plainteFromProfile() throws Exception {
        // The stored number is the one that must appear as telephoneClient in the complaint body.
        new PrefManager(app).setClientNumber("97000001");
        ConnectActivity activity = startLogged();
        ListView results = searchAll(activity);
        results.getOnItemLongClickListener().onItemLongClick(results, null, 0, 0);
        shadowOf(app.getMainLooper()).idle();
        Fragment aboutTech = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("Adjovi", ((TextView) activity.findViewById(R.id.tech_profil_nom)).getText().toString());
        activity.findViewById(R.id.b_plainte_button).performClick();
        shadowOf(app.getMainLooper()).idle();

        // The complaint dialog is a child fragment of the profile fragment, not of the activity.
        final PlainteDialogFragment plainte = (PlainteDialogFragment) aboutTech.getChildFragmentManager().getFragments().get(0);
        View send = plainte.getView().findViewById(R.id.b_send_plainte);
        send.performClick();
        assertEquals(app.getString(R.string.form_invalidate), ShadowToast.getTextOfLatestToast());
        // An empty complaint sends nothing: the count stays at the two requests made so far, for
        // categories and for the search.
        assertEquals(2, server.getRequestCount());

        ((EditText) plainte.getView().findViewById(R.id.et_plainte)).setText("Travail mal fait");
        // A 404 must show erreur_plainte and keep the dialog open.
        server.enqueue(new MockResponse().setResponseCode(404));
        send.performClick();
        takeRequest();
        await(new Callable<Boolean>() {
            public Boolean call() { return app.getString(R.string.erreur_plainte).equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertTrue(plainte.getDialog().isShowing());

        // A default MockResponse answers 200, which must close the dialog after a body with the
        // three fields in order.
        server.enqueue(new MockResponse());
        send.performClick();
        RecordedRequest request = takeRequest();
        assertEquals("/PrestaServer/webresources/entities.client/ajoutEvaluation", request.getPath());
        assertEquals("telephoneClient=97000001&telephoneTechnicien=96000001&plainte=Travail%20mal%20fait",
                request.getBody().readUtf8());
        await(new Callable<Boolean>() {
            public Boolean call() { return !plainte.isAdded(); }
        });
        assertEquals(app.getString(R.string.plainte_sent), ShadowToast.getTextOfLatestToast());

        // A second complaint is left pending and its dialog is dismissed. The answer then reaches
        // a detached fragment, where showResult finds no activity.
        activity.findViewById(R.id.b_plainte_button).performClick();
        shadowOf(app.getMainLooper()).idle();
        PlainteDialogFragment autre = (PlainteDialogFragment) aboutTech.getChildFragmentManager().getFragments().get(0);
        ((EditText) autre.getView().findViewById(R.id.et_plainte)).setText("Retard");
        autre.getView().findViewById(R.id.b_send_plainte).performClick();
        takeRequest();
        autre.dismiss();
        shadowOf(app.getMainLooper()).idle();
        answerAfterLeaving(new MockResponse());
    }

    /**
     * Sets the logged-in flag before start so the routing branch is skipped.
     */
    static ConnectActivity startLogged() {
        new PrefManager(RuntimeEnvironment.getApplication()).setIsLoged(true);
        return Robolectric.setupActivity(ConnectActivity.class);
    }

    /** Charge les catégories, cherche tous les techniciens, rend la liste des résultats. */
    ListView searchAll(ConnectActivity activity) throws Exception {
        // The home fragment's category request is answered first; only then does the search button
        // post the search.
        loadCategories(activity);
        server.enqueue(new MockResponse().setBody(TECHNICIENS));
        activity.findViewById(R.id.b_ok_button).performClick();
        assertEquals("/PrestaServer/webresources/entities.technicien/listeTechnicien?typeChoix=autre", takeRequest().getPath());
        await(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() instanceof AlertDialog; }
        });
        ListView results = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, results.getAdapter().getCount());
        return results;
    }

    /**
     * The home fragment's request may already be waiting, so the response is queued before
     * takeRequest checks its path.
     */
    private Spinner loadCategories(ConnectActivity activity) throws Exception {
        server.enqueue(new MockResponse().setBody(CATEGORIES));
        assertEquals("/PrestaServer/webresources/entities.categories/listeCategoriesMetiers", takeRequest().getPath());
        final Spinner categories = (Spinner) activity.findViewById(R.id.technician_categorie_professionnelle);
        await(new Callable<Boolean>() {
            public Boolean call() { return categories.getAdapter() != null; }
        });
        return categories;
    }

    /**
     * The activity must be finishing; the return value is the class name of the next activity it
     * started.
     */
    private String startedBy(ConnectActivity activity) {
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private void assertDialed(String tel) {
        // Idling first runs any posted work that starts the dial intent.
        shadowOf(app.getMainLooper()).idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + tel, dial.getDataString());
    }
}
