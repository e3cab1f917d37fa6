/*
 * Shows the login form and opens the app database on start. In setup mode the username label reads
 * "TOKEN" and the login check runs with op "CHECK" instead of "CONFIRMED". The login button and
 * the Enter key in the password field both go through processInput, which rejects empty fields
 * with a message and a shake of the button, and otherwise asks Database.validateLogin. A null
 * result counts as success: the current time goes into SessionPref as SESSION_ACTIVE, the value
 * MobyBaseActivity checks on resume, and MainActivity starts in a cleared task. The exit button
 * clears SessionPref and closes.
 */
package com.brinodex.moby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brinodex.moby.service.Database;
import com.brinodex.moby.util.ErrorDialogMaker;

public class LoginActivity extends Activity {

    static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Alternates between key events so that one Enter press logs in once: the down event finds
     * true, runs processInput and sets false; the up event then takes the else branch and sets it
     * back to true. Any other key also resets it.
     */
    private boolean enterKeyLoginShortcut = true;
    Animation shake;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        getActionBar().hide();

        shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        /** Collegamento database **/
        try {

            Database.connect(getApplicationContext());
            /** TOKEN LOGIN **/
            Log.i(TAG, ".onCreate" + Database.isSetupInProgress());
            if (Database.isSetupInProgress()) {
                ((TextView) findViewById(R.id.login_username)).setText("TOKEN");
            }
            /** TOKEN LOGIN **/
        } catch (Exception e) {
            Log.e(TAG, "Error connecting db");
            // finish() does not end onCreate, so the buttons below are still wired up before the
            // activity closes.
            finish();
        }

		/*EXIT BUTTON*/
        Button exitButton = (Button) findViewById(R.id.login_exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //cancella nel preferences le credenziali di login
                SharedPreferences sp = getSharedPreferences("SessionPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Clearing the whole file also drops SESSION_ACTIVE, so the next MobyBaseActivity
                // to resume finds no session and returns to login.
                editor.clear();
                editor.commit();
                finish();
            }
        });


        Button loginButton = (Button) findViewById(R.id.login_loginButton);


        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                processInput(v.getContext());
            }
        });


        EditText password = (EditText) findViewById(R.id.login_password_input);
        password.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && enterKeyLoginShortcut) {
                    processInput(v.getContext());
                    enterKeyLoginShortcut = false;
                    return true;
                } else {
                    enterKeyLoginShortcut = true;
                }
                return false;
            }
        });
    }

    private void processInput(Context ctx) {
        EditText username_input = (EditText) findViewById(R.id.login_username_input);
        String username = username_input.getText().toString().trim();

        EditText username_password = (EditText) findViewById(R.id.login_password_input);
        // Both fields are trimmed, so input made only of spaces counts as empty.
        String password = username_password.getText().toString().trim();

        if (username.compareTo("") == 0 || password.compareTo("") == 0) {
            // Exactly one message is shown: the combined one when both are empty, else the one for
            // whichever field is empty.
            if (username.compareTo("") == 0 && password.compareTo("") == 0) ErrorDialogMaker.popup(ctx, R.string.error_empty_login);
            else if (username.compareTo("") == 0) ErrorDialogMaker.popup(ctx, R.string.error_empty_username);
            else if (password.compareTo("") == 0) ErrorDialogMaker.popup(ctx, R.string.error_empty_pass);

            findViewById(R.id.login_loginButton).startAnimation(shake);

        } else {
            /** TOKEN LOGIN **/
            Exception exception = null;
            String op="CONFIRMED";
            if(Database.isSetupInProgress()) {
                op="CHECK";
            }
            // A null return means the credentials were accepted; any returned exception has its
            // message shown to the user.
            exception = Database.validateLogin(username, password,op);
            /** TOKEN LOGIN **/
            if (exception == null) {
                // memorizzo nel session preferences l'ultima volta che un'attività e' entrata in onResume
                SharedPreferences sp = getSharedPreferences("SessionPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("SESSION_ACTIVE", System.currentTimeMillis());
                editor.commit();
                // DB ok
                Intent main = new Intent(ctx, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, taking
                // this login screen off the back stack.
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The username travels under the key held in the intent_user string resource.
                main.putExtra(getString(R.string.intent_user), username);
                this.startActivityForResult(main, 0);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                ErrorDialogMaker.popup(ctx, "Utente o password errati ! Errore="+exception.getMessage());
                findViewById(R.id.login_loginButton).startAnimation(shake);
            }
        }
    }
}
