/*
 * Decodes and skips the attribute values of one DWARF debugging-information entry read from a
 * .debug_info byte reader, keeping the entry's tag and the address and offset widths that some
 * values depend on. Each value's encoding is chosen by a form code. The read methods consume the
 * bytes and return an integer, a byte block, a string or a reference offset, and the matching skip
 * methods advance past the same bytes without building a result. readAttributes walks paired
 * attribute and form lists in order and hands each pair to readAttribute, which here only skips
 * the value through readAllTagAttributes. The reader must already sit at the first value, because
 * each value's start is known only once the previous one has been consumed. Offset-form strings
 * are fetched from a separate string-section reader whose position is moved, and two helpers turn
 * inline codes into text.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

import gnu.trove.TIntArrayList;

import java.text.MessageFormat;

/**
 * Holds the tag and widths fixed at construction and offers form-driven decoders; its methods are
 * not final, so a subclass can replace readAttribute to keep values instead of skipping them.
 */
class DwarfNode
{

    /**
     * Tag codes naming the kind of entry, with the numeric values of the DWARF standard; codes
     * such as 6, 7, 9, 12 and 14 have no constant here, and none of these constants are compared
     * against in the methods of this class.
     */
    public static final int                            DW_TAG_none                    = 0;
    public static final int                            DW_TAG_array_type              = 1;
    public static final int                            DW_TAG_class_type              = 2;
    public static final int                            DW_TAG_entry_point             = 3;
    public static final int                            DW_TAG_enumeration_type        = 4;
    public static final int                            DW_TAG_formal_parameter        = 5;
    public static final int                            DW_TAG_imported_declaration    = 8;
    public static final int                            DW_TAG_label                   = 10;
    public static final int                            DW_TAG_lexical_block           = 11;
    public static final int                            DW_TAG_member                  = 13;
    public static final int                            DW_TAG_pointer_type            = 15;
    public static final int                            DW_TAG_reference_type          = 16;
    public static final int                            DW_TAG_compile_unit            = 17;
    public static final int                            DW_TAG_string_type             = 18;
    public static final int                            DW_TAG_structure_type          = 19;
    public static final int                            DW_TAG_subroutine_type         = 21;
    public static final int                            DW_TAG_typedef                 = 22;
    public static final int                            DW_TAG_union_type              = 23;
    public static final int                            DW_TAG_unspecified_parameters  = 24;
    public static final int                            DW_TAG_variant                 = 25;
    public static final int                            DW_TAG_common_block            = 26;
    public static final int                            DW_TAG_common_inclusion        = 27;
    public static final int                            DW_TAG_inheritance             = 28;
    public static final int                            DW_TAG_inlined_subroutine      = 29;
    public static final int                            DW_TAG_module                  = 30;
    public static final int                            DW_TAG_ptr_to_member_type      = 31;
    public static final int                            DW_TAG_set_type                = 32;
    public static final int                            DW_TAG_subrange_type           = 33;
    public static final int                            DW_TAG_with_stmt               = 34;
    public static final int                            DW_TAG_access_declaration      = 35;
    public static final int                            DW_TAG_base_type               = 36;
    public static final int                            DW_TAG_catch_block             = 37;
    public static final int                            DW_TAG_const_type              = 38;
    public static final int                            DW_TAG_constant                = 39;
    public static final int                            DW_TAG_enumerator              = 40;
    public static final int                            DW_TAG_file_type               = 41;
    public static final int                            DW_TAG_friend                  = 42;
    public static final int                            DW_TAG_namelist                = 43;
    public static final int                            DW_TAG_namelist_item           = 44;
    public static final int                            DW_TAG_packed_type             = 45;
    public static final int                            DW_TAG_subprogram              = 46;
    public static final int                            DW_TAG_template_type_param     = 47;
    public static final int                            DW_TAG_template_value_param    = 48;
    public static final int                            DW_TAG_thrown_type             = 49;
    public static final int                            DW_TAG_try_block               = 50;
    public static final int                            DW_TAG_variant_part            = 51;
    public static final int                            DW_TAG_variable                = 52;
    public static final int                            DW_TAG_volatile_type           = 53;
    public static final int                            DW_TAG_dwarf_procedure         = 54;
    public static final int                            DW_TAG_restrict_type           = 55;
    public static final int                            DW_TAG_interface_type          = 56;
    public static final int                            DW_TAG_namespace               = 57;
    public static final int                            DW_TAG_imported_module         = 58;
    public static final int                            DW_TAG_unspecified_type        = 59;
    public static final int                            DW_TAG_partial_unit            = 60;
    public static final int                            DW_TAG_imported_unit           = 61;
    public static final int                            DW_TAG_mutable_type            = 62;
    public static final int                            DW_TAG_condition               = 63;
    public static final int                            DW_TAG_shared_type             = 64;
    /**
     * Tags from 0x4080 through 0xffff form the range left for vendor extensions; nothing in this
     * class checks a tag against these bounds.
     */
    public static final int                            DW_TAG_lo_user                 = 0x4080;
    public static final int                            DW_TAG_hi_user                 = 0xffff;
    /**
     * Form codes say how a value is laid out in the byte stream, and every read and skip method
     * switches on them; a value's length follows only from its form (fixed width, a length prefix,
     * a LEB128 run or a zero terminator), so an unknown form ends parsing with an exception. Codes
     * 0x02 and 0x1a to 0x1f have no constant.
     */
    public static final int                            DW_FORM_addr                   = 0x01;
    public static final int                            DW_FORM_block2                 = 0x03;
    public static final int                            DW_FORM_block4                 = 0x04;
    public static final int                            DW_FORM_data2                  = 0x05;
    public static final int                            DW_FORM_data4                  = 0x06;
    public static final int                            DW_FORM_data8                  = 0x07;
    public static final int                            DW_FORM_string                 = 0x08;                                     // <NULL
                                                                                                                                   // terminated
                                                                                                                                   // string
    public static final int                            DW_FORM_block                  = 0x09;
    public static final int                            DW_FORM_block1                 = 0x0a;
    public static final int                            DW_FORM_data1                  = 0x0b;
    public static final int                            DW_FORM_flag                   = 0x0c;
    public static final int                            DW_FORM_sdata                  = 0x0d;
    public static final int                            DW_FORM_strp                   = 0x0e;                                     // <offset
                                                                                                                                   // in
                                                                                                                                   // .debug_str
    public static final int                            DW_FORM_udata                  = 0x0f;
    public static final int                            DW_FORM_ref_addr               = 0x10;
    public static final int                            DW_FORM_ref1                   = 0x11;
    public static final int                            DW_FORM_ref2                   = 0x12;
    public static final int                            DW_FORM_ref4                   = 0x13;
    public static final int                            DW_FORM_ref8                   = 0x14;
    public static final int                            DW_FORM_ref_udata              = 0x15;
    public static final int                            DW_FORM_indirect               = 0x16;
    public static final int                            DW_FORM_sec_offset             = 0x17;
    public static final int                            DW_FORM_exprloc                = 0x18;
    /**
     * flag_present occupies no bytes at all: readIntData returns 1 for it and skipIntData moves
     * nothing.
     */
    public static final int                            DW_FORM_flag_present           = 0x19;
    public static final int                            DW_FORM_ref_sig_8              = 0x20;
    /**
     * Attribute codes say what a value means; in the methods shown the attr argument is only
     * passed along and never decides how bytes are read, since the form alone does.
     */
    public static final int                            DW_AT_sibling                  = 0x01;
    public static final int                            DW_AT_location                 = 0x02;
    public static final int                            DW_AT_name                     = 0x03;
    public static final int                            DW_AT_ordering                 = 0x09;
    public static final int                            DW_AT_byte_size                = 0x0b;
    public static final int                            DW_AT_bit_offset               = 0x0c;
    public static final int                            DW_AT_bit_size                 = 0x0d;
    public static final int                            DW_AT_stmt_list                = 0x10;
    public static final int                            DW_AT_low_pc                   = 0x11;
    public static final int                            DW_AT_high_pc                  = 0x12;
    public static final int                            DW_AT_language                 = 0x13;
    public static final int                            DW_AT_discr                    = 0x15;
    public static final int                            DW_AT_discr_value              = 0x16;
    public static final int                            DW_AT_visibility               = 0x17;
    public static final int                            DW_AT_import                   = 0x18;
    public static final int                            DW_AT_string_length            = 0x19;
    public static final int                            DW_AT_common_reference         = 0x1a;
    public static final int                            DW_AT_comp_dir                 = 0x1b;
    public static final int                            DW_AT_const_value              = 0x1c;
    public static final int                            DW_AT_containing_type          = 0x1d;
    public static final int                            DW_AT_default_value            = 0x1e;
    public static final int                            DW_AT_inline                   = 0x20;
    public static final int                            DW_AT_is_optional              = 0x21;
    public static final int                            DW_AT_lower_bound              = 0x22;
    public static final int                            DW_AT_producer                 = 0x25;
    public static final int                            DW_AT_prototyped               = 0x27;
    public static final int                            DW_AT_return_addr              = 0x2a;
    public static final int                            DW_AT_start_scope              = 0x2c;
    public static final int                            DW_AT_stride_size              = 0x2e;
    public static final int                            DW_AT_upper_bound              = 0x2f;
    public static final int                            DW_AT_abstract_origin          = 0x31;
    public static final int                            DW_AT_accessibility            = 0x32;
    public static final int                            DW_AT_address_class            = 0x33;
    public static final int                            DW_AT_artificial               = 0x34;
    public static final int                            DW_AT_base_types               = 0x35;
    public static final int                            DW_AT_calling_convention       = 0x36;
    public static final int                            DW_AT_count                    = 0x37;
    public static final int                            DW_AT_data_member_location     = 0x38;
    public static final int                            DW_AT_decl_column              = 0x39;
    public static final int                            DW_AT_decl_file                = 0x3a;
    public static final int                            DW_AT_decl_line                = 0x3b;
    public static final int                            DW_AT_declaration              = 0x3c;
    public static final int                            DW_AT_discr_list               = 0x3d;
    public static final int                            DW_AT_encoding                 = 0x3e;
    public static final int                            DW_AT_external                 = 0x3f;
    public static final int                            DW_AT_frame_base               = 0x40;
    public static final int                            DW_AT_friend                   = 0x41;
    public static final int                            DW_AT_identifier_case          = 0x42;
    public static final int                            DW_AT_macro_info               = 0x43;
    public static final int                            DW_AT_namelist_item            = 0x44;
    public static final int                            DW_AT_priority                 = 0x45;
    public static final int                            DW_AT_segment                  = 0x46;
    public static final int                            DW_AT_specification            = 0x47;
    public static final int                            DW_AT_static_link              = 0x48;
    public static final int                            DW_AT_type                     = 0x49;
    public static final int                            DW_AT_use_location             = 0x4a;
    public static final int                            DW_AT_variable_parameter       = 0x4b;
    public static final int                            DW_AT_virtuality               = 0x4c;
    public static final int                            DW_AT_vtable_elem_location     = 0x4d;
    public static final int                            DW_AT_associated               = 0x4f;
    public static final int                            DW_AT_data_location            = 0x50;
    public static final int                            DW_AT_stride                   = 0x51;
    public static final int                            DW_AT_entry_pc                 = 0x52;
    public static final int                            DW_AT_use_UTF8                 = 0x53;
    public static final int                            DW_AT_extension                = 0x54;
    public static final int                            DW_AT_ranges                   = 0x55;
    public static final int                            DW_AT_trampoline               = 0x56;
    public static final int                            DW_AT_call_column              = 0x57;
    public static final int                            DW_AT_call_file                = 0x58;
    public static final int                            DW_AT_call_line                = 0x59;
    public static final int                            DW_AT_description              = 0x5a;
    public static final int                            DW_AT_binary_scale             = 0x5b;
    public static final int                            DW_AT_decimal_scale            = 0x5c;
    public static final int                            DW_AT_small                    = 0x5d;
    public static final int                            DW_AT_decimal_sign             = 0x5e;
    public static final int                            DW_AT_digit_count              = 0x5f;
    public static final int                            DW_AT_picture_string           = 0x60;
    public static final int                            DW_AT_mutable                  = 0x61;
    public static final int                            DW_AT_threads_scaled           = 0x62;
    /**
     * 0x2007 lies inside the vendor range bounded by the two constants that follow.
     */
    public static final int                            DW_AT_MIPS_linkage_name        = 0x2007;
    public static final int                            DW_AT_lo_user                  = 0x2000;
    public static final int                            DW_AT_hi_user                  = 0x3fff;
    /**
     * Width in bytes of a target address, used by addr-form reads and skips; fixed for the node's
     * life.
     */
    public final int                                   mAddressSize;
    /**
     * Width of a section offset: exactly 4 makes readIntData read four bytes and any other value
     * eight, while skipIntData advances by the value itself.
     */
    private final int                                  mOffsetSize;
    /**
     * Tag code given at construction, readable within the package.
     */
    final int                                          mTag;

    /**
     * Stores the three values without checks; addressSize and offsetSize must match the unit the
     * entry came from, or every addr and sec_offset value is read at the wrong width and all
     * following attributes are misaligned.
     */
    public DwarfNode( final int tagId, final int addressSize, final int offsetSize )
    {
        mTag = tagId;
        mAddressSize = addressSize;
        mOffsetSize = offsetSize;
    }

    /**
     * Reads a length prefix whose width depends on the form, then returns that many bytes; only
     * the four block forms are accepted and any other throws, while attr is unused.
     */
    byte[] readBlockValue( OffsetFileReader debugInfo, int attr, int form ) throws Exception
    {
        int len = 0;

        switch ( form )
        {
        case DW_FORM_block2:
            len = debugInfo.read2bytes();
            break;
        case DW_FORM_block4:
            len = debugInfo.read4bytes();
            break;
        case DW_FORM_block:
            // The ULEB128 length is cut to int, so a value beyond int range keeps only its low
            // bits.
            len = (int) debugInfo.readULEB128();
            break;
        case DW_FORM_block1:
            len = debugInfo.read1byte();
            break;
        default:
            throw new Exception( DwarfNode_LS.BLOCK_FORM );
        }

        // A length running past the end of data is cut to what remains, so a prefix of 10 with 6
        // bytes left gives a 6-byte array and leaves the reader at the end rather than failing.
        int remaining = debugInfo.remaining();
        if ( len > remaining )
        {
            len = remaining;
        }

        // The array has the clamped length, so readIntData's length test sees the real size.
        return debugInfo.readNbytes( len );
    }

    /**
     * Uses the same length decoding and clamp as readBlockValue but advances instead of copying,
     * so for the same input both leave the reader at the same position.
     */
    void skipBlockValue( OffsetFileReader debugInfo, int attr, int form ) throws Exception
    {
        int len = 0;

        switch ( form )
        {
        case DW_FORM_block2:
            len = debugInfo.read2bytes();
            break;
        case DW_FORM_block4:
            len = debugInfo.read4bytes();
            break;
        case DW_FORM_block:
            len = (int) debugInfo.readULEB128();
            break;
        case DW_FORM_block1:
            len = debugInfo.read1byte();
            break;
        default:
            throw new Exception( DwarfNode_LS.BLOCK_FORM );
        }

        // Clamp as in readBlockValue, so advance is never asked to go past the end.
        int remaining = debugInfo.remaining();
        if ( len > remaining )
        {
            len = remaining;
        }

        debugInfo.advance( len );
    }

    /**
     * Returns a value as a long for fixed-size, LEB128, address, flag, section-offset and block
     * forms; any other form, including string and reference forms, throws, and attr only travels
     * on to readBlockValue.
     */
    public long readIntData( OffsetFileReader debugInfo, int attr, int type ) throws Exception
    {
        switch ( type )
        {
        case DW_FORM_data1:
            return debugInfo.read1byte();
        case DW_FORM_data2:
            return debugInfo.read2bytes();
        case DW_FORM_data4:
            return debugInfo.read4bytes();
        case DW_FORM_data8:
            return debugInfo.read8bytes();
        case DW_FORM_addr:
            // The width comes from mAddressSize, not from the form code.
            return debugInfo.readAddress( mAddressSize );
        case DW_FORM_sdata:
            return debugInfo.readSLEB128();
        case DW_FORM_udata:
            return debugInfo.readULEB128();
        case DW_FORM_flag:
            // Normalizes a flag byte: 0 gives 0 and any other byte gives 1.
            return ( debugInfo.read1byte() != 0 ) ? 1 : 0;
        case DW_FORM_flag_present:
            return 1;
        // Section offsets are read at mOffsetSize: exactly 4 reads four bytes, anything else reads
        // eight.
        case DW_FORM_sec_offset: {
            if ( mOffsetSize == 4 )
            {
                return debugInfo.read4bytes();
            }
            else
            {
                return debugInfo.read8bytes();
            }
        }
        case DW_FORM_block4:
        case DW_FORM_block2:
        case DW_FORM_block:
        // The block is read whole and then taken as a little-endian integer when its length is 1,
        // 2, 4 or 8; each byte is masked with 0xFF so sign bits do not spread, so bytes 0x34 0x12
        // give 0x1234.
        case DW_FORM_block1: {
            byte[] block = readBlockValue( debugInfo, attr, type );
            switch ( block.length )
            {
            case 1:
                return ( ( (long) block[0] ) & 0xFFL );
            case 2:
                return ( ( (long) block[0] ) & 0xFFL ) | ( ( ( (long) block[1] ) & 0xFFL ) << 8 );
            case 4:
                return ( ( (long) block[0] ) & 0xFFL ) |
                        ( ( ( (long) block[1] ) & 0xFFL ) << 8 ) |
                        ( ( ( (long) block[2] ) & 0xFFL ) << 16 ) |
                        ( ( ( (long) block[3] ) & 0xFFL ) << 24 );
            case 8:
                return ( ( (long) block[0] ) & 0xFFL ) |
                        ( ( ( (long) block[1] ) & 0xFFL ) << 8 ) |
                        ( ( ( (long) block[2] ) & 0xFFL ) << 16 ) |
                        ( ( ( (long) block[3] ) & 0xFFL ) << 24 ) |
                        ( ( ( (long) block[4] ) & 0xFFL ) << 32 ) |
                        ( ( ( (long) block[5] ) & 0xFFL ) << 40 ) |
                        ( ( ( (long) block[6] ) & 0xFFL ) << 48 ) |
                        ( ( ( (long) block[7] ) & 0xFFL ) << 56 );
            }
            // Blocks of other lengths, empty ones included, leave the inner switch and the method
            // returns 0, with the block's bytes already consumed.
            break;
        }
        default:
            throw new Exception( DwarfNode_LS.BLOCK_ATTRIBUTE );

        }
        // Reached only through the block case above.
        return 0;
    }

    /**
     * Advances past the value readIntData would read for the same form without decoding it; both
     * accept the same set of forms, so a caller that skips stays aligned with one that reads.
     */
    public void skipIntData( OffsetFileReader debugInfo, int attr, int type ) throws Exception
    {
        switch ( type )
        {
        case DW_FORM_addr:
            debugInfo.advance( mAddressSize );
            break;
        case DW_FORM_sdata:
            // LEB128 values have no fixed width, so they cannot be passed with a fixed advance.
            debugInfo.skipSLEB128();
            break;
        case DW_FORM_udata:
            debugInfo.skipULEB128();
            break;
        case DW_FORM_flag:
            debugInfo.advance( 1 );
            break;
        case DW_FORM_flag_present:
            break;
        // Advances exactly mOffsetSize bytes, matching the four- or eight-byte read in readIntData
        // when the size is 4 or 8.
        case DW_FORM_sec_offset: {
            debugInfo.advance( mOffsetSize );
            break;
        }
        case DW_FORM_data1:
            debugInfo.advance( 1 );
            break;
        case DW_FORM_data2:
            debugInfo.advance( 2 );
            break;
        case DW_FORM_data4:
            debugInfo.advance( 4 );
            break;
        case DW_FORM_data8:
            debugInfo.advance( 8 );
            break;
        case DW_FORM_block4:
        case DW_FORM_block2:
        case DW_FORM_block:
        case DW_FORM_block1: {
            skipBlockValue( debugInfo, attr, type );
            break;
        }
        default:
            throw new Exception( DwarfNode_LS.BLOCK_ATTRIBUTE );
        }
    }

    /**
     * Returns the text of the two string forms and throws for others. An inline string is taken
     * from debugInfo; strp reads a four-byte offset, moves debugStr there and reads from it, so
     * debugStr's position changes as a side effect.
     */
    public String readStringData( OffsetFileReader debugInfo, OffsetFileReader debugStr, int attr, int type )
            throws Exception
    {
        // Stays empty when the chosen reader reports nothing readable.
        String result = "";
        switch ( type )
        {
        case DW_FORM_string:
            // canRead is tested once; after that bytes are consumed until a zero byte, which is
            // consumed but not appended.
            if ( debugInfo.canRead() )
            {
                char ch;
                for ( ; ; )
                {
                    // Each byte becomes one char by itself with no multi-byte decoding, so a
                    // two-byte UTF-8 character yields two chars.
                    ch = (char) debugInfo.read1byte();
                    if ( ch == '\0' )
                    {
                        break;
                    }
                    // Concatenation rebuilds the string for every byte, so the cost grows with the
                    // square of the length.
                    result += ch;
                }
            }
            break;
        case DW_FORM_strp: {
            // The four-byte value is passed straight to setPosition on debugStr; for example, 0x40
            // makes reading start at position 0x40 of that reader.
            int offset = debugInfo.read4bytes();
            debugStr.setPosition( offset );
            if ( debugStr.canRead() )
            {
                char ch;
                for ( ; ; )
                {
                    ch = (char) debugStr.read1byte();
                    if ( ch == '\0' )
                    {
                        break;
                    }
                    result += ch;
                }
            }
            break;
        }
        default:
            throw new Exception( DwarfNode_LS.INVALID_FORMAT );
        }

        return result;
    }

    /**
     * Skips a string value: an inline string is consumed through its terminator, while strp only
     * passes the four-byte offset and leaves debugStr untouched, unlike readStringData.
     */
    void skipStringData( OffsetFileReader debugInfo, OffsetFileReader debugStr, int attr, int type )
            throws Exception
    {
        switch ( type )
        {
        case DW_FORM_string:
            if ( debugInfo.canRead() )
            {
                char ch;
                for ( ; ; )
                {
                    ch = (char) debugInfo.read1byte();
                    if ( ch == '\0' )
                    {
                        break;
                    }
                }
            }
            break;
        case DW_FORM_strp: {
            // Four bytes, the same width readStringData reads for this form.
            debugInfo.advance( 4 );
            break;
        }
        default:
            throw new Exception( DwarfNode_LS.INVALID_FORMAT );
        }
    }

    /**
     * Skips one value by form, using the skip helpers or fixed advances; despite its name it
     * stores nothing. Every form code defined in this class has a case here.
     */
    public void readAllTagAttributes( OffsetFileReader debugInfo, OffsetFileReader debugStr, int attr, int type )
            throws Exception
    {
        switch ( type )
        {
        case DW_FORM_ref_udata: // skipped as an unsigned LEB128 value
            // Rewrites the form and falls through to reuse the udata path, since ref_udata has the
            // same unsigned LEB128 layout.
            type = DW_FORM_udata;
        case DW_FORM_addr:
        case DW_FORM_flag:
        case DW_FORM_data1:
        case DW_FORM_data2:
        case DW_FORM_data4:
        case DW_FORM_udata:
        case DW_FORM_data8:
        case DW_FORM_block1:
        case DW_FORM_block2:
        case DW_FORM_block4:
        case DW_FORM_block:
        case DW_FORM_sdata:
        case DW_FORM_sec_offset:
        case DW_FORM_flag_present:
            // skipIntData accepts exactly the forms of this group, so its exception is not reached
            // from here.
            skipIntData( debugInfo, attr, type );
            break;
        case DW_FORM_strp:
        case DW_FORM_string:
            // skipStringData handles both string forms, so its exception is not reached from here
            // either.
            skipStringData( debugInfo, debugStr, attr, type );
            break;
        // Advances four bytes, the same width skipReferenceValue uses and readReferenceValue reads
        // for this form.
        case DW_FORM_ref_addr:
            debugInfo.advance( 4 );
            break;
        case DW_FORM_ref1:
            debugInfo.advance( 1 );
            break;
        case DW_FORM_ref2:
            debugInfo.advance( 2 );
            break;
        case DW_FORM_ref4:
            debugInfo.advance( 4 );
            break;
        case DW_FORM_ref8:
            debugInfo.advance( 8 );
            break;
        // exprloc carries its own ULEB128 length followed by that many bytes; unlike the block
        // helpers, no clamp to the remaining data is applied.
        case DW_FORM_exprloc: {
            int length = (int) debugInfo.readULEB128();
            debugInfo.advance( length );
            break;
        }
        // indirect stores the real form as a ULEB128 before the value; the method recurses with
        // it, following one level of indirection per call.
        case DW_FORM_indirect: {
            type = (int) debugInfo.readULEB128();
            readAllTagAttributes( debugInfo, debugStr, attr, type );
            break;
        }
        // A fixed eight-byte signature.
        case DW_FORM_ref_sig_8:
            debugInfo.advance( 8 );
            break;
        default:
            // Skip to avoid infinite loop
            debugInfo.advance( 1 );
            // format puts the unhandled form code into the message text.
            throw new Exception( MessageFormat.format( DwarfNode_LS.UNHANDLED_ATTRIBUTE, type ) );
        }
    }

    /**
     * Returns an entry offset for reference forms: ref_addr is read as a four-byte value used as
     * it is, while ref1 through ref_udata are added to startOffset, so startOffset 0x100 with a
     * ref4 value of 0x2A yields 0x12A.
     */
    public int readReferenceValue( OffsetFileReader debugInfo, OffsetFileReader debugStr, int attr, int form,
            int startOffset ) throws Exception
    {
        int offset = 0;

        switch ( form )
        {
        case DW_FORM_ref_addr:
            // readAddress is given 4 explicitly rather than mAddressSize.
            offset = (int) debugInfo.readAddress( 4 );
            break;
        case DW_FORM_ref1:
            offset = startOffset + debugInfo.read1byte();
            break;
        case DW_FORM_ref2:
            offset = startOffset + debugInfo.read2bytes();
            break;
        case DW_FORM_ref4:
            offset = startOffset + debugInfo.read4bytes();
            break;
        case DW_FORM_ref8:
            // Eight-byte and ULEB128 values are cut to int before the addition, keeping only the
            // low 32 bits.
            offset = startOffset + (int) debugInfo.read8bytes();
            break;
        case DW_FORM_ref_udata:
            offset = startOffset + (int) debugInfo.readULEB128();
            break;
        case DW_FORM_indirect:
            form = (int) debugInfo.readULEB128();
            // The nested call returns the finished offset, already including startOffset where the
            // real form is relative.
            offset = readReferenceValue( debugInfo, debugStr, attr, form, startOffset );
            break;
        default:
            throw new Exception( DwarfNode_LS.REFERENCE_ATTRIBUTE );
        }

        return offset;
    }

    /**
     * Advances past a value of the six direct reference forms by their fixed or LEB128 widths; any
     * other form throws, and debugStr, attr and startOffset are unused.
     */
    void skipReferenceValue( OffsetFileReader debugInfo, OffsetFileReader debugStr, int attr, int form, int startOffset )
            throws Exception
    {
        switch ( form )
        {
        case DW_FORM_ref_addr:
            debugInfo.advance( 4 );
            break;
        case DW_FORM_ref1:
            debugInfo.advance( 1 );
            break;
        case DW_FORM_ref2:
            debugInfo.advance( 2 );
            break;
        case DW_FORM_ref4:
            debugInfo.advance( 4 );
            break;
        case DW_FORM_ref8:
            debugInfo.advance( 8 );
            break;
        case DW_FORM_ref_udata:
            debugInfo.skipULEB128();
            break;
        default:
            throw new Exception( DwarfNode_LS.REFERENCE_ATTRIBUTE );
        }
    }

    /**
     * Walks attrList and formList in parallel by index and passes each pair to readAttribute in
     * order; order matters because each value begins where the last ended. formList needs an entry
     * for every index of attrList, and empty lists read nothing.
     */
    public void readAttributes( OffsetFileReader debugInfo, OffsetFileReader debugRange, OffsetFileReader debugStr,
            TIntArrayList attrList, TIntArrayList formList, int startOffset ) throws Exception
    {
        for ( int i = 0; i < attrList.size(); i++ )
        {
            int attr = attrList.get( i );
            int form = formList.get( i );
            readAttribute( debugInfo, debugRange, debugStr, attr, form, startOffset );
        }
    }

    /**
     * Skips the value; debugRange and startOffset are accepted but not used in this body. A
     * subclass override of this method is what readAttributes then calls for each pair.
     */
    public void readAttribute( OffsetFileReader debugInfo, OffsetFileReader debugRange, OffsetFileReader debugStr,
            int attr, int form, int startOffset ) throws Exception
    {
        readAllTagAttributes( debugInfo, debugStr, attr, form );
    }

    /**
     * Turns inline codes 0 to 3 into a phrase; other codes fall back to DW_INL_GetString, so 7
     * gives the unknown-code text with its hex value.
     */
    protected String DW_INL_GetStringReadable( int at )
    {
        switch ( at )
        {
        case 0:
            return "not inlined";
        case 1:
            return "Complier inlined";
        case 2:
            return "declared as inline but ignored";
        case 3:
            return "declared as inline and inlined";
        default:
            return DW_INL_GetString( at );
        }
    }

    /**
     * Turns codes 0 to 3 into symbolic names; any other value is shown in hex padded to four
     * digits, so 5 gives "DW_INL_??? (0x0005)".
     */
    protected String DW_INL_GetString( int at )
    {
        switch ( at )
        {
        case 0: /* not inlined */
            return "DW_INL_not_inlined";
        case 1: /* inlined by the compiler */
            return "DW_INL_inlined";
        case 2: /* declared as 'inline' but ignored */
            return "DW_INL_declared_not_inlined";
        case 3: /* declared as 'inline' and inlined */
            return "DW_INL_declared_inlined";
        default:
            return String.format( "DW_INL_??? (0x%04X)", at );
        }
    }

}
