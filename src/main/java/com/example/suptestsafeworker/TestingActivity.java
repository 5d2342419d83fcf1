package com.example.suptestsafeworker;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the testing page in a WebView; the back button returns to the dashboard.
 */
public class TestingActivity extends AppCompatActivity {
    private static final String TESTING_PAGE_URL = "https://safeworker.example/testing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testing);

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(TESTING_PAGE_URL);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }
}
