/*
 * Books meeting rooms through the booking form and checks the JSON that reaches ServiceStub, the
 * checks that stop a form from being sent, and the calendar page that lists bookings. The helpers
 * open the form from the dashboard, set its spinners and purpose, pick the start and end through
 * the real date and time dialogs, and submit. Submitting waits until the form finishes, which
 * happens only after the server has answered. Spinner arguments are positions in the spinners'
 * item lists.
 */
package com.belletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import service.ServiceStub;

/** Jobs 7 and 8: book a meeting room, and see the booking calendar. */
public class MeetingJobsTest extends JobTest {

    /**
     * The dashboard stays open after the click, so the same dashboard can open the form again
     * later.
     */
    static MeetingBookingActivity openBooking(DashboardActivity dashboard) throws Exception {
        dashboard.findViewById(R.id.menu_booking).performClick();
        return (MeetingBookingActivity) next(dashboard);
    }

    /** Fills the form's required fields; the times are picked by pick(). */
    static void fill(Activity booking, int useType, String purpose) {
        ((Spinner) booking.findViewById(R.id.spBkUseType)).setSelection(useType);
        ((Spinner) booking.findViewById(R.id.spBookingType)).setSelection(1);
        ((EditText) booking.findViewById(R.id.edtPurpose)).setText(purpose);
    }

    /** Picks a day of January 2027 and an hour through the date and time dialogs. */
    static void pick(Activity booking, int label, int day, int hour) {
        // The time dialog is read only after the date has been confirmed and the main looper
        // idled, because it is the dialog that opens next. The date and time steps must therefore
        // run in this order.
        booking.findViewById(label).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so 0 is January.
        date.updateDate(2027, 0, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The minutes are always 30, so, for example, day 15 at hour 9 is sent as
        // 2027-01-15T09:30.
        time.updateTime(hour, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void submit(Activity booking) throws Exception {
        booking.findViewById(R.id.btnSubmit).performClick();
        // The form closes itself only after a successful answer, so waiting on that ties the test
        // to the server round trip.
        await(booking::isFinishing);
    }

    @Test
    public void aBookingIsSentWithItsTickedBoxesAndTheSessionsUser() throws Exception {
        MeetingBookingActivity booking = openBooking(login("somchai", "somchai123"));
        // Use type position 1 and booking type position 1 are sent as their label texts, as the
        // assertions below expect.
        fill(booking, 1, "ประชุมงบประมาณ");
        ((Spinner) booking.findViewById(R.id.spUserIn)).setSelection(3);
        ((EditText) booking.findViewById(R.id.edtBookingNote)).setText("ขอจอโปรเจคเตอร์");
        // The booking runs from 9:30 to 11:30 on the same day, so the end comes after the start.
        pick(booking, R.id.tvStartDate, 15, 9);
        pick(booking, R.id.tvEndDate, 15, 11);
        // Four boxes are ticked from different groups. Every box that is not ticked must still be
        // sent, as an empty string.
        for (int box : new int[] {R.id.chkEquip1, R.id.chkEquip5, R.id.chkDept3, R.id.chkFood2}) {
            ((CheckBox) booking.findViewById(box)).setChecked(true);
        }

        // ServiceStub appends each accepted booking, so the entry at the old size is this booking.
        int before = ServiceStub.bookings.size();
        submit(booking);

        assertEquals("จองห้องประชุมเรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast());
        JSONObject sent = ServiceStub.bookings.get(before);
        assertEquals("1.ประชุมภายใน", sent.getString("bk_use_type"));
        assertEquals("ห้องประชุม CJFamily", sent.getString("booking_type"));
        // Spinner position 3 is sent as its label text, not as its index.
        assertEquals("2 ท่าน", sent.getString("user_in"));
        assertEquals("ประชุมงบประมาณ", sent.getString("purpose"));
        assertEquals("ขอจอโปรเจคเตอร์", sent.getString("booking_note"));
        assertEquals("2027-01-15T09:30", sent.getString("booking_start_date"));
        assertEquals("2027-01-15T11:30", sent.getString("booking_end_date"));
        // The member name, department, office and email come from the session, not from the form.
        assertEquals("Somchai Jaidee", sent.getString("membername"));
        assertEquals("ฝ่ายไอที", sent.getString("dename"));
        assertEquals("สำนักงานใหญ่", sent.getString("office"));
        assertEquals("somchai@service.example", sent.getString("email"));
        // Equipment and food boxes share the chk numbering, with food continuing after equipment
        // (food box 2 is chk8). Department boxes use sub_name with their own number. A ticked box
        // sends its label, and a box that is not ticked sends an empty string.
        assertEquals("Projector", sent.getString("chk1"));
        assertEquals("", sent.getString("chk2"));
        assertEquals("ไมค์ตั้งโต๊ะ", sent.getString("chk5"));
        assertEquals("IT", sent.getString("sub_name3"));
        assertEquals("", sent.getString("sub_name13"));
        assertEquals("", sent.getString("chk7"));
        assertEquals("อาหารกลางวัน", sent.getString("chk8"));
    }

    @Test
    public void anIncompleteOrBackwardFormSendsNothing() throws Exception {
        MeetingBookingActivity booking = openBooking(login("somchai", "somchai123"));
        // None of the submissions below may reach the server; the request count is compared at the
        // end.
        int before = ServiceStub.requests.get();

        // Use type position 0 is refused with the required-fields message even though a purpose is
        // given.
        fill(booking, 0, "ประชุมทีม");
        booking.findViewById(R.id.btnSubmit).performClick();
        assertEquals("กรุณากรอกข้อมูลที่มีเครื่องหมาย * ให้ครบถ้วน", ShadowToast.getTextOfLatestToast());

        // A purpose of only spaces counts as missing.
        fill(booking, 2, " ");
        booking.findViewById(R.id.btnSubmit).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("กรุณากรอกข้อมูลที่มีเครื่องหมาย * ให้ครบถ้วน", ShadowToast.getTextOfLatestToast());

        fill(booking, 2, "ประชุมทีม");
        // With only a start time set, the date message appears, so the required fields are checked
        // before the times.
        pick(booking, R.id.tvStartDate, 20, 14);
        booking.findViewById(R.id.btnSubmit).performClick();
        assertEquals("กรุณาเลือกวันที่และเวลาประชุมให้ครบถ้วน", ShadowToast.getTextOfLatestToast());

        // An end of 13:30 before a start of 14:30 on the same day is refused on the device, before
        // any request is made.
        pick(booking, R.id.tvEndDate, 20, 13);
        booking.findViewById(R.id.btnSubmit).performClick();
        assertEquals("เวลาสิ้นสุดต้องมากกว่าเวลาเริ่ม", ShadowToast.getTextOfLatestToast());

        assertEquals(before, ServiceStub.requests.get());
        assertFalse(booking.isFinishing());
    }

    @Test
    public void theCalendarPageListsTheBookingJustMade() throws Exception {
        // Books as a second user, then reopens the form from the same dashboard to reach the
        // calendar.
        DashboardActivity dashboard = login("malee", "malee456");
        MeetingBookingActivity booking = openBooking(dashboard);
        fill(booking, 4, "ทบทวนแผนงานกับบริษัทในเครือ");
        pick(booking, R.id.tvStartDate, 22, 10);
        pick(booking, R.id.tvEndDate, 22, 12);
        submit(booking);

        MeetingBookingActivity again = openBooking(dashboard);
        again.findViewById(R.id.btnViewCalendar).performClick();
        CalendarActivity calendar = (CalendarActivity) next(again);
        // Robolectric's WebView records the URL it was asked to load without fetching the page, so
        // the page is read directly below.
        String url = shadowOf((WebView) calendar.findViewById(R.id.webViewCalendar)).getLastLoadedUrl();
        assertEquals("https://service.example/project/service/app/calendar.php", url);

        String page;
        // Fetches the same URL in the test's own JVM, which returns the page the WebView would
        // have shown.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The row must hold the purpose, start, end and the session's member name as adjacent
        // cells in that order.
        assertTrue(page, page.contains("<td>ทบทวนแผนงานกับบริษัทในเครือ</td><td>2027-01-22T10:30</td>"
                + "<td>2027-01-22T12:30</td><td>Malee Suksai</td>"));
    }
}
