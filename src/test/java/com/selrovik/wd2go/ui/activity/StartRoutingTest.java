/*
 * Drives SplashActivity and the screens it routes to through a fresh install and a set passcode.
 * Each test builds activities with Robolectric and reads the next started activity from the
 * application's shadow. State is prepared through EULA, on-boarding and configuration flags. One
 * test recreates the analytics screen while its confirm dialog is open, to check that the decline
 * survives rotation.
 */
package com.selrovik.wd2go.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.ui.activity.setup.AllDevicesSetupActivity;
import com.selrovik.wd2go.ui.widget.EditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The launch routing of SplashActivity with the real WdFilesApplication. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    private final WdFilesApplication mApp = (WdFilesApplication) RuntimeEnvironment.getApplication();

    /**
     * Returns null when no activity was started since the last call.
     */
    private Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void firstStartRoutesToTheEula() {
        // With fresh preferences, the splash sends the user to the EULA first.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(EulaActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void acceptingTheEulaGoesOnByTheSplashFlags() {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        // Both views are clicked in this order before the analytics screen is started.
        eula.findViewById(R.id.agree_button).performClick();
        eula.findViewById(R.id.agree).performClick();
        Intent next = nextStarted();
        assertEquals(ShowAnalyticsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(eula.isFinishing());
        // A fresh install (not signed in, not on-boarded, analytics not asked yet) now passes the EULA.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next = nextStarted();
        assertEquals(ShowAnalyticsActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra yields 0 when the extra is absent, so this also proves that the splash set
        // it.
        assertEquals(12, next.getIntExtra("callingActivity", 0));
    }

    @Test
    public void declinedAnalyticsIsSavedWhenTheScreenTurnsDuringTheConfirmDialog() {
        ActivityController<ShowAnalyticsActivity> controller = Robolectric.buildActivity(ShowAnalyticsActivity.class).setup();
        controller.get().findViewById(R.id.btnDontAllow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity while the confirm dialog is showing imitates a screen turn; the
        // dialog is then found again by its "AnalyticsDialog" tag.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("AnalyticsDialog");
        dialog.getDialog().findViewById(R.id.btnDontAllow).performClick();
        // The choice must be recorded even though the dialog belongs to the recreated activity.
        assertTrue(mApp.getWdFileManager().getConfiguration().isAnalyticsDialogShown());
        assertEquals(AllDevicesSetupActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void securityCodeRoutesToWelcomeWhichRefusesAWrongCode() {
        // commit writes synchronously, so the splash built below already sees the EULA and
        // on-boarding as accepted.
        mApp.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted.A09_1", true).commit();
        mApp.getSharedPreferences("APP_ON_BOARDING", 0).edit().putBoolean("APP_ON_BOARDING_ACCEPTED_23", true).commit();
        Configuration configuration = mApp.getWdFileManager().getConfiguration();
        configuration.setPrivacyPolicyAcceptedFlag(true);
        // A stored security code makes the splash route to WelcomeActivity.
        configuration.setSecurityCode("1234");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        // The welcome screen is built with the splash's own intent, so it gets the same extras.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        ((EditTextView) welcome.findViewById(R.id.edit_text)).setContentText("9999");
        // Runs the delayed passcode check before the message is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(welcome.getString(R.string.passcode_warning_incorrect),
                ((TextView) welcome.findViewById(R.id.message)).getText().toString());
        assertFalse(mApp.loginFlag.get());
        // A wrong code neither signs in nor starts another screen.
        assertNull(nextStarted());
    }
}
