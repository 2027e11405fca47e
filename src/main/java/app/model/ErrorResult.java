/*
 * BaseResult subtype adding no fields; it carries only the shared result state.
 */
package app.model;

public class ErrorResult extends BaseResult {}
