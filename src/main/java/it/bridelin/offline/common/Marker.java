/*
 * Declares an empty package-private class with no fields or methods.
 */
package it.bridelin.offline.common;

class Marker {
}
