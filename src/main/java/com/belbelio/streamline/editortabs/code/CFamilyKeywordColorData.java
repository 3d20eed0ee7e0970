package com.belbelio.streamline.editortabs.code;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.graphics.RGB;

/**
 * What the source view colours in C, C++ and assembler-with-C-preprocessor sources: the keywords
 * and type names, and the colours of keywords, types, comments, literals and preprocessor lines.
 */
public final class CFamilyKeywordColorData
{
    public static final CFamilyKeywordColorData DATA = new CFamilyKeywordColorData(
            new String[] { "alignas", "alignof", "asm", "auto", "break", "case", "catch", "class", "const", "consteval", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
                    "constexpr", "const_cast", "continue", "decltype", "default", "delete", "do", "dynamic_cast", "else", "enum", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
                    "explicit", "export", "extern", "false", "final", "for", "friend", "goto", "if", "inline", "mutable", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
                    "namespace", "new", "noexcept", "nullptr", "operator", "override", "private", "protected", "public", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                    "register", "reinterpret_cast", "restrict", "return", "sizeof", "static", "static_assert", "static_cast", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
                    "struct", "switch", "template", "this", "thread_local", "throw", "true", "try", "typedef", "typeid", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
                    "typename", "union", "using", "virtual", "volatile", "while", "NULL" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            new String[] { "bool", "char", "char8_t", "char16_t", "char32_t", "double", "float", "int", "long", "short", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
                    "signed", "unsigned", "void", "wchar_t", "size_t", "ssize_t", "ptrdiff_t", "intptr_t", "uintptr_t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                    "int8_t", "int16_t", "int32_t", "int64_t", "uint8_t", "uint16_t", "uint32_t", "uint64_t", "_Bool" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
            new String[] { "c", "h", "cc", "cp", "cpp", "cxx", "c++", "hh", "hpp", "hxx", "h++", "inl", "ipp", "tcc", "m", "mm", "cu", "cl", "S" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$ //$NON-NLS-17$ //$NON-NLS-18$ //$NON-NLS-19$

    public final Set<String> mKeywords;
    public final Set<String> mTypes;
    /** File name extensions (without the dot) of the sources this data applies to. */
    public final Set<String> mExtensions;

    public final RGB mKeywordColor = new RGB(127, 0, 85);
    public final RGB mTypeColor = new RGB(0, 80, 160);
    public final RGB mCommentColor = new RGB(63, 127, 95);
    public final RGB mLiteralColor = new RGB(42, 0, 255);
    public final RGB mPreprocessorColor = new RGB(128, 96, 0);

    private CFamilyKeywordColorData(final String[] _keywords, final String[] _types, final String[] _extensions)
    {
        mKeywords = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(_keywords)));
        mTypes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(_types)));
        mExtensions = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(_extensions)));
    }
}
