/*
 * Declares an empty public class with no fields or methods.
 */
package com.evravex.spconnect3;

public class EmptyPlaceholder2 {

}
