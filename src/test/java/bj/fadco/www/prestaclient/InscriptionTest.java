/*
 * Robolectric tests of sign-up, in the order the client goes through it: posting the number, the
 * SMS gate in SmsReceiver, checking the code through HttpService, and posting the names.
 * Preferences are read through a PrefManager on the test application. Each test sets the flags
 * that its step expects and asserts the ones that step writes.
 */
package bj.fadco.www.prestaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Telephony;
import android.widget.EditText;

import bj.fadco.www.prestaclient.activities.ClientLoginActivity;
import bj.fadco.www.prestaclient.activities.ClientRegisterActivity;
import bj.fadco.www.prestaclient.activities.ConnectActivity;
import bj.fadco.www.prestaclient.common.helper.PrefManager;
import bj.fadco.www.prestaclient.services.HttpService;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Inscription: numéro, code SMS, vérification du code, noms.
 */
public class InscriptionTest extends ServeurTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefManager pref = new PrefManager(app);

    @Test
    public void loginPostsNumberAndWaitsForSms() throws Exception {
        // A click with an empty field must toast form_invalidate and make no request.
        ClientLoginActivity activity = Robolectric.buildActivity(ClientLoginActivity.class).setup().get();
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.form_invalidate), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        ((EditText) activity.findViewById(R.id.client_telephone)).setText("97000001");
        // Clearing the active network info makes isOnline false; the saved info is put back before
        // the next click.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.connexion_not_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        network.setActiveNetworkInfo(connected);
        // A default response answers 200; the test waits for the waiting flag, which is written
        // together with the stored number.
        server.enqueue(new MockResponse());
        activity.findViewById(R.id.login_button).performClick();
        RecordedRequest request = takeRequest();
        assertEquals("/PrestaServer/webresources/entities.client/checkNumber", request.getPath());
        assertEquals("telephone=97000001", request.getBody().readUtf8());
        await(new Callable<Boolean>() {
            public Boolean call() { return pref.isWaitingForSms(); }
        });
        assertEquals("97000001", pref.getClientNumber());
    }

    @Test
    public void smsStartsHttpServiceOnlyWhileWaiting() throws Exception {
        // An SMS_RECEIVED broadcast built from a hand-made PDU. Without the waiting flag no
        // service starts; once the flag is set, HttpService starts with the digits of the text.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu("Code PrestaClient : 482913")})
                .putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        pref.setIsWaitingForSms(true);
        app.sendBroadcast(sms);
        shadowOf(app.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HttpService.class.getName(), service.getComponent().getClassName());
        assertEquals("482913", service.getStringExtra("bj.fadco.www.prestaclient.receivers.CODE_SMS"));
    }

    @Test
    public void verifiedCodeOpensRegisterAndClosesLogin() throws Exception {
        // The stored number and the flag stand in for a finished login step. The login activity
        // stays alive with its receiver registered, so the broadcast sent after a 200 must finish
        // it.
        pref.setClientNumber("97000001");
        pref.setIsWaitingForSms(true);
        ClientLoginActivity login = Robolectric.buildActivity(ClientLoginActivity.class).setup().get();
        server.enqueue(new MockResponse());
        checkCode();
        RecordedRequest request = takeRequest();
        assertEquals("/PrestaServer/webresources/entities.technicien/checkSmsCode", request.getPath());
        // HttpService must post the code, the stored number and userType=client, in that order.
        assertEquals("code=482913&telephone=97000001&userType=client", request.getBody().readUtf8());
        await(new Callable<Boolean>() {
            public Boolean call() { return pref.isVerified(); }
        });
        // On success the verified flag is set, the waiting flag is cleared and registration is
        // started.
        assertFalse(pref.isWaitingForSms());
        assertEquals(ClientRegisterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusedOrFailedCodeToasts() throws Exception {
        // Codes and messages are paired by index: 403 gives code_non_verified and 409 gives
        // client_verified.
        int[] codes = {403, 409};
        int[] messages = {R.string.code_non_verified, R.string.client_verified};
        for (int i = 0; i < codes.length; i++) {
            final String message = app.getString(messages[i]);
            server.enqueue(new MockResponse().setResponseCode(codes[i]));
            checkCode();
            await(new Callable<Boolean>() {
                public Boolean call() { return message.equals(ShadowToast.getTextOfLatestToast()); }
            });
        }
        // With the server shut down the connection fails, which must show connexion_not_exist, and
        // the verified flag must stay false.
        server.shutdown();
        checkCode();
        await(new Callable<Boolean>() {
            public Boolean call() { return app.getString(R.string.connexion_not_exist).equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertFalse(pref.isVerified());
    }

    @Test
    public void registerPostsNamesAndLogsIn() throws Exception {
        pref.setClientNumber("97000001");
        ClientRegisterActivity activity = Robolectric.buildActivity(ClientRegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.client_nom)).setText("Houngbo");
        // With only the surname filled in, the click must be refused with no request.
        activity.findViewById(R.id.register_button).performClick();
        assertEquals(app.getString(R.string.form_invalidate), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        ((EditText) activity.findViewById(R.id.client_prenom)).setText("Aïcha");
        // A 500 must show erreur_inscription; a later 200 sets the logged-in flag and starts
        // ConnectActivity.
        server.enqueue(new MockResponse().setResponseCode(500));
        activity.findViewById(R.id.register_button).performClick();
        takeRequest();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.erreur_inscription).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        server.enqueue(new MockResponse());
        activity.findViewById(R.id.register_button).performClick();
        RecordedRequest request = takeRequest();
        assertEquals("/PrestaServer/webresources/entities.client/updateInfos", request.getPath());
        // Form encoding uses UTF-8, so "Aïcha" is sent as A%C3%AFcha.
        assertEquals("nom=Houngbo&prenom=A%C3%AFcha&telephone=97000001", request.getBody().readUtf8());
        await(new Callable<Boolean>() {
            public Boolean call() { return pref.isLoged(); }
        });
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Runs HttpService's intent handling synchronously with the code carried by the test SMS.
     */
    private void checkCode() {
        Robolectric.buildIntentService(HttpService.class,
                new Intent().putExtra("bj.fadco.www.prestaclient.receivers.CODE_SMS", "482913"))
                .create().handleIntent();
    }

    /** Un SMS reçu (SMS-DELIVER, texte en UCS-2) de l'expéditeur 1234. */
    private static byte[] pdu(String body) throws Exception {
        // UTF-16BE takes two bytes per character, so the 26 characters of the test text give 52
        // bytes. That count becomes the last header byte, and the text bytes follow the header.
        byte[] texte = body.getBytes("UTF-16BE");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
                0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00, (byte) texte.length});
        pdu.write(texte);
        return pdu.toByteArray();
    }
}
