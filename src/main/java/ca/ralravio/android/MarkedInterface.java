/*
 * Empty package-private marker interface carrying the Flag annotation.
 */
package ca.ralravio.android;

@Flag()
interface MarkedInterface {
}
