package model;

/**
 * The player's bank figures: asset value, outstanding loan, bank balance and dice.
 */
public class BalanceInfo {
    public int code;
    public String codeText;
    public double assetValue;
    public double loanAmount;
    public double bankBalance;
    public int diceBalance;
}
