/*
 * Hands the new styles and their version to the tree's page source, and reapplies the pages
 * through ApplyConfigTask only when setStyles reports true.
 */
package com.apptimize;

/**
 * Stores a newer version of the styles in the tree and applies the pages again.
 */
class StyleWriteTask extends Callback {
    final StylesRunnable styles;

    StyleWriteTask(StylesRunnable styles) {
        this.styles = styles;
    }

    @Override
    public void run() {
        if (styles.tree.pageSource.setStyles(styles.styleVersion, styles.styles)) {
            new ApplyConfigTask(styles.tree, true).run();
        }
    }
}
