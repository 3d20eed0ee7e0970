package com.belbelio.streamline.performanceadvisor.capturedata.screenshot;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.FrameProvider;
import com.belbelio.streamline.performanceadvisor.capturedata.Provider;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.belbelio.utils.NullChecking;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Finds .png and .bmp files directly inside the lwiPath directory. Only one EGL context is kept.
 * Each file is matched to a frame by its file name. A resized base64 copy is embedded, and a PNG
 * copy is written to "<report>_images" next to the first report.
 */
public class ScreenshotProvider extends Provider {

    private static final int SCREENSHOT_HEIGHT = 200;

    private List<Path> screenshotPathList;
    private List<Path> screenshotFilenameList;
    private List<String> filteredScreenshotPathList;
    private List<Screenshot> screenshots;
    private UserProvidedPath lwiPath;
    private Optional<String> eglContext;

    public ScreenshotProvider(CaptureData captureData, UserProvidedPath lwiPath, Optional<String> eglContext) {
        super(captureData);
        this.lwiPath = lwiPath;
        // Empty lists let execute run when lwiPath is null or the directory could not be read.
        this.screenshots = Collections.emptyList();
        this.screenshotPathList = Collections.emptyList();
        this.eglContext = eglContext;
    }


    @Override
    public ProblemList initialise() {
        ProblemList problemList = new ProblemList();

        if (lwiPath != null) {
            Application.LOG.fine("Looking for screenshots in " + lwiPath.getAdjustedPath());
            // A depth of 1 covers only the directory itself and its direct children. The suffix
            // match is case-sensitive.
            try (Stream<Path> walk = Files.walk(lwiPath.getAdjustedPath(), 1)) {
                screenshotPathList = walk
                    .filter(f -> f.toString().endsWith(".png") || f.toString().endsWith(".bmp"))
                    .collect(Collectors.toCollection(ArrayList::new));

                if (screenshotPathList.isEmpty()) {
                    problemList.addWarning("No screenshots found in " + lwiPath.getUserProvidedPath() + ".",
                                           "If this is not expected, check the interceptor was used correctly.");
                }
            } catch (UncheckedIOException | IOException ex) {
                /* Couldn't read the directory. */
                problemList.addError("Cannot read screenshot directory.",
                                     "Check directory exists and correct permissions are set.");
            }
        }
        return problemList;
    }

    @Override
    public void execute() {
        FrameProvider frameProvider = captureData.getFrameProvider();
        final int numFrames = frameProvider.getNumFrames();
        final double[] frameStarts = frameProvider.getFrameStarts();

        // Only the first report decides the image directory. For example, "out/report.html" gives
        // "out/report_images".
        final Path reportPath = captureData.getReportsPathList().get(0);
        final Path reportDir = reportPath.getParent();
        String reportFileName = reportPath.getFileName().toString();
        if (reportFileName.contains(".html")) {
            reportFileName = reportFileName.replace(".html", "");
        } else if (reportFileName.contains(".json")) {
            reportFileName = reportFileName.replace(".json", "");
        }
        final String newScreenshotDirName = reportFileName + "_images";

        screenshots = new ArrayList<>();
        screenshotFilenameList = new ArrayList<>();
        filteredScreenshotPathList = new ArrayList<>();

        /* If a EGL context has been provided, only use that context and automatically detect the
         * most frequently occurring one otherwise.
         */
        if (eglContext.isPresent()) {
            System.out.println("Using EGL context " + eglContext.get());
        } else {
            // This overwrites the field, so the chosen context also applies to any later call.
            eglContext = ScreenshotUtils.findDominantContext(screenshotPathList);
        }

        for (Path screenshot : screenshotPathList) {
            if (!eglContext.isPresent() ||
                screenshot.getFileName().toString().contains(eglContext.get())) {
                Optional<String> base64 = processScreenshot(screenshot);

                if (base64.isPresent()) {
                    final Optional<Integer> frameNumber =
                            ScreenshotUtils.getFrameNumberFromFilename(screenshot, numFrames);
                    if (frameNumber.isPresent()) {
                        final Integer num = frameNumber.get();
                        // getFrameNumberFromFilename rejects numbers at or above numFrames, which
                        // keeps this index in bounds.
                        final double start = frameStarts[num];
                        Path filename = screenshot.getFileName();
                        screenshots.add(new Screenshot(num, start, base64.get(), SCREENSHOT_HEIGHT));
                        // Only files that both encoded and yielded a frame number are copied. This
                        // list stays parallel to screenshots.
                        screenshotFilenameList.add(filename);
                    }
                }

            }
        }


        if (!screenshots.isEmpty()) {
            Path newScreenshotDirPath = reportDir.resolve(newScreenshotDirName).toAbsolutePath();
            if (Files.exists(newScreenshotDirPath)) {
                Application.LOG.warning(newScreenshotDirPath.toString()
                        + " already exists. The directory content will be overwritten.");
            }
            Application.LOG.fine("Copying screenshots to " + newScreenshotDirPath.toString());

            try {
                Files.createDirectories(newScreenshotDirPath);

                for (Path file : screenshotFilenameList) {
                    // Replaces the last extension with .png. For example, "shot_3.bmp" becomes
                    // "shot_3.png".
                    final String modifiedFileName = file.toString().replaceAll("\\.[^.]*$", "") + ".png";
                    final Path source = Path.of(lwiPath.getAdjustedPath().toString(), file.toString());
                    final Path dest = Path.of(newScreenshotDirPath.toString(), modifiedFileName);
                    // The relative path is recorded before saving, so it is listed even if the
                    // save fails.
                    filteredScreenshotPathList.add(Path.of(".", newScreenshotDirName, modifiedFileName).toString());
                    if (!saveImageAsPng(source, dest)) {
                        Application.LOG.warning("Couldn't save screenshot " + source.toString());
                    }
                }
            } catch (IOException ex) {
                Application.LOG.warning(Arrays.toString(ex.getStackTrace()));
                Application.LOG.warning(ex.toString());
                // An IOException from creating the directory or writing a file aborts the run.
                throw new FatalError("Couldn't copy screenshots to " + newScreenshotDirName.toString());
            }
        }
    }

    /**
     * Open an image from disk and make all of its pixels opaque.
     * @param path The image to open and remove the alpha channel of
     * @return The image with no transparency, or empty if it could not be read
     */
    private Optional<BufferedImage> openImageAndRemoveAlpha(Path path) {
        BufferedImage img;

        try {
            img = ImageIO.read(path.toFile());
        } catch (IOException ex) {
            Application.LOG.warning(Arrays.toString(ex.getStackTrace()));
            Application.LOG.warning(ex.toString());
            return Optional.empty();
        }
        if (img == null) {
            Application.LOG.warning(() -> path + " could not be read.");
            return Optional.empty();
        }

        /* Remove alpha. */
        img = removeAlphaChannel(img);

        return Optional.of(NullChecking.neverNull(img));
    }

    private boolean saveImageAsPng(Path source, Path destination) throws IOException {
        Optional<BufferedImage> optImg = openImageAndRemoveAlpha(source);
        if (optImg.isPresent()) {
            final BufferedImage img = optImg.get();

            final File output = new File(destination.toAbsolutePath().toString());
            ImageIO.write(img, "PNG", output);

            return true;
        }
        return false;
    }

    private Optional<String> processScreenshot(Path path) {
        Optional<BufferedImage> optImg = openImageAndRemoveAlpha(path);
        if (optImg.isPresent()) {
            BufferedImage img = optImg.get();

            /* Resize image. */
            img = NullChecking.neverNull(resizeImageForNewHeight(NullChecking.neverNull(img), SCREENSHOT_HEIGHT));

            /* Encode image in base64 format. */
            String base64;
            try {
                base64 = encodeImageInBase64(img);
            } catch (IOException ex) {
                Application.LOG.warning(path + " could not be encoded into base64.");
                return Optional.empty();
            }

            return Optional.of(NullChecking.neverNull(base64));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Resizes a given image to a new height (and scaled up/down width).
     *
     * @param img The image to resize.
     * @param newHeight The new height of the image.
     * @return The resized image.
     */
    public BufferedImage resizeImageForNewHeight(BufferedImage img, int newHeight) {
        // This keeps the aspect ratio. For example, 1920x1080 resized to height 200 gives a width
        // of round(200 * 1.777...) = 356.
        final double scalingFactor = (double)img.getWidth() / (double)img.getHeight();
        final int newWidth = (int) Math.round(newHeight * scalingFactor);

        if (Application.LOG.isLoggable(Level.FINE)) {
            Application.LOG.fine("Resizing image from " +  img.getHeight() + "h x " + img.getWidth() + "w to "
                               + newHeight + "h x " + newWidth + "w");
        }

        /* Resize the image. */
        Image resizedImage = img.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
             /* Create new bufferedimage of new size to paint resized image on. */
        BufferedImage newImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
             /* Get the graphics handle. */
        Graphics2D g2d = newImage.createGraphics();
             /* Paint image to graphics handle. */
        g2d.drawImage(resizedImage, 0, 0, newWidth, newHeight, null);
             /* Free up graphics handle. */
        g2d.dispose();

        return newImage;
    }

    /**
     * If the given image has an alpha channel, makes every pixel of it fully opaque
     * by setting its alpha value to the maximum. The image is modified in place.
     *
     * @param img The image with an alpha channel.
     * @return The image with all pixels opaque.
     */
    public BufferedImage removeAlphaChannel(BufferedImage img) {
        if (img.getColorModel().hasAlpha()) {

            for (int i = 0; i < img.getWidth(); i++) {
                for (int j = 0; j < img.getHeight(); j++) {
                    int rgb = img.getRGB(i, j);
                    rgb = 0xFF000000 | rgb;
                    img.setRGB(i, j, rgb);
                }
            }

            return img;
        }
        return img;
    }

    /**
     * Encodes a buffered image into a base64 string.
     *
     * @param img The image to base64 encode.
     * @return The base64 string.
     * @throws IOException if the image cannot be written to the output stream.
     */
    public String encodeImageInBase64(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "PNG", out);
        byte[] bytes = out.toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Retrieves the screenshots once they have been processed.
     *
     * @return The list of screenshots.
     */
    public List<Screenshot> getScreenshots() {
        return screenshots;
    }

    public List<String> getScreenshotPathList() {
        return filteredScreenshotPathList;
    }
}
