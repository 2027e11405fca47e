/*
 * Round-trips a fully set BasicMetadata through an Android Parcel and reads it back with its
 * CREATOR, checking each value in turn. Because writeToParcel and the CREATOR must read fields in
 * the same order in which they were written, a mismatch shows up here as a wrong or shifted value.
 */
package com.fenvirio.app.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The picker hands its choice back as a parcel; every field must come back in its place. */
@RunWith(RobolectricTestRunner.class)
public class BasicMetadataTest {
    @Test
    public void pickedEntitySurvivesTheParcel() {
        // The values are distinct from one another, so a field read into the wrong slot fails an
        // assertion instead of passing by coincidence.
        BasicMetadata picked = new BasicMetadata(42, "Design", "Acme", 7L, 2);
        picked.setFlagged(true);
        picked.setActive(true);
        picked.setPosition(3);
        picked.setParentName("Website");
        picked.setCode("WEB");
        picked.setNewEntity(true);
        picked.setClientId(11);
        picked.setClientName("Globex");
        picked.setBillable(true);

        Parcel parcel = Parcel.obtain();
        picked.writeToParcel(parcel, 0);
        // After writing, the parcel's read position sits at the end of the data, so it must be
        // rewound before createFromParcel can read anything back.
        parcel.setDataPosition(0);
        BasicMetadata back = BasicMetadata.CREATOR.createFromParcel(parcel);

        assertEquals(42, back.getEntityId());
        assertEquals("Design", back.getEntityName());
        // getSectionName takes an argument; with null it is expected to return the stored section
        // name unchanged.
        assertEquals("Acme", back.getSectionName(null));
        assertEquals(7L, back.getSectionId());
        assertTrue(back.isFlagged() && back.isActive());
        assertEquals(3, back.getPosition());
        assertEquals("Website", back.getParentName());
        assertEquals("WEB", back.getCode());
        assertTrue(back.isNew() && back.isBillable());
        assertEquals(11, back.getClientId());
        assertEquals("Globex", back.getClientName());
    }
}
