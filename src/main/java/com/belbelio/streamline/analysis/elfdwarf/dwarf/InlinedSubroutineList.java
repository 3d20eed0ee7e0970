package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.session.AddressMap64;

/**
 * Inlined subroutines.
 */
@SuppressWarnings("serial")
public class InlinedSubroutineList extends AddressMap64<InlinedSubroutine> {

}
