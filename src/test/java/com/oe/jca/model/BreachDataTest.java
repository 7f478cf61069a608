/*
 * Checks that BreachData keeps its path under the start. A path that begins elsewhere collapses to
 * the start and leaves no annotations keyed under the other branch.
 */
package com.oe.jca.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oe.jca.TestEnv;

import org.junit.Test;

/** The breach path: the branches it records along the way. */
public class BreachDataTest {

    @Test
    public void aPathOutsideTheStartIsResetAndRecordsNoBranches() throws Exception {
        TestEnv.init();
        BreachData breach = new BreachData();
        breach.setStart(JcaId.A);
        breach.setPath(JcaId.byPath("ANY"));
        // Along the path ANY, the annotation at AN records Y as the next step taken.
        assertEquals("Y", breach.getOrCreate(JcaId.byPath("AN")).getNext());

        breach.setPath(JcaId.byPath("BYN"));
        assertEquals("A", breach.getPath().getPath());
        assertFalse(breach.getAnnotations().stream().anyMatch(a -> a.getKey().getPath().startsWith("B")));
    }
}
