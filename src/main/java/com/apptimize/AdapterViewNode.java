package com.apptimize;

/**
 * A bound adapter view whose children are collected again (refresh) when its data changes.
 */
interface AdapterViewNode extends ViewItem {
}
