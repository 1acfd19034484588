/*
 * Runs the bank screen, where the player buys or sells dice and takes or repays a loan. Each
 * action reads an amount from a dialog into a shared field, either diceAmountInput or
 * loanAmountInput. An AsyncTask then sends that field with the stored token through PropertyApi on
 * a background thread and shows the parsed ActionResult on the UI thread. Every trade and loan
 * task ends by running LoanInfoTask again, which reloads balance, dice count and loan amount from
 * the server and rewires the loan buttons. Dialog maxima and prefilled values therefore reflect
 * the last completed load or action.
 */
package gartaro.dice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.io.InputStream;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;
import model.ActionResult;
import model.BalanceInfo;

public class Bank extends FragmentActivity {

    /**
     * Session hash read once in onCreate and sent with every request made by the tasks below.
     */
    private String token = null;


    /**
     * Raw text of the last accepted loan amount, set by a loan dialog just before TakeLoanTask or
     * PayLoanTask starts. It is sent unparsed, and parsed as a double only after a successful
     * result.
     */
    private String loanAmountInput = null;
    /**
     * Raw text from the trade dialog, stored before validation. DiceTradeTask sends it only after
     * it parsed as a positive int.
     */
    private String diceAmountInput = null;
    /**
     * Either "buy" or "sell", chosen from buying each time showTradeDialog runs, and sent as the
     * trade action.
     */
    private String tradeAction = null;
    /**
     * Bank balance from the last successful LoanInfoTask. It stays 0 until the first load, so a
     * buy dialog opened earlier offers 0 dice.
     */
    private double balance;
    /**
     * Outstanding loan. It is set from a server load or from an accepted take-loan amount, and
     * reduced locally after a successful payment.
     */
    private double loanBalance;
    /**
     * Dice held, from the last load. It is the maximum shown and prefilled in the sell dialog.
     */
    private int diceCount;
    /**
     * Price of one die, used only to work out how many dice the balance can buy.
     */
    private int dicePrice=10000;

    /**
     * Set by the buy or sell button right before showTradeDialog, which reads it twice: for the
     * text and for the prefilled value.
     */
    private boolean buying;

    /**
     * Builds and shows the buy or sell dialog. On OK it starts DiceTradeTask, which reports the
     * result and then reloads balances.
     */
    private void showTradeDialog(){
        String message;
        String title;
        if(buying){
            title="Buy Dice";
            tradeAction="buy";
            // Maximum affordable dice is balance / dicePrice rounded down to a whole number,
            // e.g. 36,000 / 10,000 = 3.6, which shows 3.
            message="Buy dice at the rate of 1Dice = 5,000/-. " +
                    "With your bank balance you can buy a maximum of "+String.valueOf((long) Math.floor(balance/dicePrice))+
                    " dice. Enter amount of dice to buy.";
        }
        else{
            title="Sell Dice";
            tradeAction="sell";
            // Math.round on an int gives back the same whole number, so 7 dice shows "7".
            message="Sell dice at the rate of 1Dice = 5,000/-. " +
                    "You have a maximum of "+String.valueOf(Math.round(diceCount))+
                    " dice to sell. Enter amount of dice to sell.";
        }

        // Blank input box that becomes the dialog's content view once the dialog is created.
        final EditText amountInput = new EditText(this);
        amountInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(true)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The text is kept exactly as typed, e.g. "3", because
                                // DiceTradeTask sends this string rather than the parsed number.
                                diceAmountInput = amountInput.getText().toString();
                                int diceAmountInputValue=0;
                                // Empty, non-numeric, decimal or out-of-int-range text leaves the
                                // value at 0, so "", "abc" and "2.5" all count as invalid below.
                                try {
                                    diceAmountInputValue=Integer.parseInt(diceAmountInput);
                                }catch (NumberFormatException ignored){}

                                // Zero or negative amounts only show a toast and send nothing. The
                                // dialog still closes, as OK dismisses it.
                                if (diceAmountInputValue <=0){
                                    Toast.makeText(Bank.this, "Invalid amount entered.", Toast.LENGTH_LONG).show();
                                }else{
                                    new  DiceTradeTask().execute(new Context[]{Bank.this});
                                }
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                    }
                });
        AlertDialog alert = builder.create();
        // The input view is attached after create() and before show(). It starts at the maximum
        // the message states, a whole number of dice.
        alert.setView(amountInput);
        amountInput.setText(String.valueOf(buying ? (long) Math.floor(balance/dicePrice) : diceCount));
        alert.show();
    }

    /**
     * Loads the layout and token, starts the first balance load, and wires the buy and sell
     * buttons. The loan buttons are wired later by LoanInfoTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);
        // The token must be read before any task starts, since every request reads this field.
        token = AppUtils.getStoredHash(this);
        // Balances and the loan button listeners arrive only when this task finishes, on the UI
        // thread.
        new LoanInfoTask().execute(new Context[]{this});

        final Button buyDice = (Button)findViewById(R.id.buydice);

        final Button sellDice = (Button)findViewById(R.id.selldice);

        // Both buttons work before the first load ends; until then balance and diceCount are 0.
        buyDice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buying=true;
                showTradeDialog();
            }
        });

        sellDice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buying=false;
                showTradeDialog();
            }
        });

    }

    /**
     * Sends one buy or sell request. An AsyncTask runs only once, so each OK in the trade dialog
     * creates a new instance.
     */
    protected class DiceTradeTask extends AsyncTask {

        /**
         * Looked up when the task is constructed on the UI thread, because field initializers run
         * in the constructor.
         */
        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);
        /**
         * Written in trade on the background thread and read in showTradeResult on the UI thread;
         * AsyncTask runs these in that order.
         */
        ActionResult result;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object[] params) {
            // execute receives a Context[] directly as its varargs array, so params is that same
            // array and the cast succeeds.
            return trade((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showTradeResult((String) result);
        }

        protected String trade(Context... contexts) {
            // Network call on the background thread. diceAmountInput and tradeAction are read from
            // the activity at this moment.
            InputStream response = PropertyApi.forex(
                    Bank.this,
                    token,
                    diceAmountInput,
                    tradeAction
            );
            // A null parse result leads to the generic error dialog. The returned null is only
            // passed on to onPostExecute.
            result = ResponseParser.parseStatusResponse(response);
            return null;
        }

        /**
         * Shows the server message or a generic error, then reloads balances whatever the outcome.
         */
        protected void showTradeResult(String response) {
            // Calls AsyncTask's own onPostExecute, which does nothing.
            super.onPostExecute(response);
            AlertDialog.Builder builder;
            if (result != null) {
                builder = new AlertDialog.Builder(Bank.this);
                builder.setMessage(result.message)
                        .setTitle("Dice")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
            } else {
                builder = new AlertDialog.Builder(Bank.this);
                builder.setMessage("Unknown error buy/sell dice.")
                        .setTitle("Dice")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
            }
            AlertDialog alert = builder.create();
            alert.show();
            // Reloading after every trade, successful or not, keeps the next dialog's maximum in
            // line with the server.
            new LoanInfoTask().execute(new Context[]{Bank.this});
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches bank balance, dice count, loan amount and asset value. It then sets up exactly one
     * loan action: paying when a loan is outstanding, taking one otherwise.
     */
    protected class LoanInfoTask extends AsyncTask {

        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);

        BalanceInfo loanInfo;

        /**
         * No spinner is shown for this load, though showLoanInfo hides it at the end.
         */
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Object[] params) {
            return loadLoanInfo((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showLoanInfo((String) result);
        }

        /**
         * Runs on the background thread. loanInfo stays null when the request or the parse fails.
         */
        protected String loadLoanInfo(Context... contexts) {
            InputStream response = PropertyApi.getLoanInfo(Bank.this, token);
            loanInfo = ResponseParser.parseBalanceInfo(response);
            return null;
        }

        /**
         * Copies the loaded values into the activity and rewires the loan buttons. Each call
         * replaces the earlier click listener, as a view keeps only one.
         */
        protected void showLoanInfo(String response) {
            super.onPostExecute(response);
            final Button  takeLoan = (Button)findViewById(R.id.takeloan);
            final Button payLoan = (Button)findViewById(R.id.payloan);


            if (loanInfo != null) {
                // These feed the buy and sell dialog maxima.
                balance=loanInfo.bankBalance;
                diceCount=loanInfo.diceBalance;
                // A loan above 0 puts the screen in pay mode; 0 or less puts it in take mode.
                if (loanInfo.loanAmount > 0) {
                    loanBalance = loanInfo.loanAmount;
                    takeLoan.setEnabled(false);
                    payLoan.setText(
                            "PAY LOAN\n(" + loanInfo.loanAmount + ")"
                    );

                    // The listener reads loanBalance when clicked, so a later local update after a
                    // payment is used.
                    payLoan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final EditText amountInput = new EditText(Bank.this);
                            amountInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                            AlertDialog.Builder builder = new AlertDialog.Builder(Bank.this);
                            builder.setMessage("Please enter an amount to pay.")
                                    .setTitle("Pay Loan")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(true)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Text that cannot be parsed leaves 0, which is
                                                    // rejected below.
                                                    float amount = 0;
                                                    try {
                                                        amount = Float.parseFloat(amountInput.getText().toString());
                                                    } catch (NumberFormatException ignored) {}
                                                    // Zero, negative or unparseable input resets the box
                                                    // to "0" and shows a toast instead of paying.
                                                    if (amount <= 0){
                                                        AppUtils.setDialogShowing(dialog, false);
                                                        Toast.makeText(Bank.this, "Invalid amount entered.", Toast.LENGTH_LONG).show();
                                                        amountInput.setText("0");
                                                    }else{
                                                        // The typed text is stored, not the float, so the
                                                        // server gets exactly what was entered.
                                                        loanAmountInput =amountInput.getText().toString();
                                                        AppUtils.setDialogShowing(dialog, true);
                                                        new PayLoanTask().execute(new Context[]{Bank.this});
                                                    }
                                                }
                                            })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.setView(amountInput);
                            // Prefilled with the whole loan rounded to cents: 1234.567 becomes
                            // 123456.7, rounds to 123457, and is shown as 1234.57.
                            amountInput.setText(String.valueOf((Math.round(loanBalance * 100.0) / 100.0)));
                            alert.show();
                        }
                    });
                } else {
                    // No outstanding loan, so paying is turned off and only the take-loan listener
                    // is attached.
                    payLoan.setEnabled(false);
                    takeLoan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final EditText amountInput = new EditText(Bank.this);
                            amountInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                            AlertDialog.Builder builder = new AlertDialog.Builder(Bank.this);
                            // The stated maximum is five times assetValue rounded to cents, e.g.
                            // an asset value of 1500 gives 7500.0.
                            builder.setMessage("You can take a maximum loan of(5x your asset value) "+String.valueOf(Math.round(loanInfo.assetValue*5 * 100.0) / 100.0)+" payable in 6 months ")
                                    .setTitle("Take Loan")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(true)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    float amount = 0;
                                                    try {
                                                        amount = Float.parseFloat(amountInput.getText().toString());
                                                    } catch (NumberFormatException ignored) {}
                                                    // The maximum is checked first. With assets of 1500,
                                                    // entering 8000 is above 7500, so a toast appears
                                                    // and the box resets to 1500.0, the asset value
                                                    // rather than the maximum.
                                                    if (amount>(loanInfo.assetValue*5)){
                                                        AppUtils.setDialogShowing(dialog, false);
                                                        Toast.makeText(Bank.this, "Value must be lower than "+String.valueOf(Math.round(loanInfo.assetValue*5 * 100.0) / 100.0), Toast.LENGTH_SHORT).show();
                                                        amountInput.setText(String.valueOf(Math.round(loanInfo.assetValue * 100.0) / 100.0));
                                                    }else if (amount <= 0){
                                                        AppUtils.setDialogShowing(dialog, false);
                                                        Toast.makeText(Bank.this, "Invalid amount entered.", Toast.LENGTH_LONG).show();
                                                        amountInput.setText(String.valueOf(Math.round(loanInfo.assetValue * 100.0) / 100.0));
                                                    }else {
                                                        // Only amounts in the range above 0 up to five times
                                                        // the asset value reach the request.
                                                        loanAmountInput =amountInput.getText().toString();
                                                        AppUtils.setDialogShowing(dialog, true);
                                                        new TakeLoanTask().execute(new Context[]{Bank.this});
                                                    }
                                                }
                                            })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.setView(amountInput);
                            // Prefilled with the asset value, one fifth of the allowed maximum.
                            amountInput.setText(String.valueOf(Math.round(loanInfo.assetValue * 100.0) / 100.0));
                            alert.show();
                        }
                    });
                }
            } else {
                // Without loan info neither loan action is possible. Closing the dialog, by OK or
                // by cancel, ends the screen with RESULT_OK.
                takeLoan.setEnabled(false);
                payLoan.setEnabled(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(Bank.this);
                builder.setMessage("Getting loan info failed please try again later.")
                        .setTitle("Loan")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent();
                                        Bank.this.setResult(Activity.RESULT_OK, intent);
                                        Bank.this.finish();

                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Intent intent = new Intent();
                                Bank.this.setResult(Activity.RESULT_OK, intent);
                                Bank.this.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // Runs in every branch, after the buttons and dialogs are set up.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a take-loan request for loanAmountInput. On success it updates the buttons at once,
     * before the reload started at the end replaces them with server values.
     */
    protected class TakeLoanTask extends AsyncTask {

        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);

        ActionResult result;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object[] params) {
            return takeLoan((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showTakeLoanResult((String) result);
        }

        protected String takeLoan(Context... contexts) {
            // loanAmountInput was set by the take-loan dialog just before execute.
            InputStream response = PropertyApi.takeLoan(Bank.this, token,loanAmountInput);
            result = ResponseParser.parseStatusResponse(response);
            return null;
        }

        protected void showTakeLoanResult(String response) {
            super.onPostExecute(response);
            AlertDialog.Builder builder;
            if (result != null) {
                builder = new AlertDialog.Builder(Bank.this);
                builder.setMessage(result.message)
                        .setTitle("Loan")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // On success, pay mode is entered locally with the typed amount as the balance;
                // the later LoanInfoTask overwrites it with the server's figure.
                if (result.success) {
                    // The text already passed Float.parseFloat in the dialog, and
                    // Double.parseDouble accepts the same forms.
                    loanBalance = Double.parseDouble(loanAmountInput);
                    final Button  takeLoan = (Button)findViewById(R.id.takeloan);
                    final Button payLoan = (Button)findViewById(R.id.payloan);
                    takeLoan.setEnabled(false);
                    payLoan.setEnabled(true);
                    payLoan.setText(
                            "PAY LOAN\n(" + loanAmountInput + ")"
                    );
                }
            } else {
                builder = new AlertDialog.Builder(Bank.this);
                builder.setMessage("Unknown error taking loan.")
                        .setTitle("Loan")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // Started whether the request succeeded, failed or returned nothing.
            new LoanInfoTask().execute(new Context[]{Bank.this});
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a loan payment for loanAmountInput. On success it recomputes the remaining balance
     * locally, then reloads from the server.
     */
    protected class PayLoanTask extends AsyncTask {

        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);

        ActionResult result;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object[] params) {
            return payLoan((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPayLoanResult((String) result);
        }

        protected String payLoan(Context... contexts) {
            // loanAmountInput was set by the pay dialog just before execute.
            InputStream response = PropertyApi.payLoan(Bank.this, token,loanAmountInput);
            result = ResponseParser.parseStatusResponse(response);
            return null;
        }

        protected void showPayLoanResult(String response) {
            super.onPostExecute(response);
            AlertDialog.Builder builder;
            if (result != null) {
                builder = new AlertDialog.Builder(Bank.this);
                builder.setMessage(result.message)
                        .setTitle("Loan")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                if (result.success) {
                    final Button  takeLoan = (Button)findViewById(R.id.takeloan);
                    final Button payLoan = (Button)findViewById(R.id.payloan);
                    String text="PAY LOAN";
                    // Remaining is loanBalance minus the payment. With 5000 owed and 2000 paid the
                    // label becomes "PAY LOAN\n(3000.0)". Paying 5000 or more gives 0 or less,
                    // which enables taking a loan, disables paying and leaves the plain label.
                    if ((loanBalance - Double.parseDouble(loanAmountInput)) <= 0) {
                        takeLoan.setEnabled(true);
                        payLoan.setEnabled(false);
                    }else {
                        text="PAY LOAN\n(" + String.valueOf(loanBalance - Double.parseDouble(loanAmountInput)) + ")";
                    }

                    payLoan.setText(text);
                    // The balance is reduced only after the label is built from the old value.
                    loanBalance=loanBalance-  Double.parseDouble(loanAmountInput);

                }
            } else {
                builder = new AlertDialog.Builder(Bank.this);
                builder.setMessage("Unknown error paying loan.")
                        .setTitle("Loan")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // The server reload then sets the final loan state and button listeners.
            new LoanInfoTask().execute(new Context[]{Bank.this});
            progressBar.setVisibility(View.GONE);
        }
    }


}
