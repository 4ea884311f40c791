/*
 * Walks a config for one user, setting the user's bucket before each test node is handed to the
 * processor.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.zip.Adler32;

/**
 * Walks a config for one user: the user's bucket for each test is taken from the app key, the user
 * id and the test's experiment id, and every node is handed to the processor.
 */
class ProcessorGate extends NodeWalker {
    static final int BUCKETS = 1000;

    final String appKey;
    final String userId;
    final Visitor processor;

    ProcessorGate(String appKey, String userId, Visitor processor) {
        this.appKey = appKey;
        this.userId = userId;
        this.processor = processor;
    }

    @Override
    protected boolean handle(Node node) {
        if (node instanceof TestNode) {
            // The bucket is set before accept, so the processor's visit of the test already has
            // it.
            setBucket(bucket(experimentId((TestNode) node)));
        }
        node.accept(processor);
        return true;
    }

    private int bucket(long experimentId) {
        Adler32 checksum = new Adler32();
        byte[] bytes = (appKey + ":" + userId + ":" + experimentId).getBytes(StandardCharsets.UTF_8);
        checksum.update(bytes, 0, bytes.length);
        // The Adler32 value is non-negative, so the remainder is 0 to 999; a checksum of 123456789
        // gives bucket 789. The same key, user and experiment always give the same bucket.
        return (int) (checksum.getValue() % BUCKETS);
    }

    private static long experimentId(TestNode test) {
        for (Node allocation : test.getChildren()) {
            for (Node group : allocation.getChildren()) {
                if (group instanceof GroupNode) {
                    return ((GroupNode) group).getExperimentId();
                }
            }
        }
        // The first group found under any allocation supplies the id, and 0 is returned when the
        // test has no groups.
        return 0;
    }
}
