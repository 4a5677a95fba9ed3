/*
 * Shows a passcode pad and checks each finished entry against the security code held in the file
 * manager's configuration. A match sets the application's login flag, opens MyDeviceActivity with
 * Action as the intent action, and closes this screen. A mismatch clears the field, registers the
 * listener again and shows a wrong-passcode toast. The stored code is read once, in onCreate, so
 * the listener always compares against that value.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.widget.EditTextView;
import com.selrovik.wd2go.ui.widget.MarqueeTextView;
import com.selrovik.wd2go.util.Log;

public class EnterSecurityCodeActivity extends AbstractActivity {
    private static final String TAG = Log.getTag(EnterSecurityCodeActivity.class);
    private MarqueeTextView textView;
    private String securityCode;
    private EditTextView editTextView;
    /**
     * Set as the action of the intent that opens MyDeviceActivity after a correct entry; it is a
     * non-final static, so any code can reassign it.
     */
    public static String Action = "com.selrovik.wd2go.ui.activity.ThirdPartyPEnterPassworkFinish";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        try {
            super.onCreate( savedInstanceState );

            setContentView( R.layout.set_security_code_pad, R.string.new_app_name );

            textView = (MarqueeTextView) findViewById( R.id.text_a );
            textView.setText( R.string.turn_off_passcode );

            // Read once here; a code changed elsewhere while this screen is open is not seen by
            // the listener.
            securityCode = mWdFileManager.getConfiguration().getSecurityCode();

            editTextView = (EditTextView) findViewById( R.id.editText_a );

            // The listener field is an instance initializer, so it is already non-null when
            // onCreate runs.
            editTextView.addEditTextViewListener( listener );
            editTextView.setValueEmpty();

            // Applies the full-screen layout for the orientation current at creation;
            // onConfigurationChanged repeats this on rotation.
            onConfigurationChangedFullScreen( mOrientation );
        } catch ( Exception e ) {
            Log.e( TAG, e.getMessage(), e );
        }
    }

    EditTextView.EditTextViewListener listener = new EditTextView.EditTextViewListener() {

        @Override
        public void onTextChanged( CharSequence text, int start, int before, int count ) {
        }

        @Override
        public void onFinished( final EditTextView v, final String text ) {
            try {
                // A null securityCode never matches, and a null text throws, which the catch below
                // turns into finish(). Example: with "1234" stored, typing "1234" logs in and
                // anything else clears the pad.
                if ( text.equals( securityCode ) ) {
                    mApplication.loginFlag.set( true );
                    Intent intent = new Intent( EnterSecurityCodeActivity.this, MyDeviceActivity.class );
                    intent.setAction( Action );
                    startActivity( intent );
                    // Finishing removes the pad from the back stack, so Back from MyDeviceActivity
                    // does not return here.
                    finish();
                } else {
                    v.setValueEmpty();
                    // Clears the entry and registers this same listener again so the next
                    // completed entry is checked.
                    v.addEditTextViewListener( listener );
                    Toast.makeText( EnterSecurityCodeActivity.this, getResources().getString( R.string.wrong_passcode ), Toast.LENGTH_SHORT ).show();
                }
            } catch ( Exception e ) {
                Log.e( TAG, e.getMessage(), e );
                // Any failure while checking closes the screen without setting the login flag.
                finish();
            }
        }
    };

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        try {
            super.onConfigurationChanged( newConfig );
            onConfigurationChangedFullScreen( newConfig.orientation );
        } catch ( Exception e ) {
            Log.e( TAG, "onConfigurationChanged", e );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onBackClick() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onMenuClick() {}
}
