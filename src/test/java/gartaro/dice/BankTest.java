/*
 * Drives the Bank screen against the test game server and checks how its loan and dice buttons
 * follow the balance it loads, and how each amount dialog checks, submits and reports. Every test
 * signs a seeded player in and opens Bank through openBank, so the first balance load has answered
 * before any button is read. The tests then click buttons, type amounts with enter and read the
 * dialogs and toasts. Loan changes are also checked directly through PropertyApi with the
 * signed-in hash, so a loan taken or repaid is confirmed on the screen and on the server.
 */
package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.network.PropertyApi;
import app.network.ResponseParser;

/** Bank: balances and loan state, taking and paying a loan, buying and selling dice. */
public class BankTest extends ScreenTest {
    /**
     * Set by openBank and replaced on each call, so the helpers read the instance opened last;
     * refusedAmounts opens the screen twice.
     */
    private Bank bank;

    /** Opens Bank as the home's drawer does and waits for its first balance load. */
    private void openBank() {
        bank = open(Bank.class, null);
        // Until the spinner hides, the take and pay buttons still hold their layout state, so
        // asserting on them earlier could read them before the load updates them.
        waitFor(() -> bank.findViewById(R.id.progress_bar2).getVisibility() == View.GONE);
    }

    private Button button(int id) {
        return bank.findViewById(id);
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** Types the amount into the dialog's field and presses OK. */
    private static void enter(AlertDialog d, String amount) {
        ((EditText) shadowOf(d).getView()).setText(amount);
        // Clearing toasts first means a later getTextOfLatestToast can only return a toast raised
        // by this press, not one left over from an earlier entry.
        ShadowToast.reset();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's effects, such as a result dialog, a toast or a field reset, take place
        // before the caller asserts.
        idle();
    }

    private static String field(AlertDialog d) {
        // Used to read the amount a dialog is prefilled with, and to see the field reset after a
        // refused entry.
        return ((EditText) shadowOf(d).getView()).getText().toString();
    }

    /** Opens the sell dialog, which states the dice the last balance load reported, and closes it. */
    private String sellMessage() {
        // The dice count is read from the dialog's wording, here "maximum of N dice".
        button(R.id.selldice).performClick();
        AlertDialog d = waitForDialog("Sell Dice");
        // Cancelling rather than pressing OK leaves the count unchanged, so waitFor can call this
        // helper again and again.
        d.cancel();
        idle();
        return message(d);
    }

    @Test
    public void loanInfoOffersTakeUpToFiveTimesAssetsAndNoAnswerFinishes() {
        signIn(ALICE);                       // owns Bridge Street Books, worth 25,000
        openBank();
        // With no loan outstanding, only taking a loan is allowed.
        assertTrue(button(R.id.takeloan).isEnabled());
        assertFalse(button(R.id.payloan).isEnabled());
        button(R.id.takeloan).performClick();
        AlertDialog d = waitForDialog("Take Loan");
        // The offered maximum is five times the assets: 5 × 25,000 = 125,000, printed as a double.
        assertTrue(message(d), message(d).contains("125000.0"));
        // The field starts at the assets figure rather than at the maximum.
        assertEquals("25000.0", field(d));

        // With the server stopped, the next balance load fails, which exercises the error path.
        server.stop();
        // bank still points at the first instance, so this second one is read through failed.
        Bank failed = open(Bank.class, null);
        d = waitForDialog("Loan");
        assertEquals("Getting loan info failed please try again later.", message(d));
        assertFalse(((Button) failed.findViewById(R.id.takeloan)).isEnabled());
        assertFalse(((Button) failed.findViewById(R.id.payloan)).isEnabled());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(failed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());
    }

    @Test
    public void takeThenPayPartAndAll() {
        // The hash is kept so the server's loan amount can be queried directly after each
        // repayment.
        String hash = signIn(ALICE);
        openBank();
        button(R.id.takeloan).performClick();
        enter(waitForDialog("Take Loan"), "1000");
        assertEquals("Loan granted", message(waitForDialog("Loan")));
        // The button label carries the outstanding amount after a newline; it is polled because
        // the reload after the grant lands later.
        waitFor(() -> button(R.id.payloan).getText().toString().equals("PAY LOAN\n(1000.0)"));
        assertFalse(button(R.id.takeloan).isEnabled());
        assertTrue(button(R.id.payloan).isEnabled());

        button(R.id.payloan).performClick();
        AlertDialog pay = waitForDialog("Pay Loan");
        // The pay dialog is prefilled with the whole outstanding amount.
        assertEquals("1000.0", field(pay));
        enter(pay, "400");
        assertEquals("Loan repaid", message(waitForDialog("Loan")));
        assertEquals("PAY LOAN\n(600.0)", button(R.id.payloan).getText().toString());
        // Confirms the repayment on the server independently of the screen: 1000 − 400 = 600, with
        // delta 0 requiring an exact match.
        assertEquals(600, ResponseParser.parseBalanceInfo(PropertyApi.getLoanInfo(app, hash)).loanAmount, 0);

        button(R.id.payloan).performClick();
        pay = waitForDialog("Pay Loan");
        // Submitting the prefilled 600.0 clears the loan, and takeloan becomes enabled again once
        // the reload lands.
        enter(pay, field(pay));
        assertEquals("Loan repaid", message(waitForDialog("Loan")));
        waitFor(() -> button(R.id.takeloan).isEnabled());
        assertFalse(button(R.id.payloan).isEnabled());
        assertEquals(0, ResponseParser.parseBalanceInfo(PropertyApi.getLoanInfo(app, hash)).loanAmount, 0);
    }

    @Test
    public void refusedAmounts() {
        String hash = signIn(ALICE);
        // The loan is taken through the API before the screen opens, so the first load already
        // shows it outstanding.
        PropertyApi.takeLoan(app, hash, "1000");
        openBank();
        assertFalse(button(R.id.takeloan).isEnabled());
        assertEquals("PAY LOAN\n(1000.0)", button(R.id.payloan).getText().toString());

        button(R.id.payloan).performClick();
        AlertDialog pay = waitForDialog("Pay Loan");
        // Zero and text get the same toast, and the pay field is reset to 0 rather than kept.
        for (String bad : new String[]{"0", "abc"}) {
            enter(pay, bad);
            assertEquals("Invalid amount entered.", ShadowToast.getTextOfLatestToast());
            assertEquals("0", field(pay));
        }

        // Repaying on the server and reopening gives a fresh screen on which taking a loan is
        // allowed again.
        PropertyApi.payLoan(app, hash, "1000");
        openBank();
        button(R.id.takeloan).performClick();
        AlertDialog take = waitForDialog("Take Loan");
        // 125001 is one above 5 × 25,000. It gets its own message, and the field returns to the
        // assets figure rather than to 0 as the pay dialog does.
        enter(take, "125001");
        assertEquals("Value must be lower than 125000.0", ShadowToast.getTextOfLatestToast());
        assertEquals("25000.0", field(take));
        for (String bad : new String[]{"0", "abc"}) {
            enter(take, bad);
            assertEquals("Invalid amount entered.", ShadowToast.getTextOfLatestToast());
            assertEquals("25000.0", field(take));
        }
        // Buying needs a positive whole number, so 2.5 is refused along with 0 and text.
        for (String bad : new String[]{"0", "2.5", "abc"}) {
            button(R.id.buydice).performClick();
            enter(waitForDialog("Buy Dice"), bad);
            assertEquals("Invalid amount entered.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void buyAndSellDice() {
        signIn(ALICE);
        openBank();
        // The seeded player starts with 100 dice.
        assertTrue(sellMessage().contains("maximum of 100 dice"));
        button(R.id.buydice).performClick();
        // Buying 2 gives 100 + 2 = 102; the count is polled because the balance reload comes after
        // the dialog.
        enter(waitForDialog("Buy Dice"), "2");
        assertEquals("You bought 2 dice", message(waitForDialog("Dice")));
        waitFor(() -> sellMessage().contains("maximum of 102 dice"));

        button(R.id.selldice).performClick();
        // Selling 5 of 102 leaves 97.
        enter(waitForDialog("Sell Dice"), "5");
        assertEquals("You sold 5 dice", message(waitForDialog("Dice")));
        waitFor(() -> sellMessage().contains("maximum of 97 dice"));

        button(R.id.selldice).performClick();
        AlertDialog sell = waitForDialog("Sell Dice");
        enter(sell, field(sell));                   // OK on the figure the dialog starts with
        // The sell dialog starts at the full count, so accepting it sells all 97.
        assertEquals("You sold 97 dice", message(waitForDialog("Dice")));
    }
}
