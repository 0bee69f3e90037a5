/*
 * Signs a user in against a remote JSON endpoint and stores the returned profile in
 * SessionManager. When a session already exists, onCreate jumps straight to the dashboard.
 * Otherwise it animates the form in and wires the button to login. login checks both fields and
 * posts them as JSON through Volley. On a success flag it saves the user and opens the dashboard;
 * otherwise it shows the server's message or an error toast.
 */
package com.belletro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText edtUser, edtPass;
    Button btnLogin;

    /**
     * The credentials are sent here in a POST body; the booking screen posts to another script on
     * the same host.
     */
    String API_URL =
            "https://service.example/project/service/app/login_api.php";

    SessionManager session;
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        session = new SessionManager(this);

        // =====================================
        // เช็ค Login อยู่แล้วข้ามไป Dashboard
        // =====================================

        if (session.isLoggedIn()) {

            // An existing session skips the form entirely. finish keeps the login screen out of
            // the back stack, and return leaves the views and the queue uninitialised.
            startActivity(
                    new Intent(this,
                            DashboardActivity.class));

            finish();

            return;
        }

        // =====================================
        // UI
        // =====================================

        edtUser = findViewById(R.id.edtUser);
        edtPass = findViewById(R.id.edtPass);
        btnLogin = findViewById(R.id.btnLogin);
        // The queue is created only on this path, so it stays null when the early redirect above
        // runs.
        queue = Volley.newRequestQueue(this);

        // โหลดแอนิเมชั่น
        LinearLayout form = findViewById(R.id.formContainer);
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        form.startAnimation(slideUp);

        // =====================================
        // Login Button
        // =====================================

        btnLogin.setOnClickListener(

                v -> login()
        );
    }

    // =====================================
    // Login Function
    // =====================================

    private void login() {

        // Both values are trimmed, so input made only of spaces counts as empty and surrounding
        // spaces never reach the server.
        String user = edtUser.getText()
                .toString()
                .trim();

        String pass = edtPass.getText()
                .toString()
                .trim();

        if (user.isEmpty()
                || pass.isEmpty()) {

            Toast.makeText(
                            this,
                            "กรอกข้อมูลให้ครบ",
                            Toast.LENGTH_SHORT)
                    .show();

            return;
        }

        JSONObject data =
                new JSONObject();

        // With literal keys and String values, put has nothing here that makes JSONException
        // likely, so the catch only logs.
        try {

            data.put(
                    "musername",
                    user);

            data.put(
                    "mpassword",
                    pass);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        // Volley delivers both listeners on the main thread, so they can show toasts and start
        // activities directly.
        JsonObjectRequest request =

                new JsonObjectRequest(

                        Request.Method.POST,

                        API_URL,

                        data,

                        response -> {

                            try {

                                // A missing success key throws and lands in the catch below, which
                                // shows the "Error parsing" toast.
                                if (response.getBoolean(
                                        "success")) {

                                    JSONObject userData =
                                            response.getJSONObject(
                                                    "data");

                                    // All five getString calls are evaluated before saveUser runs.
                                    // A missing field therefore throws before anything is stored,
                                    // and the user stays on this screen with the parsing toast.
                                    session.saveUser(

                                            userData.getString(
                                                    "username"),

                                            userData.getString(
                                                    "name"),

                                            userData.getString(
                                                    "department"),

                                            userData.getString(
                                                    "office"),

                                            userData.getString(
                                                    "email")
                                    );

                                    startActivity(

                                            new Intent(
                                                    this,
                                                    DashboardActivity.class)
                                    );

                                    finish();

                                } else {

                                    // On failure the server's message is shown as it is; a
                                    // response without a message key falls through to the parsing
                                    // toast instead.
                                    Toast.makeText(
                                                    this,
                                                    response.getString(
                                                            "message"),
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                }

                            } catch (Exception e) {

                                Toast.makeText(
                                                this,
                                                "Error parsing",
                                                Toast.LENGTH_SHORT)
                                        .show();
                            }

                        },

                        error -> Toast.makeText(
                                        this,
                                        "API Error: " + error.getMessage(),
                                        Toast.LENGTH_SHORT)
                                .show()
                );

        // Each attempt waits up to 8000 ms. Volley's default retry count and backoff multiplier
        // decide how many more attempts follow and how the timeout grows between them.
        request.setRetryPolicy(

                new DefaultRetryPolicy(

                        8000,

                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,

                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        // Every tap uses the screen's one request queue, which stops when the screen is destroyed.
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        // queue is null when onCreate redirected an already signed-in user, so the check avoids
        // calling stop on a queue that was never created.
        if (queue != null) queue.stop();
        super.onDestroy();
    }
}
