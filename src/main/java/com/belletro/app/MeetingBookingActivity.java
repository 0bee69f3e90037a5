/*
 * Collects a meeting-room booking and posts it as one JSON object to a remote endpoint. onCreate
 * binds the views, finds three groups of checkboxes by generated resource names and fills the
 * spinners. The two date labels share their Calendar fields with showDateTimePicker, which writes
 * the chosen moment into them. submitMeeting validates the choices and the time order, formats
 * both calendars, and passes the strings to uploadMeetingToAPI. That method adds the session's
 * profile and a fixed key for every checkbox, shows a blocking progress dialog, and finishes the
 * screen only when the server reports success.
 */
package com.belletro.app;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingBookingActivity extends AppCompatActivity {

    ImageView btnBack;
    Button btnSubmit;
    Spinner spBkUseType, spBookingType, spUserIn;
    TextView tvStartDate, tvEndDate;
    EditText edtPurpose, edtBookingNote;

    Button btnViewCalendar;

    SessionManager session;
    RequestQueue queue;

    // Checkboxes
    CheckBox[] chkEquips = new CheckBox[6];
    /**
     * As with chkEquips, each array's size matches its lookup loop in onCreate and its value array
     * in uploadMeetingToAPI, so a group can only change in all three places together.
     */
    CheckBox[] chkDepts = new CheckBox[13];
    CheckBox[] chkFoods = new CheckBox[4];

    Calendar startCal, endCal;
    /**
     * This format is used for the API, with a literal T between date and time; for example 14:05
     * on the chosen day becomes yyyy-MM-ddT14:05. Locale.US keeps the digits ASCII whatever the
     * device language.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
    /**
     * This format is used only for the on-screen labels; the trailing Thai characters are not
     * pattern letters, so they print as literal text.
     */
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm น.", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_booking);

        session = new SessionManager(this);
        queue = Volley.newRequestQueue(this);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        spBkUseType = findViewById(R.id.spBkUseType);
        spBookingType = findViewById(R.id.spBookingType);
        spUserIn = findViewById(R.id.spUserIn);

        tvStartDate = findViewById(R.id.tvStartDate);
        tvEndDate = findViewById(R.id.tvEndDate);

        edtPurpose = findViewById(R.id.edtPurpose);
        edtBookingNote = findViewById(R.id.edtBookingNote);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnViewCalendar = findViewById(R.id.btnViewCalendar);
        btnViewCalendar.setOnClickListener(v -> {
            startActivity(new Intent(MeetingBookingActivity.this, CalendarActivity.class));
        });


        // ผูก Checkboxes
        for (int i = 0; i < 6; i++) {
            // Resolves the ids chkEquip1 to chkEquip6 by name at runtime, so the layout ids have
            // to follow exactly that numbering.
            int resId = getResources().getIdentifier("chkEquip" + (i + 1), "id", getPackageName());
            chkEquips[i] = findViewById(resId);
        }

        for (int i = 0; i < 13; i++) {
            // The same name lookup is used for chkDept1 to chkDept13 here and for chkFood1 to
            // chkFood4 below.
            int resId = getResources().getIdentifier("chkDept" + (i + 1), "id", getPackageName());
            chkDepts[i] = findViewById(resId);
        }

        for (int i = 0; i < 4; i++) {
            int resId = getResources().getIdentifier("chkFood" + (i + 1), "id", getPackageName());
            chkFoods[i] = findViewById(resId);
        }

        setupSpinners();

        // Both calendars start at the current time, which the pickers then offer as their initial
        // values.
        startCal = Calendar.getInstance();
        endCal = Calendar.getInstance();

        tvStartDate.setOnClickListener(v -> showDateTimePicker(startCal, tvStartDate));
        tvEndDate.setOnClickListener(v -> showDateTimePicker(endCal, tvEndDate));

        btnSubmit.setOnClickListener(v -> submitMeeting());
    }

    private void setupSpinners() {
        // Index 0 is a placeholder. submitMeeting compares the selected text against this same
        // literal, so the two strings must match exactly.
        String[] bkUseTypes = {
                "กรุณาเลือก",
                "1.ประชุมภายใน",
                "2.ประชุม Vistor",
                "3.ประชุม MD",
                "4.ประชุมระหว่างบริษัทในเครือ",
                "5.ประชุมภายในแผนก"
        };
        ArrayAdapter<String> bkAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, bkUseTypes);
        bkAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
        spBkUseType.setAdapter(bkAdapter);

        String[] bkTypes = {"กรุณาเลือก", "ห้องประชุม CJFamily", "Link Online Zoom"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, bkTypes);
        typeAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
        spBookingType.setAdapter(typeAdapter);

        // The same placeholder is allowed for this spinner; uploadMeetingToAPI sends it as an
        // empty string instead of rejecting it.
        String[] userIns = {"กรุณาเลือก", "-", "1 ท่าน", "2 ท่าน", "3 ท่าน", "4 ท่าน", "5 ท่าน", "มากกว่า 5 ท่าน"};
        ArrayAdapter<String> userInAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, userIns);
        userInAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
        spUserIn.setAdapter(userInAdapter);
    }

    private void showDateTimePicker(Calendar calendar, TextView displayView) {
        // The date dialog comes first, and the time dialog opens from its callback. The Calendar
        // passed in is changed in place, so startCal or endCal holds the choice that submitMeeting
        // reads later.
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            new TimePickerDialog(this, (timeView, hourOfDay, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // The label changes only once a time is chosen. If the time dialog is cancelled,
                // the date is already in the calendar but the label keeps its old text.
                displayView.setText(displayFormat.format(calendar.getTime()));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void submitMeeting() {
        String bkUseType = spBkUseType.getSelectedItem().toString();
        String bookingType = spBookingType.getSelectedItem().toString();
        String userIn = spUserIn.getSelectedItem().toString();
        String purpose = edtPurpose.getText().toString().trim();
        String note = edtBookingNote.getText().toString().trim();

        // Use type, booking type and purpose are required; the participant count and the note may
        // be left blank.
        if (bkUseType.equals("กรุณาเลือก") || bookingType.equals("กรุณาเลือก") || purpose.isEmpty()) {
            Toast.makeText(this, "กรุณากรอกข้อมูลที่มีเครื่องหมาย * ให้ครบถ้วน", Toast.LENGTH_SHORT).show();
            return;
        }

        // A label that still shows this prompt text is treated as a date that was never picked.
        if (tvStartDate.getText().toString().equals("คลิกเพื่อเลือก") || tvEndDate.getText().toString().equals("คลิกเพื่อเลือก")) {
            Toast.makeText(this, "กรุณาเลือกวันที่และเวลาประชุมให้ครบถ้วน", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only a start strictly after the end is rejected, so equal times such as 10:00 to 10:00
        // pass.
        if (startCal.getTimeInMillis() > endCal.getTimeInMillis()) {
            Toast.makeText(this, "เวลาสิ้นสุดต้องมากกว่าเวลาเริ่ม", Toast.LENGTH_SHORT).show();
            return;
        }

        String startDateStr = dateFormat.format(startCal.getTime());
        String endDateStr = dateFormat.format(endCal.getTime());

        uploadMeetingToAPI(bkUseType, bookingType, userIn, purpose, note, startDateStr, endDateStr);
    }

    private void uploadMeetingToAPI(String bkUseType, String bookingType, String userIn, String purpose, String note, String startDateStr, String endDateStr) {
        // The dialog cannot be dismissed by Back or by an outside tap; both Volley callbacks below
        // dismiss it.
        ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("กำลังส่งข้อมูล...");
        loading.setCancelable(false);
        loading.show();

        String API_URL = "https://service.example/project/service/app/api_add_meeting.php";

        JSONObject data = new JSONObject();
        try {
            data.put("bk_use_type", bkUseType);
            data.put("booking_type", bookingType);

            // ถ้าเลือก User_In เป็น "กรุณาเลือก" ให้ส่งเป็นค่าว่าง "" แทน
            String sendUserIn = userIn.equals("กรุณาเลือก") ? "" : userIn;
            data.put("user_in", sendUserIn);

            data.put("purpose", purpose);
            data.put("booking_note", note);
            data.put("booking_start_date", startDateStr);
            data.put("booking_end_date", endDateStr);

            // The requester details come from the stored session, not from the form.
            data.put("membername", session.getName());
            data.put("dename", session.getDepartment());
            data.put("office", session.getOffice());
            data.put("email", session.getEmail());

            String[] equipVals = {"Projector", "computer", "Pointer", "ไมค์โครโฟนลอย", "ไมค์ตั้งโต๊ะ", "บอร์ดห้องประชุม"};
            // Each checked box sends its label under chk1 to chk6, and an unchecked box sends an
            // empty string, so every key is present in each request.
            for (int i = 0; i < 6; i++) data.put("chk" + (i + 1), chkEquips[i].isChecked() ? equipVals[i] : "");

            String[] deptVals = {"คลังสินค้า", "บัญชี", "IT", "จัดซื้อ", "QC", "HR", "MARCOM", "ต่างประเทศ", "ประสานงานขาย", "ช่าง", "การตลาด", "ฝ่ายขาย", "ฝ่ายขนส่ง"};
            for (int i = 0; i < 13; i++) data.put("sub_name" + (i + 1), chkDepts[i].isChecked() ? deptVals[i] : "");

            String[] foodVals = {"อาหารว่าง", "อาหารกลางวัน", "เครื่องดื่ม", "-"};
            // The food boxes continue the chk numbering: i = 0 gives chk7 and i = 3 gives chk10,
            // so they never overwrite the equipment keys.
            for (int i = 0; i < 4; i++) data.put("chk" + (i + 7), chkFoods[i].isChecked() ? foodVals[i] : "");

        } catch (JSONException e) { e.printStackTrace(); }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, API_URL, data,
                response -> {
                    loading.dismiss();
                    try {
                        // message is read even on success, so a response without it shows the JSON
                        // error toast and the screen stays open.
                        boolean success = response.getBoolean("success");
                        String message = response.getString("message");
                        Toast.makeText(MeetingBookingActivity.this, message, Toast.LENGTH_LONG).show();

                        // Only a success flag closes the form; otherwise the inputs stay in place
                        // so the user can resubmit.
                        if (success) finish();
                    } catch (Exception e) {
                        Toast.makeText(MeetingBookingActivity.this, "JSON Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    loading.dismiss();
                    Toast.makeText(MeetingBookingActivity.this, "API Error: connection failed", Toast.LENGTH_LONG).show();
                });

        // Each attempt waits up to 15000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatcher threads when the screen is destroyed.
        queue.stop();
        super.onDestroy();
    }
}
