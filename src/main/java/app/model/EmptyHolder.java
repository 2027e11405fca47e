/*
 * Type with no fields or methods; instances carry only their class.
 */
package app.model;

public class EmptyHolder {}
