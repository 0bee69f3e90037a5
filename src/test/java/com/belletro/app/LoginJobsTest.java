/*
 * Drives login, session persistence, the dashboard and logout through the real activities,
 * starting from the launcher as JobTest does. It checks both what the screens show and what
 * SessionManager has stored. Tests that must prove nothing was sent compare ServiceStub's request
 * counter before and after. Successful logins wait for the login screen to finish before following
 * it to the dashboard.
 */
package com.belletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import service.ServiceStub;

/** Jobs 1-4 and 9: log in, stay logged in, dashboard, log out, the plain screens. */
public class LoginJobsTest extends JobTest {

    @Test
    public void logInSavesTheUserAndOpensTheDashboard() throws Exception {
        DashboardActivity dashboard = login("somchai", "somchai123");

        // A new SessionManager reads back what the login stored, and each field must match the
        // user entry the server answered with.
        SessionManager session = new SessionManager(dashboard);
        assertTrue(session.isLoggedIn());
        assertEquals("somchai", session.getUsername());
        assertEquals("Somchai Jaidee", session.getName());
        assertEquals("ฝ่ายไอที", session.getDepartment());
        assertEquals("สำนักงานใหญ่", session.getOffice());
        assertEquals("somchai@service.example", session.getEmail());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = submitLogin("somchai", "wrong");

        // The server's answer comes back on a Volley thread, so the test waits for a toast to
        // exist before reading its text.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(new SessionManager(login).isLoggedIn());
    }

    @Test
    public void anEmptyOrBlankFieldSendsNothing() throws Exception {
        // Comparing the request count before and after proves that both refused forms are rejected
        // on the device, without a server call.
        int before = ServiceStub.requests.get();
        // A password of only spaces counts as empty.
        submitLogin("somchai", "   ");
        assertEquals("กรอกข้อมูลให้ครบ", ShadowToast.getTextOfLatestToast());
        submitLogin("", "somchai123");
        // Each refused submission shows exactly one toast, so two in all.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(before, ServiceStub.requests.get());
    }

    @Test
    public void aSavedSessionSkipsTheLoginFormAndNoSessionSkipsTheDashboard() throws Exception {
        // With no saved session, the dashboard must finish at once and start the login screen
        // instead.
        Activity loggedOut = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(loggedOut.isFinishing());
        assertTrue(next(loggedOut) instanceof LoginActivity);

        login("malee", "malee456");
        // The session outlives the login, so a second launch of the login screen finishes itself
        // and forwards to the dashboard without showing the form.
        Activity again = launcher();
        assertTrue(again.isFinishing());
        assertTrue(next(again) instanceof DashboardActivity);
    }

    @Test
    public void theDashboardShowsTheUserAndItsCardsOpenTheScreens() throws Exception {
        DashboardActivity dashboard = login("malee", "malee456");

        assertEquals("Welcome, Malee Suksai", ((TextView) dashboard.findViewById(R.id.txtWelcome)).getText().toString());
        assertEquals("ฝ่ายบัญชี • สาขาบางนา", ((TextView) dashboard.findViewById(R.id.txtDept)).getText().toString());
        // The two arrays pair up by index: card i must start screens[i]. getNextStartedActivity
        // removes each intent it returns, so every click is checked against its own intent only.
        int[] cards = {R.id.menu_it_support, R.id.menu_assets, R.id.menu_booking, R.id.menu_notebook};
        Class<?>[] screens = {TicketActivity.class, AssetActivity.class, MeetingBookingActivity.class, NotebookRequestActivity.class};
        for (int i = 0; i < cards.length; i++) {
            dashboard.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logOutClearsTheSessionAndShowsTheLoginForm() throws Exception {
        DashboardActivity dashboard = login("somchai", "somchai123");

        dashboard.findViewById(R.id.btnLogout).performClick();

        assertTrue(dashboard.isFinishing());
        assertFalse(new SessionManager(dashboard).isLoggedIn());
        // After logout the stored name reads back as empty text, not null.
        assertEquals("", new SessionManager(dashboard).getName());
        Activity login = next(dashboard);
        // The login screen opened after logout must stay open; it would forward to the dashboard
        // if any session were left.
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.edtUser).isShown());
    }

    @Test
    public void eachScreensBackButtonClosesIt() throws Exception {
        DashboardActivity dashboard = login("somchai", "somchai123");
        for (int card : new int[] {R.id.menu_it_support, R.id.menu_assets, R.id.menu_booking, R.id.menu_notebook}) {
            dashboard.findViewById(card).performClick();
            Activity screen = next(dashboard);
            // The booking screen leads on to the calendar, which is opened and closed through its
            // own back button before the booking screen's back button is tapped.
            if (screen instanceof MeetingBookingActivity) {
                screen.findViewById(R.id.btnViewCalendar).performClick();
                Activity calendar = next(screen);
                calendar.findViewById(R.id.btnBack).performClick();
                assertTrue(calendar.isFinishing());
            }
            screen.findViewById(R.id.btnBack).performClick();
            assertTrue(screen.isFinishing());
        }
        // No intent is left in the queue, so none of the back buttons started another screen.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
