/*
 * Runs the activities under Robolectric against a local HTTP server that each test gets new, with
 * the three Utils URLs pointed at it before any activity is built. Volley sends requests on its
 * own threads but delivers answers through the main looper, which the test must idle. For that
 * reason, every check that needs a response goes through waitFor. Helpers fill in and submit the
 * forms, and the tests then read the server's users, the shared preferences, the dialog shown and
 * the next started activity.
 */
package welsavio.com.bubblebathcarwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    ServerStandIn server;

    /**
     * A new server per test, on a free port, keeps users and tokens from one test out of another;
     * url("user/") plus Login's login.json gives the path /user/login.json.
     */
    @Before
    public void pointUtilsAtTheStandIn() throws Exception {
        server = new ServerStandIn();
        Utils.userbaseurl = server.url("user/");
        Utils.couponbaseurl = server.url("coupon/");
        Utils.paymenturl = server.url("stripe/payment.json");
    }

    @After
    public void stopTheStandIn() {
        server.server.stop(0);
    }

    /** Runs the main looper, where Volley answers, until done holds or five seconds pass. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 25 ms make the five seconds, plus the time spent idling; the final assert
        // fails the test if done never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String started(Activity activity) {
        // Takes the next started intent off the queue, so a second call sees the one after it; if
        // none was started, getComponent is called on null and throws NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static void assertAttention(String description) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is looked up by the androidx id because Login.attention builds an androidx
        // AlertDialog.
        assertEquals("Attention", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(description, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Returns right after the click, before the server answers; callers that need the account wait
     * until the activity is finishing.
     */
    static Register submitRegister(String username, String password, String confirm) {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        type(register, R.id.input_name, "Ann Lee");
        type(register, R.id.input_email, "ann@example.com");
        type(register, R.id.input_username, username);
        type(register, R.id.input_password, password);
        type(register, R.id.input_conpassword, confirm);
        type(register, R.id.input_cmake, "Ford");
        type(register, R.id.input_ccolor, "Red");
        type(register, R.id.input_cyear, "2019");
        type(register, R.id.input_tagnumber, "ABC123");
        register.findViewById(R.id.btn_signup).performClick();
        return register;
    }

    static Payment pay(String plan, String amount) {
        Intent intent = new Intent().putExtra("plan", plan).putExtra("amount", amount);
        Payment payment = Robolectric.buildActivity(Payment.class, intent).setup().get();
        payment.findViewById(R.id.btn_pay).performClick();
        return payment;
    }

    @Test
    public void registerSignsUpAndRefusesATakenUsername() throws Exception {
        Register register = submitRegister("ann", "secret", "secret");
        // After the first sign-up, the server holds the form with the car make as car_brand, and
        // the preferences hold the new session's id and token, with both flags 0.
        waitFor(register::isFinishing);
        assertEquals("Ford", server.user("ann").getString("car_brand"));
        SharedPreferences preferences = register.getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);
        assertEquals(server.user("ann").getString("id"), preferences.getString("userid", null));
        assertFalse(preferences.getString("access_token", "").isEmpty());
        assertEquals(0, preferences.getInt("is_subscribed", -1));
        assertEquals(0, preferences.getInt("isadmin", -1));
        assertEquals(Home.class.getName(), started(register));

        // The same username again: the server refuses, and the dialog carries its text.
        submitRegister("ann", "other", "other");
        assertAttention("The username ann is already taken");
    }

    @Test
    public void registerSendsNothingForMismatchedPasswordsAndLinksToLogin() {
        Register register = submitRegister("ann", "secret", "secret2");
        // One idle is enough because no request is expected; the bar being GONE and there being no
        // user ann show that nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, register.findViewById(R.id.progressBar).getVisibility());
        assertNull(server.user("ann"));

        register.findViewById(R.id.link_signin).performClick();
        assertEquals(Login.class.getName(), started(register));
    }

    @Test
    public void loginSignsInAndRefusesAWrongPassword() throws Exception {
        Register register = submitRegister("bob", "secret", "secret");
        waitFor(register::isFinishing);
        String registerToken = register.getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE).getString("access_token", null);

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.input_username, "bob");
        type(login, R.id.input_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        assertAttention("Wrong username or password");

        // Login trims the spaces, so this matches the registered secret.
        type(login, R.id.input_password, " secret ");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        SharedPreferences preferences = login.getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);
        assertEquals(server.user("bob").getString("id"), preferences.getString("userid", null));
        // Using the registration token as the default means a missing token also fails the check,
        // as would reusing the old one.
        assertNotEquals(registerToken, preferences.getString("access_token", registerToken));
        assertEquals(Home.class.getName(), started(login));
    }

    @Test
    public void homeOpensPlans() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btn_plans).performClick();
        assertEquals(Plans.class.getName(), started(home));
    }

    @Test
    public void paymentIsDeclinedUntilTheServiceAccepts() throws Exception {
        // Registering first stores a token; without it, the server would refuse before reaching
        // the payment check.
        waitFor(submitRegister("cat", "secret", "secret")::isFinishing);
        Payment payment = pay("FULL SERVICE", "40");
        assertEquals("FULL SERVICE $40", ((TextView) payment.findViewById(R.id.txt_plan)).getText().toString());
        assertAttention("The payment was declined");
        assertFalse(server.user("cat").has("plan_name"));

        server.acceptPayments();
        // The same Payment screen is reused, so the extras read in init are sent again.
        payment.findViewById(R.id.btn_pay).performClick();
        waitFor(payment::isFinishing);
        assertEquals(Plans.class.getName(), started(payment));
        assertEquals("FULL SERVICE", server.user("cat").getString("plan_name"));
    }

    @Test
    public void plansShowsTheBoughtPlanAndOpensPaymentForATappedOne() throws Exception {
        waitFor(submitRegister("dan", "secret", "secret")::isFinishing);
        server.acceptPayments();
        waitFor(pay("FULL SERVICE", "40")::isFinishing);

        Plans plans = Robolectric.buildActivity(Plans.class).setup().get();
        // Waits for the bar to go GONE, which is taken as the point where the answer has been
        // handled.
        waitFor(() -> plans.progressBar.getVisibility() == View.GONE);
        // FULL SERVICE was bought, and the test expects its tile, plan2, to be the only green one.
        assertEquals(Color.GREEN, ((ColorDrawable) plans.plan2.getBackground()).getColor());
        assertNotEquals(Color.GREEN, ((ColorDrawable) plans.plan1.getBackground()).getColor());
        assertNotEquals(Color.GREEN, ((ColorDrawable) plans.plan3.getBackground()).getColor());

        plans.plan3.performClick();
        Intent intent = shadowOf(plans).getNextStartedActivity();
        assertEquals(Payment.class.getName(), intent.getComponent().getClassName());
        assertEquals("50", intent.getStringExtra("amount"));
        assertEquals("THE WORKS", intent.getStringExtra("plan"));
    }

    @Test
    public void plansStopsLoadingWhenRefusedOrUnreachable() throws Exception {
        // No one has signed up in this test, so no known token is sent and the server refuses; the
        // second screen is built after the server stops and gets a connection error, and both
        // screens must hide the bar.
        Plans refused = Robolectric.buildActivity(Plans.class).setup().get();
        waitFor(() -> refused.progressBar.getVisibility() == View.GONE);
        server.server.stop(0);
        Plans unreachable = Robolectric.buildActivity(Plans.class).setup().get();
        waitFor(() -> unreachable.progressBar.getVisibility() == View.GONE);
    }
}
