/*
 * Single-method interface whose open() supplies a StateProvider.
 */
package com.apptimize;

public interface StateProviderSupplier {
    StateProvider open();
}
