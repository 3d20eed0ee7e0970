package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntObjectHashMap;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.InflaterInputStream;

/**
 * Sample data
 */
public class Samples implements IndexedDataProvider<ArrayList<SamplesData>>  {
    
    /** Relative directory name for samples */
    private static final String DIRNAME = "timeline/callpaths"; //$NON-NLS-1$
    
    /** Owning analysis */
    private Analysis mAnalysis;
    
    /** File with sample data */
    private IndexedFile<ArrayList<SamplesData>> mFile;
    
    /** Default constructor */
    public Samples() {
    }
    
    /**
     * Opens the given callpaths file
     * 
     * @param analysis owning analysis
     * @param scale index of the file to open
     * @throws IOException
     */
    public Samples(final Analysis analysis, int scale) throws IOException {
        mAnalysis = analysis;
        
        // Open the file
        File dir = new File(EditorInputUtils.getURI(mAnalysis.getInput()));
        dir = new File(dir, DIRNAME);
        // For example, scale 3 opens timeline/callpaths/data_3.bin under the analysis input
        // directory.
        dir = new File(dir, "data_" + scale + ".bin"); //$NON-NLS-1$ //$NON-NLS-2$
        // This object is the provider, so the indexed file calls loadData to decode each block.
        mFile = new IndexedFile<ArrayList<SamplesData>>(dir, this, 1024);
    }
    
    /**
     * Gets the number of data blocks
     * 
     * @return number of data blocks
     */
    public int getSize() {
        // Only the default constructor leaves mFile null. The size is then 0 and getData returns
        // empty lists.
        return mFile != null ? mFile.getDataBlockCount() : 0;
    }
    
    /**
     * Gets the samples at the given index.
     * 
     * @param index index to retrieve
     * @return the set of samples for the given index.
     */
    public ArrayList<SamplesData> getData(int index) {
        if (mFile != null) {
            try {
                return mFile.getDataBlock(index);
            }
            catch (IOException exception) {
                // Read failures are logged and an empty list is returned rather than propagating.
                StreamlinePlugin.error(exception);
            }
        }
        return new ArrayList<SamplesData>();
    }

    /**
     * Loads the samples from the raw data of a block
     * 
     * @param data raw byte data for the block
     * @param compressed {@code true} if the data is deflate compressed
     * @return typed data
     * @throws IOException
     */
    @Override
    public ArrayList<SamplesData> loadData(byte[] data, boolean compressed) throws IOException {
        ArrayList<SamplesData> result = new ArrayList<SamplesData>();
        
        // Without an analysis no ids can be resolved, so the result stays empty.
        if (mAnalysis != null) {
            TIntObjectHashMap<CallPath> map = mAnalysis.getCallChainsFile().getCallChainLinksByID();
            
            InputStream is = new ByteArrayInputStream(data);
            if (compressed) {
                is = new InflaterInputStream(is);
            }
            LittleEndianDataInputStream in = new LittleEndianDataInputStream(is);
            
            HashMap<Function, SamplesData> functionMap =
                new HashMap<Function, SamplesData>();
            
            // Blocks carry no record count; reading stops at end of stream, including on a partial
            // trailing record.
            try {
                for (;;) {
                    // Only the low 24 bits are the call path id. For example, 0x05000012 resolves
                    // id 0x12.
                    int id = in.readLEInt() & 0x00FFFFFF;
                    int samples = in.readLEInt();
                    CallPath callPath = map.get(id);
                    // Ids absent from the call chains map are dropped silently.
                    if (callPath != null) {
                        Function function = callPath.getFunction();
                        // All call paths of one function are merged into a single entry.
                        SamplesData samplesData = functionMap.get(function);
                        if (samplesData != null) {
                            samplesData.add(callPath, samples);
                        }
                        else {
                            samplesData = new SamplesData(callPath, samples);
                            result.add(samplesData);
                            functionMap.put(function, samplesData);
                        }
                    }
                }
            }
            catch (EOFException e) {}
            finally {
                is.close();
            }
            
            // Orders by total samples descending, then by name.
            Collections.sort(result);
        }
        
        return result;
    }
}
