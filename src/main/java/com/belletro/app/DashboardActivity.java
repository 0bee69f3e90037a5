/*
 * Acts as the home screen after login. Without a stored session it sends the user back to the
 * login screen. Otherwise it shows the stored name, department and office, and each menu card
 * opens its own screen. Every card also gets a press and release animation through a touch
 * listener that leaves the tap itself to the click listener. Logging out clears the session
 * through SessionManager and returns to the login screen.
 */
package com.belletro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DashboardActivity extends AppCompatActivity {

    TextView txtWelcome, txtDept;

    SessionManager session;

    Button btnLogout;
    LinearLayout menuItSupport, menuAssets, menuBooking, menuNotebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        session = new SessionManager(this);

        // เช็ค Login
        if (!session.isLoggedIn()) {

            // The redirect runs before any view lookup, so the rest of onCreate never runs without
            // a session.
            startActivity(
                    new Intent(this,
                            LoginActivity.class));

            // finish keeps an empty dashboard out of the back stack, and return skips all the view
            // setup below.
            finish();
            return;
        }

        txtWelcome = findViewById(R.id.txtWelcome);
        txtDept = findViewById(R.id.txtDept);

        menuItSupport = findViewById(R.id.menu_it_support);
        menuAssets = findViewById(R.id.menu_assets);
        menuBooking = findViewById(R.id.menu_booking);
        menuNotebook = findViewById(R.id.menu_notebook);
        btnLogout   = findViewById(R.id.btnLogout);

        txtWelcome.setText(
                "Welcome, " + session.getName());

        // Shown as department, a bullet, then office, for example "IT • Head Office".
        txtDept.setText(
                session.getDepartment()
                        + " • "
                        + session.getOffice());

        // อนิเมชั่นการกดเมนู
        applyPressEffect(menuItSupport);
        applyPressEffect(menuAssets);
        applyPressEffect(menuBooking);
        applyPressEffect(menuNotebook);

        menuItSupport.setOnClickListener(v ->
                startActivity(new Intent(this, TicketActivity.class)));

        menuAssets.setOnClickListener(v ->
                startActivity(new Intent(this, AssetActivity.class)));

        menuBooking.setOnClickListener(v ->
                startActivity(new Intent(this, MeetingBookingActivity.class)));

        menuNotebook.setOnClickListener(v ->
                startActivity(new Intent(this, NotebookRequestActivity.class)));



        // The session is cleared first, so LoginActivity's own logged-in check does not send the
        // user straight back here.
        btnLogout.setOnClickListener(v -> {
            session.logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    // Method สำหรับเพิ่มอนิเมชั่นการกด
    private void applyPressEffect(View card) {
        // Both animations are loaded once per card and reused for every touch on that card.
        Animation pressAnim = AnimationUtils.loadAnimation(this, R.anim.menu_press);
        Animation releaseAnim = AnimationUtils.loadAnimation(this, R.anim.menu_release);

        card.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.startAnimation(pressAnim);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.startAnimation(releaseAnim);
                    break;
            }
            // Returning false leaves the touch unconsumed, so the card's click listener still
            // fires after the animation starts.
            return false;
        });
    }
}
