/*
 * Builds a JSON diff report from two JSON reports written earlier, in two phases through the
 * ReportDriver interface. validate must run first. It stores the options and resolves the output
 * path and both input paths into fields, stopping with FatalError on any bad path. generate then
 * reads those fields, so calling generate on its own would find them null. The first filename is
 * the previous report and the second is the current one, and the current report is diffed against
 * the previous one before the result is written to the output path.
 */
package com.belbelio.streamline.performanceadvisor;

import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.io.DefaultFileName;
import com.belbelio.streamline.performanceadvisor.io.FileUtils;
import com.belbelio.streamline.performanceadvisor.io.PathValidation;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.belbelio.streamline.performanceadvisor.json.JsonDiffReport;
import com.belbelio.streamline.performanceadvisor.json.JsonDiffReportFileWriter;
import com.belbelio.streamline.performanceadvisor.json.JsonReport;
import com.belbelio.streamline.performanceadvisor.json.JsonReportFileReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** Attempts to create a differential report that can be rendered from two JSON reports */
public class DiffDriver implements ReportDriver {

    /**
     * Shared by both same-file checks, which raise it when comparing paths throws IOException.
     */
    private static final String IO_EXCEPTION_MESSAGE =
            "Error reading input files, please check the filenames are correct";
    private Options options;
    private UserProvidedPath outputPath;
    private UserProvidedPath previousInputPath;
    private UserProvidedPath currentInputPath;

    @Override
    public void validate(Options options) {
        this.options = options;
        validateAndSetOutputPath();
        validateAndSetInputPaths();
        // Runs last because it needs the output path and both input paths set by the two calls
        // before it.
        checkOutputLocationIsUniqueFromInputLocations();
    }

    @Override
    public void generate() {
        JsonReportFileReader reader = new JsonReportFileReader();
        JsonReport previousJsonReport = reader.read(previousInputPath);
        JsonReport currentJsonReport = reader.read(currentInputPath);

        final JsonDiffReport jsonDiffReport;
        try {
            // The diff is taken on the current report with the previous one as argument. An
            // IllegalArgumentException from it becomes a FatalError telling the user the report
            // sections must match.
            jsonDiffReport = currentJsonReport.diff(previousJsonReport);
        } catch (IllegalArgumentException e) {
            throw new FatalError("Invalid arguments for diff report, ensure report sections are equal.");
        }
        JsonDiffReportFileWriter diffReportFileWriter = new JsonDiffReportFileWriter();
        diffReportFileWriter.setPrettyPrint(options.getPrettyPrint());
        diffReportFileWriter.write(outputPath, jsonDiffReport);
        System.out.println("Json diff report written to " + outputPath.getAdjustedPath());
    }

    private void validateAndSetOutputPath() {
        // With no diff path given, a timestamped name built from "diff" and "json" is used, and it
        // is resolved against the output directory below.
        Path filePath = options.getDiffReportFilePath()
            .orElse(Path.of(DefaultFileName.nameWithTimestamp("diff", "json")));

        // Rejects an empty name supplied by the user before it is combined with the output
        // directory.
        if (filePath == null || filePath.toString().isEmpty()) {
            throw new FatalError("Diff report output name is missing");
        }
        this.outputPath = UserProvidedPath.combine(options.getOutputDirectory(), filePath);
        // Missing directories are created before the write check, so that check runs against the
        // directories this call leaves in place.
        FileUtils.createMissingDirectories(outputPath);
        PathValidation.fatalErrorIfInvalidForFileWrite(outputPath);
    }

    private void validateAndSetInputPaths() {
        // Stops with a picocli ParameterException unless exactly two filenames were given, so both
        // get calls below are in range.
        options.validateFilenameCount(2, "Provide two JSON reports.");
        List<String> fileNames = options.getFileNames();
        this.previousInputPath = new UserProvidedPath(Paths.get(fileNames.get(0)));
        PathValidation.fatalErrorIfInvalidReadableFile(previousInputPath);
        this.currentInputPath = new UserProvidedPath(Paths.get(fileNames.get(1)));
        PathValidation.fatalErrorIfInvalidReadableFile(currentInputPath);
        validateInputsAreUniqueLocations();
    }

    private void checkOutputLocationIsUniqueFromInputLocations() {
        // The comparison only runs when the output file already exists. A file not yet on disk
        // cannot be either input, since both were already checked as readable files.
        if (Files.exists(outputPath.getAdjustedPath())) {
            try {
                boolean diffOutputSameAsCurrJsonReportInput = outputPath.refersToSamePathAs(currentInputPath);
                boolean diffOutputSameAsPrevJsonReportInput = outputPath.refersToSamePathAs(previousInputPath);
                if (diffOutputSameAsCurrJsonReportInput || diffOutputSameAsPrevJsonReportInput) {
                    throw new FatalError("Ensure diff report output filename is not the same as either input file");
                }
            } catch (IOException e) {
                throw new FatalError(IO_EXCEPTION_MESSAGE);
            }
        }
    }

    private void validateInputsAreUniqueLocations() {
        try {
            boolean currSameAsPrevJsonReport = FileUtils.isSameFile(previousInputPath.getAdjustedPath(),
                                                         currentInputPath.getAdjustedPath());
            // Identical inputs only produce a warning, not an error, and the diff then compares a
            // report with itself.
            if (currSameAsPrevJsonReport) {
                System.out.println("WARNING: Both input files refer to the same file");
            }
        } catch (IOException e) {
            throw new FatalError(IO_EXCEPTION_MESSAGE);
        }

    }

}
