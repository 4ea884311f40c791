/*
 * TreeSet subclass that adds no members, so elements are kept in natural order.
 */
package com.apptimize;

import java.util.TreeSet;

final class OrderedSet extends TreeSet {
}
