/*
 * Turns a C++ mangled symbol that starts with _Z into readable text by recursive descent over the
 * unparsed input held in mReader, appending to mOutput. Each demangle method consumes its piece of
 * the grammar from the front of mReader. Many of them save mReader, point it at another substring,
 * parse, and restore it; this is how types are printed in two passes and how back-references are
 * replayed. Two counters gate side effects: ControlBlock mutes output while it is nonzero, and
 * Substitutions stops recording new back-reference entries while it is nonzero. Any parse error is
 * an exception, which unmangle turns into null.
 */
package com.belbelio.streamline.analysis.elfdwarf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * One instance holds the parse state for a single name; unmangle creates a fresh one per call, so
 * no state carries over between names.
 */
public class UnmangleCPP {
	final private static boolean DEBUG = false;
	
	/**
	 * Qualifier bits that getQualifier ORs together and outputQualifiers prints in const,
	 * volatile, restrict order.
	 */
	final private static int CVQ_NONE = 0;
	final private static int CVQ_CONST = 1;
	final private static int CVQ_VOLATILE = 2;
	final private static int CVQ_RESTRICT = 4;
	
	/**
	 * Unparsed remainder of the input; advancing replaces it with a shorter substring, and
	 * substitution entries are such remainders taken where an entity began.
	 */
	private String mReader;
	private StringBuilder mOutput = new StringBuilder();
	/**
	 * Side results of getOperatorName: the text that closes the operator (such as "]" or ")") and
	 * its operand count, read by demangleExpression right after the call.
	 */
	private String mTempString;
	private int mTempInt;
	/**
	 * Nesting counter that mutes add() while parts are parsed only to be skipped or printed later.
	 */
	private ControlBlock mControlBlock = new ControlBlock();
	/**
	 * Back-reference table whose lists do not exist until clear() runs, so it must be cleared
	 * before any parsing.
	 */
	private Substitutions mSubstitutions = new Substitutions();

	/**
	 * Reads one mangled name per line from the file named by the only argument and prints the
	 * name, its demangled form (or the name again when demangling fails), and a blank line.
	 */
	public static final void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Usage: unmange_java <input list>");
			System.exit(1);
		}
		
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0])));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println(line);
				String unmangled = unmangle(line);
				if (unmangled == null)
					unmangled = line;
				System.out.println(unmangled);
				System.out.println();
			}
			in.close();
		} catch (IOException exception) {
			exception.printStackTrace();
			System.exit(1);
		}

		System.exit(0);
	}
	
	/**
	 * Returns the demangled text, or null when the input does not start with _Z, when parsing
	 * throws any exception (including a runtime one such as an index past the end), or when
	 * nothing was output.
	 */
	public static final String unmangle(final String mangledName) {
		return new UnmangleCPP().unmangleName(mangledName);
	}
	
	private String unmangleName(final String mangledName) {
		mReader = mangledName;
		mOutput.setLength(0);
		
		// Names without the _Z prefix are not demangled; the prefix is consumed so parsing starts
		// at the encoding.
		if (startsWith("_Z")) {
			advance(2);
			
			try {	
				// Clearing also creates the substitution lists, so it has to come before
				// demangleEncoding.
				mControlBlock.clear();
				mSubstitutions.clear();
				demangleEncoding(true);
				if (mOutput.length() > 0) {
					return mOutput.toString();
				}
			} catch (Exception e) {
				return null;
			}
		}
		
		return null;
	}
	

	/**
	 * A counter rather than a flag, so nested muted regions compose: each inc() must be paired
	 * with a dec(), and output resumes only when all of them are closed.
	 */
	class ControlBlock {
		private int mSuppress;
		
		boolean suppress() { if (mSuppress != 0) { return true; } return false; }
		void inc() { mSuppress++; }
		void dec() { mSuppress--; }
		void clear() { mSuppress = 0; }
	}
	
	/**
	 * All output goes through here, so muting applies everywhere; null and empty strings are
	 * ignored, which lets callers pass an empty qualifier string unconditionally.
	 */
	private void add(String s) {
		if (!mControlBlock.suppress() && s != null && s.length() > 0) {
			mOutput.append(s);
		}
	}
	
	private void add(char c) {
		if (!mControlBlock.suppress()) {
			add(Character.toString(c));
		}
	}
	
	private boolean startsWith(String s) {
		return mReader.startsWith(s);
	}
	
	/**
	 * Does nothing once the input is empty; a count larger than the remainder throws from
	 * substring, which unmangle reports as null.
	 */
	private void advance(int n) {
		if (left() <= 0)
			return;
		
		mReader = mReader.substring(n);
	}
	
	private void advance() {
		advance(1);
	}
	
	/**
	 * Consumes and returns the first character, or returns 0 without consuming at end of input.
	 */
	private char next() {
		if (left() <= 0)
			return 0;
		
		char c = mReader.charAt(0);
		advance(1);
		
		return c;
	}
	
	/**
	 * Looks ahead without consuming; it returns 0 past the end, so character tests simply fail
	 * instead of throwing.
	 */
	private char peek(int i) {
		if (left() <= i)
			return 0;
		
		return mReader.charAt(i);
	}

	private char peek() {
		return peek(0);
	}
	
	private boolean atLeast(int n) {
		if (mReader.length() >= n) {
			return true;
		}
		return false;
	}
	
	private int left() {
		return mReader.length();
	}
	
	/**
	 * True at end of input, at an E that closes an enclosing construct, or at a ".clone." suffix
	 * appended to the symbol.
	 */
	private boolean endOfParameterList() {		
		if (startsWith(".clone.")) {
			return true;
		}
		
		// we can have an E only if we haven't emitted a type 
		if (left() != 0 && peek() != 'E')
			return false;
		
		return true;
	}
		
	
	/**
	 * Reads an optional n for negative, then one or more decimal digits; for example "n12_" gives
	 * -12 and leaves "_". Throws when no digit follows.
	 */
	private int getNumber() throws Exception {	
		boolean neg = false;
		int n = 0;
		
		if (peek() == 'n') {
			neg = true;
			advance();
		}
			
		if (! (atLeast(1) && isDigit(0))) {
			throw new Exception();
		}
		
		do {
			n *= 10;
			n = n + next() - '0';
		} while (Character.isDigit(peek()));
		
		if (neg) { n = -n; }
		
		return n;
	}
	
	private boolean isDigit(int i) {
		return Character.isDigit(peek(i));
	}
	
	private boolean isAlphaNumber(int i) {
		char c = peek(i);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
			return true;
		}
		
		return false;
	}
	
	private boolean isAlphaNumber() {
		return isAlphaNumber(0);
	}
	
	/**
	 * Consumes c only if it comes next and reports whether it did; callers use it for optional
	 * terminators.
	 */
	private boolean advancePast(char c) {
		if (peek() == c) {
			advance();
			return true;
		}
		
		return false;
	}
	
	private boolean isLower(int i) {
		return Character.isLowerCase(peek(i));
	}

	
	
	/**
	 * Carries the cv-qualifiers read from a nested name, so demangleEncoding can print them after
	 * the parameter list of a const or volatile member function.
	 */
	class FunctionBlock {
		int mQualifier;
		
		void clear() { mQualifier = 0; }
	}
	
	
	/**
	 * Dispatches on the first character: N for nested names, Z for local names, otherwise an
	 * unscoped name or a short substitution. Each of these may be followed by template arguments
	 * in I...E.
	 */
	private void demangleName(FunctionBlock fb) throws Exception {
		fb.clear();
		
    	// A leading B introduces a module-id source name, which is printed in brackets before the
    	// name.
    	if (peek() == 'B') {
    		advance();
    		add("[static from ");
    		demangleSourceName(true);
    		add("]");
    	}
    
    	if (peek() == 'N') {
    		demangleNestedName(fb);
    		
    	} else if (peek() == 'Z') {
    		demangleLocalName(fb);
    		
    	} else {
    		if (peek(0) == 'S' && atLeast(3) && peek(2) == 'I') {
    			demangleSubstitution(0, 0, false, false);
    		} else {
    			// Remembers where the unscoped name began, so it can be recorded as a template
    			// name when arguments follow.
    			String start = mReader;
    			
    			demangleUnscopedName();
    		  	if (peek() == 'I') {
    				recordSubstitutableEntity(start, SubstitutionKinds.subk_unscoped_template_name, 0);
    			}
    	  	}
        	if (peek() == 'I') {
          		demangleTemplateArgs();
        	}
      	}
    }
    
    /**
     * Prints the St prefix as std:: and then reads one unqualified name, so "St6vector" prints
     * std::vector.
     */
    private void demangleUnscopedName() throws Exception {
    	
      	if (peek(0) == 'S' && peek(1) == 't') {
    		add("std::");
    		advance(2);
      	}
      	
      	demangleUnqualifiedName();
    }
    
    /**
     * A leading digit means a length-prefixed identifier; anything else is an operator. Within
     * operators, cv introduces a conversion operator whose target type follows, so "cvi" prints
     * "operator int".
     */
    private void demangleUnqualifiedName() throws Exception {
      	if (isDigit(0)) { // source name
    		demangleSourceName(false);
    		
      	} else { // operator name
      		add("operator ");
      		
      		if (peek(0) == 'c' && peek(1) == 'v') {
      			advance(2);
      			demangleType();
      		} else {
      			String s = getOperatorName();
      			if (s == null) {
      				throw new Exception();
      			}
      			add(s);
      		}
    	}
    }
    
    /**
     * Parses Z, encoding, E, entity, then an optional _ and number. The enclosing function is
     * printed with its parameters, then :: and the local entity; s stands for a string literal,
     * and the discriminator becomes " (instance n)".
     */
    private void demangleLocalName(FunctionBlock fb) throws Exception {
    	fb.clear();
    	
      	advance();
    	
      	demangleEncoding(true);
      	
      	advancePast('E');
      	
      	add("::");
      	
      	if (peek() == 's') {
      		add("string");
      		advance();
      	} else {
      		demangleName(fb);
      	}
    	
    	if (peek() == '_') { // discriminator_opt
    		advance();
    		int d = getNumber();
    		if (d < 0) throw new Exception();
    		add(" (instance " + String.format("%d", d) + ")");
		}
    }
    
    /**
     * Prints a function or data name and, when more input follows the name, its parameter list.
     * With includeFunctionParameters false, the parameter list is parsed but muted, as for names
     * inside literals.
     */
    private void demangleEncoding(boolean includeFunctionParameters) throws Exception {
      	// The table is shared by all encodings of one name, including nested ones reached through
      	// local names, thunks and external-name literals.
    	  			
    	if (peek(0) == 'T' || (peek(0) == 'G' && peek(1) == 'V')) {
    		demangleSpecialName();
      		
    	} else {
    		// An L prefix before the name is skipped without output.
    		if (peek(0) == 'L') { // local-source-name
    			advance(1);
    		}
    		FunctionBlock fb = new FunctionBlock();
    		demangleName(fb);
    		
    		// Nothing left means a data name with no parameter list.
    		if (! atLeast(1))
    			return;
    		
    		// If we're at the end, we already have the return type embedded
        	if (peek() == 'E') { return; }

        	// An O part names an overridden function and is printed in brackets before the
        	// parameters.
        	if (peek() == 'O') {
        		add(" [overriding ");
        		advance();
        		demangleName(new FunctionBlock());
        		add("] ");
        	}
        	
        	if (!includeFunctionParameters) {					
        		mControlBlock.inc();
        	}
        	
        	// Parameters are parsed with noReturnType true, so the first type counts as a
        	// parameter rather than a return type.
        	demangleBareFunctionType(true);
        	
        	// Member function qualifiers read from the nested name come after the closing
        	// parenthesis, as in "A::f() const".
        	if (includeFunctionParameters && fb.mQualifier != CVQ_NONE) {
        		add(' ');
        		outputQualifiers(fb.mQualifier);
        	}
        		
        	if (!includeFunctionParameters) {
        		mControlBlock.dec();
        	}
        }
    }
    
    /**
     * Handles special names: guard variables (GV), vtables, construction vtables, VTTs, typeinfo
     * objects and names, and thunks whose target encoding follows.
     */
    private void demangleSpecialName() throws Exception {
    	
    	if (peek(0) == 'G') {
    		if (peek(1) !=  'V') { throw new Exception(); }
    		add("guard variable for ");
    		advance(2);
    		demangleName(new FunctionBlock());
    		
    	} else if (peek(0) == 'T') {
    		
    		if (peek(1) == 'V') {
      			add("vtable for ");
      			advance(2);
      			demangleType();
      			
    		} else if (peek(1) == 'C') {
      			// TC is a type, an offset number, _, and a second type. The first type is printed
      			// last, so the output reads "construction vtable for B-in-A" with A the first
      			// type.
      			add("construction vtable for ");
      			advance(2);
      			
      			// Skip the first type without output, it is printed last
      			String sName = mReader;
      			mControlBlock.inc();
      			demangleType();
      			mControlBlock.dec();
      			
      			getNumber();
      			advancePast('_');
      			demangleType();
      			add("-in-");
      			
      			// Now output the skipped type
      			String temp = mReader;
      			mReader = sName;
      			demangleType();
      			mReader = temp;
      			
    		} else if (peek(1) == '_' && (peek(2) == 'B' || peek(2) == 'C')) {
      			// T_B reads two groups and T_C one. Each group is a count, an optional _, and that
      			// many types joined by " in " inside braces, and the groups are also joined by "
      			// in ".
      			boolean isVTT =  (peek(2) == 'B');
      			advance(3);
      			add("construction vtable for base class ");
      			
      			for (int i = 0; i <= (isVTT ? 1 : 0); i++) {
        			int n = 0;
					while (peek() >= '0' && peek() <= '9') {
						n = n * 10 + next() - '0';
					}
        			if (peek() == '_') advance();
        			
        			add("{");
        			while (n > 0) {
        				demangleType();
        				if (--n > 0) {
        					add(" in ");
        				}
        			}
        			add("}");
        			if (i < (isVTT ? 1 : 0)) { add(" in "); }
      			}
      			add(" of ");
      			demangleType();
    		} else if (peek(1) == 'T') {
      			add("VTT for ");
      			advance(2);
      			demangleType();
    		} else if (peek(1) == 'I') {
      			add("typeinfo for ");
      			advance(2);
      			demangleType();
    		} else if (peek(1) == 'S') {
      			add("typeinfo name for ");
      			advance(2);
      			demangleType();
    		} else if (peek(1) == 'c') {
      			// Tc carries two call offsets before the target encoding, printed comma-separated
      			// in braces.
      			add("covariant return thunk{");
      			advance(2);
      			demangleCallOffset();
      			add(",");
      			demangleCallOffset();
      			add("} to ");
      			demangleEncoding(true);
    		} else if (peek(1) == 'h' || peek(1) == 'v') {
      			add("thunk{"); 
      			// Only the T is consumed, so demangleCallOffset sees the h or v that selects the
      			// offset form.
      			advance(1);
      			demangleCallOffset();
      			add("} to ");
      			demangleEncoding(true);
    		} else {
    			throw new Exception();
    		}
    	} else {
    		throw new Exception();
    	}
    }

    /**
     * Prints h, number, _ as the plain number, and v, number, _, number, _ as "v:n:m"; for example
     * "v16_n8_" prints "v:16:-8".
     */
    private void demangleCallOffset() throws Exception {
		boolean vForm = false;

		if (peek() != 'h' && peek() != 'v') {
			throw new Exception();
		}
		
		vForm = peek() == 'v';
		advance();
		
		int n = getNumber();
		
		if (vForm) {
			add(String.format("v:%d", n));
			advancePast('_');
			
			n = getNumber();
			add(String.format(":%d", n));
			
		} else {
			add(String.format("%d", n));
		}
		
		advancePast('_');
	}

    // Demangles a source-name:
    //	<source-name> ::= <positive length number> <identifier>
    // With isModuleId set, the length is followed by _ <positive number> _
    // before the identifier.
    private void demangleSourceName(boolean isModuleId) throws Exception {
    	boolean outputChars = true;

      	int n = getNumber();
      	if (n <= 0) {
    		throw new Exception();
      	}

      	if (isModuleId) {
    		if (peek() != '_' || ! isDigit(1)) {
    			throw new Exception();
    		}
    		
    		advance();
    		
    		int numCharsToOutput = getNumber();
    		if (peek() != '_' || numCharsToOutput <= 0 || n < numCharsToOutput + left()) {
    			throw new Exception();
    		}
      	} else if (n >= 11 && startsWith("_GLOBAL__N_")) {
    		add("<unnamed>");
    		outputChars = false;
      	}
      	
      	// Consumes exactly n characters, each a letter, digit or underscore, so "3fooi" prints foo
      	// and leaves "i"; running out of input throws.
      	while (n > 0) {
    		if (! atLeast(1)) {
    			throw new Exception();
    		}
    		
    		if (! isAlphaNumber() && peek() != '_') {
    			throw new Exception();
    		}

    		if (outputChars) {
    			add(peek());
    		}

    		advance();
    		n--;
      	}
    }

    
    /**
     * Reads N, any cv-qualifiers of a member function, the components, and the closing E, which
     * must be present.
     */
    private void demangleNestedName(FunctionBlock fb) throws Exception {
    	fb.clear();
    	
      	advance();
    	  fb.mQualifier = getQualifier();
      	demangleNestedNameComponents(0);
      	if (! advancePast('E')) {
      		throw new Exception();
      	}
    }

    
    /**
     * Reads components separated by :: until E when numComponents is 0, or stops after that many
     * when a recorded prefix is replayed. After each component that did not itself come from a
     * substitution, it records a prefix entry covering all components so far. Before template
     * arguments it records a template-prefix entry. Returns the mangled text where the last plain
     * component started, so a following constructor or destructor can print the class name again.
     */
    private String demangleNestedNameComponents(int numComponents) throws Exception {
    	int thisLevel = 0;
    	String componentName = null;
    	
      	/*
      	 * Substitutions are recorded from the start of the first component,
      	 * together with the number of components they cover.
      	 */
      	String lastComponent = mReader;
      	do {
    		boolean hasSub = false;
    		
    		++thisLevel;
    		if (peek() == 'E' || ! atLeast(1))
    			throw new Exception();
    		
    		if (peek() == 'S') {
    			hasSub = true;
    			componentName = demangleSubstitution(0, 0, false, false);
    			if (peek() == 'E')
    				throw new Exception();
    			
    		} else if (peek() == 'T') {	// <substitutable-type>
    			demangleTemplateParam();
    		} else if (peek() == 'C' || peek() == 'D') { // <ctor-dtor-name>
    			/*
    			 * A ctor/dtor repeats the name of the preceding component.
    			 */
    			String pfx = "";
    			String tmp;
    			
    			if (peek() == 'D') {
    				add('~');
    			}
    			
    			if (componentName == null || componentName.charAt(0) == 'S') { // Can't have ctor/dtor in std::
    				throw new Exception();
    			}
    			
    			// The class name is printed again by parsing the saved component text; for
    			// "N3FooC1E" the output becomes Foo::Foo.
    			tmp = mReader;
    			mReader = componentName;
    			demangleUnqualifiedName();
    			mReader = tmp;
    			
    			// Accepts C1, C2, C3, C9, D0, D1, D2 and D9; the digit selects the suffix printed
    			// after the name.
    			if (peek(1) != '1' && peek(1) != '2' && peek(1) != '9'
    			    && (peek(0) == 'C' ? peek(1) != '3' : peek(1) != '0')) {
    				throw new Exception();
    			}
    			
    			char letter = peek(1);
    			advance(2);

    			switch (letter) {
    			case ' ':
    				break;
    			case '1': // complete object constructor
    				break;
    			case '2':
    				pfx = "__sub_object";
    				break;
    			case '3':
    				pfx = "__allocating";
    				break;
    			case '9':
    				pfx = "__core";
    				break;
    			case '0':
    				pfx = "__deallocating";
    				break;
    			default:
    				throw new Exception();
    			}
    			
    			if (pfx != null)
    				add(pfx);
    			
    		} else {
    			componentName = mReader;
    			demangleUnqualifiedName();
    		}
    		
    		// Make the context a substitutable level
    		if (peek() == 'I') {
    			if (! hasSub) {
    				recordSubstitutableEntity(lastComponent, SubstitutionKinds.subk_template_prefix, thisLevel-1);
    			}
    			demangleTemplateArgs();	// finish the <prefix> <template-args>
    			hasSub = false;     //  A <prefix> with <template-args> is substitutable again
    		}
    		
    		// An L before the next component is skipped.
    		if (peek() == 'L')
    			advance();
    		if (peek() == 'E')
    			break;
    		
    		// Save the entire name, which is everything up to and including the last component
    		if (!hasSub) {
    			recordSubstitutableEntity(lastComponent, SubstitutionKinds.subk_prefix, thisLevel);
    		}
    		
    		// The separator is left out after the last component of a bounded replay, so the
    		// caller controls what follows.
    		if (numComponents == 0 || thisLevel < numComponents) {
    			add("::");
    		}
      }	while (numComponents == 0 || thisLevel < numComponents);
      
      if (! atLeast(1)) {
      	throw new Exception();
      }
      
      // return the last <unqualified-name>, used by a following ctor/dtor
      
      return componentName;
    }

    
    /**
     * Prints a template parameter numbered from 1: T_ prints T1 and T0_ prints T2.
     */
    private void demangleTemplateParam() throws Exception {
        int n;

        advance();
        	
        if (peek() == '_') { // _ 0th index
        	n = 1;
        } else {
        	n = getNumber();
        	
        	if (n < 0) {
        		throw new Exception();
        	}
        	
        	n += 2;
        }
        
        advancePast('_');
        
        add(String.format("T%d", n));
    }	



	/**
	 * Back-reference table stored as parallel lists: entry i holds the kind, the component count
	 * and the remaining input where the entity began. Recording is skipped while mSuppress is
	 * nonzero, so replaying an entry cannot append duplicates that would shift later indices.
	 */
	class Substitutions {
		private int mCount;
		private int mSuppress;
		private ArrayList<SubstitutionKinds> mKind;
		private ArrayList<Integer> mLevel;
		private ArrayList<String> mString;
		
		void add(String s, SubstitutionKinds kind, int level) {
			if (mSuppress == 0) {
				mKind.add(kind);
				mLevel.add(new Integer(level));
				mString.add(s);
				mCount++;
			}			
		}
		
		/**
		 * Throws for an index beyond the recorded entries, so a bad back-reference fails the whole
		 * name.
		 */
		void check(int i) throws Exception {
			if (i >= mCount) { throw new Exception(); }
		}
		
		void inc() { mSuppress++; }
		void dec() { mSuppress--; }
		
		void clear() {
			mCount = 0;
			mSuppress = 0;
			mKind = new ArrayList<SubstitutionKinds>();
			mLevel = new ArrayList<Integer>();
			mString = new ArrayList<String>();
		}

		SubstitutionKinds getKind(int i) { return mKind.get(i); };
		int getLevel(int i) { return mLevel.get(i).intValue(); };
		String getString(int i) { return mString.get(i); };
	}
	
	/**
	 * Tells demangleSubstitution how to re-parse a recorded string: as an unscoped name, a nested
	 * prefix, a prefix plus template name, a type, or a template template parameter.
	 */
	enum SubstitutionKinds {
		subk_unscoped_template_name,
		subk_prefix,
		subk_template_prefix,
		subk_type,
		subk_template_template_param
	};
	
	/**
	 * Prints a type in two passes over the same text. The first pass emits what precedes the
	 * declarator (base type, *, &, opening parentheses), and the second rewinds to emit what
	 * follows it (closing parentheses, parameter lists, array bounds). The reader ends where the
	 * first pass stopped, because the second pass restores its start on return. For "PFivE" the
	 * first pass prints "int(*" and the second ")()", giving int(*)().
	 */
	private void demangleType() throws Exception {
		
		String s = mReader;
		demangleTypeFirstPart(0, false, false);
		String m = mReader;
		mReader = s;
		demangleTypeSecondPart(0, false);
		mReader = m;
	}
	
    /**
     * First pass of a type. qualifiers collects cv-qualifiers to print with the base type or after
     * * and &; underLHSdeclarator asks function and array types to open a parenthesis because a
     * pointer or member pointer wraps them.
     */
    private void demangleTypeFirstPart(int qualifiers, boolean underLHSdeclarator, boolean needTrailingSpace) throws Exception {
    	boolean subType = true;
    	String typeStart0 = mReader;

    	qualifiers |= getQualifier();
    	
    	String typeStart1 = mReader;
    	int typeStart1Left = left();

    	// An S other than St is a back-reference printed in phase 1; it is not recorded again
    	// unless template arguments follow.
    	if (peek(0) == 'S' && peek(1) != 't') {
    		demangleSubstitution(qualifiers, 1, underLHSdeclarator, needTrailingSpace);
    		subType = false;
    		if (peek() == 'I') {
    			demangleTemplateArgs();
    			subType = true;
    		}
    		
    	} else if (peek() == 'P' || peek() == 'R') {
    		// The pointee is printed first, then the marker and its qualifiers, so "PKc" prints
    		// const char*.
    		char ltrchr = next();
    		demangleTypeFirstPart(qualifiers, true, true);

    		if (ltrchr == 'R') { add("&"); }
    		else  { add("*"); }
    		
    		outputQualifiers(qualifiers);
    		
    	} else if (peek() == 'M') {
    		// For a member pointer, the class type is first parsed muted just to reach the member
    		// type, whose first part is printed. The class type is then replayed with recording
    		// suppressed, so "M1AFivE" prints int(A::* here and )() in the second pass.
    		advance();
    		String s = mReader;
    		mControlBlock.inc();
    		demangleType();
    		mControlBlock.dec();
    		demangleTypeFirstPart(0, true, true);
    		String m = mReader;
    		mReader = s;
    		mSubstitutions.inc();
    		demangleType();
    		mSubstitutions.dec();
    		mReader = m;
    		
    		add("::*");
    		
    		outputQualifiers(qualifiers);

    	} else if (peek() == 'F') {
    		// A function type prints only its return type here, consumes its parameters muted, and
    		// opens a parenthesis when wrapped; the parameters are printed by the second pass.
    		advance();
    		skipExternCindication();
    		demangleTypeFirstPart(0, false, true);
    		mControlBlock.inc();
    		demangleBareFunctionType(true);
    		mControlBlock.dec();
    		advancePast('E');
    		if (underLHSdeclarator) {
    			add('(');
    		}
    	} else if (peek() == 'A') {
    		// The array dimension (digits or a muted expression) is skipped here and printed by
    		// the second pass, so "A10_i" prints int now and [10] later.
    		advance();
    		if (isDigit(0)) {
    			while (isDigit(0)) {
    				advance();
    			}
    		} else if (peek() != '_') {
    			mControlBlock.inc();
    			demangleExpression();
    			mControlBlock.dec();
    		}

    		advancePast('_');
    		demangleTypeFirstPart(0, false, true);
    		if (underLHSdeclarator) {
    			add('(');
    		}

    	} else {
    		outputQualifiers(qualifiers);
    		demangleTypeSpecifier();
    		// A type that took exactly one character is a builtin and is not substitutable.
    		if (left() == typeStart1Left - 1) {
    			subType = false;
    		}
    	}

    	// The unqualified type is recorded first and the qualified one second. For "PKc" with an
    	// empty table, Kc becomes S_ and PKc becomes S0_.
    	if (subType) {
    		recordSubstitutableEntity(typeStart1, SubstitutionKinds.subk_type, 0);
    	}

    	if (typeStart0.length() != typeStart1.length())
    		recordSubstitutableEntity(typeStart0, SubstitutionKinds.subk_type, 0);
    }
	
	/**
	 * Lowercase letters are builtin types; T starts a template parameter, possibly a template
	 * template parameter with arguments; anything else is a name.
	 */
	private void demangleTypeSpecifier() throws Exception {
		String s = null;
		
		if (! isLower(0)) {
			if (peek() == 'T') {
				String tstart = mReader;
				demangleTemplateParam();
				if (peek() == 'I') {
					recordSubstitutableEntity(tstart, SubstitutionKinds.subk_template_template_param, 0);
					demangleTemplateArgs();
				}
			} else {
				demangleName(new FunctionBlock());
			}
		} else {
			switch (next()) {
			case 'a':
				s = "signed char";
				break;
			case 'b':
				s = "bool";
				break;
			case 'c':
				s = "char";
				break;
			case 'd':
				s = "double";
				break;
			case 'e':
				s = "long double";
				break;
			case 'f':
				s = "float";
				break;
			case 'h':
				s = "unsigned char";
				break;
			case 'i':
				s = "int";
				break;
			case 'j':
				s = "unsigned";
				break;
			case 'l':
				s = "long";
				break;
			case 'm':
				s = "unsigned long";
				break;
			case 's':
				s = "short";
				break;
			case 't':
				s = "unsigned short";
				break;
			case 'v':
				s = "void";
				break;
			case 'w':
				s = "wchar_t";
				break;
			case 'x':
				s = "long long";
				break;
			case 'y':
				s = "unsigned long long";
				break;
			case 'z':
				break;
				
			default:
				throw new Exception();
			}
			add(s);
		}
	}
	
    /**
     * Parses an L literal, a T template parameter, or an operator with its operands wrapped in
     * parentheses; "plLi1ELi2E" prints ((int)1+(int)2).
     */
    private void demangleExpression() throws Exception {
    	
    	if (peek() == 'L') {
    		demangleLiteral();
    	} else if (peek() == 'T') {
    		demangleTemplateParam();
    	} else {
    		// getOperatorName leaves the closing text and operand count in fields, which must be
    		// copied before a nested call overwrites them.
    		String s = getOperatorName();
    		String close = mTempString;
    		int num_operands = mTempInt;
    		
    		if (s == null) {
    			throw new Exception();
    		}
    		
    		add('(');
    		if (num_operands == 1) {
    			// A one-operand cast prints its target type in parentheses before the operand.
    			if (s.equals("cast")) {
    				add('(');
    				demangleType();
    				add(')');
    			} else {
    				add(s);
    			}
    			demangleExpression();
    		} else if (num_operands == 2) {
    			demangleExpression();
    			add(s);
    			demangleExpression();
    		} else if (num_operands == 3) {
    			demangleExpression();
    			add(s);
    			demangleExpression();
    			add(":");
    			demangleExpression();				
    		} else { // Otherwise, it's of the form <operator> <type>
    			if (s.equals("sizeof(")) {
    				add(s);
    				demangleType();
    			} else if (s.equals("__alignof__(")) {
    				add(s);
    				demangleType();
    			} else if (s.equals("__uuidof(")) {
    				add(s);
    				demangleType();
    			} else if (s.equals("::")) {
    				demangleType();
    				add(s);
    				demangleName(new FunctionBlock());
    			} else {
    				throw new Exception();
    			}
    		}

			add (close);
    		add(')');
    	}
    }
    
    /**
     * L_Z starts an encoding whose parameters are muted. Otherwise the literal is a type in
     * parentheses, then an optionally negative decimal value, so "Li5E" prints (int)5 and "Lin5E"
     * prints (int)-5.
     */
    private void demangleLiteral() throws Exception {
    	if (peek(1) == '_') { // external name
    		if (peek(2) != 'Z') {
    			throw new Exception();
    		}
    		advance(3);
    		demangleEncoding(false);
    		advancePast('E');
    	} else if (peek(1) == 'f' || peek(1) == 'd' || peek(1) == 'e' || peek(1) == 'g') {
    		demangleFloatLiteral();
    	} else {
    		add('(');
    		advance();
    		demangleType();
    		add(')');

    		if (peek() == 'n') { add('-'); advance(); }
    		if (! isDigit(0)) {
    			throw new Exception();
    		}

    		while (isDigit(0)) {
    			add(next());
    		}

    		advancePast('E');
    	}
    }
    
    private void demangleFloatLiteral() throws Exception {
    	throw new Exception();
    }
    
    /**
     * Prints a parenthesized parameter list; with noReturnType false, a leading return type is
     * consumed muted. An empty list throws, a lone v gives (), and z prints ... and must be the
     * last parameter.
     */
    private void demangleBareFunctionType(boolean noReturnType) throws Exception {
    	if (! noReturnType) {
    		mControlBlock.inc();
    		demangleType();
    		mControlBlock.dec();
    	}
    	add('(');
    	
        if (endOfParameterList()) {
      	  throw new Exception();
        }

    	// A v that ends the input or precedes E is the empty parameter list, not a void parameter.
    	if (peek() == 'v' && left() <= 1) { // void parameter list
    		advance();
    	} else if (peek() == 'v' && peek(1) == 'E') { // void parameter list
    		advance();
    	} else {
    		while (true) {
    			if (peek() == 'z') {
    				add("...");
    				advance();
    				if (! endOfParameterList()) {
    					throw new Exception();
    				}
    			} else {
    				demangleType();
    			}

    			if (endOfParameterList()) {
    				break;
    			}

    			add(", ");
    		}
    	}
    	
    	add(')');
	}
	
	/**
	 * Second pass of a type, printing what follows the declarator; it restores mReader to its
	 * start on return, leaving the caller's position to the first pass.
	 */
	private void demangleTypeSecondPart(int qualifiers, boolean underLHSdeclarator) throws Exception {
		String m = mReader;
		qualifiers |= getQualifier();
		
		if (peek(0) == 'S' && peek(1) != 't') {
			// Phase 2 prints only the trailing part of a substituted type.
			demangleSubstitution(qualifiers, 2, underLHSdeclarator, false);
		} else {
			if (peek() == 'P' || peek() == 'R') { // pointer or reference
				advance(1);
				demangleTypeSecondPart(0, true);
			} else if (peek() == 'M') {
				advance();
				// The class type was printed in the first pass; here it is skipped with both
				// output and recording muted.
				mControlBlock.inc();
				mSubstitutions.inc();
				demangleType();
				mSubstitutions.dec();
				mControlBlock.dec();
				demangleTypeSecondPart(0, true);
			} else if (peek() == 'F') {
				// Closes the parenthesis opened by the first pass. It then prints the parameters
				// with recording suppressed, since the first pass already recorded them, then any
				// qualifiers. Last comes the second part of the return type, replayed from its
				// saved start.
				if (underLHSdeclarator) {
					add(')');
				}
				advance();
				skipExternCindication();
				String returnt = mReader;
				mSubstitutions.inc();
				demangleBareFunctionType(false);
				mSubstitutions.dec();
				advancePast('E');
				if (qualifiers != 0) {
					add(' ');
					outputQualifiers(qualifiers);
				}
				String temp = mReader;
				mReader = returnt;
				demangleTypeSecondPart(0, false);
				mReader = temp;
			} else if (peek() == 'A') {
				// Prints the dimension between brackets, then the element type's own trailing
				// part, so nested arrays print in order.
				if (underLHSdeclarator) {
					add(')');
				}

				add('[');
				advance();

				if (isDigit(0)) {
					while (isDigit(0)) { add(next()); }
				} else if (peek() != '_') {
					mSubstitutions.inc();
					demangleExpression();
					mSubstitutions.dec();
				}

				advancePast('_');
				add(']');
				demangleTypeSecondPart(0, false);
			}
		}
		mReader = m;
	}
	

    /**
     * Reads I, then expressions in X...E, literals or types, separated by ", " until E; "IiiE"
     * prints <int, int>.
     */
    private void demangleTemplateArgs() throws Exception {
    	
    	advance();
    	add('<');
    	
    	while (true) {
    		if (peek() == 'X') {
    			advance();
    			demangleExpression();
    			advancePast('E');
    		} else if (peek() == 'L') {
    			demangleLiteral();
    		} else {
    			demangleType();
    		}
    		
    		if (peek() == 'E') { advancePast('E'); add('>'); return; }
    		add(", ");
    	}
    }

    	
    /**
     * Phase 0 prints a whole type, 1 only its leading part and 2 only its trailing part, matching
     * the two type passes. Returns the mangled text of the name's last component, or null, so a
     * following constructor or destructor can print it.
     */
    private String demangleSubstitution(int qualifiers, int phase, boolean isLHS, boolean needTrailingSep) throws Exception {
    	String saveLastName = null;

    	char c = peek(1);
    	// A lowercase second letter is a fixed std abbreviation; it prints only outside phase 2
    	// and is never added to the table.
    	if (isLower(1)) {
    		String unscopedName = "";
    		String unscopedTemplateName = "";
    		if (c == 't') { unscopedName = "std"; unscopedTemplateName = "3std"; }
    		else if (c == 'a') { unscopedName = "std::allocator"; unscopedTemplateName = "9allocator"; }
    		else if (c == 'b') { unscopedName = "std::basic_string"; unscopedTemplateName = "12basic_string"; }
    		else if (c == 's') { unscopedName = "std::basic_string<char, std::char_traits<char>, std::allocator<char>>"; unscopedTemplateName = "12basic_string"; }
    		else if (c == 'i') { unscopedName = "std::basic_istream<char, std::char_traits<char>>"; unscopedTemplateName = "13basic_istream"; }
    		else if (c == 'o') { unscopedName = "std::basic_ostream<char, std::char_traits<char>>"; unscopedTemplateName = "13basic_ostream"; }
    		else if (c == 'd') { unscopedName = "std::basic_iostream<char, std::char_traits<char>>"; unscopedTemplateName = "14basic_iostream"; }
    		if (phase != 2) {
    			outputQualifiers(qualifiers);
    			add(unscopedName);
    		}
    		advance(2);
    		saveLastName = unscopedTemplateName;
    	} else {
    		advance();
    		// substitution numbering: _, 0, 1, ... 9, A, B, ... Z where underscore is 0

    		// Retrieve the substitution number

    		int n = 0;
    		// Base-36 digits up to _, plus one: S1_ is entry 2 and SA_ is entry 11.
    		if (c != '_') {
    			do {
    				String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    				n *= 36;
    				if (! atLeast(1)) { throw new Exception(); }
    				int p = digits.indexOf(peek());
    				if (p < 0) { throw new Exception(); }
    				n += p;
    				advance();
    			} while (peek() != '_');

    			n++; // underscore is the zeroeth substitution
    		}

    		mSubstitutions.check(n);
    		advancePast('_');

    		// The recorded remainder is parsed in place of the input with recording suppressed, so
    		// the table is unchanged; the reader is then restored to just after the
    		// back-reference.
    		String save = mReader;
    		mReader = mSubstitutions.getString(n);
    		SubstitutionKinds kind = mSubstitutions.getKind(n);
    		int num_levels = mSubstitutions.getLevel(n);
    		mSubstitutions.inc();

    		// In the second phase only type substitutions produce output
    		if (phase != 2 || kind == SubstitutionKinds.subk_type) {
    			switch (kind) {
    			case subk_unscoped_template_name:
    				demangleUnscopedName();
    				break;
    			case subk_prefix:
    			case subk_template_prefix:
    				outputQualifiers(qualifiers);
    				saveLastName = null; // assume worst case
    				// Replays only the recorded number of components; a template prefix then adds
    				// its template name after ::.
    				if (num_levels > 0) {
    					saveLastName = demangleNestedNameComponents(num_levels); // do not add more levels
    				}
    				if (kind == SubstitutionKinds.subk_template_prefix) {
    					if (num_levels > 0) { add("::"); }
    					demangleUnqualifiedName();
    				}
    				break;
    			case subk_type:
    				if (phase == 1 || phase == 0) {
    					String save2 = mReader;
    					demangleTypeFirstPart(qualifiers, isLHS, needTrailingSep);
    					mReader = save2;
    				}
    				if (phase == 2 || phase == 0) {
    					demangleTypeSecondPart(qualifiers, isLHS);
    				}
    				break;
    			case subk_template_template_param:
    				demangleTemplateParam();
    				break;
    			default:
    				throw new Exception();
    			}
    		}

    		mSubstitutions.dec();
    		mReader = save;
    	}
    	return saveLastName;
    }
    
    
    private void recordSubstitutableEntity(String s, SubstitutionKinds kind, int level) {
    	mSubstitutions.add(s, kind, level);
    }
    
    /**
     * A Y marks an extern C function type; it is consumed without output.
     */
    private void skipExternCindication() {
    	if (peek() == 'Y') {
    		advance();
    	}
    }
    
		
    /**
     * Reads any run of K, V and r in any order, so "VKi" gives const|volatile (3) and leaves "i".
     */
    private int getQualifier() {    
	    int qualifier = CVQ_NONE;
	    
	    while (true) {
	    	char c = peek(0);
	    	if (c == 'K') {
	    		qualifier |= CVQ_CONST;
	    	} else if (c == 'V') {
	    		qualifier |= CVQ_VOLATILE;
	    	} else if (c == 'r') {
	    		qualifier |= CVQ_RESTRICT;
	    	} else {
	    		break;
	    	}
	    	
	    	advance(1);
	    }
	    
	    return qualifier;
    }
    
    /**
     * Prints the set qualifiers with a trailing space, such as "const volatile " for 3; with none
     * set it adds nothing.
     */
    private void outputQualifiers(int qualifiers) {
	     boolean prev = false;
	     String s = "";
	     
	     if ((qualifiers & CVQ_CONST) != 0) {
	    	 s += "const"; prev = true;
	     }
	    
	     if ((qualifiers & CVQ_VOLATILE) != 0) {
		     if (prev) { s += ' '; } prev = true;
		     s += "volatile";
	     }
	    
	     if ((qualifiers & CVQ_RESTRICT) != 0) {
		     if (prev) { s += ' '; } prev = true;
		     s += "restrict";
	     }
	    
	     if (prev) { s += ' '; }
	     add(s);
    }
    
    /**
     * Maps an operator code to its printed text and consumes it, leaving the operand count
     * (default 2) and the closing text in mTempInt and mTempString. An unknown code returns null.
     * An operand count of 0 marks forms followed by a type or name instead of operands.
     */
    private String getOperatorName() throws Exception {
    	String str = null;
    	int num_operands = 2;
    	String close_str = "";
    	int length = 2;
    	
    	if (! atLeast(2))
    		throw new Exception();
    	
    	char lc = peek(0);
    	char rc = peek(1);
    	
    	switch (lc) {
    	case 'a':
    		if (rc == 'a') {
    			str = "&&";
    		} else if (rc == 'd')  {
    			str = "&";
    			num_operands = 1;
    		} else if (rc == 'n') {
    			str = "&";
    		} else if (rc == 'N') {
    			str = "&=";
    		} else if (rc == 'S') {
    			str = "=";
    		}
    		break;
    	case 'c':
    		if (rc == 'l') {
    			str = "()";
    			num_operands = 0;
    		} else if (rc == 'm') {
    			str = ",";
    		} else if (rc == 'o') {
    			str = "~";
    			num_operands = 1;
    		} else if (rc == 'v') {
    			str = "cast";
    			num_operands = 1;
    		}
    		break;
    	case 'd':
    		if (rc == 'a') {
    			str = "delete[] ";
    		} else if (rc == 'e') {
    			str = "*";
    			num_operands = 1;
    		} else if (rc == 'l') {
    			str = "delete ";
    		} else if (rc == 'v') {
    			str = "/";
    		} else if (rc == 'V') {
    			str = "/=";
    		}
    		break;
    	case 'e':
    		if (rc == 'o') {
    			str = "^";
    		} else if (rc == 'O') {
    			str = "^=";
    		} else if (rc == 'q') {
    			str = "==";
    		}
    		break;
    	case 'g':
    		if (rc == 'e') { 
    			str = ">=";
    		} else if (rc == 't') {
    			str = ">";
    		}
    		break;
    	case 'i':
    		if (rc == 'x') {
    			str = "[";
    			close_str = "]";
    		}
    		break;
    	case 'l':
    		if (rc == 'e') {
    			str = "<=";
    		} else if (rc == 's') {
    			str = "<<";
    		} else if (rc == 'S') {
    			str = "<<=";
    		} else if (rc == 't') {
    			str = "<";
    		}
    		break;
    	case 'm':
    		if (rc == 'i') {
    			str = "-";
    		} else if (rc == 'I') {
    			str = "-=";
    		} else if (rc == 'l') {
    			str = "*";
    		} else if (rc == 'L') {
    			str = "*=";
    		} else if (rc == 'm') {
    			str = "--";
    		}
    		break;
    	case 'n':
    		if (rc == 'a') {
    			str = "new[] ";
    		} else if (rc == 'e') {
    			str = "!=";
    		} else if (rc == 'g') {
    			str = "-";
    			num_operands = 1;
    		} else if (rc == 't') {
    			str = "!";
    			num_operands = 1;
    		} else if (rc == 'w') {
    			str = "new";
    		}
    		break;
    	case 'o':
    		if (rc == 'o') {
    			str = "||";
    		} else if (rc == 'r') {
    			str = "|";
    		} else if (rc == 'R') {
    			str = "|=";
    		}
    		break;
    	case 'p':
    		if (rc == 'l') {
    			str = "+";
    		} else if (rc == 'L') {
    			str = "+=";
    		} else if (rc == 'm') {
    			str = "->*";
    		} else if (rc == 'p') {
    			str = "++";
    		} else if (rc == 's') {
    			str = "+";
    			num_operands = 1;
    		} else if (rc == 't') {
    			str = "->";
    		}
    		break;
    	case 'q':
    		if (rc == 'u') {
    			str = "?";
    			num_operands = 3;
    		}
    		break;
    	case 'r':
    		if (rc == 'm') {
    			str = "%";
    		} else if (rc == 'M') {
    			str = "%=";
    		} else if (rc == 's') {
    			str = ">>";
    		} else if (rc == 'S') {
    			str = ">>=";
    		}
    		break;
    	case 's':
    		if (rc == 't') {
    			str = "sizeof(";
    			num_operands = 0;
    			close_str = ")";
    		} else if (rc == 'r') {
    			str = "::";
    			num_operands = 0;
    		} else if (rc == 'z') {
    			str = "sizeof(";
    			close_str = ")";
    			num_operands = 1;
    		}
    		break;
    	case 'v':
    		// Codes starting with v are matched by their full text, and length is set to cover the
    		// whole code.
    		if (startsWith("v18alignofe")) { // e suffix
    			str = "__alignof__(";
    			close_str = ")";
    			num_operands = 1;
    			length = 11;
    		} else if (startsWith("v17alignof")) { // alignof only
    			str = "__alignof__(";
    			close_str = ")";
    			num_operands = 0;
    			length = 10;			
    		} else if (startsWith("v19__uuidofe")) { // e suffix
    			str = "__uuidof(";
    			close_str = ")";
    			num_operands = 1;
    			length = 12;		
    		} else if (startsWith("v18__uuidof")) { // uuidof only
    			str = "__uuidof(";
    			close_str = ")";
    			num_operands = 0;
    			length = 11;
    		} else if (startsWith("v23min")) {
    			str = "<?";
    			length = 6;
    			num_operands = 2;
    		} else if (startsWith("v23max")) {
    			str = ">?";
    			length = 6;
    			num_operands = 2;
    		}
    		break;
    	}
    	
    	advance(length);
    	mTempInt = num_operands;
    	mTempString = close_str;
    	return str;
    }
}
