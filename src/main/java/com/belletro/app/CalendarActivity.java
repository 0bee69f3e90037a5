/*
 * Shows the booking calendar page inside the app. The back button finishes the activity, and the
 * page is loaded once in onCreate, so it is fetched again only when the activity is created again.
 */
package com.belletro.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Booking calendar. The service's calendar page is shown inside the app, in a WebView.
 */
public class CalendarActivity extends AppCompatActivity {

    ImageView btnBack;
    WebView webViewCalendar;

    String CALENDAR_URL =
            "https://service.example/project/service/app/calendar.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        webViewCalendar = findViewById(R.id.webViewCalendar);
        // A plain WebViewClient makes links the page follows open in this WebView rather than
        // being handed to a browser app.
        webViewCalendar.setWebViewClient(new WebViewClient());
        webViewCalendar.loadUrl(CALENDAR_URL);
    }
}
