/*
 * Lets an item add its functions, call paths, source files and references to given collections,
 * and flag disassembly lines in a bit set.
 */
package com.belbelio.streamline.model;

import java.util.BitSet;
import java.util.Collection;

public interface Extractable {
	void extractFunctions(Collection<Function> all);

	void extractCallChainLinks(Collection<CallPath> all);

	void extractSourceFiles(Collection<SourceFile> all);

	void extractSourceReferences(Collection<SourceReference> all);

	void extractDisassemblyLines(BitSet disassembly);
}
