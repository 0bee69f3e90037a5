/*
 * Files IT tickets through the ticket screen and checks the JSON that ServiceStub receives. It
 * also checks the rules that stop a ticket from being sent, the history list loaded from the
 * server, and the colours the history adapter gives each status. The photo is supplied by
 * answering the screen's content picker with a PNG registered in Robolectric's content resolver,
 * and the image that is sent must be a JPEG. Every helper starts from a fresh login and reaches
 * the ticket screen through the dashboard card.
 */
package com.belletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import service.ServiceStub;

/** Jobs 5 and 6: file an IT ticket with a photo, and see the ticket history. */
public class TicketJobsTest extends JobTest {

    /**
     * The caller must pass a user the server knows, or the login wait inside times out.
     */
    static TicketActivity openTickets(String user, String password) throws Exception {
        DashboardActivity dashboard = login(user, password);
        dashboard.findViewById(R.id.menu_it_support).performClick();
        return (TicketActivity) next(dashboard);
    }

    /**
     * type is a spinner position; position 0 is the placeholder that the screen refuses.
     */
    static void fill(TicketActivity ticket, int type, String detail) {
        ((Spinner) ticket.findViewById(R.id.spProblemType)).setSelection(type);
        ((EditText) ticket.findViewById(R.id.edtDetail)).setText(detail);
    }

    @Test
    public void aTicketWithAPhotoIsFiledUnderTheSessionsUser() throws Exception {
        TicketActivity ticket = openTickets("somchai", "somchai123");
        fill(ticket, 1, "Wi-Fi หลุดบ่อย");

        // The attach button starts a picker for a result; the test takes that intent and answers
        // it itself.
        ticket.findViewById(R.id.btnAttach).performClick();
        Intent pick = shadowOf(ticket).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 64x48 solid blue bitmap is compressed as PNG, and the app must send it on as JPEG.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://com.belletro.test/photo.png");
        // Registering a supplier lets the app open the content URI as if a provider held these PNG
        // bytes; each open gets a new stream.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the URI as the data, as a picker activity would answer.
        shadowOf(ticket).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // ServiceStub appends each accepted ticket, so the new ticket sits at the old size.
        int before = ServiceStub.tickets.size();
        ticket.findViewById(R.id.btnSubmit).performClick();
        await(ticket::isFinishing);

        assertEquals(before + 1, ServiceStub.tickets.size());
        JSONObject filed = ServiceStub.tickets.get(before);
        // The toast quotes the number the server assigned, so the expected text is built from the
        // stored serid.
        assertEquals("บันทึกการแจ้งปัญหาเลขที่ " + filed.getString("serid") + " เรียบร้อยแล้ว",
                ShadowToast.getTextOfLatestToast());
        // Spinner position 1 is sent as its label text.
        assertEquals("Network (อินเทอร์เน็ต)", filed.getString("problem_type"));
        assertEquals("Wi-Fi หลุดบ่อย", filed.getString("detail"));
        // The username field carries the session's display name, not the login name.
        assertEquals("Somchai Jaidee", filed.getString("username"));
        assertEquals("ฝ่ายไอที", filed.getString("department"));
        assertEquals("สำนักงานใหญ่", filed.getString("office"));
        assertEquals("somchai@service.example", filed.getString("email"));
        // The bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the PNG was re-encoded as
        // JPEG before Base64.
        byte[] jpeg = Base64.decode(filed.getString("image"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void thePlaceholderTypeOrAnEmptyDetailSendsNothing() throws Exception {
        TicketActivity ticket = openTickets("somchai", "somchai123");
        // Neither refused submission may make a request; the count is compared at the end.
        int before = ServiceStub.requests.get();

        fill(ticket, 0, "จอดับ");
        ticket.findViewById(R.id.btnSubmit).performClick();
        assertEquals("กรุณาเลือกประเภทปัญหา", ShadowToast.getTextOfLatestToast());

        // A detail made only of spaces counts as empty.
        fill(ticket, 2, "   ");
        ticket.findViewById(R.id.btnSubmit).performClick();
        assertEquals("กรุณากรอกรายละเอียดของปัญหา", ShadowToast.getTextOfLatestToast());

        assertEquals(before, ServiceStub.requests.get());
        assertFalse(ticket.isFinishing());
    }

    @Test
    public void theHistoryListsTheUsersTicketsOrSaysItIsEmpty() throws Exception {
        TicketActivity ticket = openTickets("somchai", "somchai123");
        // After filing, a new ticket screen is opened so the history is loaded again, now
        // including this ticket.
        fill(ticket, 3, "Excel เปิดไม่ได้");
        ticket.findViewById(R.id.btnSubmit).performClick();
        await(ticket::isFinishing);

        TicketActivity again = openTickets("somchai", "somchai123");
        RecyclerView history = again.findViewById(R.id.rvHistory);
        // The history arrives asynchronously, so the test waits for rows before reading them.
        await(() -> history.getAdapter().getItemCount() > 0);
        // ServiceStub returns a user's tickets in filing order, so the ticket just filed is the
        // last row.
        int last = history.getAdapter().getItemCount() - 1;
        // The row has no view holder until it is scrolled into view and laid out, hence the second
        // wait.
        history.scrollToPosition(last);
        await(() -> history.findViewHolderForAdapterPosition(last) != null);
        View row = history.findViewHolderForAdapterPosition(last).itemView;
        assertEquals("Software (โปรแกรมในคอมพิวเตอร์)", text(row, R.id.tvIssue));
        assertEquals("Excel เปิดไม่ได้", text(row, R.id.tvRemark));
        // Only the prefix and the first two digits of the year are checked, since the server sets
        // the time when the ticket is filed.
        assertTrue(text(row, R.id.tvDate).startsWith("แจ้งเมื่อ: 20"));
        // ServiceStub files tickets with an empty status, which the row shows as a pending label
        // rather than leaving it blank.
        assertEquals("รอดำเนินการ", text(row, R.id.tvStatus));
        // A new ticket's remark is "-" on the server, and that remark keeps the solution line
        // hidden.
        assertEquals(View.GONE, row.findViewById(R.id.tvSolution).getVisibility());

        // Logging out through SessionManager alone lets the next openTickets log in as a user who
        // has filed nothing.
        new SessionManager(again).logout();
        int toasts = ShadowToast.shownToastCount();
        TicketActivity none = openTickets("malee", "malee456");
        // The empty-history toast is awaited by count, because an earlier toast from this test may
        // still be the latest one.
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("ไม่พบข้อมูลประวัติ (Data is empty)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.rvHistory)).getAdapter().getItemCount());
    }

    @Test
    public void theStatusHasItsColourAndTheFixShowsOnceSet() {
        // The rows are built by hand, one for each status handled: complete, cancel, and in
        // progress. Their solutions are a real fix, "-", and empty.
        List<TicketHistoryModel> items = new ArrayList<>();
        items.add(new TicketHistoryModel("1", "Hardware", "จอดับ", "เปลี่ยนสายไฟ", "2026-12-01", "Fully Complete"));
        items.add(new TicketHistoryModel("2", "Hardware", "จอดับ", "-", "2026-12-01", "cancel"));
        items.add(new TicketHistoryModel("3", "Hardware", "จอดับ", "", "2026-12-01", "กำลังดำเนินการ"));
        TicketHistoryAdapter adapter = new TicketHistoryAdapter(items);
        // The parent only gives onCreateViewHolder something to inflate the row layout against.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // Text and background colours pair with the rows by index, as ARGB with full alpha.
        int[] colours = {0xFF4CAF50, 0xFFF44336, 0xFFFF9800};
        int[] backgrounds = {0xFFE8F5E9, 0xFFFFEBEE, 0xFFFFF3E0};
        for (int i = 0; i < items.size(); i++) {
            TicketHistoryAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(items.get(i).getStatus(), holder.tvStatus.getText().toString());
            assertEquals(colours[i], holder.tvStatus.getCurrentTextColor());
            assertEquals(backgrounds[i], ((ColorDrawable) holder.tvStatus.getBackground()).getColor());
            // Only the first row shows its solution; both "-" and an empty string hide it.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, holder.tvSolution.getVisibility());
        }
        // A fresh holder bound again to row 0 checks that the solution text carries its label
        // prefix.
        TicketHistoryAdapter.ViewHolder fixed = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(fixed, 0);
        assertEquals("การแก้ไข: เปลี่ยนสายไฟ", fixed.tvSolution.getText().toString());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
