/*
 * Computes CPU activity counters and energy meter counters for one capture input, at lower
 * priority. The constructor stores the settings and starts the work immediately. process builds
 * the CPU counters first and the energy meter counters second, and reports any failure through
 * error.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.Analysis;
import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.analysis.gator.emeter.EnergyMeterCounters;
import com.belbelio.streamline.model.session.EnergyCaptureSettings;

public class GatorCounters extends Analysis {
    private String mInput;
    private EnergyCaptureSettings mEnergyCaptureSettings;
    private Integer mEnergyDelta;

    public GatorCounters(String input, AnalysisHandler handler, EnergyCaptureSettings ecs, Integer energyDelta) {
        super(handler);
        mInput = input;
        mEnergyCaptureSettings = ecs;
        mEnergyDelta = energyDelta;
        setName("GatorCounters", input);
        setPriorityLower();
        this.start();
    }

    @Override
    protected void process() {
        try {
            // Both objects are built only for the work their constructors do. If the CPU counters
            // throw, the energy meter counters are never built.
            new GatorCPUActivityCounters(mInput);
            new EnergyMeterCounters(mInput, getHandler(), mEnergyCaptureSettings, mEnergyDelta);
        } catch (InterruptedException e) {
            // Normal interruption
        } catch (Exception e) {
            error(e);
        }
    }
}
