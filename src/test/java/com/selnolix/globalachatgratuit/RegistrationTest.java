/*
 * Covers registration through RegistrerActivity: the phone check, the code the server sends, and
 * its confirmation. The happy path goes through register(...), which returns the next screen's
 * intent. The other tests drive the fields by hand and read SharedPreferences ("code", "codeRecu",
 * "type", "telephone", "id") to see what was stored. The last test shows that a pending code, kept
 * in prefs, can still be confirmed after the app is started again.
 */
package com.selnolix.globalachatgratuit;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selnolix.globalachatgratuit.activities.AccueilMarchandActivity;
import com.selnolix.globalachatgratuit.activities.ConventionActivity;
import com.selnolix.globalachatgratuit.activities.MarchandActivity;
import com.selnolix.globalachatgratuit.activities.RegistrerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registering with a phone and confirming the code that the server sent. */
public class RegistrationTest extends AppTest {

    @Test
    public void aConfirmedCodeStoresTheUserAndOpensTheNextScreen() {
        // Before any registration the start resolves to the registration screen.
        assertEquals(RegistrerActivity.class.getName(), launch().getComponent().getClassName());
        Intent next = register("771234567");
        assertEquals(ConventionActivity.class.getName(), next.getComponent().getClassName());
        // "oui" under codeRecu marks the code as confirmed; the next three keys hold the role,
        // phone and server id.
        assertEquals("oui", prefs().getString("codeRecu", ""));
        assertEquals("user", prefs().getString("type", ""));
        assertEquals("771234567", prefs().getString("telephone", ""));
        assertTrue(prefs().getLong("id", 0) > 0);
    }

    @Test
    public void aShortOrEmptyPhoneIsRefusedWithoutCallingTheServer() {
        // setup() runs the full lifecycle, so the screen is ready for clicks without the start
        // flow.
        RegistrerActivity activity = Robolectric.buildActivity(RegistrerActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        root.findViewById(R.id.btn_valider).performClick();
        assertEquals("Veuillez entrer votre numéro de téléphone !", snackbar(root));
        // Four digits are refused as too short, after the empty field was refused with its own
        // message.
        type(root, R.id.inputPhone, "7712");
        root.findViewById(R.id.btn_valider).performClick();
        assertEquals("Veuillez entrer un numéro de téléphone correct!", snackbar(root));
        // No stored code shows that no request was sent for either input.
        assertEquals("", prefs().getString("code", ""));
        assertNull(started(activity));
    }

    @Test
    public void aWrongCodeIsRefused() {
        RegistrerActivity activity = Robolectric.buildActivity(RegistrerActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.inputPhone, "771234567");
        root.findViewById(R.id.btn_valider).performClick();
        // The screen stores the server's code in prefs once the answer arrives, so it is polled.
        waitFor(() -> !prefs().getString("code", "").isEmpty());
        String code = prefs().getString("code", "");
        // Picks a code that surely differs: "1111" if the real code is "0000", otherwise "0000".
        type(root, R.id.code, code.equals("0000") ? "1111" : "0000");
        root.findViewById(R.id.btn_valider).performClick();
        assertEquals("Veuillez entrer correctement le code reçu!", snackbar(root));
        assertFalse(activity.isFinishing());
        assertEquals("", prefs().getString("codeRecu", ""));
    }

    @Test
    public void aMerchantWhoConfirmsTheCodeAfterReopeningTheAppFindsHisBusinessProfile() {
        call(api().addCategorie("Restaurant"));
        // The phone belongs to a merchant, so confirming must lead to the merchant's home instead
        // of the customer's.
        createMerchant("772222222", "Chez Ali", "Restaurant", 5, 10);
        View first = open(launch()).getWindow().getDecorView();
        type(first, R.id.inputPhone, "772222222");
        first.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> !prefs().getString("code", "").isEmpty());

        // A second launch stands for reopening the app; the code step must be reached from the
        // stored state.
        Activity again = open(launch());
        type(again.getWindow().getDecorView(), R.id.code, prefs().getString("code", ""));
        again.findViewById(R.id.btn_valider).performClick();
        waitFor(again::isFinishing);
        assertEquals(AccueilMarchandActivity.class.getName(), started(again).getComponent().getClassName());
        // The profile screen is opened by hand to check that it loads this phone's merchant data.
        View profile = open(new Intent(context, MarchandActivity.class)).getWindow().getDecorView();
        assertEquals("772222222", text(profile, R.id.telephone));
        assertEquals("Cotonou", text(profile, R.id.siege));
    }
}
