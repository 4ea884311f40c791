/*
 * Applies page configuration to a ComponentTree. run() reads the pages from the tree's page source
 * and stops with a debug log when the tree's validator rejects them; otherwise it passes the pages
 * to the tree's applier. When built with applyImmediately true, it then posts a NodeAttachTask to
 * the main thread, so attaching comes after applying.
 */
package com.apptimize;

import java.util.List;

class ApplyConfigTask extends Callback {
    final ComponentTree tree;
    final boolean applyImmediately;

    /**
     * Decoded once at class initialization and logged when validation fails.
     */
    private static final String message = decode("");

    ApplyConfigTask(ComponentTree tree, boolean applyImmediately) {
        this.tree = tree;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        List pages = this.tree.pageSource.getPages();
        if (!this.tree.validator.isValid(pages)) {
            Logger.debug(ComponentTree.TAG, message);
            return;
        }
        this.tree.applier.apply(this.tree.pageSource.getPages());
        // The attach step is posted only when requested, and only after apply has returned.
        if (this.applyImmediately) {
            this.tree.dispatcher.runOnMainThread(new NodeAttachTask(this));
        }
    }

    // XOR-decodes the literal with a repeating five-value key
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int l = chars.length;
        for (int i = 0; i < l; i++) {
            char d;
            // The key slot is i % 5, so for example index 7 uses slot 2 and is XORed with 122.
            switch (i % 5) {
                case 0:
                    d = 103;
                    break;
                case 1:
                    d = 21;
                    break;
                case 2:
                    d = 122;
                    break;
                case 3:
                    d = 80;
                    break;
                default:
                    d = 49;
            }
            chars[i] = (char) (chars[i] ^ d);
        }
        return new String(chars).intern();
    }
}
