package com.belbelio.streamline.barmancfg.gen.header;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Makes the text that replaces a token of a source template.
 */
public interface IBarmanHeaderGenerator {
    @NonNull
    String generate(@NonNull String token, @NonNull BarmanConfiguration configuration);
}
