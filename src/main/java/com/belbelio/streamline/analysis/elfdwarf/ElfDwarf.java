package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.AnalysisMessages;
import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.jni.elfdwarf.ElfDwarfParser;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Checks images placed in a capture's images folder on its own thread: that each is there and, when debug
 * information is wanted, that its debug sections can be read. Problems become warnings.
 */
public class ElfDwarf extends AnalysisBase {

    /**
     * Logs the heap in use, after the named stage if one is given, when analysis timing is on.
     */
    public static void usedMemory(String... _stage) {
        if (Boolean.getBoolean("streamline.analysis.timing")) { //$NON-NLS-1$
            Runtime runtime = Runtime.getRuntime();
            long used = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            System.out.println((_stage.length > 0 ? _stage[0] + ": " : "") + used + " MiB used"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    private final @NonNull File m_capturePath;
    private final @NonNull Set<String> m_imageNames;
    private final boolean m_parseDebugInfo;

    /**
     * With _start the check begins at once; otherwise the caller starts it.
     */
    public ElfDwarf(@NonNull File _capturePath, @NonNull Set<String> _imageNames, boolean _parseDebugInfo,
            @NonNull IAnalysisHandler _handler, boolean _start) {
        super(_handler);
        m_capturePath = _capturePath;
        m_imageNames = _imageNames;
        m_parseDebugInfo = _parseDebugInfo;
        setName("ElfDwarf", _capturePath.getPath()); //$NON-NLS-1$
        setPriorityLower();
        if (_start) {
            start();
        }
    }

    @Override
    protected void process() {
        for (String name : m_imageNames) {
            if (isInterrupted()) {
                return;
            }
            File image = new File(new File(m_capturePath, "images"), name); //$NON-NLS-1$
            if (!image.isFile()) {
                warning(new WarningItem(WarningType.ELF_DWARF, WarningSeverity.MEDIUM, ElfDwarf_LS.INPUT_ERROR,
                        MessageFormat.format(AnalysisMessages.ELF_DWARF_WARNING, name)));
                continue;
            }
            if (m_parseDebugInfo && !name.toLowerCase().endsWith(".apk")) { //$NON-NLS-1$
                try {
                    ElfDwarfParser.getSeparatedDwarfInfo(image);
                } catch (IOException e) {
                    warning(new WarningItem(WarningType.ELF_DWARF, WarningSeverity.MEDIUM, ElfDwarf_LS.INPUT_ERROR,
                            MessageFormat.format(AnalysisMessages.ELF_DWARF_WARNING, name)));
                }
                usedMemory(name);
            }
        }
    }
}
