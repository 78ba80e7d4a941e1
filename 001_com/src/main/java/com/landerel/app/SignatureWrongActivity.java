/*
 * Screen shown when the signature check fails, which also watches for a D-pad sequence. Each arrow
 * press appends a letter to a buffer. If the buffer equals PWD, the signature check flag is turned
 * off in preferences and the process exits. Otherwise a pending task clears the buffer after two
 * seconds with no key press.
 */
package com.landerel.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;

public class SignatureWrongActivity extends Activity {
    private static final String PWD = "uulrdu";
    /**
     * Letters typed so far; it is changed only by key events and by the posted clear runnable,
     * both on the main thread.
     */
    private StringBuilder mCmdBuilder = new StringBuilder();
    private View mContentView = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentView = View.inflate(getApplicationContext(), R.layout.activity_signature_wrong, null);
        setContentView(mContentView);

        TextView tvSignatureTips = (TextView) findViewById(R.id.tv_signature_wrong_tips);
        tvSignatureTips.setText(StringUtils.getString(R.string.signature_wrong_tips));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Arrow keys are always reported as consumed; other keys fall back to the default
        // handling, so Back still works.
        boolean consumed = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                appendCmd('u');
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                appendCmd('d');
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                appendCmd('l');
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                appendCmd('r');
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }
        return consumed;
    }

    private Runnable mClearCmdRunnable = new Runnable() {

        @Override
        public void run() {
            mCmdBuilder.delete(0, mCmdBuilder.length());
        }
    };

    private void appendCmd(char c) {
        // Removing the pending clear before appending restarts the two-second window on every key.
        // Example: keys at 0 s and 1.5 s leave the clear scheduled at 3.5 s.
        mContentView.removeCallbacks(mClearCmdRunnable);
        mCmdBuilder.append(c);

        if (mCmdBuilder.toString().equals(PWD)) {
            // disable check signature
            SharePrefereceUtil.getInstance().setSignatureCheckEnable(false);
            LandeRelToast.makeText(getApplicationContext(), StringUtils.getString(R.string.signature_check_disable_tips), 2000).show();
            // The process ends right after the toast is queued; SplashActivity reads the changed
            // flag through getSignatureCheckEnable on the next launch.
            System.exit(0);
        } else {
            mContentView.postDelayed(mClearCmdRunnable, 2 * 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending clear so it does not run after the activity is destroyed.
        mContentView.removeCallbacks(mClearCmdRunnable);
        super.onDestroy();
    }
}
