/*
 * Checks that FilePicker.getMimeType reads the image MIME type from a path's extension, including
 * a file name that contains a space.
 */
package com.quavora.assessment.activation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    @Test
    public void anImageWhoseNameHasASpaceIsAnImage() {
        assertEquals("image/jpeg", FilePicker.getMimeType("/storage/emulated/0/Pictures/class photo.jpg"));
        assertEquals("image/png", FilePicker.getMimeType("/storage/emulated/0/Pictures/scan.png"));
    }
}
