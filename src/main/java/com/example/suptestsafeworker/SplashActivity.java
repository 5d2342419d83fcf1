package com.example.suptestsafeworker;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the logo animation, then routes to the dashboard or login depending on the saved session.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * This delay is applied twice, once in onCreate and again in proceedToNextScreen. Routing
     * therefore happens about 4000 ms after launch, well after the 1000 ms animation.
     */
    private static final int SPLASH_DURATION = 2000; // 2 seconds

    private View suptestImageView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Initialize views
        suptestImageView = findViewById(R.id.suptestImageView);

        // Start animations
        startAnimations();

        // Navigate to the next screen after delay
        handler.postDelayed(this::proceedToNextScreen, SPLASH_DURATION);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early cancels the routing still waiting on the handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startAnimations() {
        // Initial state - set SUPTEST image below and invisible
        suptestImageView.setAlpha(0f);
        // The view starts at the animator's start values so it doesn't appear in its final
        // position before the first frame.
        suptestImageView.setTranslationY(100f);

        ObjectAnimator suptestSlideUp = ObjectAnimator.ofFloat(suptestImageView, "translationY", 100f, 0f);
        ObjectAnimator suptestFadeIn = ObjectAnimator.ofFloat(suptestImageView, "alpha", 0f, 1f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(suptestSlideUp, suptestFadeIn);
        animSet.setDuration(1000); // 1 second animation
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.start();
    }

    private void proceedToNextScreen() {
        // Small delay before checking authentication
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check if the user is already logged in
                SessionManager sessionManager = SessionManager.getInstance(SplashActivity.this);
                if (sessionManager.isLoggedIn()) {
                    // User is logged in, navigate directly to dashboard
                    Intent intent = new Intent(SplashActivity.this, EngineerDashboardActivity.class);
                    startActivity(intent);
                } else {
                    // User is not logged in, navigate to login screen
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                // Finishing the splash keeps Back from returning to it.
                finish();
            }
        }, SPLASH_DURATION);
    }
}
