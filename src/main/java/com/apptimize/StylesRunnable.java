/*
 * Submits a StyleWriteTask to the component tree's executor and returns without waiting; the task
 * reads the style version and styles list back from this object.
 */
package com.apptimize;

import java.util.List;

class StylesRunnable extends Callback
{
    final ComponentTree tree;
    final Integer styleVersion;
    final List styles;

    StylesRunnable(ComponentTree tree, Integer styleVersion, List styles)
    {
        this.tree = tree;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run()
    {
        tree.executor.submit(new StyleWriteTask(this));
    }
}
