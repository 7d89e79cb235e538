/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package br.com.ui2.Beehome;

public class DataBindingInfo {

}
