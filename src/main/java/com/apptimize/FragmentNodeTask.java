/*
 * Builds a component for one fragment and attaches it to a root node. run() creates a Component
 * through ComponentFactory from a fixed key, the fragment's runtime class and its position. It
 * then attaches that component to rootNode using the applier of the binder's tree.
 */
package com.apptimize;

class FragmentNodeTask extends Callback {
    final int pos;
    final Object fragment;
    final ComponentNode rootNode;

    final FragmentBinder fragmentBinder;

    /**
     * Decoded once at class initialization and used as the first argument to
     * ComponentFactory.create.
     */
    private static final String fragmentKey = decode("");

    FragmentNodeTask(FragmentBinder fragmentBinder, Object fragment, int pos, ComponentNode rootNode) {
        this.fragmentBinder = fragmentBinder;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        // fragment must be non-null, since getClass() is called on it; pos is boxed to an Integer,
        // and the third argument is passed as null.
        Component fragmentComponent = ComponentFactory.create(fragmentKey, this.fragment.getClass(), null, Integer.valueOf(this.pos));
        this.rootNode.attach(fragmentComponent, this.fragmentBinder.tree.applier);
    }

    // XOR-decodes the literal with a repeating five-value key
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int l = chars.length;
        for (int i = 0; i < l; i++) {
            char d;
            // The key slot is i % 5, so index 6 is XORed with 124.
            switch (i % 5) {
                case 0:
                    d = 19;
                    break;
                case 1:
                    d = 124;
                    break;
                case 2:
                    d = 49;
                    break;
                case 3:
                    d = 35;
                    break;
                default:
                    d = 114;
            }
            chars[i] = (char) (chars[i] ^ d);
        }
        return new String(chars).intern();
    }
}
