/*
 * Writes a minimal capture configuration with show_all_cam_connections set, loads it, saves it
 * over the same file, then loads it again. The flag must still be set on the CAM configuration
 * that findCamConfig returns for "view".
 */
package com.belbelio.streamline.model.capture;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A capture's timeline configuration keeps its settings when saved and read back.
 */
public class TimelineConfigTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void showAllCamConnectionsSurvivesSave() throws Exception
    {
        final File file = m_folder.newFile("timeline.xml");
        Files.write(file.toPath(), "<capture_configuration version=\"10\" show_all_cam_connections=\"true\"/>"
                .getBytes(StandardCharsets.UTF_8));

        // The save overwrites the file the configuration was read from, so the second load sees
        // only what save wrote.
        TimelineConfig.load(file).save(file, false);

        assertTrue(TimelineConfig.load(file).findCamConfig("view").showAllCAMConnections());
    }
}
