/*
 * Runs the NFC payment screen. onCreate builds a machine from five state objects with values 16 to
 * 20 and starts it from the value returned by c.b. It registers a listener whose (fromState,
 * toState) callback forwards to savePayState, then hands the machine a transition to a state
 * chosen from HCE support and network reachability. A receiver registered for the screen's
 * lifetime shows a success dialog when a showDialogAction broadcast arrives, and cancelling that
 * dialog hands the machine a transition to 16. onResume decides whether the offline-download
 * prompt is shown.
 */
package com.chinaums.pppay;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.pppay.app.e;
import com.chinaums.pppay.b.c;
import com.chinaums.pppay.d.a;
import com.chinaums.pppay.d.a.a_2;
import com.chinaums.pppay.d.b;
import com.chinaums.pppay.util.Common;

public class ActivityNFCPay extends BasicActivity implements
    DialogInterface.OnCancelListener,
    View.OnClickListener
{
    /**
     * Static, so every instance shares it. It starts true, onResume is the only place that sets it
     * false, and onPause, onCancel and onDestroy set it back to true.
     */
    public static boolean active = true;

    private ImageView backButton;
    private TextView downloadSeedButton;
    private LinearLayout downloadSeedContainer;
    private TextView tipsText;

    /**
     * Read from the launching intent in onCreate, "" when the extra is absent, and forwarded
     * unchanged to IdentityVerifyActivity.
     */
    private String merchantUserId;

    // 状态机
    private static b payStateMachine;

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver adapterStateReceiver = null;
    private NfcAdapter nfcAdapter;

    /**
     * Static; the receiver reuses it while it is not null, and onDestroy releases it with its
     * screen.
     */
    private static Dialog promptDialog;

    /**
     * Action string the receiver matches; a broadcast carrying it marks the payment as succeeded
     * and shows the success dialog.
     */
    public static String showDialogAction = "qmfHceCardServiceShowOnlineDialog";

    /**
     * Set true by the success broadcast and reset to false when the dialog is cancelled.
     */
    private boolean paySucceeded = false;

    /**
     * 0 at start and set to 1 by the success broadcast; onCancel closes the screen when it is 1 or
     * 2, so cancelling after a success ends the activity.
     */
    private int payStatus = 0;
    /**
     * 刷新交易状态
     */

    public static void refreshPayState()
    {
        // The machine is static and stays null until some instance has run onCreate, so calls made
        // before that do nothing.
        if (payStateMachine != null)
        {
            a currentState = payStateMachine.a();
            a targetState = new a(16);

            // Pairs the current state's value with 16, the value onCreate gives idleState, and
            // hands the pair over the same way onCancel does.
            a_2 stateTransition = new a_2(currentState.a(), targetState.a(), null);

            payStateMachine.a.a(stateTransition);
        }
    }

    /**
     * 保存交易状态
     */
    private void savePayState(int fromState, int toState)
    {
        // Every branch makes the same call, c.b with the application context and toState. For
        // example, both 18 to 17 and 16 to 19 end in c.b(context, toState), so fromState does not
        // change the outcome.
        if (toState == 16)
        {
            c.b(getApplicationContext(), toState);
        }
        else if (fromState == 18 && toState == 17)
        {
            c.b(getApplicationContext(), toState);
        }
        else if (fromState == 17 && toState == 18)
        {
            c.b(getApplicationContext(), toState);
        }
        else if (fromState == 20 && toState == 19)
        {
            c.b(getApplicationContext(), toState);
        }
        else if (fromState == 19 && toState == 20)
        {
            c.b(getApplicationContext(), toState);
        }
        else
        {
            c.b(getApplicationContext(), toState);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if(promptDialog != null)
        {
            if(promptDialog.isShowing())
            {
                // A throw from dismiss is caught so the resets below still run, and the reference
                // is cleared either way just after this block.
                try
                {
                    promptDialog.dismiss();
                } catch (Exception e)
                {
                    promptDialog = null;
                }
            }
        }
        promptDialog = null;
        active = true;
        paySucceeded = false;
        // Unlike refreshPayState there is no null check, because this listener is attached only by
        // the receiver, which onCreate registers after building the machine.
        a currentState = payStateMachine.a();
        a targetState = new a(16);

        a_2 stateTransition = new a_2(currentState.a(), targetState.a(), null);

        payStateMachine.a.a(stateTransition);

        // payStatus becomes 1 only in the receiver's success branch, so cancelling the success
        // dialog closes the screen, while a status of 0 keeps it open.
        if(1 == payStatus)
        {
            finish();
        }
        else if(2 == payStatus)
        {
            finish();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == this.backButton)
        {
            this.onBackPressed();
        }
        else if (view == this.downloadSeedButton)
        {
            // Opens identity verification in a new task, passing the merchant id, MODE 256 and the
            // simple class name "ActivityNFCPay" as pageFrom.
            Intent i = new Intent(this, IdentityVerifyActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("merchantUserId", merchantUserId);
            i.putExtra("MODE", 256);
            i.putExtra("pageFrom", ActivityNFCPay.class.getSimpleName());
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfc_pay);

        backButton = findViewById(R.id.iv_back);
        downloadSeedButton = findViewById(R.id.tv_download_seed);
        downloadSeedContainer = findViewById(R.id.download_seed_container);
        tipsText = findViewById(R.id.tv_tips_download_seed);

        backButton.setOnClickListener(this);
        downloadSeedButton.setOnClickListener(this);

        //获取参数
        merchantUserId = getIntent().hasExtra("merchantUserId") ? getIntent().getStringExtra("merchantUserId") : "";

        // Selects the starting state in the switch below; any value outside 16 to 20, for example
        // 0 or 21, falls back to idleState.
        int payState = c.b(getApplicationContext());

        // A new machine replaces the static one each time onCreate runs, so refreshPayState and
        // onCancel see the machine of the most recently created instance.
        payStateMachine = new b();

        a idleState = new a(16);
        a onlineState = new a(17);
        a offlineState = new a(18);
        a hceOnlineState = new a(19);
        a hceOfflineState = new a(20);

        //设置交易状态机
        payStateMachine.b(idleState);
        payStateMachine.b(onlineState);
        payStateMachine.b(offlineState);
        payStateMachine.b(hceOnlineState);
        payStateMachine.b(hceOfflineState);

        switch (payState)
        {
            case 16:
                payStateMachine.a(idleState);
                break;
            case 17:
                payStateMachine.a(onlineState);
                break;
            case 18:
                payStateMachine.a(offlineState);
                break;
            case 19:
                payStateMachine.a(hceOnlineState);
                break;
            case 20:
                payStateMachine.a(hceOfflineState);
                break;
            default:
                payStateMachine.a(idleState);
                break;
        }

        // The anonymous listener only forwards its two ints to savePayState; it is attached before
        // the transition built below is handed to the machine.
        payStateMachine.a.a(new b.a_2()
        {

            @Override
            public void a(int fromState, int toState)
            {
                savePayState(fromState, toState);
            }

        });

        //取得该交易的状态机的状态
        a beforePayState = payStateMachine.a();

        //设置该交易的新状态
        a newPayState = Common.isSupportHCE(getApplicationContext())?
            (Common.isNetworkConnected(getApplicationContext(), false) ?
                new a(19) :
                    new a(20)):
                        Common.isNetworkConnected(getApplicationContext(), false) ?
                            new a(17) :
                                new a(18);

        // newPayState is chosen as follows: HCE with network gives 19, HCE without network 20, no
        // HCE with network 17, and neither 18. For example, an HCE device that is offline pairs
        // the current value with 20.
        a_2 payStateChange = new a_2(beforePayState.a(), newPayState.a(), null);

        payStateMachine.a.a(payStateChange);

        // Both actions share one filter and one receiver, but the receiver acts only on
        // showDialogAction; adapter state changes reach it and are ignored.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        filter.addAction(showDialogAction);

        //提示广播
        adapterStateReceiver = new BroadcastReceiver()
        {

            @Override
            public final void onReceive(Context context, Intent intent)
            {
                if (!intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
                    if (intent.getAction().equals(showDialogAction)){
                        paySucceeded = true;

                        payStatus = 1;

                        String payResult = getResources().getString(R.string.pay_success_dialog_title);

                        // The dialog is static and built only when the reference is null; later
                        // broadcasts reuse it and only reset its cancel behaviour, listener and
                        // text.
                        if(promptDialog == null)
                        {
                            promptDialog = new Dialog(ActivityNFCPay.this, R.style.POSPassportDialog);
                            promptDialog.setContentView(R.layout.dialog_seem_toast);
                        }
                        promptDialog.setCanceledOnTouchOutside(true);
                        promptDialog.setCancelable(true);
                        promptDialog.setOnCancelListener(ActivityNFCPay.this);
                        ((TextView) promptDialog.findViewById(R.id.toast_dialog_content_textview)).setText(payResult);
                        promptDialog.show();
                    }
            }
        };
        // On API 33 and later the receiver is registered as not exported, so there only broadcasts
        // from this app's own package reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(adapterStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(adapterStateReceiver, filter);
        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // 支持HCE、已绑定卡且NFC未开启时，提示打开NFC
        if (Common.isSupportHCE(getApplicationContext()))
        {
            // The NFC prompt needs HCE support, at least one bound card, an NFC adapter on the
            // device and NFC switched off; its dismiss listener does nothing.
            if (Common.getAllBindCardInfo(this).size() > 0 && nfcAdapter != null)
            {
                if (!nfcAdapter.isEnabled())
                {
                Common.showSingleButtonsDialog(this, getResources().getString(R.string.offline_nfc_prompt),
                    getResources().getString(R.string.open_nfc_prompt), Gravity.CENTER, 0.0F, true,
                    new DialogInterface.OnDismissListener()
                    {

                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                        }

                    });
                }
            }
        }
        // Called once the screen is set up, and paired with e.a().d() in onDestroy.
        e.a().a(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        active = true;
        // Matches the registration in onCreate; the static dialog is then dismissed and cleared so
        // a later instance builds its own.
        unregisterReceiver(adapterStateReceiver);
        if (promptDialog != null)
        {
            promptDialog.dismiss();
            promptDialog = null;
        }
        e.a().d();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        active = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        active = false;

        // 是否下载过离线账户
        if (c.d(this))
        {
            // When c.d(this) is true, the already-downloaded tip replaces the download prompt, and
            // the container is made invisible rather than gone.
            downloadSeedContainer.setVisibility(View.INVISIBLE);
            tipsText.setText(R.string.tips_nfc_has_downloaded);
        }
        else
        {
            // 不支持离线支付，不显示提示
            if(x != null && x.unSuportOffline != null)
            {
                // Only the exact string "0" shows the tip and the download container; any other
                // value, or a null on either side of the check, hides both views.
                if(x.unSuportOffline.equals("0"))
                {
                    tipsText.setVisibility(View.VISIBLE);
                    tipsText.setText(R.string.text_nfc_pay_01);
                    downloadSeedContainer.setVisibility(View.VISIBLE);
                }
                else
                {
                    downloadSeedContainer.setVisibility(View.INVISIBLE);
                    tipsText.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                downloadSeedContainer.setVisibility(View.INVISIBLE);
                tipsText.setVisibility(View.INVISIBLE);
            }
        }
    }

}
