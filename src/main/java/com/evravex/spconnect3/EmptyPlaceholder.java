/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.evravex.spconnect3;

class EmptyPlaceholder {
}
