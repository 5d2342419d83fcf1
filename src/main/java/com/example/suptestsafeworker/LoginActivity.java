/*
 * Signs engineers in. The button sends the typed username and password to DatabaseHelper.loginUser
 * and acts on the callback. A successful non-manager login stores the user id and username in
 * SessionManager, which the dashboard later reads, then opens EngineerDashboardActivity and
 * finishes this screen so Back does not return to it. Manager accounts and failed logins stay on
 * this screen with a toast.
 */
package com.example.suptestsafeworker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.suptestsafeworker.data.DatabaseHelper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class LoginActivity extends AppCompatActivity {
    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private MaterialButton loginButton;
    private TextInputLayout usernameInputLayout;
    private TextInputLayout passwordInputLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Initialize views
        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        loginButton = findViewById(R.id.loginButton);

        // Set click listener for login button
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is taken exactly as typed, untrimmed, and is sent even when empty.
                String username = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                DatabaseHelper.loginUser(username, password, new DatabaseHelper.LoginCallback() {
                    @Override
                    public void onResult(boolean success, String message, int userId, boolean isManager) {
                        if(success) {
                            // Only non-managers get a session; a manager is refused even with
                            // valid credentials, and no session is stored for them.
                            if(!isManager) {  // For engineers
                                SessionManager.getInstance(LoginActivity.this)
                                        .createLoginSession(userId, username);

                                Intent intent = new Intent(LoginActivity.this, EngineerDashboardActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // Show message for managers trying to use app
                                Toast.makeText(LoginActivity.this, "Access denied. Engineers only.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onDatabaseConnectionResult(boolean connected, String message) {
                        // Connection results are posted to the UI thread before the toast is
                        // shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                });
            }
        });
    }
}
