/*
 * Empty abstract class in this package, with no fields or methods.
 */
package app.core;

public abstract class PaymentBase {
}
