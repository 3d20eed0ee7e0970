package com.belbelio.streamline.performanceadvisor.renderer;

import com.belbelio.streamline.performanceadvisor.section.Section;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes the sections of a report to a file in one format.
 */
public interface Renderer {

    void render(List<Section> _sections, Path _destination) throws IOException;
}
