/*
 * Declares an empty public class with no fields or methods.
 */
package se.syrevio.cynolor;

public class P7ZipWrapper {
}
