/*
 * Ignores every SMS unless the login step has set the waiting flag. Otherwise it joins the message
 * parts, takes the first run of digits and starts HttpService with it under CODE_SMS.
 */
package bj.fadco.www.prestaclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import bj.fadco.www.prestaclient.common.helper.PrefManager;
import bj.fadco.www.prestaclient.services.HttpService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lit le code du SMS attendu et le fait vérifier par HttpService.
 */
public class SmsReceiver extends BroadcastReceiver {
    public static final String CODE_SMS = "bj.fadco.www.prestaclient.receivers.CODE_SMS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!new PrefManager(context).isWaitingForSms()) {
            return;
        }
        StringBuilder body = new StringBuilder();
        // A long SMS arrives as several parts, which are joined in order so a code split across
        // parts still matches.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(message.getMessageBody());
        }
        // Le code est la première suite de chiffres du message.
        Matcher matcher = Pattern.compile("\\d+").matcher(body);
        // For "Code PrestaClient : 482913" the match is 482913; a text with no digits starts
        // nothing.
        if (matcher.find()) {
            Intent service = new Intent(context, HttpService.class);
            service.putExtra(CODE_SMS, matcher.group());
            context.startService(service);
        }
    }
}
