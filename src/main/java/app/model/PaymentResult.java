/*
 * Result posted after a payment request, holding only BaseResult's fields.
 */
package app.model;

public class PaymentResult extends BaseResult {}
