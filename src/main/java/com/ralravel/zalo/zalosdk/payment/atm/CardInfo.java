/*
 * Holds the bank code and the card's name, number, month and year for a card payment, unchanged
 * and unchecked. The five values are set once in the constructor and only read back through
 * getters.
 */
package com.ralravel.zalo.zalosdk.payment.atm;

/** The bank card the player pays with. */
public class CardInfo {
	private String bankCode;
	private String cardName;
	private String cardNumber;
	private String cardMonth;
	private String cardYear;

	public CardInfo(String bankCode, String cardName, String cardNumber, String cardMonth, String cardYear) {
		this.bankCode = bankCode;
		this.cardName = cardName;
		this.cardNumber = cardNumber;
		this.cardMonth = cardMonth;
		this.cardYear = cardYear;
	}

	public String getBankCode() {
		return bankCode;
	}

	public String getCardName() {
		return cardName;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getCardMonth() {
		return cardMonth;
	}

	public String getCardYear() {
		return cardYear;
	}
}
