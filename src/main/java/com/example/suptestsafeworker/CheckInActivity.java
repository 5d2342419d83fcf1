/*
 * Checks in the current session's user as soon as the activity is created, shows the returned
 * message as a toast, then closes; it sets no layout of its own.
 */
package com.example.suptestsafeworker;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.suptestsafeworker.data.DatabaseHelper;

public class CheckInActivity extends AppCompatActivity {

    private DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = DatabaseHelper.getInstance(this);
        performCheckIn();
    }

    private void performCheckIn() {
        int userId = SessionManager.getInstance(this).getUserId();
        databaseHelper.checkIn(userId, new DatabaseHelper.CheckInCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // The callback may arrive off the main thread, so the toast and finish run on the
                // UI thread; finish runs whether the check-in succeeded or not.
                runOnUiThread(() -> {
                    Toast.makeText(CheckInActivity.this, message, Toast.LENGTH_SHORT).show();
                    finish(); // Close the activity after the check-in is done
                });
            }
        });
    }
}
