/*
 * Checks the current thread's stack against the methods a ViewProperty reports and logs a fatal
 * error when one of them is on the stack in a way not judged recursive. checkRecursion compares
 * every frame with every listed method by class and method name. A frame that also matches the
 * method now being called counts as recursion, unless the list names one class and method twice or
 * that method shows one line number in two frames. Each frame and method pair not excused logs
 * once, so one check can log several times.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecursionDetector {
    private static final String TAG;
    private static final String[] messages;
    
    private static boolean isSameFrame(final StackTraceElement stackElement, final Method method) {
        // Only class and method names are compared, so overloads sharing a name match the same
        // frame and parameter types play no part.
        return stackElement.getClassName().equals(method.getDeclaringClass().getName()) && stackElement.getMethodName().equals(method.getName());
    }
    
    private static boolean hasDuplicateMethod(final List<Method> methods) {
        final int loopGuard = ValueCodec.loopGuard;
        for (final Method method : methods) {
            for (final Method otherMethod : methods) {
                // With the guard at zero a method is not compared with itself, so only a second
                // entry with the same class and name, such as an overload, returns true.
                if (method.equals(otherMethod) && loopGuard == 0) {
                    continue;
                }
                if (method.getDeclaringClass().equals(otherMethod.getDeclaringClass())
                        && method.getName().equals(otherMethod.getName())) {
                    return true;
                }
                if (loopGuard != 0) {
                    break;
                }
            }
            if (loopGuard != 0) {
                return false;
            }
        }
        return false;
    }
    
    private static boolean hasRepeatedLine(final StackTraceElement[] stack, final Method method) {
        final int loopGuard = ValueCodec.loopGuard;
        final Set<Integer> lineNums = new HashSet<Integer>();
        for (final StackTraceElement stackElement : stack) {
            if (isSameFrame(stackElement, method)) {
                // Returns on the first repeat, so two frames of the method reporting the same line
                // number are enough.
                if (lineNums.contains(stackElement.getLineNumber())) {
                    return true;
                }
                lineNums.add(stackElement.getLineNumber());
            }
            if (loopGuard != 0) {
                break;
            }
        }
        return false;
    }
    
    public static void checkRecursion(final ViewProperty binding, final Method current) {
        final int loopGuard = ValueCodec.loopGuard;
        final List<Method> previous = binding.getMethods();
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (final StackTraceElement stackElement : stack) {
            for (final Method method : previous) {
                if (isSameFrame(stackElement, method)) {
                    boolean isRecursive = false;
                    // Recursion is assumed only when the frame also matches current; either check
                    // below then clears it.
                    if (isSameFrame(stackElement, current)) {
                        isRecursive = true;
                        if (hasDuplicateMethod(previous)) {
                            isRecursive = false;
                        }
                        // method and current both matched this frame, so they share class and
                        // method name and either gives the same result here; a fresh stack trace
                        // is taken rather than reusing stack.
                        if (hasRepeatedLine(Thread.currentThread().getStackTrace(), method)) {
                            isRecursive = false;
                        }
                    }
                    if (!isRecursive) {
                        // The new Exception is passed only for its stack trace and is never
                        // thrown.
                        Logger.fatal(RecursionDetector.TAG, RecursionDetector.messages[1] + binding.getName() + RecursionDetector.messages[0], new Exception());
                    }
                }
                if (loopGuard != 0) {
                    break;
                }
            }
            if (loopGuard != 0) {
                return;
            }
        }
    }
    
    static {
        messages = new String[] {
                decode(""),
                decode("")
        };
        TAG = RecursionDetector.class.getSimpleName();
    }

    // Reverses the XOR masking applied to string literals.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            final int mask;
            switch (n % 5) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 80;
                    break;
                default:
                    mask = 111;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
