/*
 * Holds the Android TransactionTooLargeException class object in a mutable static field.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

class ExceptionClasses {

    public static Class<TransactionTooLargeException> transactionTooLargeClass = TransactionTooLargeException.class;

}
