/*
 * Screen for reporting an IT problem and listing the user's earlier reports. onCreate binds the
 * views and attaches an adapter to historyList, which the history request later refills. It also
 * fills the problem-type spinner and wires the buttons. Submit checks the form, turns any picked
 * image into scaled JPEG Base64, and posts it as JSON with the session's profile fields. The
 * screen closes when the server reports success. Both network calls go through one Volley queue
 * that is stopped in onDestroy. The session name is both the history lookup key and the "username"
 * sent with a new ticket.
 */
package com.belletro.app;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketActivity extends AppCompatActivity {

    ImageView btnBack, imgPreview;
    Spinner spProblemType;
    EditText edtDetail;
    Button btnAttach, btnSubmit;
    SessionManager session;
    RequestQueue queue;

    RecyclerView rvHistory;
    TicketHistoryAdapter historyAdapter;
    List<TicketHistoryModel> historyList;

    /**
     * Null means no attachment; only the picker callback sets it, and submitTicket passes it on to
     * the upload.
     */
    Uri imageUri = null;

    /**
     * Registered as a field initializer so it exists before the activity starts, which androidx
     * requires for result launchers.
     */
    ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    uri -> {
                        // The picker returns null when the user backs out; the earlier choice and
                        // preview then stay as they were.
                        if (uri != null) {
                            imageUri = uri;
                            imgPreview.setImageURI(uri);
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        session = new SessionManager(this);
        // The single queue for both the history load and the submit; it is stopped in onDestroy.
        queue = Volley.newRequestQueue(this);

        /* --------- BIND VIEW --------- */
        btnBack = findViewById(R.id.btnBack);
        spProblemType = findViewById(R.id.spProblemType);
        edtDetail = findViewById(R.id.edtDetail);
        imgPreview = findViewById(R.id.imgPreview);
        btnAttach = findViewById(R.id.btnAttach);
        btnSubmit = findViewById(R.id.btnSubmit);

        /* --------- SETUP HISTORY RECYLERVIEW --------- */
        rvHistory = findViewById(R.id.rvHistory);
        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps a reference to this same list, so loadTicketHistory changes it in
        // place and then notifies the adapter instead of making a new adapter.
        historyList = new ArrayList<>();
        historyAdapter = new TicketHistoryAdapter(historyList);
        rvHistory.setAdapter(historyAdapter);

        // โหลดประวัติการแจ้ง
        loadTicketHistory();

        /* --------- EVENTS --------- */
        btnBack.setOnClickListener(v -> finish());

        // Index 0 is a prompt, not a real type; submitTicket rejects it by comparing text, so
        // changing this string means changing that check too.
        String[] problems = {
                "เลือกประเภทปัญหา",
                "Network (อินเทอร์เน็ต)",
                "Hardware (อุปกรณ์คอมพิวเตอร์)",
                "Software (โปรแกรมในคอมพิวเตอร์)",
                "กล้องวงจรปิด (CCTV)",
                "ระบบ ERP Eflowsys",
                "โปรแกรมใช้งานภายในบริษัท (Coding)",
                "ขอเปิดสิทธิ์เข้าใช้เว็บไซต์ (Fortigate)",
                "อื่นๆ"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.custom_spinner_item,
                problems
        );

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
        spProblemType.setAdapter(adapter);

        // Opens the system content picker limited to image MIME types; the result arrives in
        // pickImageLauncher.
        btnAttach.setOnClickListener(v ->
                pickImageLauncher.launch("image/*"));

        btnSubmit.setOnClickListener(v -> submitTicket());
    }

    /* --------- VALIDATE --------- */
    private void submitTicket() {

        // The selected label itself, not its index, is what gets sent as problem_type.
        String type = spProblemType.getSelectedItem().toString();
        String detail = edtDetail.getText().toString().trim();

        // Both checks show a toast and return before any dialog or network work, so the form stays
        // as the user left it.
        if (type.equals("เลือกประเภทปัญหา")) {
            Toast.makeText(this, "กรุณาเลือกประเภทปัญหา", Toast.LENGTH_SHORT).show();
            return;
        }
        if (detail.isEmpty()) {
            Toast.makeText(this, "กรุณากรอกรายละเอียดของปัญหา", Toast.LENGTH_SHORT).show();
            return;
        }

        uploadTicketToAPI(type, detail, imageUri);
    }

    /* --------- LOAD TICKET HISTORY --------- */
    private void loadTicketHistory() {

        // The session name is URL-encoded so spaces and Thai characters survive as a query value;
        // with no saved session it is empty.
        String API_URL = "https://helpdesk.example/project/service/app/api_get_ticket_history.php?membername=" + Uri.encode(session.getName());

        android.util.Log.d("TICKET_HISTORY", "URL: " + API_URL);

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET, API_URL, null,

                response -> {
                    // ตรวจสอบให้แน่ใจ แสดง Log Response ดิบออกมา
                    android.util.Log.d("TICKET_HISTORY", "Response: " + response.toString());

                    try {
                        // Cleared before parsing so a reload replaces rows instead of adding to
                        // them.
                        historyList.clear();

                        // ในตัวอย่าง API กำหนด { "success": true, "data": [...] }
                        if (response.getBoolean("success")) {
                            // getJSONArray throws when "data" is missing, which sends control to
                            // the JSONException catch below.
                            JSONArray dataArray = response.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);

                                // optString with an empty default means missing fields become
                                // empty strings, not null, in every model built here.
                                String serid = obj.optString("serid", "");
                                String sername = obj.optString("sername", "");
                                String issue = obj.optString("issue", "");
                                String remark = obj.optString("remark", "");
                                String startdate = obj.optString("startdate", "");
                                String serstatus = obj.optString("serstatus", "");

                                historyList.add(new TicketHistoryModel(serid, sername, issue, remark, startdate, serstatus));
                            }
                        } else {
                            // API return success = false
                            String message = response.optString("message", "Unknown error");
                            // The list was already cleared, so this case also triggers the
                            // empty-history toast below, giving two toasts in a row.
                            Toast.makeText(this, "API fail: " + message, Toast.LENGTH_SHORT).show();
                        }

                        // Redraws the whole list in both branches, so a failed call also clears
                        // rows shown before.
                        historyAdapter.notifyDataSetChanged();

                        // ตรวจสอบกรณีไม่พบประวัติ
                        if (historyList.isEmpty()) {
                            Toast.makeText(this, "ไม่พบข้อมูลประวัติ (Data is empty)", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "JSON Parse Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        android.util.Log.e("TICKET_HISTORY", "JSON Error: ", e);
                    }
                },

                error -> {
                    // Some Volley errors, such as timeouts, carry no message, so the error's
                    // toString is shown instead.
                    String err = error.getMessage() != null ? error.getMessage() : error.toString();
                    Toast.makeText(this, "API Connection Error (Volley): " + err, Toast.LENGTH_LONG).show();
                    android.util.Log.e("TICKET_HISTORY", "Volley Error: ", error);
                    
                    // networkResponse is set only when the server sent back an HTTP status; it is
                    // null when no reply arrived.
                    if (error.networkResponse != null) {
                        android.util.Log.e("TICKET_HISTORY", "Status Code: " + error.networkResponse.statusCode);
                        Toast.makeText(this, "Endpoint failed with code: " + error.networkResponse.statusCode + "\nPlease check if API file exists.", Toast.LENGTH_LONG).show();
                    }
                });

        // Waits 10000 ms for the first try, then uses the library's default retry count and
        // backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(
                10000, // 10 seconds
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        queue.add(req);
    }

    /* --------- API CALL --------- */
    private void uploadTicketToAPI(String type, String detail, Uri imageUri) {

        // Not cancelable, so the user cannot go back while the request runs; every exit path below
        // dismisses it.
        ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("กำลังส่งข้อมูล...");
        loading.setCancelable(false);
        loading.show();

        String API_URL =
                "https://helpdesk.example/project/service/app/api_add_ticket.php";

        // An empty string is sent as "image" when nothing was attached.
        String base64Image = "";

        /* --------- COMPRESS IMAGE --------- */
        if (imageUri != null) {
            // try-with-resources closes the stream even when decoding fails.
            try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                Bitmap original = BitmapFactory.decodeStream(inputStream);

                // The width is always set to 1280 and the height keeps the aspect ratio: 4000x3000
                // becomes 1280x960, and 640x480 is enlarged to 1280x960. If decoding returned
                // null, original.getHeight() throws and the catch below handles it.
                Bitmap resized = Bitmap.createScaledBitmap(
                        original,
                        1280,
                        (int)(original.getHeight() * (1280.0 / original.getWidth())),
                        true
                );

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at quality 80, written into memory only.
                resized.compress(Bitmap.CompressFormat.JPEG, 80, out);

                // Base64.DEFAULT inserts line breaks into the output; the string goes into the
                // JSON as is.
                base64Image = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);

            } catch (Exception e) {
                e.printStackTrace();
                // Any read, decode or scale failure ends the submit here, so no ticket is sent
                // without its chosen picture.
                loading.dismiss();
                Toast.makeText(this, "ไม่สามารถอ่านรูปภาพที่แนบได้ กรุณาเลือกรูปใหม่", Toast.LENGTH_LONG).show();
                return;
            }
        }

        JSONObject data = new JSONObject();

        try {
            // A JSONException here is only printed; the request is still sent with whatever fields
            // were put.
            data.put("problem_type", type);
            data.put("detail", detail);

            // ★ ดึง session ที่ต้องส่ง
            data.put("username", session.getName());
            // These profile values come from SessionManager and are empty strings when no session
            // was saved.
            data.put("department", session.getDepartment());
            data.put("office", session.getOffice());
            data.put("email", session.getEmail());

            data.put("image", base64Image); // ภาพแบบ Base64

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Passing a JSONObject body makes Volley send it as the JSON request body of this POST.
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                data,

                res -> {
                    // Dismissed before parsing so the dialog goes away even if the reply is
                    // malformed.
                    loading.dismiss();

                    try {
                        // getBoolean and getString throw when a key is missing, and the catch
                        // reports that as a JSON error.
                        boolean success = res.getBoolean("success");
                        String message = res.getString("message");

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        // The screen closes only on success; on failure the server message is
                        // shown and the form stays filled for another try.
                        if (success) finish();

                    } catch (Exception e) {
                        Toast.makeText(this, "JSON Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },

                error -> {
                    // Covers network failures, timeouts after retries and non-2xx replies.
                    loading.dismiss();
                    Toast.makeText(this,
                            "API Error: " + (error.getMessage() != null ? error.getMessage() : "connection failed"),
                            Toast.LENGTH_LONG).show();
                });

        // กำหนดเวลา Timeout ป้องกันค้าง (15 วินาที)
        req.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // The POST waits 15000 ms per try, with the library's default retries and backoff.
        queue.add(req);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatch threads created in onCreate before the activity is torn down.
        queue.stop();
        super.onDestroy();
    }
}
