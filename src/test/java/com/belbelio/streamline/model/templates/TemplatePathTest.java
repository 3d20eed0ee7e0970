/*
 * Checks how resolveTemplatePath turns a -template argument into a TemplatePath. A stock name,
 * with or without its "[Built-in]" prefix, gives a built-in template that can be read but not
 * written. A name found in DEFAULT_DIR gives that file, whatever its extension. Any other argument
 * is taken as a path that must exist and end in .st; otherwise a FileNotFoundException carries the
 * formatted TemplatesMessages text. Tests that create files in DEFAULT_DIR delete them in finally,
 * because that folder lives on after the test.
 */
package com.belbelio.streamline.model.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.MessageFormat;

import org.junit.Test;

/**
 * How a -template argument (C2, C3, C5) resolves: stock name, its "[Built-in]" form, a file in
 * the default folder, then a path that must be an .st file.
 */
public class TemplatePathTest
{
    @Test
    public void stockNamesResolveToTheBuiltInTemplate() throws Exception
    {
        assertTrue(TemplatePath.STOCK_NAMES.contains("Basic"));
        // Two spaces between the prefix and the name still resolve to the stock template.
        TemplatePath stock = TemplatePath.resolveTemplatePath("[Built-in]  Basic");
        assertEquals(new TemplatePath("Basic", true), stock);
        try (InputStream in = stock.openInputStream())
        {
            // A first byte that is not end of stream shows the built-in template has content.
            assertTrue(in.read() >= 0);
        }
        // A user template may not hide a stock one.
        assertFalse(TemplatePath.isNamePermitted(new File("/tmp/Basic.st")));
        try
        {
            // Opening a stock template for writing must throw FileNotFoundException; its message
            // is the bare file name, as asserted below.
            stock.openOutputStream();
            fail("stock templates are read-only");
        }
        catch (FileNotFoundException e)
        {
            assertEquals("Basic.st", e.getMessage());
        }
    }

    @Test
    public void defaultFolderComesBeforeThePathAndTakesAnyName() throws Exception
    {
        // A .txt file in the default folder still resolves by its full name, so lookup there does
        // not require the .st extension.
        File inDefault = File.createTempFile("user", ".txt", TemplatePath.DEFAULT_DIR);
        try
        {
            TemplatePath user = TemplatePath.resolveTemplatePath(inDefault.getName());
            assertFalse(user.isStock());
            assertEquals(inDefault, user.toFile());
        }
        finally
        {
            inDefault.delete();
        }
    }

    @Test
    public void theNameOfAUserTemplateResolvesToItsFile() throws Exception
    {
        // This file ends in TEMPLATE_EXTENSION, so its name can be given without the extension.
        File inDefault = File.createTempFile("user", TemplatePath.TEMPLATE_EXTENSION, TemplatePath.DEFAULT_DIR);
        try
        {
            // getName() drops the .st extension, as the template lists and -template show it.
            String name = new TemplatePath(inDefault).getName();
            assertEquals(inDefault, TemplatePath.resolveTemplatePath(name).toFile());
        }
        finally
        {
            inDefault.delete();
        }
    }

    @Test
    public void pathsMustExistAndBeStFiles() throws Exception
    {
        // The folder is outside DEFAULT_DIR, so these arguments resolve as paths.
        File dir = Files.createTempDirectory("templates").toFile();
        File st = new File(dir, "mine.st");
        File xml = new File(dir, "mine.xml");
        st.createNewFile();
        xml.createNewFile();

        TemplatePath user = TemplatePath.resolveTemplatePath(st.getPath());
        assertEquals("mine", user.getName());
        assertEquals(st, user.toFile());

        // An existing .xml file is rejected for its extension; the message holds only the file
        // name.
        assertNotFound(xml.getPath(), MessageFormat.format(TemplatesMessages.ONLY_ST_SUPPORTED, "mine.xml"));
        String missing = new File(dir, "none.st").getPath();
        // A missing .st file is rejected for not existing; this message holds the full path as
        // given.
        assertNotFound(missing, MessageFormat.format(TemplatesMessages.TEMPLATE_NOT_EXISTS, missing));
    }

    /**
     * Asserts that resolution fails with exactly this message; an unexpected success fails with
     * the argument as its message.
     */
    private static void assertNotFound(String _template, String _message)
    {
        try
        {
            TemplatePath.resolveTemplatePath(_template);
            fail(_template);
        }
        catch (FileNotFoundException e)
        {
            assertEquals(_message, e.getMessage());
        }
    }
}
