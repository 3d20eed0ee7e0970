/*
 * Static helpers that ScreenshotProvider uses to read screenshot file names: one picks the EGL
 * context seen most often, the other extracts a frame number and checks it against the frame
 * count. Both expect underscore-separated fields, the context second and the frame number plus a
 * four-character extension last.
 */
package com.belbelio.streamline.performanceadvisor.capturedata.screenshot;

import com.belbelio.streamline.performanceadvisor.Application;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ScreenshotUtils {
    /**
     * Example: 'a_ctx_42.png' gives last field '42.png', trimmed to '42', returned if below
     * numFrames. Short names, unparsable numbers and frames at or above numFrames give empty with
     * a warning.
     */
    static Optional<Integer> getFrameNumberFromFilename(Path path, final int numFrames) {
        Optional<Integer> result = Optional.empty();

        final String filename = path.getFileName().toString();
        if (filename.length() > 6) {
            final String[] numStrArr = filename.split("_");
            String numStr = "";
            try {
                /* Typically the frame number has the form '<int>.<ext>' */
                numStr = numStrArr[numStrArr.length - 1];
            } catch (ArrayIndexOutOfBoundsException ex) {
                Application.LOG.warning(() -> "Unexpected screenshot filename format: " + path);
            }
            // Drops a dot plus three letters, such as '.png' or '.bmp'.
            numStr = numStr.length() >= 4 ? numStr.substring(0, numStr.length() - 4) : "";
            try {
                result =  Optional.ofNullable(Integer.valueOf(numStr));
            } catch (NumberFormatException ex) {
                // ignore
            }
        }

        if (result.isPresent()) {
            if (result.get().intValue() >= numFrames) {
                Integer frame = result.get();
                Application.LOG.warning(() -> String.format("Frame %d out of range for screenshot: %s", frame, path));
                result = Optional.empty();
            }
        } else {
            Application.LOG.warning(() -> "Unexpected screenshot filename format: " + path);
        }
        return result;
    }

    static Optional<String> findDominantContext(List<Path> screenshotPathList) {
        Optional<String> result = Optional.empty();
        // Only the first name is checked for '0x'; without it no context is chosen and every
        // screenshot is used.
        if (!screenshotPathList.isEmpty() &&
            screenshotPathList.get(0).getFileName().toString().contains("0x")) {
            /* Implies there's EGL contexts in the filenames */
            HashMap<String, Integer> countMap = new HashMap<>();
            for (Path screenshot : screenshotPathList) {
                final String screenShotPathString = screenshot.getFileName().toString();
                final String context = screenShotPathString.split("_")[1];
                countMap.put(context, countMap.getOrDefault(context, 0) + 1);
            }
            /* Find the most commonly occurring context */
            result = Optional.ofNullable(Collections.max(countMap.entrySet(),
                                                         Comparator.comparingInt(Map.Entry::getValue)).getKey());
            if (result.isPresent() && countMap.size() > 1) {
                System.out.println("Multiple (" + countMap.size() +
                                   ") EGL contexts found");
                System.out.println("Automatically chosen EGL context: " + result.get());
            }
        }
        return result;
    }
}
