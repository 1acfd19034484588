package model;

/**
 * The server's answer to an action: its status, message, session token and what it cost or paid.
 */
public class ActionResult {
    public int statusCode;
    public String message;
    public boolean success;
    public String token;
    public double cashPaid;
    public double diceEarned;
    public double cashEarned;
    public double diceSpent;
}
