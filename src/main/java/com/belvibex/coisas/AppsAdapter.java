/*
 * Declares an empty class with no fields or methods.
 */
package com.belvibex.coisas;

public class AppsAdapter {

}
