/*
 * Round-trips an assessment through JcaDocumentManager. The filled-in data is put, saved to a
 * temporary .jcat and read back. It is then compared through equals and a few nested values.
 * saveAs needs the document registered under the same ID, and it leaves a companion file with the
 * SHA suffix next to the .jcat.
 */
package com.oe.jca.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.model.ClientDocumentId;
import com.oe.jca.TestEnv;
import com.oe.jca.model.AnnoNote;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.model.references.Location;
import com.oe.jca.model.references.Organization;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class JcaDocumentManagerTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnv.init();
    }

    /**
     * Builds a breach with one authored note on the node for its whole path, where getOrCreate
     * later finds it.
     */
    private static BreachData breach(String name, JcaId start, String path, String note) {
        BreachData breach = new BreachData();
        breach.setName(name);
        breach.setStart(start);
        breach.setPath(JcaId.byPath(path));
        AnnoNote annoNote = new AnnoNote();
        annoNote.setAuthor("Tester");
        annoNote.setValue(note);
        breach.addNote(JcaId.byPath(path), annoNote);
        return breach;
    }

    @Test
    public void savedAssessmentReadsBackEqualAndClean() throws Exception {
        JcaDocumentManager docMgr = JcaDocumentManager.inst();
        AssessmentData data = new AssessmentData();
        data.setClientDocumentId(new ClientDocumentId(data.getServerFileName()));
        data.getDoc().setName("Spill in bay 4");
        data.getIncident().setLocation("Warehouse");
        data.getIncident().setDateBreach(1700000000000L);
        data.getIncident().setEventEndedDate(1700003600000L);
        data.getEmployeeInfo().setFirstName("Ann");
        data.getEmployeeInfo().setLastName("Lee");
        data.getEmployeeInfo().setEmail("ann.lee@example.com");
        data.getEmployeeInfo().setOrganization(new Organization("Logistics"));
        data.getEmployeeInfo().getLocations().add(new Location("Dock 2"));
        data.getInvestigation().setActual("The valve was left open");
        data.getInvestigation().setExplain("Rushed shift change");
        data.getBreaches().add(breach("First", JcaId.A, "AY", "note one"));
        data.getBreaches().add(breach("Second", JcaId.C, "CN", "note two"));
        docMgr.put(data.getClientDocumentId(), data);

        File file = Files.createTempDirectory("jcat").resolve("case.jcat").toFile();
        docMgr.saveAs(data.getClientDocumentId(), file);
        // Only the companion file's existence is checked, not its content.
        assertTrue(new File(file.getPath() + com.oe.common.Const.SHA_SUFFIX).exists());

        AssessmentData read = docMgr.readFrom(file);
        // Beyond equals, the following asserts pin the list sizes, the list order and a note
        // nested two levels down.
        assertEquals(data, read);
        assertEquals(2, read.getBreaches().size());
        assertEquals("Dock 2", read.getEmployeeInfo().getLocations().get(0).getName());
        assertEquals("note two", read.getBreaches().get(1).getOrCreate(JcaId.byPath("CN")).getNotes().get(0).getValue());
        // A document just read from a file has no unsaved changes; a setter called afterwards,
        // such as setRespond, makes isDirty true.
        assertFalse(docMgr.isDirty(read.getClientDocumentId()));

        read.getInvestigation().setRespond("Retrained");
        assertTrue(docMgr.isDirty(read.getClientDocumentId()));
    }
}
