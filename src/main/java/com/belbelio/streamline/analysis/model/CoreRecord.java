/*
 * Immutable pairing of a CPU id with its label; both final fields are set only by the constructor.
 */
package com.belbelio.streamline.analysis.model;

public class CoreRecord {
        private final int mCpuid;
        private final String mLabel;
        
        public CoreRecord(int cpuid, String label) {
                mCpuid = cpuid;
                mLabel = label;
        }
        
        public int getCpuid() {
                return mCpuid;
        }
        
        public String getLabel() {
                return mLabel;
        }
}
