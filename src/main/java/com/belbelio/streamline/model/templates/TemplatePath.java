/*
 * Resolves a template reference to a TemplatePath and opens streams on it. A reference can be a
 * stock name, a "[Built-in]"-prefixed stock name, a name in the default templates folder, or a
 * file path. Stock names are read once, in the static initializer, from an XML list on the
 * classpath using Simple XML. Stock templates are read as classpath resources and cannot be
 * written; all other templates map to files. Equality and hashing use only the name and the stock
 * flag, never the file.
 */
package com.belbelio.streamline.model.templates;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.preferences.CommonPreferences;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.utils.NullChecking;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class TemplatePath implements ITemplatePath {

    /**
     * Created by the static initializer if it does not exist yet, so later lookups under it can
     * rely on the folder path.
     */
    public static final @NonNull File DEFAULT_DIR = new File(CommonPreferences.getDefaultDocumentPath(), "Templates");
    public static final @NonNull String TEMPLATE_EXTENSION = ".st";
    /**
     * Filled once by the static initializer from directory.xml; the LinkedHashSet keeps the order
     * of entries in that list and drops duplicate names.
     */
    public static final @NonNull Set<@NonNull String> STOCK_NAMES = new LinkedHashSet<>();

    public static final @NonNull String TEMPLATE_RESOURCES_DIR = "/resources/templates/stock/";
    public static final @NonNull String TEMPLATE_RESOURCES_LIST = "/resources/templates/stock/directory.xml";

    private static final String BUILT_IN = "[Built-in]";

    private final @NonNull String mName;
    private final boolean mStock;

    private final @Nullable File templateFile;

    static {
        // The result of mkdirs is ignored, so a folder that cannot be created only shows up later
        // as templates that are not found.
        DEFAULT_DIR.mkdirs();

        // If the list cannot be read, STOCK_NAMES stays empty and every reference falls through to
        // file lookup; assert false only stops execution when assertions are enabled.
        try {
            @NonNull BuiltinTemplateDirectory builtin = loadBuiltinDirectory();
            builtin.templates.forEach(t -> STOCK_NAMES.add(t.name));
        } catch (IOException e) {
            // This is a plugin resource, and if we cannot load the resource, then there is trouble...
            StdLog.warning(StreamlinePlugin.getInstance(), "Could not load builtin template list", e);
            assert false;
        }
    }

    public static class BuiltinTemplate {
        @Attribute(name = "name", required = true) public @NonNull String name;
    }

    @Root(name = "templates") public static class BuiltinTemplateDirectory {
        @ElementList(required = true, empty = false, inline = true, entry = "template", type = BuiltinTemplate.class)
        public @NonNull List<@NonNull BuiltinTemplate> templates;
    }

    /**
     * Persister.read declares a plain Exception, hence the catch-all: IOException,
     * RuntimeException and Error pass through unchanged, the cause of an InvocationTargetException
     * is rethrown through the same filter, and any other checked throwable is wrapped in an
     * IOException.
     */
    protected static @NonNull BuiltinTemplateDirectory loadBuiltinDirectory() throws IOException {
        try {
            try (@NonNull InputStream is = TemplatePath.class.getResourceAsStream(TEMPLATE_RESOURCES_LIST);) {
                @NonNull
                Serializer serializer = new Persister();
                return serializer.read(BuiltinTemplateDirectory.class, is);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (IOException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Lookup order is: exact stock name, then the "[Built-in]" form, then DEFAULT_DIR, then a
     * literal path. For example, "[Built-in] Foo" strips the prefix, trims to "Foo", and gives a
     * stock path if "Foo" is listed.
     */
    public static @NonNull TemplatePath resolveTemplatePath(@NonNull String template) throws FileNotFoundException {
        //
        // Try and resolve a stock template
        //
        if (STOCK_NAMES.contains(template)) {
            // Stock template
            return new TemplatePath(template, true);
        }
        if (template.startsWith(BUILT_IN)) {
            String basename = template.substring(BUILT_IN.length()).trim();
            if (STOCK_NAMES.contains(basename)) {
                // Stock template
                return new TemplatePath(basename, true);
            }
        }
        //
        // Try and resolve a file in the default template dir
        //
        @NonNull
        File defaultFile = new File(DEFAULT_DIR, template);
        // The literal name is tried first so that "a.st" is not turned into "a.st.st"; only if
        // that is not a file is ".st" appended.
        if (!defaultFile.isFile()) {
            defaultFile = new File(DEFAULT_DIR, template + TEMPLATE_EXTENSION);
        }
        if (defaultFile.isFile()) {
            // A default template by name only
            return new TemplatePath(defaultFile);
        }
        //
        // If there is a path, then it has to be an .st file (only file types we handle)
        //
        @NonNull
        File file = new File(template);
        // Existence is checked before the extension, so a missing path and an existing non-.st
        // file report different messages.
        if (!file.isFile()) {
            throw new FileNotFoundException(MessageFormat.format(TemplatesMessages.TEMPLATE_NOT_EXISTS, template));
        }
        if (!file.getName().endsWith(TEMPLATE_EXTENSION)) {
            throw new FileNotFoundException(MessageFormat.format(TemplatesMessages.ONLY_ST_SUPPORTED, file.getName()));
        }
        return new TemplatePath(file);
    }

    /**
     * Stock names are reserved because resolveTemplatePath checks them first, so a user template
     * with the same name could never be reached by name.
     */
    public static final boolean isNamePermitted(File file) {
        return isNamePermitted(FilePath.getLeafName(file.getName(), false));
    }

    public static final boolean isNamePermitted(String name) {
        return !STOCK_NAMES.contains(name);
    }

    public TemplatePath(File file) {
        mName = FilePath.getLeafName(file.getName(), false);
        templateFile = file;
        mStock = false;
    }

    /**
     * A stock path has no file. A non-stock one points at DEFAULT_DIR/name.st, e.g. "Foo" becomes
     * DEFAULT_DIR/Foo.st.
     */
    public TemplatePath(@NonNull String name, boolean stock) {
        mName = name;
        mStock = stock;
        @NonNull
        String templateFileNameWithXtn = name + TEMPLATE_EXTENSION;
        templateFile = stock ? null : new File(DEFAULT_DIR, templateFileNameWithXtn);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TemplatePath) {
            TemplatePath other = (TemplatePath) obj;
            // Equal only when both the stock flag and the name match; the file is not compared, so
            // two non-stock files with the same leaf name in different folders count as equal.
            return (mStock != other.mStock) || !mName.equals(other.mName) ? false : true;
        }
        return false;
    }

    @Override
    public final String getName() {
        return mName;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mName.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false, keeping this
        // consistent with equals, which compares the same two fields.
        result = prime * result + (mStock ? 1231 : 1237);
        return result;
    }

    @Override
    public final boolean isStock() {
        return mStock;
    }

    @Override
    public final @NonNull InputStream openInputStream() throws FileNotFoundException {
        // Stock templates are loaded from the classpath, e.g. "Foo" reads
        // /resources/templates/stock/Foo.st; a missing resource becomes a FileNotFoundException.
        if (mStock) {
            @NonNull
            String resource = TEMPLATE_RESOURCES_DIR + mName + TEMPLATE_EXTENSION;
            return NullChecking.neverNullOrThrow(TemplatePath.class.getResourceAsStream(resource),
                    () -> new FileNotFoundException("resource: " + resource));
        }
        // Every non-stock constructor path sets templateFile, so toFile() has a file here.
        return new FileInputStream(toFile());
    }

    @Override
    public final OutputStream openOutputStream() throws FileNotFoundException {
        if (mStock) {
            // Stock templates live in plugin resources and are read-only, so writing to one is
            // reported as a FileNotFoundException naming the resource.
            throw new FileNotFoundException(mName + TEMPLATE_EXTENSION); //$NON-NLS-1$
        }
        return new FileOutputStream(toFile());
    }

    @Override
    public final @Nullable File toFile() {
        return templateFile;
    }
}
