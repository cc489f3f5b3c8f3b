/*
 * Drives ActivityNFCPay under Robolectric and checks what it leaves in shared state: the pay-state
 * integer that c.b keeps in the "pppay" preferences, the activity stack in e.a(), the static
 * active flag and the dialogs that Robolectric records. Each test shapes the device with device(),
 * stores settings or sets BasicActivity.x, then opens the screen through open(). Preferences and
 * recorded dialogs carry over between opens inside one test, so loop cases run in a set order and
 * reset whatever they read.
 */
package com.chinaums.pppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.chinaums.pppay.app.e;
import com.chinaums.pppay.b.c;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class ActivityNFCPayTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * BasicActivity.x is a static field, so without this a test that signs in would leave its
     * account for the tests after it.
     */
    @After
    public void signOut() {
        BasicActivity.x = null;
    }

    /**
     * setup() runs the screen through create, start and resume; the controller is returned so a
     * test can drive later lifecycle steps, and "m-1" is the merchant id the download test expects
     * to see passed on.
     */
    private ActivityController<ActivityNFCPay> open() {
        return Robolectric.buildActivity(ActivityNFCPay.class,
                new Intent(context, ActivityNFCPay.class).putExtra("merchantUserId", "m-1")).setup();
    }

    /**
     * The network is only ever taken away, never restored, so once a call passes false every later
     * open in the same test runs offline.
     */
    private void device(boolean hce, boolean network) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, hce);
        if (!network) {
            shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
    }

    @Test
    public void openMovesTheRestoredStateByHceAndNetworkAndStoresIt() {
        // Each row is {hce, network, state expected after opening, state stored before}; for
        // example {1, 0, 20, 16} opens with HCE and no network over a stored 16 and expects 20.
        // The rows with network come first because a dropped network stays dropped, and 99 in the
        // second row shows the stored value does not change the result.
        int[][] cases = {{1, 1, 19, 18}, {0, 1, 17, 99}, {1, 0, 20, 16}, {0, 0, 18, 20}};
        for (int[] expected : cases) {
            device(expected[0] == 1, expected[1] == 1);
            c.b(context, expected[3]);
            open();
            assertEquals(expected[2], c.b(context));
        }
    }

    @Test
    public void backIconLeavesTheScreen() {
        ActivityNFCPay screen = open().get();
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadButtonStartsIdentityVerification() {
        ActivityNFCPay screen = open().get();
        screen.findViewById(R.id.tv_download_seed).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(IdentityVerifyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("m-1", started.getStringExtra("merchantUserId"));
        // getFlags must equal NEW_TASK exactly, so adding any other flag to this intent fails the
        // test.
        assertEquals(256, started.getIntExtra("MODE", 0));
        assertEquals("ActivityNFCPay", started.getStringExtra("pageFrom"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void successBroadcastShowsTheDialogAndCancellingItClosesTheScreen() {
        ActivityNFCPay screen = open().get();
        // A null dialog is passed with no dialog shown; the screen must stay open, yet the stored
        // state must still drop to 16.
        screen.onCancel(null);
        assertFalse(screen.isFinishing());
        assertEquals(16, c.b(context));

        // Without HCE and with a network the state is 17, as in the first test's second row, so
        // the 16 read after the cancel comes from the dialog.
        device(false, true);
        c.b(context, 17);
        screen = open().get();
        paid();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.pay_success_dialog_title),
                ((TextView) dialog.findViewById(R.id.toast_dialog_content_textview)).getText().toString());
        dialog.cancel();
        // Dialog.cancel delivers its callbacks through the main looper, so the queue is idled
        // before the state and finishing are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, c.b(context));
        assertTrue(screen.isFinishing());
    }

    /**
     * The broadcast is limited to this package, and the looper is idled so a registered receiver
     * has run before the caller goes on.
     */
    private void paid() {
        context.sendBroadcast(new Intent(ActivityNFCPay.showDialogAction).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDestroyedScreenNeitherHearsTheBroadcastNorLendsItsDialog() {
        ActivityController<ActivityNFCPay> first = open();
        paid();
        first.pause().stop().destroy();
        // Clearing the recorded dialogs means any dialog found next must come from the broadcast
        // that follows, which the destroyed screen must no longer hear.
        ShadowDialog.reset();
        paid();
        assertNull(ShadowDialog.getLatestDialog());
        ActivityNFCPay second = open().get();
        paid();
        // The dialog's context must wrap the second screen, so the dialog is built from the live
        // screen and not from the destroyed one.
        assertSame(second, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void resumeShowsTheDownloadPromptByAccount() {
        // Rows are {offline-downloaded flag, the account's unSuportOffline or null when signed
        // out, container visibility, tip text id or 0 for a hidden tip}. Only an account with "0"
        // and no download shows the container; with the download done the container hides and the
        // tip names the download.
        Object[][] cases = {{true, "0", View.INVISIBLE, R.string.tips_nfc_has_downloaded},
            {false, "0", View.VISIBLE, R.string.text_nfc_pay_01}, {false, "1", View.INVISIBLE, 0}, {false, null, View.INVISIBLE, 0}};
        for (Object[] account : cases) {
            // commit writes synchronously, so the flag is stored before the screen reads it.
            c.prefs(context).edit().putBoolean(c.OFFLINE_DOWNLOADED, (Boolean) account[0]).commit();
            BasicActivity.x = account[1] == null ? null : new BasicActivity.Account();
            if (account[1] != null) {
                BasicActivity.x.unSuportOffline = (String) account[1];
            }
            ActivityNFCPay screen = open().get();
            TextView tips = screen.findViewById(R.id.tv_tips_download_seed);
            assertEquals(account[2], screen.findViewById(R.id.download_seed_container).getVisibility());
            if ((int) account[3] == 0) {
                assertEquals(View.INVISIBLE, tips.getVisibility());
            } else {
                assertEquals(View.VISIBLE, tips.getVisibility());
                assertEquals(context.getString((int) account[3]), tips.getText().toString());
            }
        }
    }

    @Test
    public void refreshPayStateMovesTheNewestScreenToIdle() {
        device(false, true);
        open();
        assertEquals(17, c.b(context));
        // Called with no screen reference, refreshPayState must still move the stored state from
        // 17 to 16.
        ActivityNFCPay.refreshPayState();
        assertEquals(16, c.b(context));
    }

    @Test
    public void nfcPromptOnlyWithHceBoundCardAndNfcOff() {
        device(true, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Rows are {stored bound cards as JSON, NFC enabled}; the prompt is expected only for a
        // bound card with NFC off. That row runs last, so the checks after the loop read its
        // prompt.
        Object[][] cases = {{"[]", false}, {"[{}]", true}, {"[{}]", false}};
        for (Object[] bound : cases) {
            c.prefs(context).edit().putString(c.BIND_CARDS, (String) bound[0]).commit();
            shadowOf(adapter).setEnabled((Boolean) bound[1]);
            ShadowAlertDialog.reset();
            open();
            boolean prompted = "[{}]".equals(bound[0]) && !(Boolean) bound[1];
            assertEquals(prompted, ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.offline_nfc_prompt), prompt.getMessage().toString());
        assertEquals(context.getString(R.string.open_nfc_prompt),
                ShadowAlertDialog.getLatestAlertDialog().getButton(-1).getText().toString());
    }

    @Test
    public void activeOnlyInFrontAndTheStackHoldsTheScreenUntilDestroyed() {
        ActivityController<ActivityNFCPay> controller = open();
        // active must be false while the screen is resumed and true once it is paused.
        assertFalse(ActivityNFCPay.active);
        assertTrue(e.a().activities.contains(controller.get()));
        controller.pause();
        assertTrue(ActivityNFCPay.active);
        controller.stop().destroy();
        assertFalse(e.a().activities.contains(controller.get()));
    }
}
